/*
 * Base for popup content views: the hosting dialog calls setCallback to register itself, and
 * subclasses report user choices through callback.
 */
package com.meldeza.pf.dialogs.popup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public abstract class PopupView extends FrameLayout {

    protected PopupViewCallback callback;

    public PopupView(@NonNull Context context) {
        super(context);
    }

    public void setCallback(PopupViewCallback callback) {
        this.callback = callback;
    }
}
