package com.meldeza.common.i;

import android.animation.Animator;

/**
 * @see android.animation.Animator.AnimatorListener
 */
public abstract class OnAnimationEndListener implements Animator.AnimatorListener {
    /**
     * Start, cancel and repeat do nothing here, so subclasses implement only the end.
     */
    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
