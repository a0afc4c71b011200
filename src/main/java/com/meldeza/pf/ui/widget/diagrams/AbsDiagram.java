/*
 * Base view that swaps in new diagram data and redraws, either at once or through an animation.
 * Both updDiagram variants move the current data into diagramDataPrev before storing the new
 * entry, so subclasses can interpolate from the previous data to the current data in
 * update(fraction). The shared baseAnimator runs from 0 to 1 and calls update and then invalidate
 * on every frame. A running animation is cancelled before new data is applied.
 */
package com.meldeza.pf.ui.widget.diagrams;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbsDiagram<D extends AbsDiagramData> extends View {
    private static final int DEFAULT_DURATION = 500;

    protected D diagramData;
    protected D diagramDataPrev;

    private ValueAnimator baseAnimator;
    private AnimatorSet animation;
    protected int duration;

    public AbsDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reused by every AnimatorSet; its listener passes each frame's fraction to update.
        baseAnimator = ValueAnimator.ofFloat(0, 1);
        baseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                update(animation.getAnimatedFraction());
                invalidate();
            }
        });
        baseAnimator.setDuration(DEFAULT_DURATION);
    }

    public void updDiagram(D entry) {
        if (animation != null && animation.isRunning()) {
            animation.cancel();
        }
        diagramDataPrev = diagramData;
        diagramData = entry;
        // A fraction of 1 puts the subclass straight into its end state.
        update(1);
        invalidate();
    }

    protected abstract void update(float animatedFraction);

    public void updDiagram(D entry, int duration) {
        this.duration = duration;
        // A zero or negative duration falls back to the immediate update.
        if (this.duration > 0) {
            diagramDataPrev = diagramData;
            diagramData = entry;
            if (animation != null && animation.isRunning()) {
                animation.cancel();
            }

            animation = new AnimatorSet();

            configAnims(animation, duration);

            animation.start();
        } else {
            updDiagram(entry);
        }
    }

    @SuppressWarnings("UnusedParameters")
    protected void configAnims(AnimatorSet animatorSet, int duration) {
        baseAnimator.setDuration(duration);
        animatorSet.play(baseAnimator);
    }

    protected int getResourceColor(int resourceId) {
        return getContext().getResources().getColor(resourceId);
    }

    protected String getResourceString(int resourceId) {
        return getContext().getString(resourceId);
    }
}
