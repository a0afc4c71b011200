/*
 * Binds calendars and their repeat settings (week, month, year, period, work days only) to the
 * synchronized Calendars table. Every Calendar passes through convert before an update and again
 * after a select, with argument 2 on the write side and 1 on the read side.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.calendar.Calendar;

import java.util.List;

@SuppressWarnings("unused")
@Table(Name = "Calendars", Synchronized = true)
public class CalendarTableAdapter extends SQLiteTableAdapter<Calendar> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("itemType","itemType");
        bind("itemId", "itemId");
        bind("calendar_type", "calendarType");
        bind("start_date", "startDate");
        bind("repeats", "repeats");
        bind("end_date", "endDate");
        bind("curId", "curId");
        bind("amount", "amount");
        bind("complete", "complete");
        bind("complete_date", "completeDate");
        bind("prevCalendarId", "prevCalendarId");
        bind("description", "description");
        bind("week_repeat", "week_repeat");
        bind("month_repeat", "month_repeat");
        bind("period", "period");
        bind("only_work_days", "only_work_days");
        bind("year_repeat_month", "year_repeat_month");
        bind("year_repeat_day", "year_repeat_day");
    }


    /**
     * Mutates the item in place with argument 2 just before the base adapter writes it.
     */
    @Override
    protected void beforeUpdate(Calendar item) {
        // конвертировать даты времени
        item.convert(2);
    }

    /**
     * Converts each selected calendar in place with argument 1; an empty list leaves nothing to
     * do.
     */
    @Override
    protected void afterSelect(List<Calendar> items) {
        // конвертировать даты времени
        for (Calendar calendar : items) {
            calendar.convert(1);
        }
    }
}
