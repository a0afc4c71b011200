/*
 * Draws a one-line percentage bar: the value as text, a filled rectangle before the text and a
 * stroked outline after it. The height is fixed to the text size. onDraw picks one of three
 * layouts: text at the left edge for values at or below 0, text at the right edge for 100 and
 * above, or text centred on the value's position for values in between, falling back to an edge
 * layout when the text would cross that edge. setValue rebuilds the text and redraws, and setColor
 * gives text, fill and outline one color.
 */
package com.meldeza.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.ui.R;

import java.text.DecimalFormat;
import java.text.Format;

public class PercentProgressBar extends View {
    /**
     * Shows one decimal digit with digit grouping, so 14 becomes "14.0%" once setValue appends the
     * sign; the separators follow the default locale.
     */
    private final Format format = new DecimalFormat("###,###,##0.0");
    private TextPaint textPaint;
    private Paint fillPaint;
    private Paint strokePaint;
    private float value;
    private String valueStr;
    /**
     * Kept in dp beside the pixel size because getTextY passes this dp value to
     * Utils.viewTextCenterCorrect.
     */
    private float textSize = 12;
    private int textSizePx;
    private int marginPx;
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();

    public PercentProgressBar(Context context) {
        this(context, null);
    }

    public PercentProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textSizePx = Utils.dpToPx(textSize);
        marginPx = Utils.dpToPx(2);

        // Default color, replaced when the layout sets the color attribute.
        int c = Color.parseColor("#cccccc");
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSizePx);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Utils.dpToPx(1.5f));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentProgressBar, defStyle, 0);
        if (a != null) {
            int attrCount = a.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.PercentProgressBar_color) {
                    c = a.getColor(attr, c);
                }
            }
            a.recycle();
        }
        setColor(c);
        // In the layout editor a sample value of 14 makes the preview show the middle layout.
        setValue(isInEditMode() ? 14 : 0);
    }

    public void setValue(float value) {
        this.value = value;
        valueStr = format.format(value) + "%";
        invalidate();
    }

    /**
     * Does not invalidate, so a new color shows on the next draw.
     */
    public void setColor(int color) {
        textPaint.setColor(color);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded, so the view is always exactly as tall as the
        // text; the width spec passes through unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(textSizePx, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Values outside 0 to 100 are not clamped in the text; they only select an edge layout.
        if (value <= 0) {
            drawAtLeft(canvas);
        } else if (value >= 100) {
            drawAtRight(canvas);
        } else {
            drawAtMiddle(canvas);
        }
    }

    private float getTextY() {
        return getHeight() - Utils.viewTextCenterCorrect(textSize);
    }

    private void drawAtLeft(Canvas canvas) {
        float y = 0;
        int w = getWidth();
        int h = getHeight();
        y = getTextY();
        float textWidth = textPaint.measureText(valueStr);

        // An empty rectangle, so no fill area is drawn at or below 0.
        leftRect.set(0, 0, 0, 0);
        // The outline starts one margin plus one stroke width after the text and ends one stroke
        // width short of the right edge, which keeps its line inside the view; the margins inset
        // it at top and bottom.
        rightRect.set(textWidth + marginPx + strokePaint.getStrokeWidth(), marginPx, w - strokePaint.getStrokeWidth(), h - marginPx);
        canvas.drawText(valueStr, 0, y, textPaint);
        canvas.drawRect(leftRect, fillPaint);
        canvas.drawRect(rightRect, strokePaint);
    }

    private void drawAtRight(Canvas canvas) {
        float y = 0;
        int w = getWidth();
        int h = getHeight();
        y = getTextY();
        float textWidth = textPaint.measureText(valueStr);

        // Text is right-aligned to the view's edge, and the fill ends one margin before it.
        float x = w - textWidth;
        leftRect.set(0, marginPx, x - marginPx, h - marginPx);
        rightRect.set(0, 0, 0, 0);
        canvas.drawText(valueStr, x, y, textPaint);
        canvas.drawRect(leftRect, fillPaint);
        canvas.drawRect(rightRect, strokePaint);
    }

    private void drawAtMiddle(Canvas canvas) {
        int h = getHeight();
        float w = getWidth();
        // x is the text centre at the value's share of the width. With w=200 and value 40, x=80;
        // text 30 wide then starts at 65 and ends at 95.
        float x = w * value / 100;

        float y = getTextY();
        float textWidth = textPaint.measureText(valueStr);
        float halfW = textWidth/2;
        x = x - halfW;
        // In the example this fails only if marginPx exceeds 65; a wide text and a small value
        // push the start below 0.
        if (x - marginPx < 0) {
            // В этом случае мы по ошибке пытаемся рисовать панель выходящую за левую границу,
            // хотя величина искомого значения маленькая. Возникает если у нас большой шрифт.
            drawAtLeft(canvas);
            return;
        }
        float maxX = x + textWidth;
        // In the example, 95 plus the margin must not pass 200.
        if (maxX + marginPx > w) {
            // В этом случае мы по ошибке пытаемся рисовать панель выходящую за правую границу,
            // хотя величина искомого значения большая. Возникает если у нас большой шрифт.
            drawAtRight(canvas);
            return;
        }
        leftRect.set(0, marginPx, x - marginPx, h - marginPx);
        // In the example the fill runs from 0 to 65 minus the margin, and the outline starts at 95
        // plus the margin and one stroke width.
        rightRect.set(textWidth + x + marginPx + strokePaint.getStrokeWidth(), marginPx, w - strokePaint.getStrokeWidth(), h - marginPx);
        canvas.drawText(valueStr, x, y, textPaint);
        canvas.drawRect(leftRect, fillPaint);
        canvas.drawRect(rightRect, strokePaint);
    }
}
