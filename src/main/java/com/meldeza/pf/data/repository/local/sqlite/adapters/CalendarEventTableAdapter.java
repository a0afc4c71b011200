/*
 * Binds calendar events to the synchronized CalendarEvents table; the "amount" name pairs with
 * amountEvent while amountDefault keeps its own name, and nothing beyond the base adapter is
 * added.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.calendar.Event;

@SuppressWarnings("unused")
@Table(Name = "CalendarEvents", Synchronized = true)
public class CalendarEventTableAdapter extends SQLiteTableAdapter<Event> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("itemType","itemType");
        bind("itemId", "itemId");
        bind("calendarId", "calendarId");
        bind("date", "date");
        bind("curId", "curId");
        bind("amount", "amountEvent");
        bind("amountDefault", "amountDefault");
        bind("visible", "visible");
    }

}
