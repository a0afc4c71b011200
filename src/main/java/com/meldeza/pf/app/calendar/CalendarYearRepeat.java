/*
 * Describes a yearly repeat rule as twelve month flags plus a day value, built the same way as the
 * weekly and monthly rules. Only flags equal to 1 count as active. The constructor checks the
 * length but keeps the caller's array, while clone copies it. equals and hashCode cover the months
 * and the day.
 */
package com.meldeza.pf.app.calendar;

import java.util.Arrays;

public class CalendarYearRepeat implements Cloneable {

	private int[] months;
	private int day;

	public CalendarYearRepeat(int[] months, int day) {
		if (months.length != 12) {
			throw new RuntimeException("Ошибка создания CalendarYearRepeat. Количество месяцев должно быть 12. а сейчас: "+months.length);
		}
		this.months = months;
		this.day = day;
	}

	/**
	 * Returns a rule with no month active and day 0.
	 */
	public static CalendarYearRepeat empty() {
		return new CalendarYearRepeat(new int[12], 0);
	}

	/**
	 * Returns a new zero-filled array on each call, which callers can fill and pass to the
	 * constructor or to setMonths.
	 */
	public static int[] getEmptyMonths() {
		return new int[12];
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int[] getMonths() {
		return months;
	}

	public void setMonths(int[] months) {
		this.months = months;
	}

	public String getActiveMonthString() {
		StringBuilder result = new StringBuilder();
		// For example, months {1,0,0,0,0,0,1,0,0,0,0,0} give "100000100000".
		for (int i = 0; i < 12; i++) {
			result.append(months[i]);
		}
		return result.toString();
	}

	@Override
	public CalendarYearRepeat clone() {
		int[] months = new int[this.months.length];
		System.arraycopy(this.months, 0, months, 0, this.months.length);
		return new CalendarYearRepeat(months, day);
	}

	public int getActiveMonthCount() {
		int k = 0;
		for (int a : months) {
			if (a == 1) {
				k++;
			}
		}
		return k;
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

		CalendarYearRepeat that = (CalendarYearRepeat) o;

		if (!(day == that.day)) {
			return false;
		}

		if ((months == null) & (that.months == null)) {
			/* оба null */
		} else if ((months == null) & (that.months != null)) {
			return false;
		} else if (that.months == null) {
			return false;
		} else if (months.length != that.months.length) {
			return false;
		} else {
			for (int i = 0; i < months.length; i++) {
				if (months[i] != that.months[i]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(months);
		result = 31 * result + day;
		return result;
	}
}
