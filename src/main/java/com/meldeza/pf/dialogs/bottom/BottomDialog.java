/*
 * Shows a message view pinned to the bottom of a transparent dialog window that opens without a
 * window animation. Call setMsgView before the dialog is first shown, because onCreate places that
 * view inside a frame that fills the window. The first window focus after onCreate starts the
 * view's open animation. A released back key asks the view to close, and the view then dismisses
 * the dialog.
 */
package com.meldeza.pf.dialogs.bottom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldeza.pf.R;

public class BottomDialog extends Dialog implements DialogInterface.OnKeyListener {

    private BottomDialogMessageView msgView;

    public BottomDialog(@NonNull Context context) {
        super(context, R.style.TransparentDialogTheme_NoAnim);

    }

    /**
     * Only onCreate sets this to true, and the first focus gain clears it, so open() runs once per
     * creation even if focus comes and goes later.
     */
    private boolean onCreateFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(getContext());
        // Full width, content height and BOTTOM gravity keep the view on the lower edge of the
        // frame.
        msgView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // The view keeps this dialog so its close animation can dismiss it.
        msgView.setDialog(this);
        frame.addView(msgView);
        setContentView(frame);
        onCreateFlag = true;
        setOnKeyListener(this);
    }

    public void setMsgView(BottomDialogMessageView msgView) {
        this.msgView = msgView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus & onCreateFlag) {
            onCreateFlag = false;
            msgView.open();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the up event is consumed; returning false for the down event lets the default
        // handling go on, and consuming the up event stops the dialog from being cancelled before
        // the slide-out plays.
        if ((event.getAction() == KeyEvent.ACTION_UP) & (keyCode == KeyEvent.KEYCODE_BACK)) {
            msgView.close();
            return true;
        }
        return false;
    }
}
