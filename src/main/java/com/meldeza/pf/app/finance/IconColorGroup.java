/*
 * Names five icon color groups, each with a base color and a five-entry palette, and hands out
 * palette colors in turn. The static getNextColor picks a palette entry by index, wrapping with
 * the remainder. A Helper keeps one counter per group, so repeated calls on the same Helper step
 * through a group's palette and wrap after five colors.
 */
package com.meldeza.pf.app.finance;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public enum IconColorGroup {

    GREEN(Color.GREEN),
    BLUE(Color.BLUE),
    VIOLET(Color.parseColor("#b234b2")),
    RED(Color.RED),
    YELLOW(Color.YELLOW);

    /**
     * Palettes are selected by getColorsForItemColorGroup. Each has five entries, so a Helper's
     * index wraps every five calls for one group.
     */
    private static final int[] greenColors = new int[]{
            Color.parseColor("#4bbd2c"),
            Color.parseColor("#a4de5d"),
            Color.parseColor("#23a6a6"),
            Color.parseColor("#bbf0a8"),
            Color.parseColor("#10634e")
    };

    private static final int[] blueColors = new int[]{
            Color.parseColor("#2467b3"),
            Color.parseColor("#93d6fa"),
            Color.parseColor("#5362b4"),
            Color.parseColor("#41a4dc"),
            Color.parseColor("#332891")
    };

    private static final int[] violetColors = new int[]{
            Color.parseColor("#b234b2"),
            Color.parseColor("#d9d2f5"),
            Color.parseColor("#9933cc"),
            Color.parseColor("#ad9cd0"),
            Color.parseColor("#563085")
    };

    private static final int[] redColors = new int[]{
            Color.parseColor("#fc5154"),
            Color.parseColor("#f48b9a"),
            Color.parseColor("#ed5373"),
            Color.parseColor("#ffcccc"),
            Color.parseColor("#cf254d")
    };

    private static final int[] yellowColors = new int[]{
            Color.parseColor("#ffd500"),
            Color.parseColor("#fff7b2"),
            Color.parseColor("#f7a707"),
            Color.parseColor("#fef760"),
            Color.parseColor("#ff6633")
    };

    private int color;

    IconColorGroup(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * The index is taken modulo the palette length: idx 7 on a five-entry palette picks colors[2].
     * A negative idx yields a negative remainder and an out-of-range index, so idx must be
     * non-negative.
     */
    public static int getNextColor(IconColorGroup colorGroup, int idx) {
        int[] colors = getColorsForItemColorGroup(colorGroup);
        if (colors != null) {
            return colors[idx % colors.length];
        } else {
            // Reached only if a group has no palette in the switch below; every current constant
            // has one.
            return Color.parseColor("#CCCCCC");
        }
    }

    private static int[] getColorsForItemColorGroup(IconColorGroup itemColorGroup) {
        // A null group makes the enum switch throw NullPointerException.
        switch (itemColorGroup) {
            case GREEN:
                return greenColors;
            case BLUE:
                return blueColors;
            case VIOLET:
                return violetColors;
            case RED:
                return redColors;
            case YELLOW:
                return yellowColors;
            default:
                return null;
        }
    }

    public static Helper getColorHelper() {
        return new Helper();
    }

    public static final class Helper {

        /**
         * Last index handed out per group, with groups not yet asked absent. Each Helper has its
         * own map, so every getColorHelper call starts a fresh sequence.
         */
        Map<IconColorGroup, Integer> colorMap = new HashMap<>();

        public int getNextColor(IconColorGroup colorGroup) {
            // The first call for a group stores 0 and returns the first palette entry. Later calls
            // store and use the incremented index, so the sixth call for the same group gets index
            // 5 and wraps back to entry 0.
            Integer idx = colorMap.get(colorGroup);
            if (idx == null) {
                idx = 0;
                colorMap.put(colorGroup, idx);
            } else {
                colorMap.put(colorGroup, ++idx);
            }
            return IconColorGroup.getNextColor(colorGroup, idx);
        }
    }
}
