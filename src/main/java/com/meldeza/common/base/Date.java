package com.meldeza.common.base;

import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Класс дат для хранения формате yyyyMMdd (например 20170412)
 *
 * Месяц от 1 до 12
 */
public final class Date extends GregorianCalendar implements Cloneable {
	/**
	 * Calendar months run 0 to 11, while this class takes and returns 1 to 12.
	 */
	private static int MONTH_SHIFT = 1;
	private final static String PADDING = "0000";
	/**
	 * This relies on MONTH_SHIFT already being 1. Static fields initialize in order and
	 * MONTH_SHIFT is not final, so moved above it the shift would still be 0 and month 12 would
	 * roll over to January of year 10000.
	 */
	public final static Date MAX_DATE = Date.create(9999, 12, 01);
	private static final long serialVersionUID = 3021973273798678869L;

	/**
	 * month is 1 to 12. The calendar is lenient, so out-of-range values roll over, e.g. (2017, 13,
	 * 1) gives 2018-01-01.
	 */
	public Date(int year, int month, int dayOfMonth) {
		super(year, month - MONTH_SHIFT, dayOfMonth);
	}

	/**
	 * Time of day is zeroed so that equals and compareTo between dates depend only on the day.
	 */
	private Date(TimeZone zone, Locale aLocale) {
		super(zone, aLocale);
		set(HOUR_OF_DAY, 0);
		set(MINUTE, 0);
		set(SECOND, 0);
		set(MILLISECOND, 0);
	}

	private Date() {
		this(TimeZone.getDefault(), Locale.getDefault());
	}

	/**
	 * Сегодняшнее число
	 *
	 * @return экземпляр класса
	 */
	public static Date today() {
		return new Date();
	}

	public static Date yesterday() {
		Date date = today();
		date.add(DAY_OF_MONTH, -1);
		return date;
	}

	/**
	 * Mutates this instance; prev, next and addMonth apply it to a clone instead.
	 */
	@Deprecated
	@Override
	public final void add(int field, int value) {
		super.add(field, value);
	}

	public static Date tomorrow() {
		Date date = today();
		date.add(DAY_OF_MONTH, 1);
		return date;
	}

	/**
	 * Возвращает дату на предыдущий день
	 *
	 * @return Date
	 */
	public Date prev() {
		Date date = clone();
		date.add(DAY_OF_MONTH, -1);
		return date;
	}

	/**
	 * Возвращает дату за past предыдущих дней
	 *
	 * @param past - Разница в днях между текущей датой и новой
	 *
	 * @return Date
	 */
	public Date prev(int past) {
		Date date = clone();
		date.add(DAY_OF_MONTH, -past);
		return date;
	}

	/**
	 * Возвращает дату на следующий день
	 *
	 * @return Date
	 */
	public Date next() {
		Date date = clone();
		date.add(DAY_OF_MONTH, 1);
		return date;
	}

	/**
	 * Возвращает дату через future дней
	 *
	 * @param future - Разница в днях между текущей датой и новой
	 *
	 * @return Date
	 */
	public Date next(int future) {
		Date date = clone();
		date.add(DAY_OF_MONTH, future);
		return date;
	}

	/**
	 * Возвращает дату через month месяцев
	 *
	 * @param month - Разница в месяцах между текущей датой и новой
	 *
	 * @return Date
	 */
	public Date addMonth(int month) {
		Date date = clone();
		date.add(MONTH, month);
		return date;
	}

	public static Date create(int year, int month, int dayOfMonth) {
		return new Date(year, month, dayOfMonth);
	}

	/**
	 * Создание копии текущего объекта
	 *
	 * @return Date
	 */
	@Override
	public Date clone() {
		// Rebuilt from year, month and day rather than super.clone, so the copy is at midnight in
		// the default time zone.
		return Date.create(getYear(), getMonth(), getDay());
	}

	/**
	 * Создание копии переданного экземпляра, при чем если в кач-ве аргумента передать null,
	 * то и вернется null
	 *
	 * @param date Date
	 * @return Date
	 */
	@Nullable
	public static Date copy(Date date) {
		if (date == null)
			return null;
		else
			return date.clone();
	}

	/**
	 * Парсит дату вида YYYYMMDD
	 * Если передать пустую строку, вернется null
	 *
	 * @param text - String
	 * @return Date
	 */
	public static Date valueOf(String text) {
		Date d = null;
		if (text != null) {
			// null and "" both give null; any length other than 8 throws.
			if (text.equals(""))
				return null;
			if (text.length() != 8)
				throw new IllegalArgumentException();
			// Non-digit text throws NumberFormatException; e.g. "20170412" gives year 2017, month
			// 4, day 12.
			int year = Integer.parseInt(text.substring(0, 4));
			int month = Integer.parseInt(text.substring(4, 6));
			int day = Integer.parseInt(text.substring(6, 8));
			d = new Date(year, month, day);
		}
		return d;
	}

	/**
	 * Создает экземпляр даты, список параметров Year, Month, Day секунды не учитываются
	 *
	 * @param c Calendar
	 * @return Date
	 */
	public static Date from(Calendar c) {
		// Calendar months are 0-based, hence the +1.
		return new Date(c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH), c.get(Calendar.DATE));
	}

	/**
	 * Создает экземпляр даты по юникс-оффсету
	 *
	 * @param timeInMillis long
	 * @return Date
	 */
	public static Date valueOf(long timeInMillis) {
		// The instant is read in the default time zone, which decides the day.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		return from(c);
	}

	/**
	 * Преобразование в стандартный тип даты java.util.Date
	 *
	 * @return java.util.Date
	 */
	public java.util.Date toJavaDate() {
		return new java.util.Date(getTimeInMillis());
	}

	/**
	 * Преобразование в строку в формате yyyyMMdd
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(8);
		format(getYear(), 4, sb);
		format(getMonth(), 2, sb);
		format(getDay(), 2, sb);
		return sb.toString();
	}

	/**
	 * Left-pads with zeros to digits, e.g. month 4 gives "04"; longer values are not cut.
	 */
	private void format(int value, int digits, StringBuilder sb) {
		String temp = String.valueOf(value);
		if (digits - temp.length() > 0)
			sb.append(PADDING.substring(0, digits - temp.length()));
		sb.append(temp);
	}

	public int getYear() {
		return get(Calendar.YEAR);
	}

	public int getMonth() {
		return get(Calendar.MONTH) + MONTH_SHIFT;
	}

	public int getDay() {
		return get(Calendar.DAY_OF_MONTH);
	}

	public static Date firstDayOfMonth(int year, int month) {
		return new Date(year, month, 1);
	}

	public Date firstDayOfMonth() {
		return firstDayOfMonth(getYear(), getMonth());
	}

	public static Date lastDayOfMonth(int year, int month) {
		// Starting from day 1 keeps the month step from overflowing, e.g. (2020, 2): 2020-03-01
		// minus one day is 2020-02-29.
		Date date = new Date(year, month, 1);
		date.add(Calendar.MONTH, 1);
		date.add(Calendar.DAY_OF_MONTH, -1);
		return date;
	}

	public Date lastDayOfMonth() {
		return lastDayOfMonth(getYear(), getMonth());
	}

	/**
	 * Сравнение двух дат по выбранному параметру
	 *
	 * @param date1 Date
	 * @param date2 Date
	 * @param field int
	 *
	 * @return long  - разница
	 */
	public static long diff(Date date1, Date date2, int field) {
		final long d = (date2.getTimeInMillis() + date2.get(Calendar.ZONE_OFFSET) + date2.get(Calendar.DST_OFFSET))
				- (date1.getTimeInMillis() + date1.get(Calendar.ZONE_OFFSET) + date1.get(Calendar.DST_OFFSET));
		switch (field) {
			case Calendar.MONTH: // Охват месяцев включительно. 2020.01-2020.03 - 3 месяца
				int month1 = date1.getYear() * 12 + date1.getMonth();
				int month2 = date2.getYear() * 12 + date2.getMonth();
				return month2 - month1 + 1;
			// Millisecond span divided by one day, truncated toward zero; negative when date2 is
			// earlier.
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
				return d / (1000 * 60 * 60 * 24);
		}
		// Any other field gives 0.
		return 0L;
	}

	/**
	 * Получить день недели
	 *
	 * @param date Date
	 * @return int 1 - ПН 7 - ВС
	 */
	private static int getDayOfWeek(Date date) {
		// Calendar numbers Sunday as 1; this maps to Monday 1 through Sunday 7.
		switch (date.get(DAY_OF_WEEK)) {
			case MONDAY:
				return 1;
			case TUESDAY:
				return 2;
			case WEDNESDAY:
				return 3;
			case THURSDAY:
				return 4;
			case FRIDAY:
				return 5;
			case SATURDAY:
				return 6;
			case SUNDAY:
				return 7;
		}
		return -1;
	}

	public int getDayOfWeek() {
		return getDayOfWeek(this);
	}

	public boolean isLastDayOfMonth() {
		return equals(lastDayOfMonth());
	}

	public static Date min(Date a, Date b) {
		// Always returns a copy; on equal dates the copy is of b.
		return a.before(b) ? a.clone() : b.clone();
	}

	public static Date max(Date a, Date b) {
		return a.after(b) ? a.clone() : b.clone();
	}

	public boolean beforeOrEqual(Date b) {
		// equals also requires the same calendar settings, such as time zone, not only the same
		// instant.
		return this.before(b) | this.equals(b);
	}

	public boolean afterOrEqual(Date b) {
		return this.after(b) | this.equals(b);
	}

	public static Comparator<Date> sortInc = new Comparator<Date>() {
		@Override
		public int compare(Date o1, Date o2) {
			return o1.compareTo(o2);
		}
	};

	public static Comparator<Date> sortDesc = new Comparator<Date>() {
		@Override
		public int compare(Date o1, Date o2) {
			return o2.compareTo(o1);
		}
	};
}
