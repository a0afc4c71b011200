/*
 * Describes a monthly repeat rule as 31 day flags, a period and a work-day marker stored as the
 * string "X" or "". Only flags equal to 1 count as active. The constructors and getDays share the
 * caller's array without copying, so edits through either reference change this object, while
 * clone copies it. equals and hashCode cover the flags, the period and the marker.
 */
package com.meldeza.pf.app.calendar;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class CalendarMonthRepeat implements Cloneable {
    private int[] days;
    private int period;
    private String onlyWorkDays;

    public CalendarMonthRepeat(int[] days, int period, boolean onlyWorkDays) {
        this(days, period, onlyWorkDays ? "X" : "");
    }

    public CalendarMonthRepeat(int[] days, int period, String onlyWorkDays) {
        // Only the constructors check for 31 entries; setDays accepts any array, but
        // getActiveDaysString still reads indexes 0 to 30.
        if (days.length != 31) {
            throw new RuntimeException("Ошибка создания CalendarMonthRepeat. Количество дней должно быть 31. Текущее значение: " + days.length);
        }
        this.days = days;
        this.period = period;
        this.onlyWorkDays = onlyWorkDays;
    }

    /**
     * Returns a rule with all 31 days inactive, period 1 and no work-day restriction.
     */
    public static CalendarMonthRepeat empty() {
        return new CalendarMonthRepeat(new int[31], 1, "");
    }

    public int[] getDays() {
        return days;
    }

    public int getActiveDaysCount() {
        int k = 0;
        for (int a: days) {
            if (a == 1) {
                k++;
            }
        }
        return k;
    }

    /**
     * The day is 1-based: day 1 sets index 0 and day 31 sets index 30, while 0 or 32 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setActiveDay(int day, boolean active) {
        days[day - 1] = active ? 1 : 0;
    }

    public void setDays(int[] days) {
        this.days = days;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getOnlyWorkDays() {
        return onlyWorkDays;
    }

    /**
     * Only the exact string "X" counts as true, and a null marker throws NullPointerException
     * here.
     */
    public boolean isOnlyWorkDays() {
        return onlyWorkDays.equals("X");
    }

    public void setOnlyWorkDays(String onlyWorkDays) {
        this.onlyWorkDays = onlyWorkDays;
    }

    @Override
    public CalendarMonthRepeat clone() {
        int[] days = new int[this.days.length];
        System.arraycopy(this.days, 0, days, 0, this.days.length);
        return new CalendarMonthRepeat(days, period, onlyWorkDays);
    }

    public String getActiveDaysString() {
        StringBuilder result = new StringBuilder();
        // With days 1 and 15 active, the result is 31 digits with 1 in the first and fifteenth
        // places and 0 elsewhere.
        for (int i = 0; i < 31; i++) {
            result.append(days[i]);
        }
        return result.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return "Active days: " + getActiveDaysString() +
                ", period: " + period +
                ", onlyWorkDays: " + onlyWorkDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        CalendarMonthRepeat that = (CalendarMonthRepeat) o;

        // The & operator evaluates both sides, so onlyWorkDays.equals runs even when the periods
        // differ, and it needs a non-null onlyWorkDays.
        if (!((period == that.period) &
            onlyWorkDays.equals(that.onlyWorkDays))) {
            return false;
        }

        if ((days == null) & (that.days == null)) {
            /* оба null */
        } else if ((days == null) & (that.days != null)) {
            return false;
        } else if (that.days == null) {
            return false;
        } else if (days.length != that.days.length) {
            return false;
        } else {

            for (int i = 0; i < days.length; i++) {
                if (days[i] != that.days[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(days);
        result = 31 * result + period;
        result = 31 * result + (onlyWorkDays != null ? onlyWorkDays.hashCode() : 0);
        return result;
    }
}
