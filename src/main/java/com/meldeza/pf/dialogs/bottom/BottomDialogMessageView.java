/*
 * A panel that slides on its Y coordinate between its laid-out top and a point one full height
 * lower. onLayout records both positions, and beforeOpen and beforeClose build animators aimed at
 * them for the FragmentView base. When the close animator ends, it dismisses the owning
 * BottomDialog, so setDialog must be called before close. Subclasses add their content by
 * overriding onCreate.
 */
package com.meldeza.pf.dialogs.bottom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.pf.ui.widget.FragmentView;

public class BottomDialogMessageView extends FragmentView {

    private BottomDialog dialog;

    public BottomDialogMessageView(Context context) {
        this(context, null);
    }

    public BottomDialogMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomDialogMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs inside the constructor, so a subclass override runs before the subclass's own
        // field initializers.
        onCreate();
    }

    public void setDialog(BottomDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * An empty hook; subclasses inflate their content here.
     */
    public void onCreate() {

    }


    @Override
    protected void beforeOpen() {
        // Moves the view to openY, as recorded by onLayout, over 200 ms with ease-in-out.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.Y, openY);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        setOpenAnimation(anim);
    }

    @Override
    protected void beforeClose() {
        // Moves the view down to closeY over 250 ms, easing out.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.Y, closeY);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dismissing only when the animation ends keeps the window up until the panel has
                // left the screen.
                dialog.dismiss();
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(250);
        setCloseAnimation(anim);
    }

    /**
     * For example, with top 1000 and height 600, openY is 1000 and closeY is 1600, so the panel's
     * top edge ends at its former bottom edge.
     */
    private int openY,
            closeY;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // These are worked out again on every layout pass, so a change in size moves both targets.
        openY = getTop();
        closeY = getTop() + getHeight();
        // keep the view hidden below the screen until it is opened
        if ((mMode == 2) & (!isInEditMode())) {
            setY(closeY);
        }
    }
}
