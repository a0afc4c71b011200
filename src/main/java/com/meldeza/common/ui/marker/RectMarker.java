/*
 * Marker drawn as a filled rectangle with rounded corners.
 */
package com.meldeza.common.ui.marker;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;

import com.meldeza.common.Utils;

public class RectMarker extends AbsMarker {
    public RectMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses a 2dp radius; the eight values are x and y radii for each of the four corners, and the
     * null inset leaves the shape filled.
     */
    protected void initView(){
        float round = Utils.dpToPx(getContext(), 2);
        float[] roundArr = {round, round, round,round, round, round, round, round};
        RoundRectShape rr = new RoundRectShape(roundArr, null, null);
        drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(mColor);
    }
}
