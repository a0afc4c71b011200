/*
 * Holds a shared tag string for this UI package's code.
 */
package com.meldeza.ui;

public class Consts {
    public static final String TAG = "__ui_tag";
}
