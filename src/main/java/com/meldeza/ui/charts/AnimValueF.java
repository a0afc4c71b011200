/*
 * Holds a float that moves linearly from a start value to a target value as a fraction between
 * them changes.
 */
package com.meldeza.ui.charts;

public class AnimValueF {
    private float fromValue;
    private float targetValue;
    /**
     * Starts at 1, so the current value equals the target until setFraction is called.
     */
    private float delta = 1;

    public AnimValueF(float targetValue) {
        this.targetValue = targetValue;
        this.fromValue = targetValue;
    }

    public AnimValueF() {
        this(0);
    }

    public float getFromValue() {
        return fromValue;
    }

    public void setFromValue(float fromValue) {
        this.fromValue = fromValue;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
    }

    public void setFraction(float delta) {
        this.delta = delta;
    }

    /**
     * Linear interpolation: from 10, target 20 and fraction 0.25 give 10 + 0.25 * 10 = 12.5.
     */
    public float getCurrentValue() {
        return fromValue + (delta * (targetValue - fromValue));
    }

    public void reset() {
        // Freezes the value reached so far as both start and target, so the next target animates
        // from where the last animation stopped.
        fromValue = getCurrentValue();
        targetValue = fromValue;
        delta = 1;
    }
}
