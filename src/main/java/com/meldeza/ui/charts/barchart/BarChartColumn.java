/*
 * Holds the drawing state of one bar-chart column: the item type and id it stands for, its fill
 * color, two animated values, two shape drawables with rounded top corners, its hit-test bounds
 * and an icon. The constructor decides the icon source, either a resource id or a bitmap, and
 * getDrawable turns it into a Drawable only on its first call. To animate, callers set from-values
 * and target values, then call update with a fraction, and read the current values back.
 */
package com.meldeza.ui.charts.barchart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.meldeza.common.Utils;
import com.meldeza.ui.charts.AnimValueF;

/**
 * Колонка диаграммы.
 */
@SuppressWarnings("ALL")
public class BarChartColumn<T> {
    private int itemType;
    private T itemId;
    private int color;
    private ShapeDrawable mainBar;
    private ShapeDrawable filterBar;
    private RectF bounds;
    private int resId;
    private Bitmap bm;
    private int drawableType = 0;
    private Drawable drawable;
    private AnimValueF value1;
    private AnimValueF value2;

    /**
     * Конструктор для иконки, хранящейся в ресурсах
     * @param itemType тип представления значения
     * @param color цвет заливки колонки
     */
    public BarChartColumn(int itemType, T itemId, int color, int resId) {
        init(itemType, itemId, color);
        drawableType = 1;
        this.resId = resId;
    }

    /**
     * Конструктор для иконки в формате bitmap
     * @param itemType тип представления значения
     * @param color цвет заливки колонки
     */
    public BarChartColumn(int itemType, T itemId, int color, Bitmap bm) {
        init(itemType, itemId, color);
        drawableType = 2;
        this.bm =bm;
    }

    private void init(int itemType, T itemId, int color) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.color = color;

        value1 = new AnimValueF();
        value2 = new AnimValueF();

        float r = Utils.dpToPx(2);
        // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded and the bottom of each bar stays
        // square.
        float[] radii = new float[] {r, r, r, r, 0, 0, 0, 0};
        RoundRectShape shape1 = new RoundRectShape(radii, null, null);
        mainBar = new ShapeDrawable(shape1);
        // Each bar gets its own shape and drawable, so setting bounds or paint on one never
        // changes the other.
        RoundRectShape shape2 = new RoundRectShape(radii, null, null);
        filterBar = new ShapeDrawable(shape2);
        bounds = new RectF();
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    boolean contains(float x, float y) {
        // Until setBounds is called the rectangle is empty, and RectF.contains then returns false,
        // so a column that has not been laid out is never hit; the right and bottom edges are
        // exclusive.
        return bounds.contains(x, y);
    }

    public T getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public int getColor() {
        return color;
    }

    Drawable getDrawable(Context context) {
        // The drawable is built once and cached, and later calls ignore the context passed in.
        // mutate gives this column its own drawable state, so changing its tint or alpha leaves
        // other drawables from the same resource unchanged.
        if (drawable == null) {
            switch (drawableType) {
                case 1:
                    drawable = context.getResources().getDrawable(resId).mutate();
                    break;
                case 2:
                    drawable = new BitmapDrawable(context.getResources(), bm).mutate();
                    break;
                // Reached only if drawableType is still 0, and neither constructor leaves it
                // there.
                default:
                    throw new RuntimeException("Не поддерживаемый тип ресурсов для икоки");
            }
        }
        return drawable;
    }

    public void setFromValues(float value1, float value2) {
        this.value1.setFromValue(value1);
        this.value2.setFromValue(value2);
    }

    public void setTargetValues(float value1, float value2) {
        this.value1.setTargetValue(value1);
        this.value2.setTargetValue(value2);
    }

    /**
     * Both values get the same fraction, so they move in step.
     */
    public void update(float fraction) {
        value1.setFraction(fraction);
        value2.setFraction(fraction);
    }

    public void reset() {
        value1.reset();
        value2.reset();
    }

    public float getCurrentValue1() {
        return value1.getCurrentValue();
    }

    public float getCurrentValue2() {
        return value2.getCurrentValue();
    }

    public float getTargetValue1() {
        return value1.getTargetValue();
    }

    public float getTargetValue2() {
        return value2.getTargetValue();
    }

    ShapeDrawable getMainBar() {
        return mainBar;
    }

    ShapeDrawable getFilterBar() {
        return filterBar;
    }
}
