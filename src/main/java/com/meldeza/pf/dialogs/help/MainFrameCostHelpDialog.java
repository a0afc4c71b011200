/*
 * Shows one of two spotlight layouts, chosen by layoutType, over a target near the bottom of the
 * screen. When DialogEx reports that the user has focus, onUserHasFocus computes the circle from
 * target_layout's size and the overlay's height. It stores the circle's bounds as a hit area,
 * places the label and animates the spotlight. A touch released inside that area calls
 * callback.onOk once and dismisses the dialog. Every other touch is consumed and ignored.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class MainFrameCostHelpDialog extends DialogEx implements DialogInterface.OnKeyListener {
    private View helpLabel1, targetLayout;
    private TextView mainText;
    private TutorialView tutorialView;
    private Callback callback;
    /**
     * A value of 0 selects the cost1 layout and shrinks the radius by 8dp. Any other value selects
     * cost2, enlarges the radius by 8dp and lifts the label by 8dp.
     */
    private int layoutType = 1;
    /**
     * The rectangle stays empty until onUserHasFocus sets it, and an empty Rect contains no point,
     * so taps before then do nothing.
     */
    private Rect btnRect = new Rect();
    /**
     * This flag stops a second ACTION_UP from calling onOk again while the dialog is still being
     * dismissed.
     */
    private boolean btnCostPressed = false;

    public MainFrameCostHelpDialog(@NonNull final Context context, int layoutType, Callback callback) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.layoutType = layoutType;
        this.callback = callback;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        setContentView(layoutType == 0? R.layout.help_dialog_main_frame_cost1 :R.layout.help_dialog_main_frame_cost2);
        tutorialView = (TutorialView) findViewById(R.id.tutorialLayout);
        tutorialView.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));

        targetLayout  = findViewById(R.id.target_layout);
        helpLabel1  = findViewById(R.id.help_label1);
        helpLabel1.setAlpha(0);
        mainText = ((TextView) findViewById(R.id.main_text));
        mainText.setAlpha(0);
        Typeface mediumTypeface = App.getMediumTypeface();
        mainText.setTypeface(mediumTypeface);

        Utils.setTypeface(this, R.id.label1, App.getRegularTypeface());

        setOnKeyListener(this);

        // Returning true consumes every touch on the overlay, and only the release (ACTION_UP) is
        // checked against the hit area.
        tutorialView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (btnRect.contains(x, y) & !btnCostPressed) {
                    btnCostPressed = true;
                    callback.onOk();
                    dismiss();
                }
            }
            return true;
        });
    }



    @Override
    protected void onUserHasFocus() {
        int mPaddingLeft = targetLayout.getWidth();
        int mPaddingTop = targetLayout.getHeight();
        // Each division truncates separately, so cx is about 5/8 of the target width. With a width
        // of 800: 400 + 100 = 500. cy sits half a target height above the overlay's bottom edge.
        // With an overlay of 1600 and a target of 160, cy = 1520 and the base radius is 80.
        int cx = mPaddingLeft / 4 * 2 + mPaddingLeft / 8 ;
        int cy = tutorialView.getHeight() - mPaddingTop / 2;
        int radius = mPaddingTop / 2;
        radius = radius + (layoutType== 0? -Utils.dpToPx(8) : + Utils.dpToPx(8));
        // The hit area is the square around the circle, so taps in its corners also count.
        btnRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Centering the label on cx uses its measured width, which is available because alpha 0
        // still lays the label out.
        helpLabel1.setX(cx - helpLabel1.getWidth() / 2);
        helpLabel1.setTranslationY(layoutType == 0? 0 : -Utils.dpToPx(8));


        tutorialView.startFocusContent(cx, cy, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                helpLabel1.animate().alpha(1).start();
                mainText.animate().alpha(1).start();
            }
        });
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Consuming the back key's down event keeps the dialog's default back handling from
        // starting. Every other key event is passed on.
        return event.getAction() == KeyEvent.ACTION_DOWN & keyCode == KeyEvent.KEYCODE_BACK;
    }

    public interface Callback {
        void onOk();
        void onCancel();
    }
}
