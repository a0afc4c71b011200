/*
 * Computes how many cells of a minimum size fit in an area and stretches them to share the space.
 */
package com.meldeza.common.ui.widgets;

public final class GridHelper {
    public static class GridParams{
        /** 行 */
        public int rows;
        /** 列 */
        public int columns;

        public int cellWidth;
        public int cellHeight;

        GridParams(int rows, int columns, int cellWidth, int cellHeight){
            this.rows = rows;
            this.columns = columns;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
        }
    }

    /**
     * For example, 1000x600 with a 300x250 minimum gives 3 columns and 2 rows, with 333x300 cells;
     * integer division leaves the 1px remainder unused. A zero minimum throws ArithmeticException.
     */
    public static GridParams getGridParams(int width, int height, int minWidth, int minHeight){
        int rows = height / minHeight;
        int columns = width / minWidth;
        // 行列数为 0 时单元格尺寸保持最小值
        if(columns != 0){
            minWidth = width / columns;
        }
        if(rows != 0){
            minHeight = height / rows;
        }
        return new GridParams(rows, columns, minWidth, minHeight);
    }
}
