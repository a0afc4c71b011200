/*
 * Holds the input for the cost circle diagram: a list of Value entries and a running total of
 * their amounts, plus an accumulations figure. Each Value has a caption, an amount, a color and an
 * optional icon given as a resource id or a bitmap. Adding entries through addValue or addValues
 * keeps costsTotal in step with the list. The diagram view then reads getValues and getCostsTotal
 * to size its sectors.
 */
package com.meldeza.pf.ui.widget.diagrams.costs;

import android.graphics.Bitmap;

import com.meldeza.pf.ui.widget.diagrams.AbsDiagramData;

import java.util.ArrayList;
import java.util.List;

public class CircleCostDiagramData extends AbsDiagramData {
    /**
     * One cost entry. The constructor chosen sets drawableType, which tells the view whether to
     * read getIconResId, getIconBitmap or neither.
     */
    public static class Value{
        public static final int NO_DRAWABLE = 0;
        public static final int RESOURCE_DRAWABLE = 1;
        public static final int BITMAP_DRAWABLE = 2;

        /**
         * Stays NO_DRAWABLE for the icon-less constructor, so iconResId then remains 0 and bm
         * null.
         */
        private int drawableType = NO_DRAWABLE;

        private float amount;
        private String text;
        private int color;
        private Bitmap bm;
        private int iconResId;

        public Value(String text, float amount, int color) {
            this.amount = amount;
            this.text = text;

            this.color = color;
        }

        public Value(String text, float amount, int resId, int color) {
            this.amount = amount;
            this.text = text;

            drawableType = RESOURCE_DRAWABLE;
            iconResId = resId;
            this.color = color;
        }

        public Value(String text, float amount, Bitmap bm, int color) {
            this.amount = amount;
            this.text = text;

            drawableType = BITMAP_DRAWABLE;
            this.bm = bm;
            this.color = color;
        }

        public int getDrawableType() {
            return drawableType;
        }

        public float getAmount() {
            return amount;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }

        public Bitmap getIconBitmap() {
            return bm;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /** Сумма затрат */
    private float costsTotal;

    /** Накопления */
    private float accumulations;

    /** Значения расходов */
    private List<Value> values = new ArrayList<Value>();

    /** Группировать в Другое значения */
    private boolean bGroupToOther = false;

    public float getAccumulations() {
        return accumulations;
    }

    public void setAccumulations(float accumulations) {
        this.accumulations = accumulations;
    }

    public float getCostsTotal() {
        return costsTotal;
    }

    @Deprecated
    public void setCostsTotal(float costs) {
        this.costsTotal = costs;
    }

    public boolean isGroupToOther() {
        return bGroupToOther;
    }

    public void setGroupToOther(boolean bGroupToOther) {
        this.bGroupToOther = bGroupToOther;
    }

    /**
     * Recomputes costsTotal over the whole list after appending, so after this call the total
     * equals the sum of the stored amounts; e.g. amounts 1000, 2000 and 3000 give 6000 after the
     * third call.
     */
    public void addValue(Value value) {
        values.add(value);

        // обновим значение сумму затрат
        costsTotal = 0;
        for (Value v : values) {
            costsTotal += v.amount;
        }
    }

    /**
     * Returns the field itself, so entries added directly to it do not update costsTotal.
     */
    public List<Value> getValues() {
        return values;
    }

    public void addValue(String title, float cost, int color) {
        addValue(new Value(title, cost, color));
    }

    public void addValue(String title, float cost, int color, Bitmap icon) {
        addValue(new Value(title, cost, icon, color));
    }

    public void addValue(String title, float cost, int color, int iconResId) {
        addValue(new Value(title, cost, iconResId, color));
    }

    /**
     * Unlike the single addValue, this adds only the new amounts onto the current costsTotal
     * instead of re-summing the list, so a total set through setCostsTotal is carried forward as
     * the base. An empty list leaves both list and total unchanged.
     */
    public void addValues(List<Value> values) {
        this.values.addAll(values);

        // обновим значение сумму затрат
        for (Value v : values) {
            costsTotal += v.amount;
        }

    }

}
