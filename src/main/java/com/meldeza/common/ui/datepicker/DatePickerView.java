/*
 * Date picker with a header showing the selected year and day above a ViewPager of month pages;
 * the view itself is the DatePickerController that MonthPageAdapter queries. The range runs from a
 * start month, defaulting to January 2015, to an end date, defaulting to 31 December 2100. Both
 * dates are created lazily and trimmed to midnight. Pages are addressed by their month offset from
 * the start, and the month count is cached until setStartDate clears it. Every selection, whether
 * from a page or from setSelectedDay, goes through onDayOfMonthSelected, which updates the shared
 * CalendarDay and the header texts.
 */
package com.meldeza.common.ui.datepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date picker with a year/day header and a pager of months.
 */
public final class DatePickerView extends FrameLayout implements DatePickerController {
    private static final int
            DEFAULT_START_YEAR = 2015,
            DEFAULT_END_YEAR = 2100;
    private static final String TAG = "DatePickerView";
    /**
     * All instances share these static formatters. YEAR_FORMAT captures the default locale when
     * the class loads, and each constructor replaces VERSION_2_FORMAT.
     */
    private static SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.getDefault()),
            VERSION_2_FORMAT;
    private Calendar mMinDate, mMaxDate;
    /**
     * Zero means not yet computed; getMonthCount fills it and resetMonthCount clears it.
     */
    private int mMonthCount = 0;
    private CalendarDay mSelectedDay;

    private Calendar[] selectableDays;

    /**
     * pager component for month logic
     */
    private ViewPager monthPager;

    /**
     * adapter
     */
    private PagerAdapter monthAdapter;

    private DatePickerView me = this;

    private TextView yearText, dayText;

    private Typeface regularFont, boldFont;

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        inflate(context, R.layout.mdtp_date_picker_view, this);
        yearText = (TextView) findViewById(R.id.date_picker_year);
        dayText = (TextView) findViewById(R.id.date_picker_day);

        monthPager = (ViewPager) findViewById(R.id.month_pager);
        // The adapter reads the range, the month count and the selection back through this view as
        // its controller.
        monthAdapter = new MonthPageAdapter(context, me);
        monthPager.setAdapter(monthAdapter);

        // Before JELLY_BEAN_MR2 the header pattern comes from a string resource; later versions
        // ask the platform for the locale's best pattern for weekday, abbreviated month and day.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            VERSION_2_FORMAT = new SimpleDateFormat(getContext().getResources().getString(R.string.mdtp_date_v2_daymonthyear), Locale.getDefault());
        } else {
            VERSION_2_FORMAT = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMdd"), Locale.getDefault());
        }
    }

    public void setSelectedDay(CalendarDay day) {
        // Updates the header first, then moves the pager to the day's month.
        onDayOfMonthSelected(day.getYear(), day.getMonth(), day.getDay());

        int firstSelectedYear = getStartDate().get(Calendar.YEAR),
                firstSelectedMonth = getStartDate().get(Calendar.MONTH);
        // The pager index counts months from the start month, with day.month in Calendar.MONTH
        // numbering. For a January 2015 start and a day in March 2016, (2016 - 2015) * 12 + 2 - 0
        // = 14.
        int indexOfSelected = (day.year - firstSelectedYear) * 12 + day.month - firstSelectedMonth;
        // Passing false jumps to the page without a scroll animation.
        monthPager.setCurrentItem(indexOfSelected, false);
    }

    public void setTypefaces(Typeface regular, Typeface bold){
        regularFont = regular;
        boldFont = bold;

        yearText.setTypeface(regularFont);
        dayText.setTypeface(boldFont);
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        // The first selection creates the CalendarDay; later ones mutate that same object, so a
        // reference obtained from getSelectedDay sees the change.
        if (mSelectedDay == null) {
            mSelectedDay = new CalendarDay(year, month, day);
        } else {
            mSelectedDay.setDay(year, month, day);
        }

        Date selectedDate = mSelectedDay.toDate();
        yearText.setText(YEAR_FORMAT.format(selectedDate));
        dayText.setText(VERSION_2_FORMAT.format(selectedDate));
    }

    @Override
    public void onYearSelected(int year) {

    }

    @Override
    public CalendarDay getSelectedDay(){
        return mSelectedDay;
    }

    @Override
    public int getAccentColor(){
        return getContext().getResources().getColor(R.color.mdtp_circle_selected_color);
    }

    @Override
    public Calendar[] getHighlightedDays() {
        return new Calendar[0];
    }

    @Override
    public void tryVibrate() {

    }

    @Override
    public int getMinYear(){
        // getStartDate creates mMinDate when it is absent, so with no range set this yields 2015.
        Calendar min = mMinDate == null ? getStartDate() : mMinDate;
        return min.get(Calendar.YEAR);
    }

    @Override
    public int getMaxYear(){
        Calendar max = mMaxDate == null ? getEndDate() : mMaxDate;
        return max.get(Calendar.YEAR);
    }

    public void setStartDate(Calendar date) {
        // Clones the argument so the caller's Calendar is unchanged, then snaps to the first of
        // the month at midnight, so page 0 starts on day 1.
        mMinDate = (Calendar) date.clone();
        this.mMinDate.set(Calendar.DAY_OF_MONTH, 1);
        trimToMidnight(this.mMinDate);
        // Clearing the cached count and notifying the adapter makes the pager recompute its page
        // count from the new start.
        resetMonthCount();
        monthAdapter.notifyDataSetChanged();
    }

    @Override
    public Calendar getStartDate() {
        if (mMinDate == null) {
            mMinDate = Calendar.getInstance();
            // Month 0 is January in Calendar numbering.
            mMinDate.set(DEFAULT_START_YEAR, 0, 1);
            trimToMidnight(mMinDate);
        }
        return mMinDate;
    }

    @Override
    public Calendar getEndDate() {
        if (mMaxDate == null) {
            mMaxDate = Calendar.getInstance();
            mMaxDate.set(DEFAULT_END_YEAR, Calendar.DECEMBER, 31);
            trimToMidnight(mMaxDate);
        }
        return mMaxDate;
    }

    private void resetMonthCount(){
        mMonthCount = 0;
    }

    @Override
    public int getMonthCount() {
        if (mMonthCount == 0) {
            // Computed from the start and end dates via Date.diff and kept until resetMonthCount;
            // a result of 0 is recomputed on every call.
            mMonthCount = (int) com.meldeza.common.base.Date.diff(
                    com.meldeza.common.base.Date.from(getStartDate()),
                    com.meldeza.common.base.Date.from(getEndDate()), 2);
        }
        return mMonthCount;
    }

    @Override
    public Calendar getMonth(int relative) {
        // Reads mMinDate, which getStartDate or setStartDate sets, and works on a clone so the
        // start stays fixed. For a January 2015 start, relative 14 gives March 2016.
        Calendar result = (Calendar) mMinDate.clone();
        result.add(Calendar.MONTH, relative);
        Log.i(TAG, "month: " + result.toString());
        // The trimmed instance gives equal Calendars for the same position, which MonthPageAdapter
        // relies on as map keys and page identity.
        return trimToMidnight(result);
    }

    @Override
    public Typeface getRegularTypeface(){
        return regularFont;
    }

    @Override
    public Typeface getBoldTypeface(){
        return boldFont;
    }

    /**
     * Mutates and returns the same instance, so it can be used inline.
     */
    private Calendar trimToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Override
    public int getFirstDayOfWeek() {
        // Weeks start on Monday whatever the locale.
        return Calendar.MONDAY;
    }

    @Override
    public boolean isOutOfRange(int year, int month, int day) {
        // No date counts as out of range, so SimpleMonthView never picks the disabled day color.
        return false;
    }
}
