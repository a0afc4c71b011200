/*
 * Integer codes for grid cell types, numbered 0 to 5 in declaration order, with -1 meaning
 * indefinite.
 */
package com.meldeza.pf.ui.workplace;

public final class GridCell {
    public static final int INDEFINITE = -1;

    //Grid cell types
    public static final int PERSON = 0;
    /**
     * Each code is one more than the one before it, so inserting a type shifts all later codes.
     */
    public static final int ACCOUNT = PERSON + 1;
    public static final int INCOME = ACCOUNT + 1;
    public static final int COST = INCOME + 1;
    public static final int COST_GROUP = COST + 1;
    public static final int CREDIT = COST_GROUP + 1;

}
