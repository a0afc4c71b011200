/*
 * Draws a thin line whose color and orientation come from XML attributes: the constructor reads
 * them and paints the background, and onMeasure fixes the thickness at 1 dp across the line while
 * its length follows the parent's measure spec.
 */
package com.meldeza.pf.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meldeza.common.Utils;
import com.meldeza.pf.R;

public final class DividerLine extends FrameLayout {
    private int orientation = LinearLayout.HORIZONTAL;

    public DividerLine(Context context) {
        this(context, null);
    }

    public DividerLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividerLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerLine, defStyleAttr, 0);

        // Default color from the dividerColor resource, used unless the color attribute overrides
        // it.
        int color = context.getResources().getColor(R.color.dividerColor);

        if (a != null) {
            int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.DividerLine_color:
                        color = a.getColor(attr, color);
                        break;
                    case R.styleable.DividerLine_android_orientation:
                        // Takes LinearLayout's orientation constants; the field keeps HORIZONTAL
                        // when the attribute is absent.
                        orientation = a.getInt(attr, orientation);
                }
            }
            a.recycle();
        }

        setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Horizontal lines get an exact height of Utils.dpToPx(1.0F) and keep the width the parent
        // offers; vertical lines get that exact width instead. For example, a horizontal line
        // whose parent offers an exact width of 300 px is measured 300 px wide and one dp tall.
        if (orientation == LinearLayout.HORIZONTAL) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Utils.dpToPx(1.0F), View.MeasureSpec.EXACTLY);
        } else {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Utils.dpToPx(1.0F), View.MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
