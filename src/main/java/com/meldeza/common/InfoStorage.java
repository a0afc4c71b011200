/*
 * Stores typed values in one private SharedPreferences file on behalf of subclasses. The
 * constructor saves the file name and version and opens the preferences right away. Every getter
 * and setter then reuses that cached handle through getPreferencesInstance. Plain setters write in
 * the background where the API level allows, while the Force variants commit synchronously before
 * they return. Subclasses supply two hooks, and clearValues runs one just before it wipes the file
 * and the other just after.
 */
package com.meldeza.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

abstract public class InfoStorage {

    public static final String TAG = "InfoStorage";

    protected static final String VERSION = "v";

    /**
     * getInt(key) and getLong(key) return this when the key holds a value of another type, so
     * callers can tell that case apart from a missing key, which yields 0.
     */
    public static final int INT_ERROR_VALUE = -777;

    public static final int INT_DEFAULT_VALUE = 0;

    protected int CURRENT_VERSION;

    protected String preferences_pref = "";

    /**
     * Stays null until getPreferencesInstance first runs; the constructor makes that call, so it
     * is set before any accessor.
     */
    protected SharedPreferences instanceOfSharedPreferences = null;

    protected Context context;

    /**
     * context must be non-null, because the constructor calls getPreferencesInstance, which
     * dereferences it at once.
     */
    public InfoStorage(Context context, String preferencesFile, int currentVersion) {
        this.context = context;
        preferences_pref = preferencesFile;
        CURRENT_VERSION = currentVersion;
        getPreferencesInstance();
    }

    /**
     * Creates the handle on first use with MODE_PRIVATE, so only the owning app can read the file,
     * and returns the same object on every later call.
     */
    protected SharedPreferences getPreferencesInstance() {
        if (instanceOfSharedPreferences == null) {
            instanceOfSharedPreferences = context.getSharedPreferences(preferences_pref, Context.MODE_PRIVATE);
        }
        return instanceOfSharedPreferences;
    }

    protected void clearValues() {
        // Runs before any key is removed, so a subclass can still read the old values here.
        beforeClearValues();

        // apply() exists from API 9, hence the test "> 8". It updates memory at once and writes to
        // disk later, while commit() blocks until the write finishes.
        if (Build.VERSION.SDK_INT > 8) {
            getPreferencesInstance().edit().clear().apply();
        } else {
            getPreferencesInstance().edit().clear().commit();
        }

        afterClearValues();
    }

    /**
     * The plain setters route through this, so each one gets the same API-level choice as
     * clearValues.
     */
    protected void apply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    protected void setInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferencesInstance().edit();
        editor.putInt(key, value);
        apply(editor);
    }

    /**
     * commit() blocks the calling thread until the value is on disk; the annotation silences the
     * lint warning about that.
     */
    @SuppressLint("ApplySharedPref")
    protected void setIntForce(String key, int value) {
        getPreferencesInstance().edit().putInt(key, value).commit();
    }

    /**
     * A missing key gives INT_DEFAULT_VALUE (0). A value stored under another type, such as a
     * String, makes getInt throw ClassCastException, which becomes -777.
     */
    protected int getInt(String key) {
        SharedPreferences sp = getPreferencesInstance();
        int ret = 0;
        try {
            ret = sp.getInt(key, INT_DEFAULT_VALUE);
        } catch (ClassCastException e) {
            ret = INT_ERROR_VALUE;
        }

        return ret;
    }

    /**
     * A missing key and a wrong-typed value both yield defaultVal, so the caller cannot tell them
     * apart.
     */
    protected int getInt(String key, int defaultVal) {
        SharedPreferences sp = getPreferencesInstance();
        int ret = 0;
        try {
            ret = sp.getInt(key, defaultVal);
        } catch (ClassCastException e) {
            ret = defaultVal;
        }

        return ret;
    }

    protected void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferencesInstance().edit();
        editor.putBoolean(key, value);
        apply(editor);
    }

    @SuppressLint("ApplySharedPref")
    protected void setBooleanForce(String key, boolean value) {
        getPreferencesInstance().edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key yields false. Unlike getInt, this does not catch ClassCastException, so a
     * non-boolean stored value throws to the caller.
     */
    protected boolean getBoolean(String key) {
        SharedPreferences sp = getPreferencesInstance();
        return sp.getBoolean(key, false);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = getPreferencesInstance();
        return sp.getBoolean(key, defaultValue);
    }

    protected void setLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferencesInstance().edit();
        editor.putLong(key, value);
        apply(editor);
    }

    @SuppressLint("ApplySharedPref")
    protected void setLongForce(String key, long value) {
        getPreferencesInstance().edit().putLong(key, value).commit();
    }

    /**
     * A missing key yields 0. A wrong-typed value yields INT_ERROR_VALUE widened to the long -777.
     */
    protected long getLong(String key) {
        SharedPreferences sp = getPreferencesInstance();
        long ret = 0;
        try {
            ret = sp.getLong(key, 0);
        } catch (ClassCastException e) {
            ret = INT_ERROR_VALUE;
        }

        return ret;
    }

    protected void setString(String key, String value) {
        SharedPreferences.Editor editor = getPreferencesInstance().edit();
        editor.putString(key, value);
        apply(editor);
    }

    @SuppressLint("ApplySharedPref")
    protected void setStringForce(String key, String value) {
        getPreferencesInstance().edit().putString(key, value).commit();
    }

    /**
     * defaultValue is returned only when the key is absent. A non-String stored value throws
     * ClassCastException to the caller.
     */
    protected String getString(String key, String defaultValue) {
        SharedPreferences sp = getPreferencesInstance();
        return sp.getString(key, defaultValue);
    }

    /**
     * clearValues calls this first and then afterClearValues once the clear has been handed to
     * apply or commit.
     */
    abstract protected void beforeClearValues();

    abstract protected void afterClearValues();
}
