package com.meldeza.common.util;

public class MathUtils {

    /**
     * Truncates toward zero instead of rounding: lRound(2.789f, 2) gives 2.78, and lRound(-2.789f,
     * 2) gives -2.78.
     */
    public static float lRound(float a, int digits) {
        int pow = (int) Math.pow(10, digits);
        return (float) ((int)(a * pow)) / (float) pow;
    }

    public static double lRound(double a, int digits) {
        int pow = (int) Math.pow(10, digits);
        return (double) ((int)(a * pow)) / (double) pow;
    }

}
