/*
 * Loads font files from the app's "fonts/" asset folder and caches each Typeface in one static
 * table keyed by file name, so each file is decoded at most once per process while loading
 * succeeds. Both get methods lock that table for the whole lookup and load. The named getters all
 * go through get(String), which reads the Context stored by init, so init must run before any of
 * them.
 */
package com.meldeza.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
    private static final String HELVETICA_REGULAR = "HelveticaNeueCyr-Roman.otf";
    private static final String HELVETICA_MEDIUM = "HelveticaNeueCyr-Medium.otf";
    private static final String HELVETICA_BOLD = "HelveticaNeueCyr-Bold.otf";
    private static final String HELVETICA_ITALIC = "HelveticaNeueCyr-Italic.otf";

    private static final String ROBOTO_REGULAR = "Roboto-Regular.ttf";
    private static final String ROBOTO_MEDIUM = "Roboto-Medium.ttf";
    private static final String ROBOTO_BOLD = "Roboto-Bold.ttf";
    private static final String ROBOTO_ITALIC = "Roboto-Italic.ttf";

    private static final String CURRENCY = "Currency-Regular.otf";

    private static final String MT_CORSOVA = "MT-Corsova.ttf";

    /**
     * Without init this stays null. context.getAssets() then throws a NullPointerException, the
     * catch in get(String) swallows it, and get returns null.
     */
    private static Context context;
    /**
     * Keys are bare file names without the folder. Hashtable accepts no null values, so a failed
     * load is simply never stored.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static void init(Context context) {
        Typefaces.context = context;
    }

    /**
     * On a cache miss this builds the asset path, for example "Roboto-Bold.ttf" becomes
     * "fonts/Roboto-Bold.ttf". If createFromAsset throws, nothing is cached and cache.get returns
     * null, so the next call tries the load again. Holding the lock during the load makes
     * concurrent callers for any font wait instead of decoding the same file twice.
     */
    public static Typeface get(Context c, String font) {
        synchronized (cache) {
            if (!cache.containsKey(font)) {
                String path = "fonts/" + font;
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), path);
                    cache.put(font, t);
                } catch (Exception e) {
                }
            }
            return cache.get(font);
        }
    }

    /**
     * Works the same as get(Context, String) but takes its assets from the Context given to init.
     */
    public static Typeface get(String font) {
        synchronized (cache) {
            if (!cache.containsKey(font)) {
                String path = "fonts/" + font;
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), path);
                    cache.put(font, t);
                } catch (Exception e) {
                }
            }
            return cache.get(font);
        }
    }

    public static Typeface getHelveticaRegular() {
        return get(HELVETICA_REGULAR);
    }

    public static Typeface getHelveticaMedium() {
        return get(HELVETICA_MEDIUM);
    }

    public static Typeface getHelveticaBold() {
        return get(HELVETICA_BOLD);
    }

    public static Typeface getHelveticaItalic() {
        return get(HELVETICA_ITALIC);
    }

    public static Typeface getRobotoRegular() {
        return get(ROBOTO_REGULAR);
    }

    public static Typeface getRobotoMedium() {
        return get(ROBOTO_MEDIUM);
    }

    public static Typeface getRobotoBold() {
        return get(ROBOTO_BOLD);
    }

    public static Typeface getRobotoItalic() {
        return get(ROBOTO_ITALIC);
    }

    public static Typeface getCurrencyFont() {
        return get(CURRENCY);
    }

    public static Typeface getMTCorsova() {
        return get(MT_CORSOVA);
    }

    public static Typeface getTestingFont() {
        return get("AmericanRetro.ttf");
    }
}
