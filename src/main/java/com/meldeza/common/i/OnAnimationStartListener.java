package com.meldeza.common.i;

import android.animation.Animator;

/**
 * @see android.animation.Animator.AnimatorListener
 */
public abstract class OnAnimationStartListener implements Animator.AnimatorListener {
    /**
     * End, cancel and repeat do nothing here, so subclasses implement only the start.
     */
    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
