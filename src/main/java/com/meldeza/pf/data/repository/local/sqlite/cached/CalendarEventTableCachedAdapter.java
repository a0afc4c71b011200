/*
 * Caches calendar events under two indexes: by event id, and by event date in a sorted TreeMap
 * whose values are lists of the events on that date. range adds an event to both indexes and
 * records in its EventEntry which date lists hold it, so remove can take the event out of each
 * without searching the TreeMap. The between queries read a subMap with both bounds exclusive, and
 * the delete helpers reuse those queries to find the cached events to drop after handing the table
 * delete to doInBackground.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CalendarEventTableCachedAdapter extends SQLTableCachedAdapter<Event> {
    private Map<UUID, EventEntry> eventEntryMap = new HashMap<>();
    /**
     * Sorted by date so a range query is a subMap view; lists emptied by remove stay in the map.
     */
    private TreeMap<Date, List<Event>> dateEventListMap = new TreeMap<>();

    public CalendarEventTableCachedAdapter(SQLiteTableAdapter<Event> tableAdapter) {
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<Event> list) {
        for (Event event : list) {
            range(event);
        }
    }

    private void range(Event event) {
        EventEntry entry = new EventEntry(event);
        eventEntryMap.put(event.getId(), entry);

        Date date = event.getDate();
        List<Event> list = dateEventListMap.get(date);
        if (list == null) {
            list = new ArrayList<>();
            dateEventListMap.put(date, list);
        }
        list.add(event);

        // Linking the list here lets remove find it later even if the cached event's date has
        // since been changed.
        entry.linkedLists.add(list);
    }

    private void remove(UUID eventId) {
        // The id must be cached: for an unknown id entry is null and reading entry.event throws
        // NullPointerException.
        EventEntry entry = eventEntryMap.get(eventId);
        Event event = entry.event;

        for (List<Event> list : entry.linkedLists) {
            // List.remove drops the first element equal to the event, so a list holding it twice
            // loses one copy per call.
            list.remove(event);
        }

        eventEntryMap.remove(eventId);
    }

    @Override
    protected void doReset() {
        eventEntryMap.clear();
        dateEventListMap.clear();
    }

    public synchronized Event get(UUID eventId) {
        initIfNeed();
        EventEntry entry = eventEntryMap.get(eventId);
        // Always a clone, so callers cannot change the cached event through this result.
        return entry != null ? entry.event.clone() : null;
    }

    public synchronized void append(Event model) {
        initIfNeed();
        tableAdapter.genUuidPrimaryKey(model);
        doInBackground(() -> tableAdapter.insert(model));
        range(model);
    }

    public synchronized void addAllEvents(List<Event> list) {
        initIfNeed();
        for (Event model : list) {
            append(model);
        }
    }

    public synchronized void update(Event model) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(model));
        // Removing and re-adding moves the event into the list for its current date.
        remove(model.getId());
        range(model);
    }

    public synchronized void updAllEvents(List<Event> list) {
        initIfNeed();
        for (Event model : list) {
            update(model);
        }
    }

    public synchronized List<Event> getAllEventsBetween(Date dtFrom, Date dtTo, boolean asReference) {
        initIfNeed();
        List<Event> list = new ArrayList<>();
        // Both bounds are exclusive: events dated exactly dtFrom or dtTo are left out.
        Collection<List<Event>> valuesCol = dateEventListMap.subMap(dtFrom, false, dtTo, false).values();
        for (List<Event> v : valuesCol) {
            list.addAll(v);
        }
        return asReference ? list : ListHelper.copy(list);
    }

    public synchronized List<Event> getFinanceItemEventsBetween(int itemType, UUID itemId, Date dtFrom, Date dtTo, boolean asReference) {
        initIfNeed();
        List<Event> list = new ArrayList<>();
        Collection<List<Event>> valuesCol = dateEventListMap.subMap(dtFrom, false, dtTo, false).values();
        for (List<Event> v : valuesCol) {
            for (Event event : v) {
                // Uses & so both sides are evaluated even when the item type differs.
                if ((event.getItemType() == itemType) & event.getItemId().equals(itemId)) {
                    list.add(event);
                }
            }
        }
        return asReference ? list : ListHelper.copy(list);
    }

    public synchronized List<Event> getCalendarEventsBetween(UUID calendarId, Date dtFrom, Date dtTo, boolean asReference) {
        initIfNeed();
        List<Event> list = new ArrayList<>();
        Collection<List<Event>> valuesCol = dateEventListMap.subMap(dtFrom, false, dtTo, false).values();
        for (List<Event> v : valuesCol) {
            for (Event event : v) {
                if (event.getCalendarId().equals(calendarId)) {
                    list.add(event);
                }
            }
        }
        return asReference ? list : ListHelper.copy(list);
    }

    public synchronized void delete(Event model) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete(model));
        remove(model.getId());
    }

    public synchronized void delAllEvents(List<Event> list) {
        initIfNeed();
        for (Event model : list) {
            delete(model);
        }
    }

    public synchronized void delFinanceItemEvents(int  itemType, UUID itemId) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete("itemType=? and itemId=?", itemType, itemId));

        // asReference true returns the cached objects without cloning; the result is a new list,
        // so remove can change the date lists while this loop runs.
        List<Event> list = getFinanceItemEventsBetween(itemType, itemId, Date.create(2000, 1, 1), Date.MAX_DATE, true);
        for (Event event : list) {
            remove(event.getId());
        }
    }

    public synchronized void delCalendarEventsAfter(UUID calendarId, Date dt) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete("calendarId=? and date>?", calendarId, dt));

        // The exclusive lower bound of the query matches the date>? condition of the table delete.
        List<Event> list = getCalendarEventsBetween(calendarId, dt, Date.MAX_DATE, true);
        for (Event event : list) {
            remove(event.getId());
        }
    }


    private static class EventEntry {
        Event event;
        List<List<Event>> linkedLists;

        EventEntry(Event event) {
            this.linkedLists = new ArrayList<>();
            this.event = event;
        }
    }
}
