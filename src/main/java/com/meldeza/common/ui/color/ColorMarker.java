/*
 * Circular color swatch: a background drawable with a filled oval drawn over it in the marker
 * color. The view is measured square from its width. Once the size is known, the oval is inset by
 * a padding converted from 4 dp. setMarkerColor updates both the stored color and the paint, then
 * requests a redraw.
 */
package com.meldeza.common.ui.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.R;
import com.meldeza.common.Utils;

public class ColorMarker extends FrameLayout {
    private float padding;
    private RectF markerRect;
    private int markerColor;   // 0xAARRGGBB
    private Paint paint;
    public ColorMarker(Context context) {
        this(context, null);
    }

    public ColorMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorMarker(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.__cm_bg_color_marker);
        // Until setMarkerColor is called, the swatch shows light gray.
        markerColor = Color.parseColor("#CCCCCC");
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(markerColor);
        padding = Utils.dpToPx(context, 4);
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public void setMarkerColor(int color){
        this.markerColor = color;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // The width spec is used for both dimensions, so the view is square and the oval is a
        // circle; the incoming height spec is ignored.
        int size_spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        super.onMeasure(size_spec, size_spec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The oval is inset only when both sides exceed twice the padding. For example, with 8 px
        // padding a 72 px view gets an oval spanning 8 to 64, while a 12 px view uses its full
        // bounds, so the rectangle never inverts.
        if (w > 2 * padding & h > 2 * padding) {
            markerRect = new RectF(padding, padding, w - padding, h - padding);
        } else {
            markerRect = new RectF(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.drawOval(markerRect, paint);
        canvas.restore();
    }
}
