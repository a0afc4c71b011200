/*
 * Holds a one-off or repeating schedule of money amounts linked to a finance item and expands it
 * into dated Event lists, converting each amount from its own currency into a requested one
 * through an IExchanger. calendarType picks the rule (daily, weekly, monthly, yearly or single),
 * repeats picks between a count of events and an end date, and the week, month and year repeat
 * objects carry the per-type details. Those details exist twice, as structured objects read by
 * event generation and text, and as flat string and number columns; convert and
 * setDatabaseRepeatsValue copy between the two, so values read from storage must be converted
 * before events are built and changes converted back before saving. Other methods build short and
 * long text descriptions and a monthly budget estimate.
 */
package com.meldeza.pf.app.calendar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.R;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Calendar extends ItemEx implements ICloneable<Calendar> {

    /**
     * Values of calendarType; EVERY_NEVER means a single event on startDate.
     */
    public static final int EVERY_DAY = 0;
    public static final int EVERY_WEEK = 1;
    public static final int EVERY_NEVER = 99;

    /**
     * Value of repeats meaning the series is bounded by endDate, or by a default horizon when
     * endDate is null; any other value is the number of events to generate.
     */
    public static final int REPEAT_BY_DATE = -1;
    /**
     * Has the same value as REPEAT_BY_DATE.
     */
    public static final int INDEFINITE = -1;

    public static final int EVERY_MONTH = 2;
    public static final int EVERY_YEAR = 3;
    /**
     * No switch in this class handles this value, so such a calendar yields no events, an empty
     * budget text and the exact zero budget from the fallback in getMonthBudgetAmount.
     */
    @Deprecated
    public static final int ONCE = 10;

    /**
     * Directions accepted by convert; any other value leaves the object unchanged.
     */
    public static final int CONVERT_FROM_DATABASE = 1;
    public static final int CONVERT_TO_DATABASE = 2;

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private int itemType;

    @Referenced
    private UUID itemId;

    @Referenced
    private int calendarType;

    @Referenced
    private Date startDate;

    /**
     * Either REPEAT_BY_DATE or an event count; in count mode every generator ignores endDate.
     */
    @Referenced
    private int repeats;

    /**
     * When repeats is REPEAT_BY_DATE this day is included: generators stop before endDate.next().
     * Null selects a default horizon that differs per type.
     */
    @Referenced
    private Date endDate;

    /**
     * Currency of amount; each event keeps it together with the amount converted into the
     * requested currency.
     */
    @Referenced
    private int curId;

    @Referenced
    private BigDecimal amount;

    /**
     * Flat column for the week or month period, set by convertToDatabaseValue from the object
     * matching calendarType and reset to 0 for other types.
     */
    @Referenced
    private int period;

    /**
     * The value "X" marks the calendar complete; isComplete calls equals on it, so it must not be
     * null.
     */
    @Referenced
    private String complete;

    @Referenced
    private Date completeDate;

    @Referenced
    private UUID prevCalendarId;

    /**
     * Flat copy of the month repeat's work-day flag; createMonthEvent treats "X" as switched on.
     */
    @Referenced
    private String only_work_days;

    @Referenced
    private String description;

    /**
     * Structured rules read by event generation and the text methods; only the object matching
     * calendarType is used, and it must be non-null for that type. convert rebuilds them from, and
     * writes them back to, the flat columns below.
     */
    private CalendarWeekRepeat weekRepeats;
    private CalendarMonthRepeat monthRepeats;
    private CalendarYearRepeat yearRepeats;

    /**
     * Flat rule strings parsed one character per weekday, day of month or month, where '1' means
     * selected and anything else means not selected.
     */
    @Referenced
    private String week_repeat;

    @Referenced
    private String month_repeat;

    @Referenced
    private String year_repeat_month;

    @Referenced
    private int year_repeat_day;

    /**
     * Marker assigned by setTag; clone does not copy it and same does not compare it.
     */
    private java.util.UUID tag;


    public Calendar() {
        super();
    }

    /**
     * Leaves prevCalendarId, the repeat objects and their flat columns unset; weekly, monthly and
     * yearly calendars need the matching repeat object set before createEvents or the text methods
     * run.
     */
    public Calendar(java.util.UUID uuid, int itemType, java.util.UUID itemId, int calendarType, Date startDate, int repeats, Date endDate, int curId, BigDecimal amount, String complete,
                    Date completeDate, String description) {

        this.uuid = uuid;
        this.itemType = itemType;
        this.itemId = itemId;
        this.calendarType = calendarType;
        this.startDate = startDate;
        this.repeats = repeats;
        this.endDate = endDate;
        this.curId = curId;
        this.amount = amount;
        this.complete = complete;
        this.completeDate = completeDate;
        this.description = description;
    }

    @Override
    public String toString() {
        return "Calendar id " + uuid + ",itemType " + itemType + ", itemId " + itemId + ", calendarType " + calendarType + ", amount " + amount + ", complete " + complete;
    }

    @Override
    public Calendar clone() {
        // The Date and BigDecimal references are shared with the copy, while the repeat objects
        // are cloned so the copy's rules can be edited separately; tag is not copied.
        Calendar obj = new Calendar();

        obj.uuid = uuid;
        obj.itemType = itemType;
        obj.itemId = itemId;
        obj.calendarType = calendarType;
        obj.startDate = startDate;
        obj.repeats = repeats;
        obj.endDate = endDate;
        obj.curId = curId;
        obj.amount = amount;
        obj.complete = complete;
        obj.completeDate = completeDate;
        obj.prevCalendarId = prevCalendarId;
        obj.description = description;

        obj.week_repeat = week_repeat;
        obj.month_repeat = month_repeat;
        obj.period = period;
        obj.only_work_days = only_work_days;
        obj.year_repeat_month = year_repeat_month;
        obj.year_repeat_day = year_repeat_day;

        obj.weekRepeats = Utils.isNull(weekRepeats) ? null : weekRepeats.clone();
        obj.monthRepeats = Utils.isNull(monthRepeats) ? null : monthRepeats.clone();
        obj.yearRepeats = Utils.isNull(yearRepeats) ? null : yearRepeats.clone();

        return obj;
    }

    public java.util.UUID getId() {
        return uuid;
    }

    public void setId(java.util.UUID id) {
        this.uuid = id;
    }

    public void setFinanceItem(FinanceItem item) {
        // item must be non-null; only its type and id are kept, not the item itself.
        this.itemType = item.getItemType();
        this.itemId = item.getId();
    }

    public void setFinanceItem(int itemType, UUID itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public int getRepeats() {
        return repeats;
    }

    public void setRepeats(int repeats) {
        this.repeats = repeats;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public void setCompleteDate(Date completeDate) {
        this.completeDate = completeDate;
    }

    public Date getCompleteDate() {
        return this.completeDate;
    }

    public UUID getPrevCalendarId() {
        return prevCalendarId;
    }

    public void setPrevCalendarId(UUID prevCalendarId) {
        this.prevCalendarId = prevCalendarId;
    }

    public boolean isComplete() {
        // isActive is simply the negation of this check.
        return complete.equals("X");
    }

    public boolean isActive() {
        return !isComplete();
    }

    public int getCurId() {
        return curId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDescription() {
        // Never returns null, so callers can append or compare the result directly.
        if (description == null)
            return "";
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSimpleMonthCalendar() {
        // True for a plain monthly calendar: no specific days selected, bounded by date rather
        // than count, and no end date. monthRepeats must be set whenever the type is EVERY_MONTH.
        if (calendarType == EVERY_MONTH) {
            boolean f = monthRepeats.getActiveDaysCount() == 0 & repeats == REPEAT_BY_DATE;
            return f & Utils.isNull(endDate);
        } else
            return false;
    }

    public boolean isSimpleYearCalendar() {
        // Yearly counterpart of the check above, where a day of 0 means no specific day was
        // chosen.
        if (calendarType == EVERY_YEAR) {
            boolean f = yearRepeats.getDay() == 0 & repeats == REPEAT_BY_DATE;
            return f & Utils.isNull(endDate);
        } else
            return false;
    }

    public CalendarWeekRepeat getWeekRepeats() {
        return weekRepeats;
    }

    public void setWeekRepeats(CalendarWeekRepeat weekRepeats) {
        this.weekRepeats = weekRepeats;
    }

    public CalendarMonthRepeat getMonthRepeats() {
        return monthRepeats;
    }

    public void setMonthRepeats(CalendarMonthRepeat monthRepeats) {
        this.monthRepeats = monthRepeats;
    }

    public CalendarYearRepeat getYearRepeats() {
        return yearRepeats;
    }

    public void setYearRepeats(CalendarYearRepeat yearRepeats) {
        this.yearRepeats = yearRepeats;
    }

    //
    // equals
    //
    public boolean same(Calendar calendar) {

        // Compares schedule content only: uuid, the linked item, description, completion state and
        // prevCalendarId play no part. A null argument is never the same.
        if (calendar == null)
            return false;

        if (this.curId != calendar.curId)
            return false;

        // compareTo ignores scale, so 5.0 and 5.00 match; both amounts must be non-null.
        if (this.amount.compareTo(calendar.amount) != 0)
            return false;

        // A missing start date is replaced by the placeholder Date.create(2000, 1, 1) on both
        // sides, so two missing dates match, and a missing date also matches a real date equal to
        // that placeholder.
        Date thisStartDate = Utils.isNull(startDate) ? Date.create(2000, 1, 1) : startDate;
        Date thatStartDate = Utils.isNull(calendar.startDate) ? Date.create(2000, 1, 1) : calendar.startDate;
        if (thisStartDate.equals(thatStartDate) == false)
            return false;

        if (repeats != calendar.repeats)
            return false;

        // End dates use the same placeholder, so an open-ended calendar matches only another
        // open-ended one or one ending on the placeholder day.
        Date thisEndDate = Utils.isNull(endDate) ? Date.create(2000, 1, 1) : endDate;
        Date thatEndDate = Utils.isNull(calendar.endDate) ? Date.create(2000, 1, 1) : calendar.endDate;

        if (thisEndDate.equals(thatEndDate) == false)
            return false;

        if (calendarType != calendar.calendarType)
            return false;

        // Only the repeat object for the shared type is compared; it must be non-null on this
        // side, while the other side may be null if its equals accepts that.
        if (calendarType == EVERY_WEEK) {
            if (weekRepeats.equals(calendar.weekRepeats) == false)
                return false;
        }
        if (calendarType == EVERY_MONTH) {
            if (monthRepeats.equals(calendar.monthRepeats) == false)
                return false;
        }
        if (calendarType == EVERY_YEAR) {
            if (yearRepeats.equals(calendar.yearRepeats) == false)
                return false;
        }

        return true;

    }

    public boolean notSame(Calendar calendar) {
        return !this.same(calendar);
    }


    //
    // Common methods
    //
    public static Calendar emptyEveryMonthCalendar(FinanceItem item, int curId, Date startDate) {
        // Builds a monthly calendar with null uuid, no end date, a zero amount and empty month
        // rules; with a zero amount createEvents returns an empty list until an amount is set.
        Calendar calendar = new Calendar(
                null, item.getItemType(), item.getId(), EVERY_MONTH,
                startDate,
                REPEAT_BY_DATE,
                null,
                curId,
                BigDecimal.ZERO,
                "", null, "");

        calendar.setMonthRepeats(CalendarMonthRepeat.empty());
        return calendar;
    }

    public static Calendar emptyEveryMonthCalendar(int curId, Date startDate) {
        // Same as the overload above but linked to no item: itemType is -1 and itemId is null.
        Calendar calendar = new Calendar(
                null, -1, null, EVERY_MONTH,
                startDate,
                REPEAT_BY_DATE,
                null,
                curId,
                BigDecimal.ZERO,
                "", null, "");

        calendar.setMonthRepeats(CalendarMonthRepeat.empty());
        return calendar;
    }

    public List<Event> createEvents(IExchanger exchanger, int toCurId) {
        // A zero amount yields no events for any type, before the type is checked.
        if (amount.compareTo(BigDecimal.ZERO) == 0)
            return new ArrayList<Event>();

        switch (calendarType) {
            case EVERY_NEVER:
                return createOneEvent(exchanger, toCurId);
            case EVERY_DAY:
                return createEveryDayEvents(exchanger, toCurId);
            case EVERY_WEEK:
                return createEveryWeekEvents(exchanger, toCurId);
            case EVERY_MONTH:
                // Monthly calendars with selected days use the day-by-day walk; without any they
                // step whole months from startDate.
                if (monthRepeats.getActiveDaysCount() > 0)
                    return createEveryMonthEvents(exchanger, toCurId);
                else
                    return createSimpleMonthEvents(exchanger, toCurId);
            case EVERY_YEAR:
                return createEveryYearEvents(exchanger, toCurId);
            // ONCE and unknown types produce no events.
            default:
                return new ArrayList<Event>();
        }
    }

    private List<Event> createOneEvent(IExchanger exchanger, int toCurId) {

        // Exactly one event on startDate, whatever repeats and endDate hold.
        Date eventDate = startDate.clone();
        BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
        Event event = new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "X");
        List<Event> list = new ArrayList<Event>();
        list.add(event);
        return list;
    }

    private List<Event> createEveryDayEvents(IExchanger exchanger, int toCurId) {
        List<Event> list = new ArrayList<Event>();

        Date eventDate = this.startDate;
        // The bound is exclusive. In count mode it is repeats days after start, so repeats 3 from
        // day 10 gives events on days 10, 11 and 12; by date it is the day after endDate, or 12
        // months after start when endDate is null.
        Date ed = this.repeats != REPEAT_BY_DATE ? this.startDate.next(this.repeats) : (Utils.isNull(this.endDate) ? this.startDate.addMonth(12) : this.endDate.next());

        while (eventDate.before(ed)) {

            BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
            Event event = new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "X");
            list.add(event);
            eventDate = eventDate.next();

        }

        return list;
    }

    private List<Event> createEveryWeekEvents(IExchanger exchanger, int toCurId) {
        List<Event> list = new ArrayList<Event>();
        // Walks every day from startDate to the exclusive bound; a null endDate gives a 12 month
        // horizon.
        Date eventDate = Date.copy(startDate);
        Date ed = Utils.isNull(endDate) ? startDate.addMonth(12) : endDate.next();

        int[] weekDays = weekRepeats.getDays();
        int weekPeriod = weekRepeats.getPeriod();
        int dayOfWeek = startDate.getDayOfWeek();

        int k = 0;
        int c = 1;
        // In count mode the date bound is lifted and k counts created events up to repeats; by
        // date c stays 1 and k is never increased, so only the date bound ends the loop.
        if (repeats != REPEAT_BY_DATE) {
            ed = Date.MAX_DATE;
            c = repeats;
        }
        // Starting the counter at weekPeriod makes the start week active. Each later occurrence of
        // the start's weekday opens a new week and the counter wraps to 1 after weekPeriod, so
        // with period 2 the first week is active, the second not, the third active again.
        int week = weekPeriod;
        while ((eventDate.before(ed)) & (k < c)) {
            if ((eventDate.getDayOfWeek() == dayOfWeek) & (!eventDate.equals(startDate))) {
                week++;
                if (week > weekPeriod)
                    week = 1;
            }
            // getDayOfWeek runs from 1 to 7 and indexes the seven day flags; a day is used only if
            // selected and inside an active week.
            if ((weekDays[eventDate.getDayOfWeek() - 1] == 1) & (week == weekPeriod)) {
                BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
                Event event = new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "X");
                list.add(event);
                if (repeats != REPEAT_BY_DATE)
                    k++;
            }
            eventDate = eventDate.next();
        }

        return list;
    }

    @Nullable
    private Event createMonthEvent(IExchanger exchanger, int toCurId, Date eventDate, String onlyWorkDays) {

        int month = eventDate.getMonth();
        boolean f = true;

        // With only-work-days set to "X", a date falling on a Saturday or Sunday (day-of-week 6
        // or 7) moves back to the Friday before it. An event is made only if the date is still in
        // the original month afterwards; otherwise null is returned.
        if (onlyWorkDays.equals("X")) {
            switch (eventDate.getDayOfWeek()) {
                case 6:
                    eventDate = eventDate.prev();
                    break;
                case 7:
                    eventDate = eventDate.prev(2);
                    break;
            }
            f = eventDate.getMonth() == month;
        }
        if (f) {
            // Conversion uses the possibly shifted date, so the rate applies to the day the event
            // actually lands on.
            BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
            return new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "X");
        } else
            return null;

    }

    private List<Event> createEveryMonthEvents(IExchanger exchanger, int toCurId) {
        List<Event> list = new ArrayList<Event>();
        Date eventDate = startDate.clone();
        // Default horizon: the exclusive bound is 31 December two years after the start year, so
        // that day itself is not visited.
        Date ed = Utils.isNull(endDate) ? Date.create(startDate.getYear() + 2, 12, 31) : endDate.next();

        int c = 1;
        if (repeats != REPEAT_BY_DATE) {
            ed = Date.MAX_DATE;
            c = repeats;
        }

        // monthDays is indexed by day of month minus one, up to index 30, so the rule needs 31
        // entries.
        int[] monthDays = monthRepeats.getDays();
        int monthPeriod = monthRepeats.getPeriod();
        String onlyWorkDays = monthRepeats.getOnlyWorkDays();
        int startDay = startDate.getDay();

        int k = 0;
        // Month counter working like the week counter in createEveryWeekEvents: a new month starts
        // each time the start's day of month recurs, and only every monthPeriod-th month, counting
        // the start month, is active.
        int month = monthPeriod;

        while ((eventDate.before(ed)) & (k < c)) {
            if ((eventDate.getDay() == startDay) & (!eventDate.equals(startDate))) {
                month++;
                if (month > monthPeriod)
                    month = 1;
            }
            // Events that createMonthEvent drops for leaving the month are not counted toward
            // repeats here.
            if ((monthDays[eventDate.getDay() - 1] == 1) & (month == monthPeriod)) {
                Event e = createMonthEvent(exchanger, toCurId, eventDate, onlyWorkDays);
                if (!Utils.isNull(e)) {
                    list.add(e);
                    if (repeats != REPEAT_BY_DATE)
                        k++;
                }
            }

            // On the last day of a month shorter than 31 days, selected days that the month lacks
            // fall back to that last day. In a 28-day month with days 30 and 31 selected, both add
            // an event on the 28th.
            if (eventDate.isLastDayOfMonth() & (eventDate.getDay() != 31) & (month == monthPeriod)) {
                if (monthDays[31 - 1] == 1) {
                    Event e = createMonthEvent(exchanger, toCurId, eventDate, onlyWorkDays);
                    if (!Utils.isNull(e))
                        list.add(e);
                    if (repeats != REPEAT_BY_DATE)
                        k++;
                }

                // The day < 30 test skips a 30-day month's last day, which the main check above
                // already handled for day 30; the same reasoning holds for day 29 below.
                if ((monthDays[30 - 1] == 1) & (eventDate.getDay() < 30)) {
                    Event e = createMonthEvent(exchanger, toCurId, eventDate, onlyWorkDays);
                    if (!Utils.isNull(e))
                        list.add(e);
                    if (repeats != REPEAT_BY_DATE)
                        k++;
                }

                if ((monthDays[29 - 1] == 1) & (eventDate.getDay() < 29)) {
                    Event e = createMonthEvent(exchanger, toCurId, eventDate, onlyWorkDays);
                    if (!Utils.isNull(e))
                        list.add(e);
                    if (repeats != REPEAT_BY_DATE)
                        k++;
                }
            }

            eventDate = eventDate.next();

        }
        return list;
    }

    private List<Event> createEveryYearEvents(IExchanger exchanger, int toCurId) {
        List<Event> list = new ArrayList<Event>();
        int[] monthDays = yearRepeats.getMonths();

        // A day of 0 means no specific day, so day 1 of each selected month is used.
        int day = yearRepeats.getDay() == 0 ? 1 : yearRepeats.getDay();
        int year = startDate.getYear();
        // Taking the day before start as the lower bound lets an event on startDate itself pass
        // the strict after check.
        Date st = startDate.prev();

        // Only seeds the loop condition; each pass replaces eventDate with the last date built for
        // that year.
        Date eventDate = Date.create(year, 1, 1);
        Date ed = Utils.isNull(endDate) ? Date.create(startDate.getYear() + 2, 12, 31) : endDate.next();

        int c = 1;
        if (repeats != REPEAT_BY_DATE) {
            ed = Date.MAX_DATE;
            c = repeats;
        }

        int k = 0;

        // The loop ends once the last built date reaches the bound or the count is met, so a year
        // with no selected months never moves eventDate forward.
        while ((eventDate.before(ed)) & (k < c)) {
            // Each selected month of the current year gets one event, on the chosen day, if it
            // falls inside (st, ed) and the count is not reached. After each pass the year advances.
            for (int i = 0; i < monthDays.length; i++) {
                if (monthDays[i] == 1 & k < c) {
                    eventDate = Date.create(year, i + 1, day);
                    // Dates before startDate in the first year are skipped, but the year still
                    // advances.
                    if ((eventDate.after(st)) & (eventDate.before(ed))) {
                        BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
                        Event event = new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "X");
                        list.add(event);
                        if (repeats != REPEAT_BY_DATE)
                            k++;
                    }
                }

            }
            year++;
        }
        return list;
    }

    private List<Event> createSimpleMonthEvents(IExchanger exchanger, int toCurId) {
        List<Event> list = new ArrayList<Event>();
        Date eventDate = startDate.clone();
        // Default horizon matches createEveryMonthEvents: the bound is 31 December two years after
        // the start year, excluded.
        Date ed = Utils.isNull(endDate) ? Date.create(startDate.getYear() + 2, 12, 31) : endDate.next();

        int c = 1;
        int k = 0;
        int m = 0;

        if (repeats != REPEAT_BY_DATE) {
            ed = Date.MAX_DATE;
            c = repeats;
        }


        while ((eventDate.before(ed)) & (k < c)) {
            BigDecimal eventAmount = exchanger.convert(eventDate, curId, toCurId, amount);
            // Unlike the other generators, these events get an empty string as the last
            // constructor argument instead of "X".
            Event event = new Event(null, itemType, itemId, uuid, eventDate, curId, amount, eventAmount, null, 0, "");
            list.add(event);

            // Each date is computed from startDate rather than from the previous event, so if
            // addMonth adjusts the day for a short month, that adjustment does not carry into
            // later months.
            eventDate = startDate.addMonth(++m);
            if (repeats != REPEAT_BY_DATE)
                k++;
        }

        return list;
    }


    /**
     * Builds a short lowercase summary such as a rule followed by ": " and the formatted amount;
     * returns "" whenever amount is zero, whatever the type.
     */
    public String getMonthBudgetText(Context context) {

        // The decimal format is looked up by name from FormatHelper and applied to every amount
        // shown.
        Format formatter = FormatHelper.get("DefaultDecimalFormat");

        StringBuilder result = new StringBuilder();
        switch (calendarType) {
            case EVERY_DAY:
                result.append(context.getString(R.string.calendar_every_day).toLowerCase());
                result.append(": ");
                result.append(formatter.format(amount));
                break;
            case EVERY_WEEK:

                // Only periods 2 and 4 add a prefix; period 1 and any other value add nothing.
                switch (weekRepeats.getPeriod()) {
                    case 2:
                        result.append(context.getString(R.string.calendar_week_period_2_short).toLowerCase());
                        result.append(" ");
                        break;
                    case 4:
                        result.append(context.getString(R.string.calendar_week_period_4_short).toLowerCase());
                        result.append(" ");
                        break;
                }

                String[] weekDays = context.getResources().getStringArray(R.array.week_days_name_medium);
                int i = 0;
                List<String> list = new ArrayList<String>();
                int[] days = weekRepeats.getDays();
                for (i = 0; i < days.length; i++) {
                    // At most three weekday names are listed; the ellipsis follows whenever three
                    // were listed, including when exactly three are selected.
                    if (days[i] == 1 & list.size() < 3) {
                        list.add(String.valueOf(weekDays[i]).toLowerCase());
                    }
                }
                result.append(TextUtils.join(", ", list));
                if (list.size() == 3)
                    result.append("...");

                result.append(": ");
                result.append(formatter.format(amount));
                break;
            case EVERY_MONTH:

                // Without selected days only the every-month label is shown, with no amount,
                // because the break skips the amount append.
                if (monthRepeats.getActiveDaysCount() == 0) {
                    result.append(context.getString(R.string.calendar_every_month).toLowerCase());
                    break;
                }
                switch (monthRepeats.getPeriod()) {
                    case 1:
                        result.append(context.getString(R.string.calendar_month_period_1_short).toLowerCase());
                        result.append(" ");
                        break;
                    case 2:
                        result.append(context.getString(R.string.calendar_month_period_2_short).toLowerCase());
                        result.append(" ");
                        break;
                    case 3:
                        result.append(context.getString(R.string.calendar_month_period_3_short).toLowerCase());
                        result.append(" ");
                        break;
                    case 6:
                        result.append(context.getString(R.string.calendar_month_period_6_short).toLowerCase());
                        result.append(" ");
                        break;
                }

                List<String> daylist = new ArrayList<String>();
                int[] monthDays = monthRepeats.getDays();
                int k = 0;
                // Lists up to five selected day numbers joined by commas without spaces, adding an
                // ellipsis once five are shown.
                for (int j = 0; j < 31; j++) {
                    if (monthDays[j] == 1 & k < 5) {
                        daylist.add(String.valueOf(j + 1));
                        k++;
                    }
                }
                result.append(TextUtils.join(",", daylist));
                if (daylist.size() == 5)
                    result.append("...");

                result.append(": ");
                result.append(formatter.format(amount));
                break;
            case EVERY_YEAR:
                List<String> monthList = new ArrayList<String>();
                int[] months = yearRepeats.getMonths();
                String[] monthsString = context.getResources().getStringArray(R.array.__cm_month_name_short);
                int n = 0;
                // Up to five month names from the short-name array, with an ellipsis once five are
                // shown.
                for (int j = 0; j < 12; j++) {
                    if (months[j] == 1 & n < 5) {
                        monthList.add(monthsString[j].toLowerCase());
                        n++;
                    }
                }
                result.append(TextUtils.join(",", monthList));

                if (monthList.size() == 5)
                    result.append("...");

                // A chosen day is shown in parentheses; 0 means none was chosen.
                if (yearRepeats.getDay() > 0) {
                    result.append(" (");
                    result.append(yearRepeats.getDay());
                    result.append(")");
                }
                result.append(": ");
                result.append(formatter.format(amount));
                break;
            // A single event is labelled with the date string resource rather than the actual
            // date.
            case EVERY_NEVER:
                result.append(context.getString(R.string.date).toLowerCase());
                result.append(": ");
                result.append(formatter.format(amount));
        }
        if (amount.compareTo(BigDecimal.ZERO) == 0)
            return "";
        else
            return result.toString();
    }

    /**
     * Monthly budget figure with a flag telling whether it is exact or an estimate.
     */
    public static class BudgetMonthAmount {

        private boolean exactly;
        private BigDecimal amount;
        private BigDecimal avgAmount;

        BudgetMonthAmount(boolean exactly, BigDecimal amount, BigDecimal avgAmount) {
            this.exactly = exactly;
            this.amount = amount;
            this.avgAmount = avgAmount;
        }

        public BigDecimal getAmount() {
            // For estimates the per-month average is returned; only EVERY_MONTH with several days
            // or a longer period passes different values for amount and avgAmount.
            return exactly ? amount : avgAmount;
        }

        public boolean isExactly() {
            return this.exactly;
        }
    }

    /**
     * Estimates how much the calendar costs per month. Example for EVERY_MONTH: amount 100 on days
     * 1 and 15 every 3 months gives a per-period total of 200 and an average of 200 / 3 = 66.66667
     * at seven significant digits.
     */
    public BudgetMonthAmount getMonthBudgetAmount() {

        BudgetMonthAmount result = null;

        switch (calendarType) {
            case EVERY_DAY:
                // A month is treated as 30 days, so the result is always flagged as an estimate.
                BigDecimal a1 = amount.multiply(BigDecimal.valueOf(30));
                result = new BudgetMonthAmount(false, a1, a1);
                break;
            case EVERY_WEEK:
                // Per week the amount is multiplied by the selected day count, then by 4 for
                // period 1 and 2 for period 2; period 4 stays as is, since one occurrence per four
                // weeks is already about a month.
                BigDecimal amount1 = amount.multiply(BigDecimal.valueOf(weekRepeats.getActiveDaysCount()));
                switch (weekRepeats.getPeriod()) {
                    case 1:
                        amount1 = amount1.multiply(BigDecimal.valueOf(4));
                        break;
                    case 2:
                        amount1 = amount1.multiply(BigDecimal.valueOf(2));
                        break;
                }
                result = new BudgetMonthAmount(false, amount1, amount1);
                break;
            case EVERY_MONTH:
                // Exact only when no days are selected or a single day repeats every month;
                // otherwise the total for one period is spread over its months.
                int i = monthRepeats.getActiveDaysCount();
                if (i == 0 | (i == 1 & monthRepeats.getPeriod() == 1)) // каждый раз месяц или каждый раз на дату
                    result = new BudgetMonthAmount(true, amount, amount);
                else {
                    BigDecimal a01 = amount.multiply(BigDecimal.valueOf(i));
                    BigDecimal a02 = a01.divide(BigDecimal.valueOf(monthRepeats.getPeriod()), MathContext.DECIMAL32);
                    result = new BudgetMonthAmount(false, a01, a02);
                }
                break;
            case EVERY_YEAR:
                // Yearly amounts are summed over the selected months and spread over 12: amount
                // 1200 in two months gives 200 a month.
                BigDecimal a03 = amount.multiply(BigDecimal.valueOf(yearRepeats.getActiveMonthCount()))
                        .divide(BigDecimal.valueOf(12), MathContext.DECIMAL32);
                result = new BudgetMonthAmount(false, a03, a03);
                break;
            case EVERY_NEVER:
                result = new BudgetMonthAmount(false, BigDecimal.ZERO, BigDecimal.ZERO);
                break;
        }
        // Types not handled above, such as ONCE, fall back to an exact zero.
        if (Utils.isNull(result))
            result = new BudgetMonthAmount(true, BigDecimal.ZERO, BigDecimal.ZERO);

        return result;
    }

    //
    // Text description of Calendar
    //
    public static class Periodicity {
        /**
         * value holds the main text, comment the period detail, and repeats is false only for
         * single-event calendars.
         */
        private String value;
        private String comment;
        private boolean repeats;

        Periodicity(String value, String comment, boolean repeats) {
            this.value = value;
            this.comment = comment;
            this.repeats = repeats;
        }

        public String getPeriod() {
            return value;
        }

        public String getDetail() {
            return comment;
        }

        public boolean isRepeats() {
            return repeats;
        }
    }

    /**
     * Longer text than getMonthBudgetText: no lowercasing, no amount, the period goes into the
     * separate detail text, and all selected weekdays are listed.
     */
    public Periodicity getCalendarPeriodicity(Context context) {
        List<String> list;
        String value = "";
        String comment = "";
        boolean repeats = true;

        switch (calendarType) {
            case EVERY_WEEK:
                // Only periods 1, 2 and 4 produce a detail text; any other period leaves it empty.
                switch (weekRepeats.getPeriod()) {
                    case 1: {
                        comment = context.getString(R.string.calendar_week_period_1);
                        break;
                    }
                    case 2: {
                        comment = context.getString(R.string.calendar_week_period_2);
                        break;
                    }
                    case 4: {
                        comment = context.getString(R.string.calendar_week_period_4);
                        break;
                    }
                }
                int[] week = weekRepeats.getDays();
                String[] days_weeks = context.getResources().getStringArray(R.array.week_days_name_medium);
                list = new ArrayList<String>();

                // Every selected weekday is listed with no limit, unlike the three-name limit in
                // the short text.
                for (int i = 0; i < week.length; i++) {
                    if (week[i] == 1) {
                        list.add(days_weeks[i]);
                    }
                }
                value = TextUtils.join(", ", list);
                break;
            case EVERY_MONTH:
                // Without selected days only the every-month label is set and the detail stays
                // empty.
                if (monthRepeats.getActiveDaysCount() == 0) {
                    value = context.getString(R.string.calendar_every_month);
                } else {
                    switch (monthRepeats.getPeriod()) {
                        case 1:
                            comment = context.getString(R.string.calendar_month_period_1);
                            break;
                        case 2:
                            comment = context.getString(R.string.calendar_month_period_2);
                            break;
                        case 3:
                            comment = context.getString(R.string.calendar_month_period_3);
                            break;
                        case 6:
                            comment = context.getString(R.string.calendar_month_period_6);
                            break;
                    }
                    int[] month = monthRepeats.getDays();
                    list = new ArrayList<String>();
                    int k = 0;
                    // Up to six day numbers followed by the day word, then an ellipsis once six
                    // are shown.
                    for (int i = 0; i < month.length; i++) {
                        if (month[i] == 1 & k < 6) {
                            list.add(String.valueOf(i + 1));
                            k++;
                        }
                    }
                    value = TextUtils.join(", ", list) + " " + context.getString(R.string.calendar_day_string);
                    if (list.size() == 6)
                        value += "...";
                }
                break;
            case EVERY_YEAR:
                context.getString(R.string.calendar_every_year);
                String[] months_name = context.getResources().getStringArray(R.array.__cm_month_name_short);
                int[] months = yearRepeats.getMonths();

                list = new ArrayList<String>();
                int k = 0;
                // Up to five short month names, an ellipsis once five are shown, and the chosen
                // day in parentheses when it is above 0.
                for (int i = 0; i < months.length; i++) {
                    if (months[i] == 1 & k < 5) {
                        list.add(months_name[i]);
                        k++;
                    }
                }
                value = TextUtils.join(", ", list);
                if (list.size() == 5)
                    value += "...";
                if (yearRepeats.getDay() > 0)
                    value += " (" + yearRepeats.getDay() + ")";
                break;
            case EVERY_NEVER:
                // Formats startDate as a medium-length date in the default locale; startDate must
                // be non-null.
                value = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(this.startDate.toJavaDate());
                repeats = false;
                break;
            case EVERY_DAY:
                value = context.getString(R.string.calendar_every_day);
                break;
        }
        // Types not handled above return empty texts with repeats still true.
        return new Periodicity(value, comment, repeats);
    }

    /**
     * Each call replaces the tag with a fresh random UUID.
     */
    public void setTag() {
        this.tag = UUID.randomUUID();
    }

    public UUID getTag() {
        return this.tag;
    }

    /**
     * Dispatches on the direction constants; the two checks are independent, and any other value
     * does nothing.
     */
    public void convert(int direction) {
        if (direction == CONVERT_FROM_DATABASE)
            convertFromDatabaseValue();
        if (direction == CONVERT_TO_DATABASE)
            convertToDatabaseValue();
    }

    private void convertFromDatabaseValue() {
        // Only the object matching calendarType is rebuilt; objects for other types keep whatever
        // they held before.
        switch (calendarType) {
            case EVERY_WEEK:
                this.setWeekRepeats(getWeekRepeatFromDb(week_repeat, period));
                break;
            case EVERY_MONTH:
                this.setMonthRepeats(getMonthRepeatFromDb(month_repeat, period, only_work_days));
                break;
            case EVERY_YEAR:
                this.setYearRepeats(getYearRepeatFromDb(year_repeat_month, year_repeat_day));
                break;
        }
    }

    /**
     * Stores the raw storage values and parses them at once, so the repeat objects are ready
     * without a separate convert call.
     */
    public void setDatabaseRepeatsValue(String week_repeat, String month_repeat, int period, String only_work_days, String year_repeat_month, int year_repeat_day) {
        this.week_repeat = week_repeat;
        this.period = period;
        this.month_repeat = month_repeat;
        this.only_work_days = only_work_days;
        this.year_repeat_month = year_repeat_month;
        this.year_repeat_day = year_repeat_day;
        this.convertFromDatabaseValue();
    }

    private CalendarWeekRepeat getWeekRepeatFromDb(String week_repeat, Integer period) {

        CalendarWeekRepeat calWeekRepeat = null;
        // A null string gives a null rule.
        if (week_repeat != null) {
            if (week_repeat.equals("00000000"))
                return null;
            // The string needs at least seven characters, or substring throws
            // StringIndexOutOfBoundsException.
            int[] week_repeats = new int[7];
            for (int i = 0; i < 7; i++) {
                if (week_repeat.substring(i, i + 1).equals("1"))
                    week_repeats[i] = 1;
                else
                    week_repeats[i] = 0;
            }
            calWeekRepeat = new CalendarWeekRepeat(week_repeats, period);
        }
        return calWeekRepeat;
    }

    private CalendarMonthRepeat getMonthRepeatFromDb(String month_repeat, Integer period, String two_weeks) {
        if (month_repeat == null)
            return null;
        CalendarMonthRepeat calMonthRepeat = null;
        // The array size follows the stored string length; createEveryMonthEvents reads indexes up
        // to 30, so month generation needs 31 characters.
        int length = month_repeat.length();
        int[] month_repeats = new int[length];
        for (int i = 0; i < length; i++) {
            if (month_repeat.substring(i, i + 1).equals("1"))
                month_repeats[i] = 1;
            else
                month_repeats[i] = 0;
        }
        // A null work-day flag becomes "", so createMonthEvent can call equals on it.
        calMonthRepeat = new CalendarMonthRepeat(month_repeats, period, two_weeks == null ? "" : two_weeks);
        return calMonthRepeat;
    }

    private CalendarYearRepeat getYearRepeatFromDb(String year_repeat_month, Integer year_repeat_day) {
        CalendarYearRepeat calYearRepeat = null;
        // A null string gives a null rule; otherwise at least twelve characters are needed, one
        // per month, or substring throws.
        if (year_repeat_month != null) {
            if (year_repeat_month.equals("000000000000"))
                return null;
            int[] year_repeats = new int[12];
            for (int i = 0; i < 12; i++) {
                if (year_repeat_month.substring(i, i + 1).equals("1"))
                    year_repeats[i] = 1;
                else
                    year_repeats[i] = 0;
            }
            calYearRepeat = new CalendarYearRepeat(year_repeats, year_repeat_day);
        }
        return calYearRepeat;
    }

    private void convertToDatabaseValue() {
        // All flat columns are reset first so values from a previous calendarType do not stay
        // behind after the type changes.
        this.week_repeat = null;
        this.month_repeat = null;
        this.period = 0;
        this.only_work_days = "";
        this.year_repeat_month = null;
        this.year_repeat_day = 0;

        // The repeat object for the current type must be set; other types keep the reset values.
        switch (calendarType) {
            case EVERY_WEEK:
                this.week_repeat = weekRepeats.getActiveDaysString();
                this.period = weekRepeats.getPeriod();
                break;
            case EVERY_MONTH:
                this.month_repeat = monthRepeats.getActiveDaysString();
                this.period = monthRepeats.getPeriod();
                this.only_work_days = monthRepeats.getOnlyWorkDays();
                break;
            case EVERY_YEAR:
                this.year_repeat_month = yearRepeats.getActiveMonthString();
                this.year_repeat_day = yearRepeats.getDay();
                break;
        }
    }
}
