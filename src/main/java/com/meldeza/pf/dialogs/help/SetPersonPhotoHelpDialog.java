/*
 * Spotlights an icon inside a frame at the bottom of the layout. onCreate inflates the layout,
 * hides the help frame and installs a touch handler. onUserHasFocus then computes the circle from
 * target_layout1's size, frame1's height and the overlay's height, and records the circle's
 * bounds. It runs the spotlight and fades in the help frame when the spotlight ends. A touch
 * released inside the bounds calls callback.onOk once and dismisses the dialog. All touches are
 * consumed.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class SetPersonPhotoHelpDialog extends DialogEx implements DialogInterface.OnKeyListener {
    private TutorialView tutorialView;
    private View helpFrame, targetLayout1, frame1;
    private Callback callback;
    /**
     * The rectangle is empty until onUserHasFocus fills it, so releases before then match nothing.
     */
    private RectF iconRect = new RectF();
    private boolean iconPressed = false;

    public SetPersonPhotoHelpDialog(@NonNull final Context context, Callback callback) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.callback = callback;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        setContentView(R.layout.help_dialog_main_frame_set_person_photo);
        tutorialView = (TutorialView) findViewById(R.id.tutorialLayout);
        tutorialView.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        frame1 = findViewById(R.id.frame1);
        targetLayout1  = findViewById(R.id.target_layout1);
        helpFrame  = findViewById(R.id.frame2);
        Utils.setTypeface(this, R.id.main_text, App.getRegularTypeface());

        setOnKeyListener(this);

        tutorialView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (iconRect.contains(x, y) & !iconPressed) {
                    iconPressed = true;
                    callback.onOk();
                    dismiss();
                }
            }
            return true;
        });
        // The help frame stays transparent until the spotlight animation ends.
        helpFrame.setAlpha(0);
    }


    @Override
    protected void onUserHasFocus() {
        int mPaddingLeft = targetLayout1.getWidth();
        int mPaddingTop = targetLayout1.getHeight();
        // cx is an eighth of the target's width, and cy is the top of frame1 plus half the
        // target's height. With a 640 target width, a 120 target height, a 1600 overlay and a 200
        // frame, cx = 80, cy = 1600 − 200 + 60 = 1460 and radius = min(60, 80) = 60. Because the
        // radius never exceeds cx, the circle never crosses the left edge.
        int cx = mPaddingLeft / 4 / 2 ;
        int cy = tutorialView.getHeight() - frame1.getHeight() + mPaddingTop / 2;
        int radius = Math.min(mPaddingTop / 2, cx);
        iconRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        tutorialView.startFocusContent(cx, cy, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                helpFrame.animate().alpha(1).start();
            }
        });
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Returning false leaves the back key and every other key to the dialog's default
        // handling.
        return false;
    }

    public interface Callback {
        void onOk();
    }
}
