/*
 * Draws a 4-by-3 grid of rounded month buttons and lets a tap toggle each one between selected and
 * not. onSizeChanged builds the twelve button rectangles, and both the draw pass and the toggle
 * index them as row * 4 + col, so a layout must happen before either runs. The months array is the
 * shared state: a value of 1 means selected and sets the fill and text colours. A tap flips one
 * entry and invalidates, and setMonths/getMonths pass that same array in and out.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.content.res.Resources;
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

public class YearMonthView extends FrameLayout {

    private Paint btnPaint;
    /**
     * Colour of unselected labels; selected labels are drawn in white on selectedColor.
     */
    int textColor;
    int selectedColor;
    private Paint textPaint;
    private int textSize;

    /**
     * One entry per month in grid order; 1 marks a selected month and any other value an
     * unselected one.
     */
    private int[] months;

    /**
     * Built in onSizeChanged, so it stays null until the first layout; onDraw and toggleMonth both
     * read it.
     */
    private RectF[] monthRect;

    private int btnHeight;
    private int btnMargin;

    private int textYCor;
    private int radius;

    private float lastX;
    private float lastY;
    /**
     * Squared touch slop, compared with the squared finger travel so no square root is needed; a
     * slop of 8 px gives 64.
     */
    float mTouchSlopSqrt;

    public YearMonthView(Context context) {
        this(context, null);
    }

    public YearMonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YearMonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default, so drawing must be switched on for the grid to
        // appear.
        setWillNotDraw(false);

        textSize = getResources().getDimensionPixelSize(R.dimen.calendar_layout_widget_text_size);

        btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnPaint.setStrokeWidth(Utils.dpToPx(1));
        btnPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        btnHeight = Utils.dpToPx(32);
        btnMargin = Utils.dpToPx(4);

        textYCor = Utils.dpToPx(2);
        radius = Utils.dpToPx(4);

        months = new int[12];

        final ViewConfiguration config = ViewConfiguration.get(context);
        final int touchSlop = config.getScaledTouchSlop();
        mTouchSlopSqrt = config.getScaledTouchSlop() * touchSlop;

        textColor = getResources().getColor(R.color.regularTextColor);
        selectedColor = getResources().getColor(R.color.calendar_widget_selected_color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        monthRect = new RectF[12];
        // @formatter:off
        // w = ( x + MARGIN ) * 4 - MARGIN
        // @formatter:on
        int btnWidth = (w - (3 * btnMargin)) / 4;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                int left = (int) (col * (btnWidth + btnMargin) + 0);
                int top = (int) (0 + (btnHeight + btnMargin) * row);

                // Each rectangle is inset 1 dp on every side so the 1 dp stroke of btnPaint stays
                // inside its cell.
                monthRect[row * 4 + col] = new RectF(left + Utils.dpToPx(1), top + Utils.dpToPx(1), left + btnWidth - Utils.dpToPx(1),
                        top + btnHeight - Utils.dpToPx(1));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to three rows plus two gaps, 3 * 32 + 2 * 4 = 104 dp, whatever the
        // parent offers; the width follows the parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(3 * btnHeight + 2 * btnMargin, MeasureSpec.EXACTLY));
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Resources res = getContext().getResources();
        // Names are read in the same row * 4 + col order as months, so the array needs at least
        // twelve entries.
        String[] monthNames = res.getStringArray(R.array.__cm_month_name);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Colour 0 is fully transparent, so an unselected button shows only its label.
                btnPaint.setColor(months[4 * row + col] == 1 ? selectedColor : 0);
                textPaint.setColor(months[4 * row + col] == 1 ? Color.WHITE : textColor);
                RectF rect = monthRect[4 * row + col];
                canvas.drawRoundRect(rect, radius, radius, btnPaint);
                // The baseline is moved down by half the text size and up by textYCor to centre
                // the text in the button.
                canvas.drawText(monthNames[4 * row + col], rect.centerX(), rect.centerY() + textSize / 2 - textYCor, textPaint);
            }
        }
    }

    private void drawDay(Canvas canvas, float x, float y, int day) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                lastY = event.getY();
                // Returning true claims the gesture, so the matching ACTION_UP is delivered here.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float currX = event.getX();
                float currY = event.getY();

                float diffX = currX - lastX;
                float diffXSqrt = diffX * diffX;
                float diffY = currY - lastY;
                float diffYSqrt = diffY * diffY;
                // True when the finger moved less than the slop, which makes the gesture a tap.
                boolean mIsBeingDragged = (diffXSqrt + diffYSqrt) < mTouchSlopSqrt;

                if (mIsBeingDragged) {
                    // Hit-testing uses the down position, not the up position.
                    toggleMonth(lastX, lastY);
                    performClick();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void toggleMonth(float x, float y) {
        if (!isEnabled()) {
            return;
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                if (monthRect[4 * row + col].contains(x, y)) {
                    // Any value other than 1 becomes 1, and 1 becomes 0.
                    months[4 * row + col] = months[4 * row + col] == 1 ? 0 : 1;
                }
            }
        }
        invalidate();
    }

    public void setMonths(int[] ints) {
        // The caller's array is stored rather than copied, so later taps write into it;
        // postInvalidate allows this call from a thread other than the UI thread.
        months = ints;
        postInvalidate();
    }

    public int[] getMonths() {
        // Returns the live array that taps keep editing.
        return months;
    }
}
