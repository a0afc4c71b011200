/*
 * Describes a weekly repeat rule as seven day flags plus a period, where only flags equal to 1
 * count as active. The constructor checks the length but keeps the caller's array, and getDays
 * returns that same array, while clone makes an independent copy. equals and hashCode both cover
 * the flags and the period.
 */
package com.meldeza.pf.app.calendar;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class CalendarWeekRepeat implements Cloneable {
	private int[] days;
	private int period;

	/**
	 * A null array throws NullPointerException at the length check, before the custom exception
	 * can be thrown.
	 */
	public CalendarWeekRepeat(int[] days, int period) {
		if (days.length != 7) {
			throw new RuntimeException("Ошибка создания CalendarWeekRepeat. Количество дней не равно 7");
		}
		this.days = days;
		this.period = period;
	}

	public int[] getDays() {
		return days;
	}

	/**
	 * Unlike the constructor, this does not check for seven entries, and getActiveDaysString reads
	 * indexes 0 to 6, so it throws on a shorter array.
	 */
	public void setDays(int[] days) {
		this.days = days;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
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

	public String getActiveDaysString() {
		StringBuilder result = new StringBuilder();
		// For example, flags {1,0,1,0,0,0,0} give "1010000".
		for (int i = 0; i < 7; i++) {
			result.append(days[i]);
		}
		return result.toString();
	}

	@NonNull
	@Override
	public String toString() {
		return "Active days: " + getActiveDaysString() +
			", period: " + period;
	}

	@Override
	public CalendarWeekRepeat clone() {
		int[] days = new int[this.days.length];
		System.arraycopy(this.days, 0, days, 0, this.days.length);
		return new CalendarWeekRepeat(days, period);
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

		CalendarWeekRepeat that = (CalendarWeekRepeat) o;

		if (!(period == that.period)) {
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
		return result;
	}
}
