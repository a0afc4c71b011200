package com.meldeza.ui.charts.barchart;

/**
 * Колонка диаграммы с двумя отображаемыми значениями.
 */
@SuppressWarnings("ALL")
public class BarChartColumnValue<T> {
    private int itemType;
    private T itemId;
    private float value1;
    private float value2;

    /**
     * Конструктор значений колонки
     * @param itemType тип представления значения
     * @param value1 различные значения, которые будут отображены на диаграмме
     */
    public BarChartColumnValue(int itemType, T itemId, float value1, float value2) {
        // Plain holder for one column's two values. Fields are set only here and have no setters.
        this.itemId = itemId;
        this.itemType = itemType;
        this.value1 = value1;
        this.value2 = value2;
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

    public float getValue2() {
        return value2;
    }
}
