package com.meldeza.common.ui.datepicker;

import com.meldeza.common.base.Date;

import java.util.Calendar;

/**
 * One day of the picker. month is 0-based like Calendar.MONTH (com.meldeza.common.base.Date uses
 * 1 to 12).
 */
public class CalendarDay {

    public int year;
    public int month;
    public int day;

    public CalendarDay(int year, int month, int day) {
        setDay(year, month, day);
    }

    public CalendarDay(Date date) {
        this(date.getYear(), date.getMonth() - 1, date.getDay());
    }

    public void setDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Midnight of this day in the default time zone.
     */
    public java.util.Date toDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
