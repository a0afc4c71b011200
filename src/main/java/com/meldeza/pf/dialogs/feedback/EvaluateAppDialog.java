/*
 * Shows a five-star rating prompt and reports the outcome through the caller's ResultListener,
 * logging each step as a user action under the caller's log tag. Tapping star four or five records
 * the rating, closes the dialog at once and reports success shortly after. Stars one to three only
 * mark the rating, and OK then switches the dialog into a message form. A second OK sends the
 * rating and typed text as a failed rating, hides the keyboard and closes. The remind-later button
 * and the Back key report their own outcomes.
 */
package com.meldeza.pf.dialogs.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class EvaluateAppDialog extends Dialog
        implements View.OnClickListener, DialogInterface.OnKeyListener {
    private EditText message;
    private Button btnOk;
    private Button btnRemindLater;
    private View star1;
    private View star2;
    private View star3;
    private View star4;
    private View star5;
    private ResultListener resultListener;
    /**
     * Last chosen star count. It is 0 until a star is tapped, and OK does nothing while it is 0.
     */
    private int rating = 0;
    /**
     * True until goToSendMessage runs. While true, OK with a rating of 1 to 3 opens the message
     * form instead of sending.
     */
    private boolean isRatingMode = true;
    private boolean btnRemindLaterVisible = true;
    private String logTag;

    public EvaluateAppDialog(@NonNull Context context, boolean btnRemindLaterVisible, String logTag,
                             ResultListener resultListener) {
        super(context, R.style.AlertDialogTheme);
        this.btnRemindLaterVisible = btnRemindLaterVisible;
        this.logTag = Utils.ifNull(logTag, "");
        this.resultListener = resultListener;
        Window window = getWindow();
        if (window != null) {
            // Resize mode shrinks the window when the soft keyboard opens for the message field,
            // so the buttons stay reachable above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_evaluate_app);
        message = (EditText) findViewById(R.id.message);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnRemindLater = (Button) findViewById(R.id.btn_remaind_later);
        btnRemindLater.setOnClickListener(this);
        // Callers passing false never see the remind-later button; goToSendMessage also hides it
        // once the message form opens.
        btnRemindLater.setVisibility(btnRemindLaterVisible ? View.VISIBLE : View.GONE);
        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        Typeface typefaceMedium = App.getMediumTypeface();
        btnOk.setTypeface(typefaceMedium);
        Utils.setTypeface(this, R.id.title, typefaceMedium);

        Typeface typefaceRegular = App.getRegularTypeface();
        message.setTypeface(typefaceRegular);
        btnRemindLater.setTypeface(typefaceRegular);
        Utils.setTypeface(this, R.id.text1, typefaceRegular);
        Utils.setTypeface(this, R.id.text2, typefaceRegular);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup wnd = (ViewGroup) findViewById(R.id.window);
            Utils.setChangingLayoutTransition(wnd);
        }
        App.getInstance().sendUserActionLog("EvaluateAppDialog", "Open", "", logTag);
        setOnKeyListener(this);
    }

    /**
     * Back is handled only on key-up, so one press reports onClose once. Returning false leaves
     * the key to the dialog's default handling, so this method only observes the event.
     */
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            resultListener.onClose();
            App.getInstance().sendUserActionLog("EvaluateAppDialog", "UserClose", "", logTag);
        }
        return false;
    }

    @Override public void onClick(View v) {
        Runnable action = null;
        switch (v.getId()) {
            case R.id.btn_ok:
                // The OK action is handed to UI.btnClick. Example: with rating 2 in rating mode
                // the first OK opens the message form; the next OK finds isRatingMode false and
                // sends. With rating 0 nothing happens.
                action = () -> {
                    if (rating > 0) {
                        if (isRatingMode & rating <= 3) {
                            goToSendMessage();
                        } else {
                            sendMessage();
                        }
                    }
                };
                break;

            case R.id.star1:
                setRating(1);
                break;

            case R.id.star2:
                setRating(2);
                break;

            case R.id.star3:
                setRating(3);
                break;

            // Four or five stars finish the dialog without the OK button. The dialog is dismissed
            // now, and onSuccessRate plus the log entry are handed to Utils.postDelayed with a
            // delay of 100.
            case R.id.star4:
                setRating(4);
                Utils.postDelayed(() -> {
                    resultListener.onSuccessRate();
                    App.getInstance().sendUserActionLog("EvaluateAppDialog", "SetRating", "4", logTag);
                }, 100);
                dismiss();
                break;

            case R.id.star5:
                setRating(5);
                Utils.postDelayed(() -> {
                    resultListener.onSuccessRate();
                    App.getInstance().sendUserActionLog("EvaluateAppDialog", "SetRating", "5", logTag);
                }, 100);
                dismiss();
                break;

            // The button id is spelled btn_remaind_later in the layout. The action logs, reports
            // onRemindLater and closes.
            case R.id.btn_remaind_later:
                action = () -> {
                    App.getInstance().sendUserActionLog("EvaluateAppDialog", "RemindLater", "", logTag);
                    resultListener.onRemindLater();
                    dismiss();
                };
                break;
        }

        if (action != null) {
            UI.btnClick(action);
        }
    }

    /**
     * Sets stars 1 through ratingVal to the checked drawable and the rest to unchecked. For 3,
     * stars 1 to 3 are checked and 4 to 5 unchecked. It then stores the value that OK reads.
     */
    private void setRating(int ratingVal) {
        star1.setBackgroundResource(ratingVal >= 1 ? R.drawable.img_evaluate_star_checked :
                R.drawable.img_evaluate_star_unchecked);
        star2.setBackgroundResource(ratingVal >= 2 ? R.drawable.img_evaluate_star_checked :
                R.drawable.img_evaluate_star_unchecked);
        star3.setBackgroundResource(ratingVal >= 3 ? R.drawable.img_evaluate_star_checked :
                R.drawable.img_evaluate_star_unchecked);
        star4.setBackgroundResource(ratingVal >= 4 ? R.drawable.img_evaluate_star_checked :
                R.drawable.img_evaluate_star_unchecked);
        star5.setBackgroundResource(ratingVal >= 5 ? R.drawable.img_evaluate_star_checked :
                R.drawable.img_evaluate_star_unchecked);
        rating = ratingVal;
    }

    /**
     * Reveals layout2, which holds the message field, hides remind-later and relabels OK as send.
     * It asks for the soft keyboard only if the message field actually took focus.
     */
    private void goToSendMessage() {
        findViewById(R.id.layout2).setVisibility(View.VISIBLE);
        btnRemindLater.setVisibility(View.GONE);
        btnOk.setText(getContext().getString(R.string.dialog_evaluate_app_btn_send));
        if (message.requestFocus()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(message, InputMethodManager.SHOW_FORCED);
            }
        }
        // With this flag false, the next OK calls sendMessage even for ratings of 1 to 3.
        isRatingMode = false;
    }

    /**
     * Reports the rating and typed text to onFailRate before closing. If hideSoftInputFromWindow
     * reports that it hid the keyboard, dismiss is posted with a delay of 300; otherwise it is
     * posted with 0.
     */
    private void sendMessage() {
        App.getInstance().sendUserActionLog("EvaluateAppDialog", "SendMessage", String.valueOf(rating), logTag);
        resultListener.onFailRate(rating, message.getText().toString());
        int delay = 0;
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager
                .hideSoftInputFromWindow(message.getWindowToken(), 0)) {
            delay = 300;
        }
        Utils.postDelayed(this::dismiss, delay);
    }

    /**
     * onSuccessRate is used for four or five stars, onFailRate for a lower rating sent with a
     * message, onRemindLater for the remind-later button and onClose for the Back key.
     */
    public interface ResultListener {
        void onSuccessRate();

        void onFailRate(int ratingVal, String message);

        void onRemindLater();

        void onClose();
    }
}
