/*
 * Base panel that tracks whether it is gone, opening, open or closing, and switches between these
 * states at once or through optional open and close AnimatorSets. open and close call
 * beforeOpen/beforeClose, then either the force method or the stored animation. The listener
 * attached to that animation updates mMode, calls afterOpen/afterClose and notifies the single
 * Listener. Only one animation is tracked, in anim, so starting one cancels any running one.
 */
package com.meldeza.pf.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;

public abstract class FragmentView extends FrameLayout {
    /**
     * Values stored in mMode. isOpen counts every mode except FRAME_GONE as open, FRAME_CLOSING
     * included.
     */
    public static final int FRAME_OPEN          = 0x01;
    public static final int FRAME_GONE          = 0x02;
    public static final int FRAME_OPENING       = 0x03;
    public static final int FRAME_CLOSING       = 0x04;

    private Listener        mViewListener;

    /**
     * Inside the anonymous animation listeners `this` is the listener, so callbacks pass me to
     * identify the view.
     */
    protected FragmentView me               = this;
    /**
     * Starts at FRAME_GONE, so isOpen is false until open or openForce runs.
     */
    protected int           mMode           = FRAME_GONE;
    protected Toolbar       toolbar;

    private AnimatorSet     mOpenAnimation;
    private AnimatorSet     mCloseAnimation;
    /**
     * The animation most recently started by open or close; both cancel it first if it is still
     * running.
     */
    private AnimatorSet     anim;

    public FragmentView(Context context) {
        this(context, null);
    }

    public FragmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setListener(Listener listener) {
        this.mViewListener = listener;
    }

    /**
     * Wraps one ObjectAnimator in a set and copies its duration, so onStartOpen reports that
     * animator's length.
     */
    public void setOpenAnimation(ObjectAnimator anim) {
        AnimatorSet as = new AnimatorSet();
        as.setDuration(anim.getDuration());
        as.play(anim);

        setOpenAnimation(as);
    }

    public void setOpenAnimation(AnimatorSet anim) {
        this.mOpenAnimation = anim;

        // The listener belongs to the set itself, so it fires on every run of this set.
        this.mOpenAnimation.addListener(new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mMode = FRAME_OPENING;

                if (mViewListener != null)
                    mViewListener.onStartOpen(me, mOpenAnimation.getDuration());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mMode = FRAME_OPEN;

                afterOpen();

                if (mViewListener != null)
                    mViewListener.onEndOpen(me);
            }
        });
    }

    public void setCloseAnimation(ObjectAnimator anim) {
        AnimatorSet as = new AnimatorSet();
        as.setDuration(anim.getDuration());
        as.play(anim);

        setCloseAnimation(as);
    }

    public void setCloseAnimation(AnimatorSet anim) {
        this.mCloseAnimation = anim;

        this.mCloseAnimation.addListener(new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mMode = FRAME_CLOSING;

                if (mViewListener != null)
                    mViewListener.onStartClose(me, mCloseAnimation.getDuration());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mMode = FRAME_GONE;

                afterClose();

                if (mViewListener != null)
                    mViewListener.onEndClose(me);
            }
        });
    }

    protected boolean hasOpenAnimation() {
        return (mOpenAnimation != null);
    }

    protected boolean hasCloseAnimation() {
        return (mCloseAnimation != null);
    }

    protected void beforeOpen() {}

    /**
     * beforeOpen always runs first. With no animation, openForce changes the mode at once;
     * otherwise the mode changes only when the animation's start callback fires.
     */
    public void open() {
        beforeOpen();

        if (mOpenAnimation == null) {
            openForce();
        } else {
            // Android's Animator.cancel also delivers onAnimationEnd. Cancelling a running close
            // therefore sets FRAME_GONE and calls afterClose before the open animation starts.
            if (anim != null && anim.isRunning()) {
                anim.cancel();
            }

            anim = mOpenAnimation;
            anim.start();
        }
    }

    /**
     * Instant open: the Listener gets onStartOpen with duration 0 and then onEndOpen, the same
     * order as the animated path, and afterOpen runs last.
     */
    public void openForce() {
        mMode = FRAME_OPEN;
        requestLayout();

        if (mViewListener != null) {
            mViewListener.onStartOpen(me, 0);
            mViewListener.onEndOpen(me);
        }

        afterOpen();
    }

    protected void afterOpen() {}

    protected void beforeClose() {}

    public void close() {
        beforeClose();

        if (mCloseAnimation == null) {
            closeForce();
        } else {
            if (anim != null && anim.isRunning()) {
                anim.cancel();
            }

            anim = mCloseAnimation;
            anim.start();
        }
    }

    /**
     * Like close, but also reports the end: with no animation the listener is called at once with
     * a null Animator; otherwise it is added to the close set and called when that run ends.
     */
    public void close(OnAnimationEndListener listener) {
        beforeClose();

        if (mCloseAnimation == null) {
            closeForce();
            if (listener != null)
                listener.onAnimationEnd(null);
        } else {
            if (anim != null && anim.isRunning()) {
                anim.cancel();
            }

            anim = mCloseAnimation;
            if (listener != null)
                anim.addListener(listener);
            anim.start();
        }
    }

    public void closeForce() {
        mMode = FRAME_GONE;
        requestLayout();

        if (mViewListener != null) {
            mViewListener.onStartClose(me, 0);
            mViewListener.onEndClose(me);
        }

        afterClose();
    }

    protected void afterClose() {}

    public boolean isOpen() {
        return (mMode != FRAME_GONE);
    }

    /**
     * Default returns false; overriding classes decide when to return true.
     */
    public boolean goBack() {
        return false;
    }

    public void updToolbarByView(Toolbar toolbar, long duration) {}

    /**
     * For both open and close, start comes before end. The duration is the set's, in milliseconds,
     * or 0 for the force methods.
     */
    public interface Listener {
        void onEndClose(FragmentView view);
        void onStartClose(FragmentView view, long duration);

        void onEndOpen(FragmentView view);
        void onStartOpen(FragmentView view, long duration);
    }
}
