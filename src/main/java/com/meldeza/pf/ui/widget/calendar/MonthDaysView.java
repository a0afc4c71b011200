/*
 * Draws a grid of days 1 to 31 for picking days of the month, with a period caption in the lower
 * right corner. The days array holds one 0/1 flag per day, and setDays and getDays hand it over by
 * reference, so taps change the caller's array in place. onSizeChanged must run before onDraw,
 * because it sets circleSize and periodRect from the view size. A down and up pair that moves less
 * than the touch slop counts as a tap; it is mapped to a cell and that day's flag flips.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.pf.R;

public class MonthDaysView extends FrameLayout {

    /**
     * Index is day - 1; 1 draws the day as a filled selected circle, 0 as plain text.
     */
    private int[] days;
    private RectF periodRect;
    /**
     * Caption selector: 1 shows nothing, 2, 3 and 6 have their own strings, and any other value
     * shows the indefinite string.
     */
    private int period = 1;

    /**
     * This 30dp start value is replaced in onSizeChanged, where circleSizeMin acts as the upper
     * cap.
     */
    private int circleSize;
    private int circleSizeMin;
    private int circleMargin;
    private int textSize;
    private int textYCor;
    private Paint circlePaint;
    private Paint textPaint;
    private Paint textPaintFreq;

    private int radius;
    private float lastX;
    private float lastY;

    int textColor;
    int textColorDisable;
    int selectedItemColor;

    /**
     * Squared slop, compared with the squared move distance so no square root is needed.
     */
    float mTouchSlopSqrt;

    public MonthDaysView(Context context) {
        this(context, null);
    }

    public MonthDaysView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthDaysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        textSize = context.getResources().getDimensionPixelSize(R.dimen.calendar_layout_widget_text_size);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaintFreq = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintFreq.setTextAlign(Paint.Align.RIGHT);
        textPaintFreq.setTextSize(textSize);

        circleSize = Utils.dpToPx(30);
        circleSizeMin = Utils.dpToPx(40);
        circleMargin = Utils.dpToPx(2);
        textYCor = Utils.dpToPx(2);
        radius = Utils.dpToPx(2);
        days = new int[31];

        textColor = getResources().getColor(R.color.regularTextColor);
        textColorDisable = getResources().getColor(R.color.disableTextColor);
        selectedItemColor = getResources().getColor(R.color.calendar_widget_selected_color);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlopSqrt = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // One cell of a 5-row, 7-column grid, capped at circleSizeMin; e.g. w=350, h=200 gives
        // min(40, 50) = 40 before the cap.
        circleSize = Math.min(Math.min(h / 5, w / 7), circleSizeMin);
        // The caption box is the right half of the view, in a bottom strip one cell tall less two
        // margins.
        periodRect = new RectF(w - w / 2, h - circleSize + circleMargin * 2, w, h);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        textPaintFreq.setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        circlePaint.setColor(isEnabled() ? Color.BLACK : Color.GRAY);

        float xCor, yCor;
        // The first circle centre sits about half a cell in from the top-left corner.
        float startTopCor = circleSize / 2 - circleMargin;
        float startLeftCor = startTopCor;
        // Seven centres across six gaps and five rows across four gaps; e.g. w=350, circleSize=40,
        // margin 6 gives (350-40+12)/6 = 53 after integer division.
        float xStep = (w - circleSize + circleMargin * 2) / 6;
        float yStep = (h - circleSize + circleMargin * 2) / 4;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++) {
                // position is the 1-based day, so the last row draws only 29 to 31.
                int position = row * 7 + (col + 1);
                if (position <= 31) {
                    xCor = startTopCor + col * xStep;
                    yCor = startLeftCor + row * yStep;
                    drawDay(canvas, xCor, yCor, position);
                }
            }
        }

        circlePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);

        // The caption is drawn with textPaintFreq, whose colour drawDay last set for day 31:
        // textColor when enabled, textColorDisable when not.
        String per;
        switch (period) {
            case 1: per = ""; break;
            case 2: per = getContext().getString(R.string.calendar_month_period_2); break;
            case 3: per = getContext().getString(R.string.calendar_month_period_3); break;
            case 6: per = getContext().getString(R.string.calendar_month_period_6); break;
            default: per = getContext().getString(R.string.calendar_month_period_indefinite); break;
        }

        // Right-aligned inside the caption box, with the baseline lowered about half a text height
        // so the text sits centred on the box.
        canvas.drawText(per, periodRect.right - circleMargin, periodRect.centerY() + textSize / 2 - textYCor, textPaintFreq);
    }

    /**
     *
     * @param canvas
     * @param xCor  correct x
     * @param yCor  correct y
     * @param day   day for draw
     */
    private void drawDay(Canvas canvas, float xCor, float yCor, int day) {
        // Selected days are drawn only while enabled; a disabled view draws every day as grey text
        // with no circle.
        if (isEnabled()) {
            if (days[day - 1] == 1) {
                circlePaint.setColor(selectedItemColor);
                textPaint.setColor(Color.WHITE);
                textPaintFreq.setColor(textColor);
            } else {
                circlePaint.setColor(Color.TRANSPARENT);
                textPaint.setColor(textColor);
                textPaintFreq.setColor(textColor);
            }
        } else {
            circlePaint.setColor(Color.TRANSPARENT);
            textPaint.setColor(textColorDisable);
            textPaintFreq.setColor(textColorDisable);
        }

        canvas.drawCircle(xCor, yCor, circleSize / 2 - circleMargin, circlePaint);
        canvas.drawText(String.valueOf(day), xCor, yCor + textSize / 2 - textYCor, textPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Returning true on down is what makes this view receive the matching up event.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float curX = event.getX();
                float curY = event.getY();

                if ((((curX - lastX) * (curX - lastX) + (curY - lastY) * (curY - lastY))) < mTouchSlopSqrt) {
                    // Uses the down point, so the day hit is the one first touched.
                    toggleDay(lastX, lastY);
                    performClick();
                    return true;
                } else break;
            default: break;
        }
        return false;
    }

    /**
     *
     * @param x coordinate
     * @param y coordinate
     */
    private void toggleDay(float x, float y) {
        if (!isEnabled()) return;
        int w = getWidth();
        int h = getHeight();

        // Hit-testing splits the whole view into equal 7x5 cells instead of using the drawn
        // centres; e.g. w=350, h=200 and a tap at (120, 90) gives col 2, row 2, pos 16, which is
        // day 17.
        float xStep = w / 7;
        float yStep = h / 5;

        boolean inCircle;
        int pos;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++) {
                // pos is 0-based, matching the days index directly.
                pos = row * 7 + col;
                // pos < 31 keeps the four empty cells after day 31 from hitting; a point exactly
                // on a cell border matches no cell.
                inCircle = (x > col * xStep) & (x < (col + 1) * xStep)
                        & (y > row * yStep) & (y < (row + 1) * yStep) & (pos < 31);
                if (inCircle) {
                    days[pos] = days[pos] == 1 ? 0 : 1;
                    invalidate();
                }
            }
        }
    }

    public void setDays(int[] days, int period) {
        // The array is kept, not copied, and must hold at least 31 entries, since drawDay reads
        // days[day - 1] up to day 31.
        this.days = days;
        this.period = period;
        // postInvalidate lets callers on any thread ask for a redraw.
        this.postInvalidate();
    }

    public int[] getDays() {
        return days;
    }

    public int getPeriod() {
        return period;
    }
}
