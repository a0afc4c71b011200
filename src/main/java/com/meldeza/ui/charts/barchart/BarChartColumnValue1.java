package com.meldeza.ui.charts.barchart;

/**
 * Колонка диаграммы с одним отображаемым значением.
 */
@SuppressWarnings("ALL")
public class BarChartColumnValue1<T> {
    private int itemType;
    private T itemId;
    private float value1;

    /**
     * Конструктор значения колонки
     * @param itemType тип представления значения
     * @param value1 значение, которое будет отображено на диаграмме
     */
    public BarChartColumnValue1(int itemType, T itemId, float value1) {
        // Single-value form of the column holder. Fields are set only here and have no setters.
        this.itemId = itemId;
        this.itemType = itemType;
        this.value1 = value1;
    }

    public T getItemId() {
        return itemId;
    }
    public int getItemType() {
        return itemType;
    }

    public float getValue1() {
        return value1;
    }
}
