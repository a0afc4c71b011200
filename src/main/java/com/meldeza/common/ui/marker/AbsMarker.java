/*
 * Base view that fills its measured area with one ShapeDrawable in a settable color. Subclasses
 * build the drawable in initView, and every other method relies on it being non-null.
 */
package com.meldeza.common.ui.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbsMarker extends View {
    protected ShapeDrawable drawable;
    protected int mColor = Color.parseColor("#CCCCCC");
    private int mWidth;
    private int mHeight;

    public AbsMarker(Context context) {
        this(context, null);
    }

    public AbsMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unknown string, and the old color is
     * kept.
     */
    public void setColor(String value) {
        mColor = Color.parseColor(value);
        setColor();
    }

    public void setColor(int value) {
        mColor = value;
        setColor();
    }

    private void setColor() {
        drawable.getPaint().setColor(mColor);
        invalidate();
    }

    /**
     * Called from the base constructor, after mColor is set but before any subclass field
     * initializer runs.
     */
    protected abstract void initView();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Bounds take the spec sizes, so under an AT_MOST spec the shape spans all the available
        // space.
        drawable.setBounds(0, 0, mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable.draw(canvas);
    }
}
