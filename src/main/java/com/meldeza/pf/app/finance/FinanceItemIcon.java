/*
 * Pairs an icon id with a resource id and an IconColorGroup; the three values are set once in the
 * constructor and only read afterwards.
 */
package com.meldeza.pf.app.finance;

public class FinanceItemIcon {

    private int id;
    private int resId;
    private IconColorGroup colorGroup;

    public FinanceItemIcon(int id, int resId, IconColorGroup colorGroup) {
        this.id = id;
        this.resId = resId;
        this.colorGroup = colorGroup;
    }

    public int getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }

    public IconColorGroup getColorGroup() {
        return colorGroup;
    }
}
