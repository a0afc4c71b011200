/*
 * Checks the dates Calendar.createEvents produces for each repeat type. A helper builds a Calendar
 * from a start date and either a count of repeats or Calendar.REPEAT_BY_DATE with an end date or
 * null. Each test then attaches week, month or year options. The produced dates, as strings from
 * Date.toString and in the order returned, are compared with expected lists. With REPEAT_BY_DATE
 * and no end the expected lists are still finite, so each rule is also checked at the far end of
 * its horizon.
 */
package com.meldeza.pf.app.calendar;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.exchanger.SimpleExchanger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The repeat rules of a payment calendar (Calendar.createEvents): each rule with each kind of end
 * (a date, a number of repeats, never), and the "only work days" shift of monthly events.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    /**
     * Only type, start, repeats and end vary. Every other constructor argument is the same in all
     * tests, the amount of 100 among them.
     */
    private static Calendar calendar(int type, String start, int repeats, String end) {
        return new Calendar(null, 1, null, type, Date.valueOf(start), repeats,
                end == null ? null : Date.valueOf(end), 1, new BigDecimal("100"), "", null, "");
    }

    /**
     * Keeps each event's date in the order createEvents returns, so the assertions check order as
     * well as content.
     */
    private static List<String> dates(Calendar calendar) {
        List<String> dates = new ArrayList<>();
        for (Event event : calendar.createEvents(new SimpleExchanger(), 1)) {
            dates.add(event.getDate().toString());
        }
        return dates;
    }

    /**
     * Turns 1-based positions into a 0/1 array; for example, flags(7, 1, 4) gives {1,0,0,1,0,0,0}.
     * A position of 0, or one above size, throws ArrayIndexOutOfBoundsException.
     */
    private static int[] flags(int size, int... oneBased) {
        int[] flags = new int[size];
        for (int i : oneBased) {
            flags[i - 1] = 1;
        }
        return flags;
    }

    @Test
    public void everyDay() {
        // A count of 3 yields the start day and the next two days, running across a month end.
        // With an end date, the end day itself is included.
        assertEquals(Arrays.asList("20260130", "20260131", "20260201"),
                dates(calendar(Calendar.EVERY_DAY, "20260130", 3, null)));
        assertEquals(Arrays.asList("20260130", "20260131", "20260201", "20260202"),
                dates(calendar(Calendar.EVERY_DAY, "20260130", Calendar.REPEAT_BY_DATE, "20260202")));
        List<String> never = dates(calendar(Calendar.EVERY_DAY, "20260130", Calendar.REPEAT_BY_DATE, null));
        // With no end there are 365 daily events, the last one a day short of a year after the
        // start.
        assertEquals(365, never.size());
        assertEquals("20270129", never.get(364));
    }

    @Test
    public void everyWeekOnMondaysAndThursdaysEveryTwoWeeks() {
        Calendar count = calendar(Calendar.EVERY_WEEK, "20260105", 3, null);
        // Starting on a Monday with flags 1 and 4 every 2 weeks: the Monday and Thursday of the
        // first week, nothing in the second, and then the third week's Monday completes the count
        // of 3.
        count.setWeekRepeats(new CalendarWeekRepeat(flags(7, 1, 4), 2));
        assertEquals(Arrays.asList("20260105", "20260108", "20260119"), dates(count));

        Calendar byDate = calendar(Calendar.EVERY_WEEK, "20260105", Calendar.REPEAT_BY_DATE, "20260202");
        byDate.setWeekRepeats(new CalendarWeekRepeat(flags(7, 1, 4), 2));
        assertEquals(Arrays.asList("20260105", "20260108", "20260119", "20260122", "20260202"), dates(byDate));

        Calendar never = calendar(Calendar.EVERY_WEEK, "20260105", Calendar.REPEAT_BY_DATE, null);
        // Every 4 weeks with no end: 13 full cycles of two events give 26. The Monday that opens a
        // fourteenth cycle, 364 days after the start, makes 27.
        never.setWeekRepeats(new CalendarWeekRepeat(flags(7, 1, 4), 4));
        List<String> all = dates(never);
        assertEquals(27, all.size());
        assertEquals(Arrays.asList("20260105", "20260108", "20260202"), all.subList(0, 3));
        assertEquals("20270104", all.get(26));
    }

    @Test
    public void everyMonthOnChosenDaysEveryThreeMonths() {
        Calendar count = calendar(Calendar.EVERY_MONTH, "20260101", 3, null);
        // Days 10 and 25 every third month, starting on day 1. Both days fall in the start month,
        // and the third event is day 10 three months later.
        count.setMonthRepeats(new CalendarMonthRepeat(flags(31, 10, 25), 3, false));
        assertEquals(Arrays.asList("20260110", "20260125", "20260410"), dates(count));

        Calendar byDate = calendar(Calendar.EVERY_MONTH, "20260101", Calendar.REPEAT_BY_DATE, "20260710");
        byDate.setMonthRepeats(new CalendarMonthRepeat(flags(31, 10, 25), 3, false));
        assertEquals(Arrays.asList("20260110", "20260125", "20260410", "20260425", "20260710"), dates(byDate));

        Calendar never = calendar(Calendar.EVERY_MONTH, "20260101", Calendar.REPEAT_BY_DATE, null);
        never.setMonthRepeats(new CalendarMonthRepeat(flags(31, 10, 25), 3, false));
        List<String> all = dates(never);
        // Twelve chosen months with two days each give the 24 expected events, the last on day 25.
        assertEquals(24, all.size());
        assertEquals("20281025", all.get(23));

        // Day 31 every second month: the short months in between get no month-end event.
        Calendar monthEnds = calendar(Calendar.EVERY_MONTH, "20260101", Calendar.REPEAT_BY_DATE, "20260531");
        monthEnds.setMonthRepeats(new CalendarMonthRepeat(flags(31, 31), 2, false));
        assertEquals(Arrays.asList("20260131", "20260331", "20260531"), dates(monthEnds));
    }

    @Test
    public void everyMonthOnTheStartDay() {
        Calendar count = calendar(Calendar.EVERY_MONTH, "20260115", 3, null);
        // With empty month options the events fall on the start's day of the month, the 15th here.
        count.setMonthRepeats(CalendarMonthRepeat.empty());
        assertEquals(Arrays.asList("20260115", "20260215", "20260315"), dates(count));

        Calendar byDate = calendar(Calendar.EVERY_MONTH, "20260115", Calendar.REPEAT_BY_DATE, "20260315");
        byDate.setMonthRepeats(CalendarMonthRepeat.empty());
        assertEquals(Arrays.asList("20260115", "20260215", "20260315"), dates(byDate));

        Calendar never = calendar(Calendar.EVERY_MONTH, "20260115", Calendar.REPEAT_BY_DATE, null);
        never.setMonthRepeats(CalendarMonthRepeat.empty());
        List<String> all = dates(never);
        // Monthly events over three years from the start: 36 in all, the last in the twelfth month
        // of the third year.
        assertEquals(36, all.size());
        assertEquals("20281215", all.get(35));

        // A start on the 31st comes back to each month's end after a short month.
        Calendar monthEnd = calendar(Calendar.EVERY_MONTH, "20260131", 4, null);
        monthEnd.setMonthRepeats(CalendarMonthRepeat.empty());
        assertEquals(Arrays.asList("20260131", "20260228", "20260331", "20260430"), dates(monthEnd));
    }

    @Test
    public void onlyWorkDaysMovesWeekendEventsBackToFriday() {
        // 10 Jan 2026 is a Saturday, 25 Jan a Sunday; 1 Feb and 1 Mar are Sundays whose Friday lies
        // in the month before, so those events are dropped.
        Calendar calendar = calendar(Calendar.EVERY_MONTH, "20260101", Calendar.REPEAT_BY_DATE, "20260331");
        // Days 1, 10 and 25 in each of three months give nine candidates. Two are dropped and two
        // moved back, leaving seven events.
        calendar.setMonthRepeats(new CalendarMonthRepeat(flags(31, 1, 10, 25), 1, true));
        assertEquals(Arrays.asList("20260101", "20260109", "20260123", "20260210", "20260225",
                "20260310", "20260325"), dates(calendar));

        // A dropped event does not count towards a number of repeats.
        Calendar count = calendar(Calendar.EVERY_MONTH, "20260101", 3, null);
        count.setMonthRepeats(new CalendarMonthRepeat(flags(31, 1), 1, true));
        // Day 1 of the second and third months is dropped, so the three events fall in the first,
        // fourth and fifth months.
        assertEquals(Arrays.asList("20260101", "20260401", "20260501"), dates(count));
    }

    @Test
    public void everyYearInChosenMonthsOnADay() {
        Calendar count = calendar(Calendar.EVERY_YEAR, "20260401", 2, null);
        // March and September on day 15, with a start in April. The start year's September comes
        // first because its March has passed, followed by the next March.
        count.setYearRepeats(new CalendarYearRepeat(flags(12, 3, 9), 15));
        assertEquals(Arrays.asList("20260915", "20270315"), dates(count));

        Calendar byDate = calendar(Calendar.EVERY_YEAR, "20260401", Calendar.REPEAT_BY_DATE, "20270915");
        byDate.setYearRepeats(new CalendarYearRepeat(flags(12, 3, 9), 15));
        assertEquals(Arrays.asList("20260915", "20270315", "20270915"), dates(byDate));

        Calendar never = calendar(Calendar.EVERY_YEAR, "20260401", Calendar.REPEAT_BY_DATE, null);
        never.setYearRepeats(new CalendarYearRepeat(flags(12, 3, 9), 15));
        // With no end, five events run up to the September two years after the start.
        assertEquals(Arrays.asList("20260915", "20270315", "20270915", "20280315", "20280915"), dates(never));
    }

    @Test
    public void onceGivesOneEventOnTheStartDate() {
        // EVERY_NEVER gives just the start date, even with REPEAT_BY_DATE and no end.
        assertEquals(Arrays.asList("20260305"),
                dates(calendar(Calendar.EVERY_NEVER, "20260305", Calendar.REPEAT_BY_DATE, null)));
    }
}
