/*
 * Draws seven circular day buttons, labelled from a string array, in four top and three bottom
 * positions, and toggles a day on tap. days holds one 0/1 flag per button, in the same order as
 * names; setDays shares the caller's array, so taps change it in place and getDays returns that
 * same array. The height is forced to two circle rows plus a gap. onSizeChanged builds btnBounds,
 * which both onDraw and toggleDay use, so what is drawn and what is hit line up. A tap is a down
 * and up pair that moves less than the touch slop.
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

public class WeekDaysView extends FrameLayout {

    /**
     * Square bounds per day: indices 0 to 3 form the top row, and 4 to 6 sit under 0 to 2.
     */
    private RectF[] btnBounds;

    private Paint circlePaint;
    private TextPaint textPaint;

    private int defaultColor;
    private int selectedColor;
    private int disableColor;

    private int circleSize;
    private int verticalSpace;
    private int horizontalSpace;
    /**
     * A 1dp inset that keeps the outer circles off the view edges.
     */
    private int dx;

    private int textSize;
    private int textYCor;

    private float lastX;
    private float lastY;

    private int[] days;
    private String[] names;

    float mTouchSlopSqrt;

    public WeekDaysView(Context context) {
        this(context, null);
    }

    public WeekDaysView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekDaysView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);

        defaultColor = getResources().getColor(R.color.regularTextColor);
        selectedColor = getResources().getColor(R.color.calendar_widget_selected_color);
        disableColor = getResources().getColor(R.color.disableTextColor);

        days = new int[7];
        btnBounds = new RectF[7];

        circleSize = Utils.dpToPx(48);
        verticalSpace = Utils.dpToPx(16);
        dx = Utils.dpToPx(1);

        textSize = Utils.dpToPx(16);
        textYCor = Utils.dpToPx(2);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStrokeWidth(Utils.dpToPx(1));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlopSqrt = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
        // Labels are indexed like days, so the array needs at least seven entries.
        names = getResources().getStringArray(R.array.week_days_name_medium);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height limit: exactly two circles plus the gap, e.g. 48dp*2 + 16dp
        // = 112dp, while the width passes through.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(circleSize * 2 + verticalSpace, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Gap between four columns; e.g. w=600, circleSize=96 gives (600-384)/3 = 72. Widths below
        // four circles give a negative gap, so the circles overlap.
        horizontalSpace = (w - 4 * circleSize) / 3;

        // first days of week are circle with index 0 .. 3
        btnBounds[0] = new RectF(0 + dx,                  0 + dx, circleSize + dx,                 circleSize + dx);
        // The bottom row starts one circle height plus verticalSpace down, moved by dx.
        btnBounds[4] = new RectF(0 + dx, circleSize - dx + verticalSpace, circleSize + dx, circleSize * 2 + verticalSpace - dx);
        btnBounds[1] = new RectF(circleSize + horizontalSpace, 0 + dx, circleSize * 2 + horizontalSpace, circleSize + dx);
        btnBounds[5] = new RectF(circleSize + horizontalSpace, circleSize - dx + verticalSpace, circleSize * 2 + horizontalSpace, circleSize * 2 + verticalSpace - dx);
        btnBounds[2] = new RectF(circleSize * 2 + horizontalSpace * 2, 0 + dx, circleSize * 3 + horizontalSpace * 2, circleSize + dx);
        btnBounds[6] = new RectF(circleSize * 2 + horizontalSpace * 2, circleSize - dx + verticalSpace, circleSize * 3 + horizontalSpace * 2, circleSize * 2 + verticalSpace - dx);
        // The fourth top circle moves left by dx, so its right edge lands dx inside the view when
        // the gap divides evenly.
        btnBounds[3] = new RectF(circleSize * 3 + horizontalSpace * 3 - dx, 0 + dx, circleSize * 4 + horizontalSpace * 3 - dx, circleSize + dx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 7; i++) {
            if (isEnabled()) {
                // Selected days get a filled circle with white text; others get an outline in the
                // text colour; disabled views draw every day as a grey outline.
                if (days[i] == 1) {
                    circlePaint.setColor(selectedColor);
                    circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    textPaint.setColor(Color.WHITE);
                } else {
                    circlePaint.setColor(defaultColor);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(defaultColor);
                }
            } else {
                circlePaint.setColor(disableColor);
                circlePaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(disableColor);
            }

            // The radius comes from integer division, e.g. 97 / 2 = 48.
            canvas.drawCircle(btnBounds[i].centerX(), btnBounds[i].centerY(), circleSize / 2, circlePaint);
            // Lowering the baseline by about half the text size centres the label on the circle.
            canvas.drawText(names[i], btnBounds[i].centerX(), btnBounds[i].centerY() + textSize / 2 - textYCor, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on down is what makes this view receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                float curX = event.getX();
                float curY = event.getY();

                if ((((curX - lastX) * (curX - lastX) + (curY - lastY) * (curY - lastY))) < mTouchSlopSqrt) {
                    // Hit-tests with the down point, so the button first touched is the one that
                    // flips.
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
        for (int i = 0; i < 7; i++) {
            // The test uses the square bounds, so taps in a square's corners outside the circle
            // also count; squares don't overlap while the gap is not negative, so at most one day
            // flips.
            if (btnBounds[i].contains(x, y)) {
                days[i] = days[i] == 1 ? 0 : 1;
                invalidate();
            }
        }
    }

    public void setDays(int[] days) {
        // The array is kept, not copied, and must hold at least seven entries for onDraw and
        // toggleDay.
        this.days = days;
        postInvalidate();
    }

    public int[] getDays() {
        return days;
    }
}
