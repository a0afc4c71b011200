/*
 * Caches calendars in a map keyed by id, filled from the list passed to doInit, and answers
 * lookups and per-item queries from it. Writes change the table and the map in the same
 * synchronized call: insert and append call the table adapter directly, while update, delete and
 * delFinanceItemCalendars hand the table call to doInBackground.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CalendarTableCachedAdapter extends SQLTableCachedAdapter<Calendar> {
    private Map<UUID, Calendar> calendarMap = new HashMap<>();

    public CalendarTableCachedAdapter(SQLiteTableAdapter<Calendar> tableAdapter) {
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<Calendar> list) {
        for (Calendar model : list) {
            calendarMap.put(model.getId(), model);
        }
    }

    @Override
    protected void doReset() {
        calendarMap.clear();
    }

    public synchronized Calendar get(UUID id) {
        Calendar res = null;
        initIfNeed();
        Calendar model = calendarMap.get(id);
        if (model != null) {
            // get always clones, unlike the list methods, which return the cached objects when
            // asReference is true.
            res = model.clone();
        }
        return res;
    }

    public synchronized List<Calendar> geAll(boolean asReference) {
        initIfNeed();
        // With asReference the list is new but its calendars are the cached instances.
        return asReference ? new ArrayList<>(calendarMap.values()) : ListHelper.copy(calendarMap.values());
    }

    public synchronized void insert(Calendar model) {
        initIfNeed();
        tableAdapter.insert(model);
        calendarMap.put(model.getId(), model);
    }

    public synchronized void append(Calendar model) {
        initIfNeed();
        tableAdapter.append(model);
        calendarMap.put(model.getId(), model);
    }

    public synchronized void update(Calendar model) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(model));
        calendarMap.put(model.getId(), model);
    }

    public synchronized void delete(Calendar model) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete(model));
        calendarMap.remove(model.getId());
    }

    public synchronized List<Calendar> getCalendarsForItem(int itemType, UUID itemId, boolean asReference) {
        initIfNeed();
        List<Calendar> res = new ArrayList<>();
        for (Calendar calendar : calendarMap.values()) {
            // A calendar matches when both its item type and item id equal the arguments; a null
            // getItemId makes equals throw.
            if ((calendar.getItemType() == itemType) & calendar.getItemId().equals(itemId))
                res.add(calendar);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized List<Calendar> getActiveCalendarsForItem(int itemType, UUID itemId, boolean asReference) {
        initIfNeed();
        List<Calendar> res = new ArrayList<>();
        for (Calendar calendar : calendarMap.values()) {
            // isActive is checked first and && skips the item test for inactive calendars.
            if (calendar.isActive() && ((calendar.getItemType() == itemType) & calendar.getItemId().equals(itemId))) {
                res.add(calendar);
            }
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized void delFinanceItemCalendars(int itemType, UUID itemId) {
        initIfNeed();
        // The table rows go by the same itemType and itemId condition used below for the cache.
        doInBackground(() -> tableAdapter.delete("itemType=? and itemId=?", itemType, itemId));
        // Ids are gathered first and removed through the key set afterwards, because removing from
        // the map while iterating its values would throw ConcurrentModificationException.
        List<UUID> list = new ArrayList<>();
        for (Calendar calendar : calendarMap.values()) {
            if ((calendar.getItemType() == itemType) & calendar.getItemId().equals(itemId)) {
                list.add(calendar.getId());
            }
        }
        // removeAll on the key set removes those entries from calendarMap itself.
        calendarMap.keySet().removeAll(list);
    }
}
