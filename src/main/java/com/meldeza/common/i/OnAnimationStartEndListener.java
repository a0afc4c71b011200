/*
 * Abstract AnimatorListener with empty cancel and repeat callbacks, so subclasses only implement
 * onAnimationStart and onAnimationEnd.
 */
package com.meldeza.common.i;

import android.animation.Animator;

/**
 * @see android.animation.Animator.AnimatorListener
 */
public abstract class OnAnimationStartEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
