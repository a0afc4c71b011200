package com.meldeza.common;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.UUID;

@SuppressWarnings({"deprecation", "NullArgumentToVariableArgMethod"})
final public class Utils {
    public static final String TAG = "Common_utils";
    // Evaluated when the class loads. The cast truncates, so a density of 1.5 gives 1 and a
    // density of 2.0 gives 2.
    public static final int ONE_DP = dpToPx(1);

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void Log(String s) {
    }

    // Only null and "" are replaced; a string of spaces such as " " is returned as is.
    public static String ifNullOrEmpty(String string, String overrideString) {
        return (string == null || string.equals("")) ? overrideString : string;
    }

    // Returns true for anything Double.parseDouble accepts, including " 12 ", "1e5" and "NaN". A
    // null argument throws NullPointerException rather than returning false.
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    // Only "" gives false, so "0" and "false" both give true. A null argument throws
    // NullPointerException.
    public static boolean strToBool(String str) {
        return !str.equals("");
    }

    @Deprecated
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.density * dp);
    }

    public static String ifNull(String string, String overrideString) {
        return string == null ? overrideString : string;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean notIsNull(Object object) {
        return object != null;
    }

    // Returns the last length characters. For example "abcde" with 2 takes substring(3) and gives
    // "de". A string no longer than length comes back unchanged.
    public static String Right(String str, int length) {
        if (str.length() <= length) {
            return str;
        } else {
            return str.substring(str.length() - length);
        }
    }

    @Deprecated
    public static float pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    @Deprecated
    public static UUID copyUUID(UUID uuid) {
        if (isNull(uuid)) return null;
        return UUID.fromString(uuid.toString());
    }

    @Deprecated
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimen, so the method then
        // returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    @Deprecated
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Deprecated
    public static Point getActivityContextSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        // Only the status bar height is subtracted from the display height. For example, a 1920 px
        // display with a 72 px status bar gives 1848.
        int height = outMetrics.heightPixels - getStatusBarHeight(activity);
        return new Point(width, height);
    }

    // Truncates toward zero, so 3 dp at density 1.5 is 4.5 and becomes 4.
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float pxToDp(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static Drawable getDrawableFromUri(Context context, String uri) {
        Drawable d;
        if (uri.contains("drawable://")) {
            int id = Integer.parseInt(uri.replace("drawable://", ""));
            d = context.getResources().getDrawable(id);
        } else {
            d = Drawable.createFromPath(uri.replace("file://", ""));
        }
        return d;
    }

    public static Bitmap getBitmapFromUri(Context mainActivity, String uri) {
        Bitmap bMap;
        if (uri.contains("drawable://")) {
            int id = Integer.parseInt(uri.replace("drawable://", ""));
            bMap = BitmapFactory.decodeResource(mainActivity.getResources(), id);
        } else {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            // Asks the decoder for 32-bit ARGB pixels when reading the file.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            uri = uri.replace("file://", "");
            bMap = BitmapFactory.decodeFile(uri, options);
        }
        return bMap;
    }

    // month is 1-based, so 1 is January. Values outside 1-12 return "" without touching context.
    public static String getMonthName(Context context, int month) {
        int res;
        switch (month) {
            case 1:
                res = R.string.__cm_month_name_jan;
                break;
            case 2:
                res = R.string.__cm_month_name_feb;
                break;
            case 3:
                res = R.string.__cm_month_name_mar;
                break;
            case 4:
                res = R.string.__cm_month_name_apr;
                break;
            case 5:
                res = R.string.__cm_month_name_may;
                break;
            case 6:
                res = R.string.__cm_month_name_jun;
                break;
            case 7:
                res = R.string.__cm_month_name_jul;
                break;
            case 8:
                res = R.string.__cm_month_name_aug;
                break;
            case 9:
                res = R.string.__cm_month_name_sep;
                break;
            case 10:
                res = R.string.__cm_month_name_oct;
                break;
            case 11:
                res = R.string.__cm_month_name_nov;
                break;
            case 12:
                res = R.string.__cm_month_name_dec;
                break;

            default:
                return "";
        }

        return context.getString(res);
    }

    // Returns a resource id, not text. Values outside 1-12 fall back to January's short name.
    public static int getMonthMMMRes(int month) {
        int res;
        switch (month) {
            case 1:
                res = R.string.__cm_month_name_jan_short;
                break;
            case 2:
                res = R.string.__cm_month_name_feb_short;
                break;
            case 3:
                res = R.string.__cm_month_name_mar_short;
                break;
            case 4:
                res = R.string.__cm_month_name_apr_short;
                break;
            case 5:
                res = R.string.__cm_month_name_may_short;
                break;
            case 6:
                res = R.string.__cm_month_name_jun_short;
                break;
            case 7:
                res = R.string.__cm_month_name_jul_short;
                break;
            case 8:
                res = R.string.__cm_month_name_aug_short;
                break;
            case 9:
                res = R.string.__cm_month_name_sep_short;
                break;
            case 10:
                res = R.string.__cm_month_name_oct_short;
                break;
            case 11:
                res = R.string.__cm_month_name_nov_short;
                break;
            case 12:
                res = R.string.__cm_month_name_dec_short;
                break;

            default:
                res = R.string.__cm_month_name_jan_short;
                break;
        }

        return res;
    }

    public static int getImageOrientation(Context c, Uri uri) {
        final String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        // Asks only for the ORIENTATION column of the item at uri.
        Cursor cur = c.getContentResolver().query(uri, orientationColumn, null, null, null);
        // Stays -1 when the query returns no cursor. A cursor with any row count other than one
        // also returns -1, after closing it.
        int orientation = -1;
        if (cur != null) {
            if (cur.getCount() != 1) {
                cur.close();
                return -1;
            }

            cur.moveToFirst();
            // Column 0 is the only column requested, so it holds the orientation.
            orientation = cur.getInt(0);
            cur.close();
        }
        return orientation;
    }

    // new Handler() binds to the calling thread's Looper, so the Runnable runs on that thread.
    // Calling from a thread without a Looper throws RuntimeException.
    public static void postDelayed(Runnable runnable, int delayMillis) {
        new Handler().postDelayed(runnable, delayMillis);
    }

    public static void post(Runnable runnable) {
        new Handler().post(runnable);
    }

    public static void setTypeface(View v, int idResTextView, Typeface typeface) {
        // The id must name a TextView in v. If it is absent, findViewById returns null and the
        // next line throws NullPointerException.
        TextView text = (TextView) v.findViewById(idResTextView);
        text.setTypeface(typeface);
    }

    public static void setTypeface(Activity a, int idResTextView, Typeface typeface) {
        TextView text = (TextView) a.findViewById(idResTextView);
        text.setTypeface(typeface);
    }

    public static void setTypeface(Dialog d, int idResTextView, Typeface typeface) {
        TextView text = (TextView) d.findViewById(idResTextView);
        text.setTypeface(typeface);
    }

    // Picks a pixel offset by text size bands: up to 10 gives 1 dp, up to 18 gives 2 dp, up to 22
    // gives 3 dp, and larger sizes give 0. For example, 14 falls in the second band.
    public static int viewTextCenterCorrect(float textSize) {
        if (textSize <= 10) {
            return dpToPx(1);
        } else if (textSize <= 18) {
            return dpToPx(2);
        } else if (textSize <= 22) {
            return dpToPx(3);
        }

        return 0;
    }

    // Methods for API 21+
    @TargetApi(21)
    private static void setStatusBarColor(Window window, int statusBarColor) {
        // A null window makes this a no-op, and below API 21 the color is left unchanged.
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(statusBarColor);
        }
    }

    @TargetApi(16)
    public static void setChangingLayoutTransition(ViewGroup v) {
        LayoutTransition lt = new LayoutTransition();
        // CHANGING is off by default in LayoutTransition. Enabling it animates size and position
        // changes of children, not only their appearance and disappearance.
        lt.enableTransitionType(LayoutTransition.CHANGING);
        v.setLayoutTransition(lt);
    }
}
