/*
 * Turns calendar event rows into one flat list where each date header is followed by that date's
 * events, for position-based access. Rows are first gathered per date by addEventRow; init then
 * sorts the dates and builds the list. The getters only see rows after init has run, and each init
 * call appends to the existing list.
 */
package com.meldeza.pf.data.models.calendar;

import com.meldeza.common.base.Date;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthCalendarEventsListModel {
    /**
     * Exactly one of date or eventRow is set, matching type.
     */
    private static class ReportRow {
        int type;
        Date date;
        CalendarEventRow eventRow;

        ReportRow(Date date) {
            this.type = DATE_ROW;
            this.date = date;
        }

        ReportRow(CalendarEventRow eventRow) {
            this.type = EVENT_ROW;
            this.eventRow = eventRow;
        }
    }

    public static final int DATE_ROW = 0;
    public static final int EVENT_ROW = 1;

    private final Map<Date, List<CalendarEventRow>> dateEventListMap = new HashMap<>();

    private final List<ReportRow> reportRows = new ArrayList<>();

    /**
     * Position must lie in 0 to getCount() - 1, or the list throws.
     */
    public int getItemType(int position) {
        return reportRows.get(position).type;
    }

    public int getCount() {
        return reportRows.size();
    }

    public Date getDate(int position) {
        return reportRows.get(position).date;
    }

    public CalendarEventRow getEventRow(int position) {
        return reportRows.get(position).eventRow;
    }

    /**
     * Rows with the same date keep the order they were added in.
     */
    public void addEventRow(CalendarEventRow row) {
        List<CalendarEventRow> eventRowList;

        Date date = row.getDate();

        if (dateEventListMap.containsKey(date))
            eventRowList = dateEventListMap.get(row.getDate());
        else {
            eventRowList = new ArrayList<>();
            dateEventListMap.put(date, eventRowList);
        }

        eventRowList.add(row);
    }

    private List<ReportRow> convert(List<CalendarEventRow> eventRows) {
        List<ReportRow> result = new ArrayList<>(eventRows.size());
        for (CalendarEventRow row : eventRows) {
            result.add(new ReportRow(row));
        }

        return result;
    }

    public void init() {
        List<Date> dates = new ArrayList<>(dateEventListMap.keySet().size());
        dates.addAll(dateEventListMap.keySet());
        // Dates are sorted ascending using before.
        Collections.sort(dates, (k1, k2) -> k1.before(k2) ? -1 : 1);

        // For example, two events on d1 and one on d2, with d1 before d2, give [date d1, event,
        // event, date d2, event], so the count is 5.
        for (Date date : dates) {
            reportRows.add(new ReportRow(date));
            reportRows.addAll(convert(dateEventListMap.get(date)));
        }
    }
}
