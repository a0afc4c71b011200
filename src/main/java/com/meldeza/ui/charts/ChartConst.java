/*
 * Holds integer codes for two separate sets of kinds: drawable sources, and group versus item. The
 * values 1 and 2 appear in both sets.
 */
package com.meldeza.ui.charts;

public class ChartConst {

    public static final int NO_DRAWABLE = 0;
    public static final int RESOURCE_DRAWABLE = 1;
    public static final int BITMAP_DRAWABLE = 2;

    public static final int GROUP= 1;
    public static final int ITEM= 2;
}
