/*
 * Cuts numbers to a given count of decimal digits, dropping the rest toward zero.
 */
package com.meldeza.common.util;

public class MathUtils {

    public static float lRound(float a, int digits) {
        int pow = (int) Math.pow(10, digits);
        return (float) ((a < 0 ? Math.ceil(a * pow) : Math.floor(a * pow)) / pow);
    }

    /**
     * For example 2.789 with 2 digits gives floor(278.9)/100 = 2.78, and -2.789 uses ceil to give
     * -2.78.
     */
    public static double lRound(double a, int digits) {
        int pow = (int) Math.pow(10, digits);
        return (a < 0 ? Math.ceil(a * pow) : Math.floor(a * pow)) / (double) pow;
    }

}
