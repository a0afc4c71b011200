/*
 * Forces a height that fits mRows rows of square cells at full width, using the same 4 columns
 * that AccountListPanel passes to each grid. Both width and height are passed on as exact sizes.
 */
package com.meldeza.pf.ui.widget.selectiors.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.common.ui.ex.ViewPagerEx;

public class AccountPager extends ViewPagerEx {

    private int mColumns = 4;
    private int mRows = 3;

    // ------------------------------------------------------------------------

    public AccountPager(Context context) {
        super(context, null);
    }

    // ------------------------------------------------------------------------

    public AccountPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Divides before multiplying: 1080 wide gives 270 * 3 = 810; 1000 wide gives 333 * 3 =
        // 999.
        int h = w / mColumns * mRows;
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    // ------------------------------------------------------------------------

    public int getColumns() {
        // Read by AccountListPanel when it builds grids, so cells match this pager's height.
        return mColumns;
    }

    public int getRows() {
        return mRows;
    }

    // ------------------------------------------------------------------------

}
