/*
 * Fades a View's alpha to swap or reveal its content, running the caller's Runnable as the view is
 * hidden or starts to appear. The two int constants are separate bit flags that can be combined
 * with |.
 */
package com.meldeza.pf.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartListener;

public final class AnimationHelper {

    public static final int UPDATE_FADE_IN = 1;
    public static final int UPDATE_FADE_OUT_IN = 1 << 1;

    /**
     * Fades from the current alpha to 0 over 150 ms. Only once the view is invisible does it run
     * action, so the change is not seen, and then it fades back to 1 over 150 ms.
     */
    public static void fadeReplaceContent(final View view, final Runnable action) {
        ObjectAnimator fadeOut =
                ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
        fadeOut.setDuration(150);
        final ObjectAnimator fadeIn =
                ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
        fadeIn.setDuration(150);
        fadeOut.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                action.run();
                fadeIn.start();
            }
        });
        fadeOut.start();
    }

    /**
     * Alpha is forced to 0 first so the view does not show at its old alpha; action runs as the
     * fade-in starts.
     */
    public static void fadeInContent(final View view, final Runnable action) {
        view.setAlpha(0f);
        ObjectAnimator fadeIn =
                ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
        fadeIn.setDuration(150);
        fadeIn.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                action.run();
            }
        });
        fadeIn.start();
    }
}
