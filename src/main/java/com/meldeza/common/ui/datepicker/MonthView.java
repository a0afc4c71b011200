/*
 * Draws one calendar month as a title, a row of localized week day names and a grid of day cells,
 * and turns a tap on a cell into a day click. setMonthParams must run first: it fixes the year,
 * month and week start, and derives the first weekday, the day count and whether today falls in
 * the month; until then onDraw draws nothing. Measuring always asks for six rows under the header,
 * and onSizeChanged turns the real height into the row height that drawing and hit testing share.
 * drawMonthNums walks the days from the week-start offset and hands each cell's centre, baseline
 * and bounds to the subclass, while getDayFromLocation inverts the same grid for touches.
 */
package com.meldeza.common.ui.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldeza.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * One month page of the date picker: the month title, a row of week day names and a grid of up to
 * six weeks. The subclass draws each day number in drawMonthDay; a tap on a day that is not out of
 * range is reported to the OnDayClickListener. Months are 0-based like Calendar.MONTH.
 */
public abstract class MonthView extends View {

    /**
     * Keys of the map given to {@link #setMonthParams(HashMap)}.
     */
    private static final String VIEW_PARAMS_SELECTED_DAY = "selected_day";
    private static final String VIEW_PARAMS_YEAR = "year";
    private static final String VIEW_PARAMS_MONTH = "month";
    private static final String VIEW_PARAMS_WEEK_START = "week_start";

    protected static final int MINI_DAY_NUMBER_TEXT_SIZE = Utils.dpToPx(16);
    protected static final int DAY_SELECTED_CIRCLE_SIZE = Utils.dpToPx(16);
    private static final int MONTH_LABEL_TEXT_SIZE = Utils.dpToPx(16);
    private static final int MONTH_DAY_LABEL_TEXT_SIZE = Utils.dpToPx(12);
    private static final int MONTH_HEADER_SIZE = Utils.dpToPx(60);
    private static final int DEFAULT_ROW_HEIGHT = Utils.dpToPx(40);
    /**
     * Six rows fit any month: a 31-day month whose first falls in the last column needs 6 + 31 =
     * 37 cells, which spans six weeks.
     */
    private static final int MAX_NUM_ROWS = 6;
    private static final int DAYS_IN_WEEK = 7;

    /**
     * Supplies the accent colour, the start date, the highlighted days, the range check and
     * vibration.
     */
    protected final DatePickerController mController;

    protected Paint mMonthNumPaint;
    protected Paint mSelectedCirclePaint;
    private Paint mMonthTitlePaint;
    private Paint mMonthDayLabelPaint;

    protected Typeface regularTypeface;
    protected Typeface boldTypeface;

    protected int mDayTextColor;
    protected int mDisabledDayTextColor;
    protected int mSelectedDayTextColor;
    protected int mTodayNumberColor;
    protected int mHighlightedDayTextColor;
    private int mMonthTitleColor;
    private int mMonthDayLabelColor;

    /**
     * Day of month to mark as selected, 0 for none.
     */
    protected int mSelectedDay = 0;
    /**
     * Day of month that is today, valid only when mHasToday.
     */
    protected int mToday = -1;
    protected boolean mHasToday = false;

    private int mYear;
    private int mMonth;
    private int mWeekStart = Calendar.SUNDAY;
    /**
     * mDayOfWeekStart is the Calendar weekday, 1 to 7, of the first of the month, and mNumDays is
     * the month's length; both are set in setMonthParams.
     */
    private int mNumDays = 0;
    private int mDayOfWeekStart = 0;
    private int mNumRows = MAX_NUM_ROWS;
    /**
     * Replaced in onSizeChanged by the height below the header divided by six, never less than 1.
     */
    private int mRowHeight = DEFAULT_ROW_HEIGHT;
    private int mWidth;

    private Calendar mCalendar;
    /**
     * Used only to look up week day names; DAY_OF_WEEK is the only field set on it.
     */
    private final Calendar mDayLabelCalendar;

    private OnDayClickListener mOnDayClickListener;

    public MonthView(Context context, AttributeSet attr, DatePickerController controller) {
        super(context, attr);
        mController = controller;

        mDayLabelCalendar = Calendar.getInstance();

        // Today and highlighted days take the accent colour; the other colours are fixed here.
        int accentColor = controller.getAccentColor();
        mDayTextColor = Color.parseColor("#212121");
        mDisabledDayTextColor = Color.parseColor("#BDBDBD");
        mSelectedDayTextColor = Color.WHITE;
        mTodayNumberColor = accentColor;
        mHighlightedDayTextColor = accentColor;
        mMonthTitleColor = Color.parseColor("#212121");
        mMonthDayLabelColor = Color.parseColor("#757575");

        // Runs after the colours are set because the paints read them.
        initView();
    }

    private void initView() {
        mMonthTitlePaint = new Paint();
        mMonthTitlePaint.setFakeBoldText(true);
        mMonthTitlePaint.setAntiAlias(true);
        mMonthTitlePaint.setTextSize(MONTH_LABEL_TEXT_SIZE);
        mMonthTitlePaint.setColor(mMonthTitleColor);
        mMonthTitlePaint.setTextAlign(Paint.Align.CENTER);
        mMonthTitlePaint.setStyle(Paint.Style.FILL);

        mSelectedCirclePaint = new Paint();
        mSelectedCirclePaint.setFakeBoldText(true);
        mSelectedCirclePaint.setAntiAlias(true);
        mSelectedCirclePaint.setColor(mController.getAccentColor());
        mSelectedCirclePaint.setTextAlign(Paint.Align.CENTER);
        mSelectedCirclePaint.setStyle(Paint.Style.FILL);

        mMonthDayLabelPaint = new Paint();
        mMonthDayLabelPaint.setAntiAlias(true);
        mMonthDayLabelPaint.setTextSize(MONTH_DAY_LABEL_TEXT_SIZE);
        mMonthDayLabelPaint.setColor(mMonthDayLabelColor);
        mMonthDayLabelPaint.setStyle(Paint.Style.FILL);
        mMonthDayLabelPaint.setTextAlign(Paint.Align.CENTER);
        mMonthDayLabelPaint.setFakeBoldText(true);

        mMonthNumPaint = new Paint();
        mMonthNumPaint.setAntiAlias(true);
        mMonthNumPaint.setTextSize(MINI_DAY_NUMBER_TEXT_SIZE);
        mMonthNumPaint.setStyle(Paint.Style.FILL);
        mMonthNumPaint.setTextAlign(Paint.Align.CENTER);
        mMonthNumPaint.setFakeBoldText(false);
    }

    /**
     * Draws one day number. x and y are the centre and the text baseline of the day's cell, the
     * start/stop values its bounds.
     */
    public abstract void drawMonthDay(Canvas canvas, int year, int month, int day,
                                      int x, int y, int startX, int stopX, int startY, int stopY);

    /**
     * The faces are also stored for the subclass's drawMonthDay; the title takes the bold one, the
     * labels and numbers the regular one, and the view redraws.
     */
    public void setTypefaces(Typeface regular, Typeface bold) {
        regularTypeface = regular;
        boldTypeface = bold;
        mMonthTitlePaint.setTypeface(bold);
        mMonthDayLabelPaint.setTypeface(regular);
        mMonthNumPaint.setTypeface(regular);
        invalidate();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mOnDayClickListener = listener;
    }

    /**
     * Keys: "year" and "month" (0-based) of the page, "selected_day" (0 for none) and
     * "week_start" (a Calendar day of week). Year and month must be given.
     */
    public void setMonthParams(HashMap<String, Integer> params) {
        // A missing selected_day or week_start leaves the previous value in place.
        if (params.containsKey(VIEW_PARAMS_SELECTED_DAY)) {
            mSelectedDay = params.get(VIEW_PARAMS_SELECTED_DAY);
        }
        // Unboxing throws a NullPointerException when year or month is absent.
        mYear = params.get(VIEW_PARAMS_YEAR);
        mMonth = params.get(VIEW_PARAMS_MONTH);
        if (params.containsKey(VIEW_PARAMS_WEEK_START)) {
            mWeekStart = params.get(VIEW_PARAMS_WEEK_START);
        }

        // The page's month, built from the controller's start date so that it equals the key the
        // pager adapter got from the controller for this page.
        mCalendar = (Calendar) mController.getStartDate().clone();
        mCalendar.set(Calendar.YEAR, mYear);
        mCalendar.set(Calendar.MONTH, mMonth);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        // Read after the fields are set, so Calendar gives the weekday of day 1 and, through
        // getActualMaximum, 28 to 31 days, leap Februaries included.
        mDayOfWeekStart = mCalendar.get(Calendar.DAY_OF_WEEK);
        mNumDays = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Today comes from the device clock in the default time zone at each call, so a page left
        // open past midnight keeps the old today until its params are set again.
        Calendar today = Calendar.getInstance();
        mHasToday = false;
        mToday = -1;
        if (today.get(Calendar.YEAR) == mYear && today.get(Calendar.MONTH) == mMonth) {
            mHasToday = true;
            mToday = today.get(Calendar.DAY_OF_MONTH);
        }

        // The weeks the month actually spans, four to six.
        mNumRows = calculateNumRows();
        requestLayout();
        invalidate();
    }

    /**
     * Year and month stay, so day belongs to the current page; 0 clears the mark.
     */
    public void setSelectedDay(int day) {
        mSelectedDay = day;
        invalidate();
    }

    /**
     * First day of the page's month at midnight; null until setMonthParams.
     */
    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * True when the controller lists this day among the highlighted days.
     */
    protected boolean isHighlighted(int year, int month, int day) {
        // The loop compares year, then month, then day, and stops at the first entry later than
        // the asked day, so a match is found only when the controller gives the days in ascending
        // order.
        Calendar[] highlightedDays = mController.getHighlightedDays();
        if (highlightedDays == null) {
            return false;
        }
        for (Calendar c : highlightedDays) {
            if (year < c.get(Calendar.YEAR)) break;
            if (year > c.get(Calendar.YEAR)) continue;
            if (month < c.get(Calendar.MONTH)) break;
            if (month > c.get(Calendar.MONTH)) continue;
            if (day < c.get(Calendar.DAY_OF_MONTH)) break;
            if (day > c.get(Calendar.DAY_OF_MONTH)) continue;
            return true;
        }
        return false;
    }

    /**
     * Columns between the week start and the first of the month.
     */
    private int findDayOffset() {
        // Wraps the difference into 0 to 6. Example: a Wednesday (4) first with a Monday (2) start
        // gives 2 blank cells; a Sunday (1) first gives 1 + 7 - 2 = 6.
        return (mDayOfWeekStart < mWeekStart ? (mDayOfWeekStart + DAYS_IN_WEEK) : mDayOfWeekStart)
                - mWeekStart;
    }

    /**
     * Rounds the cells up to whole weeks. Example: offset 6 and 31 days make 37 cells, 5 full
     * weeks and 2 left over, so 6 rows.
     */
    private int calculateNumRows() {
        int offset = findDayOffset();
        int dividend = (offset + mNumDays) / DAYS_IN_WEEK;
        int remainder = (offset + mNumDays) % DAYS_IN_WEEK;
        return dividend + (remainder > 0 ? 1 : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for six weeks, so every page of the pager has the same height.
        int desiredHeight = DEFAULT_ROW_HEIGHT * MAX_NUM_ROWS + MONTH_HEADER_SIZE;
        // Width is whatever the parent gives; resolveSize lets an exact or smaller height win over
        // the desired one.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        // The floor of 1 keeps getDayFromLocation from dividing by zero when the view is no taller
        // than the header.
        mRowHeight = Math.max(1, (h - MONTH_HEADER_SIZE) / MAX_NUM_ROWS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCalendar == null) {
            return;
        }
        drawMonthTitle(canvas);
        drawMonthDayLabels(canvas);
        drawMonthNums(canvas);
    }

    private String getMonthAndYearString() {
        // LLLL is the standalone month name in the default locale; the formatter is rebuilt on
        // every draw.
        SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        return format.format(mCalendar.getTime());
    }

    private void drawMonthTitle(Canvas canvas) {
        int x = mWidth / 2;
        // Baseline halfway down the header less the label size: (60dp - 12dp) / 2 = 24dp, centred
        // horizontally by the paint's alignment.
        int y = (MONTH_HEADER_SIZE - MONTH_DAY_LABEL_TEXT_SIZE) / 2;
        canvas.drawText(getMonthAndYearString(), x, y, mMonthTitlePaint);
    }

    private void drawMonthDayLabels(Canvas canvas) {
        // Labels sit on a baseline half their text size above the header's bottom, 54dp down.
        int y = MONTH_HEADER_SIZE - (MONTH_DAY_LABEL_TEXT_SIZE / 2);
        int dayWidthHalf = mWidth / (DAYS_IN_WEEK * 2);

        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            // Maps column i to a Calendar weekday 1 to 7, with 0 standing for Saturday. Example: a
            // Monday (2) start gives 7 % 7 = 0, Saturday, in column 5 and 1, Sunday, in column 6.
            int calendarDay = (i + mWeekStart) % DAYS_IN_WEEK;
            int x = (2 * i + 1) * dayWidthHalf;
            mDayLabelCalendar.set(Calendar.DAY_OF_WEEK, calendarDay == 0 ? Calendar.SATURDAY : calendarDay);
            String label = mDayLabelCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            // getDisplayName may return null, in which case an empty label is drawn.
            canvas.drawText(label == null ? "" : label, x, y, mMonthDayLabelPaint);
        }
    }

    private void drawMonthNums(Canvas canvas) {
        // First-row baseline: half of row height plus text size, raised by Utils.ONE_DP. Example:
        // 40dp rows and 16dp text put it 28dp below the header, less ONE_DP.
        int y = (((mRowHeight + MINI_DAY_NUMBER_TEXT_SIZE) / 2) - Utils.ONE_DP) + MONTH_HEADER_SIZE;
        // A float half-width keeps columns from drifting when the width is not a multiple of 14.
        final float dayWidthHalf = mWidth / (DAYS_IN_WEEK * 2.0f);
        int j = findDayOffset();
        for (int dayNumber = 1; dayNumber <= mNumDays; dayNumber++) {
            final int x = (int) ((2 * j + 1) * dayWidthHalf);

            int yRelativeToDay = (mRowHeight + MINI_DAY_NUMBER_TEXT_SIZE) / 2 - Utils.ONE_DP;

            final int startX = (int) (x - dayWidthHalf);
            final int stopX = (int) (x + dayWidthHalf);
            // Subtracting the same offset used for y gives the row's top, the header plus row
            // index times row height, so the bounds cover exactly one row and one column.
            final int startY = y - yRelativeToDay;
            final int stopY = startY + mRowHeight;

            drawMonthDay(canvas, mYear, mMonth, dayNumber, x, y, startX, stopX, startY, stopY);

            j++;
            // After the seventh column the walk moves to the next row.
            if (j == DAYS_IN_WEEK) {
                j = 0;
                y += mRowHeight;
            }
        }
    }

    /**
     * Day of month under the point, or -1 outside the days of the month.
     */
    private int getDayFromLocation(float x, float y) {
        // Checking mWidth here keeps the column division below from dividing by zero.
        if (x < 0 || x > mWidth || y < MONTH_HEADER_SIZE || mWidth == 0) {
            return -1;
        }
        // Example: width 700 and x 250 give column 250 * 7 / 700 = 2; with offset 2 in the second
        // row that is 2 - 2 + 1 + 7 = day 8. Math.min puts x equal to the width in the last
        // column.
        int row = (int) (y - MONTH_HEADER_SIZE) / mRowHeight;
        int column = Math.min(DAYS_IN_WEEK - 1, (int) (x * DAYS_IN_WEEK / mWidth));

        int day = column - findDayOffset() + 1;
        day += row * DAYS_IN_WEEK;
        // Blank cells before the first and after the last day fall outside 1 to mNumDays.
        if (day < 1 || day > mNumDays) {
            return -1;
        }
        return day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking the down keeps the rest of the tap coming here.
                return true;
            case MotionEvent.ACTION_UP:
                final int day = getDayFromLocation(event.getX(), event.getY());
                // getDayFromLocation returns either -1 or a day of at least 1.
                if (day >= 0) {
                    onDayClick(day);
                }
                break;
        }
        // Every other action, cancel included, is consumed and ignored.
        return true;
    }

    private void onDayClick(int day) {
        // Days out of range cannot be picked.
        if (mController.isOutOfRange(mYear, mMonth, day)) {
            return;
        }

        if (mOnDayClickListener != null) {
            // Vibration happens only when a listener will receive the click.
            mController.tryVibrate();
            mOnDayClickListener.onDayClick(this, new CalendarDay(mYear, mMonth, day));
        }
    }

    /**
     * Receives the page view and the tapped day, with the page's 0-based month.
     */
    public interface OnDayClickListener {
        void onDayClick(MonthView view, CalendarDay day);
    }
}
