/*
 * Receives the action a popup view reports when the user chooses something.
 */
package com.meldeza.pf.dialogs.popup;

public interface PopupViewCallback {
    void onAction(PopupViewAction action);
}
