package com.meldeza.common.ui.datepicker;

import android.graphics.Typeface;

import java.util.Calendar;

/**
 * Controller class to communicate among the various components of the
 * date picker.
 */
public interface DatePickerController {

    /**
     * When day selected.
     * @param year year
     * @param month month
     * @param day day
     */
    void onDayOfMonthSelected(int year, int month, int day);

    /**
     * When year selected.
     * @param year year
     */
    void onYearSelected(int year);

    /**
     * @return selected day
     */
    CalendarDay getSelectedDay();

    /**
     * @return accent color
     */
    int getAccentColor();

    /**
     * which day should be highlight?
     * @return days to be highlight
     */
    Calendar[] getHighlightedDays();

    /**
     * Hook for haptic feedback. An implementation may do nothing.
     */
    void tryVibrate();

    /**
     * @return maximum year
     */
    int getMaxYear();

    /**
     * @return minimum year
     */
    int getMinYear();

    Calendar getStartDate();

    Calendar getEndDate();

    int getFirstDayOfWeek();

    /**
     * Number of month pages. getMonth takes indexes from zero to this count minus one.
     */
    int getMonthCount();

    Calendar getMonth(int index);

    Typeface getRegularTypeface();

    Typeface getBoldTypeface();

    /**
     * Days for which this returns true are drawn in the disabled color.
     */
    boolean isOutOfRange(int year, int month, int day);
}
