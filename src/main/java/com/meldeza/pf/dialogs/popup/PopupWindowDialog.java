/*
 * Shows a PopupView in a transparent dialog beside an anchor view. onCreate wraps the popup in a
 * full frame and makes the dialog its callback, and the first focus gain afterwards positions it
 * and fades it in. A chosen action or a tap on the background frame goes through dismiss, which
 * fades out, closes the window and only then forwards any pending action to the caller's callback.
 */
package com.meldeza.pf.dialogs.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.pf.R;

public final class PopupWindowDialog extends Dialog implements DialogInterface.OnKeyListener, PopupViewCallback, View.OnClickListener {

    private final int yOff;
    private final int xOff;

    private PopupView popUpView;
    private PopupViewCallback dialogCallback;
    private PopupViewAction pendingAction;
    private boolean onCreateFlag = false;
    private FrameLayout window;
    private View anchorView;
    private boolean dismissing = false;

    public PopupWindowDialog(@NonNull Context context, PopupView popUpView, View anchorView, PopupViewCallback callback) {
        super(context, R.style.TransparentDialogTheme_NoAnim);

        this.getWindow();

        int statusBarHeight = 0;
        // getIdentifier returns 0 when the system dimension is absent, leaving the status bar
        // height at 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(id);
        }

        // Both offsets are 4dp; yOff also takes the status bar height off the anchor's on-screen
        // Y.
        yOff = statusBarHeight + Utils.dpToPx(4f);
        xOff = Utils.dpToPx(4f);

        this.anchorView = anchorView;
        this.popUpView = popUpView;
        this.dialogCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        window = new FrameLayout(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        popUpView.setLayoutParams(lp);
        popUpView.setCallback(this);
        window.addView(popUpView);

        window.setOnClickListener(this);

        setContentView(window);

        onCreateFlag = true;

        this.setOnKeyListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per onCreate: view sizes are only known after layout, and clearing the flag
        // stops later focus changes from moving the popup again.
        if (hasFocus & onCreateFlag) {

            onCreateFlag = false;

            int[] location = new int[2];

            anchorView.getLocationOnScreen(location);

            int xLeft = location[0] - xOff;
            int yTop = location[1] - yOff;

            int screenWidth = window.getWidth();
            int screenHeight = window.getHeight();
            int cardWidth = popUpView.getWidth();
            int cardHeight = popUpView.getHeight();
            int anchorWidth = anchorView.getWidth();
            int anchorHeight = anchorView.getHeight();

            // Opens to the right of the anchor unless it would overflow; e.g. screen 1080, xLeft
            // 888, anchor 48, card 300 gives 1236 > 1080, so x = 888 - 300 = 588, left of the
            // anchor.
            int x = xLeft + anchorWidth + cardWidth > screenWidth ? xLeft - cardWidth : xLeft + anchorWidth;
            // When the card would pass the bottom, its bottom lines up with the anchor's bottom:
            // yTop 1500, card 500, anchor 48, height 1800 gives y = 1500 - 452 = 1048.
            int y = yTop + cardHeight > screenHeight ? yTop - (cardHeight - anchorHeight) : yTop;

            popUpView.setX(x);
            popUpView.setY(y);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(popUpView, View.ALPHA, 0f, 1f);
            alpha.addListener(new OnAnimationStartListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The popup becomes visible only when the fade begins, after it has been
                    // positioned.
                    popUpView.setVisibility(View.VISIBLE);
                }
            });
            alpha.setDuration(150);
            alpha.start();
        }
    }

    @Override
    public void onAction(PopupViewAction action) {
        pendingAction = action;
        dismiss();
    }

    @Override
    public void dismiss() {

        // Stops a second fade from starting while one is running, e.g. a background tap during an
        // action's dismissal.
        if (dismissing) {
            return;
        }
        dismissing = true;

        ObjectAnimator alpha = ObjectAnimator.ofFloat(popUpView, View.ALPHA, 0f);
        alpha.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                exit();
                dismissing = false;

                // The action is delivered only after the window is gone, so the caller reacts to
                // an already closed popup.
                if (pendingAction != null)
                    if (dialogCallback != null)
                        dialogCallback.onAction(pendingAction);
            }
        });
        alpha.setDuration(150);
        alpha.start();

    }

    private void exit() {
        super.dismiss();
    }


    @Override
    public void onClick(View view) {
        if (view == window) {
            dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
        // Returns false for every key, leaving all keys to the dialog's default handling.
        return false;
    }
}
