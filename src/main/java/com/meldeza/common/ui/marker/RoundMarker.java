/*
 * Marker drawn as a filled oval that fills its bounds.
 */
package com.meldeza.common.ui.marker;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

public class RoundMarker extends AbsMarker {
    public RoundMarker(Context context) {
        super(context);
    }

    public RoundMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The oval is inscribed in the bounds set in onMeasure, so it is a circle only when the view's
     * width and height are equal.
     */
    protected void initView(){
        OvalShape rr = new OvalShape();
        drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(mColor);
    }
}
