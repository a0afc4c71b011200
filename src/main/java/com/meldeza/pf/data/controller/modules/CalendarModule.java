/*
 * Keeps recurring calendars attached to finance items, and the events they generate, in step with
 * the repository, and builds month event lists for display. Calendar writes run off the main
 * thread and hold the shared UPD_CALENDAR_MARKER lock, so their repository changes never
 * interleave. Inside the lock, only events matching the current-month filter are stored directly.
 * The other events are handed to MainBackgroundService, which is reached by starting and binding
 * it. Changing a calendar closes the stored one just before a month boundary and inserts the new
 * version linked by prevCalendarId. Event reads join each event to its finance item, owner, cost
 * and cost group.
 */
package com.meldeza.pf.data.controller.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.models.calendar.CalendarEventRow;
import com.meldeza.pf.data.models.calendar.MonthCalendarEventsListModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.services.MainBackgroundService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Single;

public class CalendarModule extends AbsPlugin {
    //------------------------------------------------- Static Constants/Variables ------------------------------------
    private static ExecutorService bgUpdateExecutor;
    /**
     * Lock object for the lazy creation of the shared single-thread executor.
     */
    private static final Object bgUpdateExecutorMarker = new Object();

    //------------------------------------------------- Constructors --------------------------------------------------
    public CalendarModule(ContentControllerParams contentControllerParams){
        super(contentControllerParams);
    }

    public CalendarModule(MainContentController contentController){
        super(contentController);
    }

    public CalendarModule(AbsPlugin plugin){
        super(plugin);
    }

    //----------------------------------------------- Calendar Public ---------------------------------------------------
    public Observable<Calendar> getActualItemCalendars(FinanceItem financeItem){
        // A null item gives an empty stream instead of a repository query.
        IRepository repository = mContentControllerParams.getRepository();
        return Observable.from(financeItem == null ? new ArrayList<>()
                : repository.getActiveCalendarsForItem(financeItem.getItemType(), financeItem.getId()));
    }

    /**
     * Update this item's calendars or create new if calendar id is null.
     */
    public void updOrCreateItemCalendars(FinanceItem financeItem, List<Calendar> updCalendars) {
        // A null list is ignored. A calendar with a null id is new: it takes the item's type and
        // id and goes to addCalendar. Every other calendar goes through updOrReplaceCalendar.
        if (updCalendars != null) {
            List<Calendar> addCalendars = new ArrayList<>();
            for (Calendar updCalendar : updCalendars) {
                if (updCalendar.getId() == null){
                    updCalendar.setItemType(financeItem.getItemType());
                    updCalendar.setItemId(financeItem.getId());
                    addCalendars.add(updCalendar);
                }
            }
            // New calendars are removed from the caller's list so the update loop only sees
            // existing ones. Because of this the passed list must be mutable, and the caller sees
            // it changed.
            updCalendars.removeAll(addCalendars);
            for (Calendar addCalendar : addCalendars) {
                addCalendar(addCalendar);
            }
            for (Calendar updCalendar : updCalendars) {
                updOrReplaceCalendar(updCalendar);
            }
        }
    }

    /**
     * Stores the calendar and generates its events from the exchanger and the default currency.
     * Current-month events are saved before this method returns, and the rest are queued to the
     * background service.
     */
    public void addCalendar(Calendar calendar){
        breakIfMainThread();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
            IRepository repository = mContentControllerParams.getRepository();
            IExchanger exchanger = mContentControllerParams.getExchanger();
            int defaultCurrency = mContentControllerParams.getDefaultCurrency();
            repository.addCalendar(calendar);
            List<Event> events = calendar.createEvents(exchanger, defaultCurrency);
            // Events matching the current-month filter are written now. removeAll then leaves only
            // the other events in the list for the service.
            List<Event> currentMonthEvents = ListFilter.findAll(events, mContentControllerParams.getCurrentMonthEventFilter());
            repository.addAllEvents(currentMonthEvents);
            events.removeAll(currentMonthEvents);
            addEventsBackground(calendar, events);
        }
    }

    public void updCalendar(final Calendar calendar){
        breakIfMainThread();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
        }
    }

    public void updOrReplaceCalendar(Calendar calendar){
        breakIfMainThread();
        // Background work is collected in these lists and started only after the lock is released,
        // so binding to the service happens outside the critical section.
        List<Pair<Calendar, Date>> delEventsParamsList = new ArrayList<>();
        List<Pair<Calendar, List<Event>>> addEventsParamsList = new ArrayList<>();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
            IRepository repository = mContentControllerParams.getRepository();
            IExchanger exchanger = mContentControllerParams.getExchanger();
            int defaultCurrency = mContentControllerParams.getDefaultCurrency();
            Date activeAppDate = mContentControllerParams.getActiveAppDate();

            Calendar oldCalendar = repository.getCalendar(calendar.getId());
            // When the stored calendar is the same as the given one, nothing is written and
            // nothing is queued.
            if (oldCalendar.notSame(calendar)) {
                // The cutover is the first day of the month of the earlier of the new start date
                // and the active app date. For example, a new start on the 20th of month M with
                // the active date in an earlier month N gives the 1st of N. completeDate is then
                // taken just before that cutover.
                Date firstDayOfUpdMonth = Date.min(calendar.getStartDate(), activeAppDate)
                        .firstDayOfMonth();
                Date completeDate = firstDayOfUpdMonth.prev();
                oldCalendar.setComplete("X");
                // The old calendar is closed but never before its own start: if it starts after
                // completeDate, its start date is used as the complete date.
                oldCalendar.setCompleteDate(oldCalendar.getStartDate().after(completeDate) ? oldCalendar.getStartDate() : completeDate);
                repository.updCalendar(oldCalendar);
                // The old calendar's stored events after completeDate are deleted here. The same
                // deletion is also queued for the background service.
                repository.delCalendarEventsAfter(oldCalendar.getId(), completeDate);
                delEventsParamsList.add(new Pair<>(oldCalendar, completeDate));
                // The new version keeps a link to the old id. Its id is cleared so that it is
                // stored as a separate calendar.
                calendar.setPrevCalendarId(calendar.getId());
                calendar.setId(null);
                // A start date later than completeDate is kept. Otherwise the start moves to the
                // cutover day, so the new calendar begins where the old one ends.
                calendar.setStartDate(calendar.getStartDate().after(completeDate) ? calendar.getStartDate() : firstDayOfUpdMonth);
                repository.addCalendar(calendar);
                List<Event> events = calendar.createEvents(exchanger, defaultCurrency);
                List<Event> currentMonthEvents = ListFilter.findAll(events, mContentControllerParams.getCurrentMonthEventFilter());
                repository.addAllEvents(currentMonthEvents);
                events.removeAll(currentMonthEvents);
                addEventsParamsList.add(new Pair<>(calendar, events));
            }
        }
        // Runs after the lock is released. Deletions for the old calendar are queued before
        // additions for the new one.
        for (Pair<Calendar, Date> delEventsParams : delEventsParamsList) {
            delEventsAfterBackground(delEventsParams.first, delEventsParams.second);
        }
        for (Pair<Calendar, List<Event>> addEventsParams : addEventsParamsList) {
            addEventsBackground(addEventsParams.first, addEventsParams.second);
        }
    }

    /**
     * Removes the calendar and its events dated after a fixed early cutoff, both under the
     * calendar lock and with no background work.
     */
    public void delCalendar(final Calendar calendar){
        breakIfMainThread();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
            IRepository repository = mContentControllerParams.getRepository();
            repository.delCalendar(calendar);
            repository.delCalendarEventsAfter(calendar.getId(), Date.create(2000, 1, 1));
        }
    }

    /**
     * Closes each active calendar of the item at completeDate. Each call takes the lock on its
     * own, so the item's calendars are not closed as one atomic group.
     */
    public void delAllFinanceItemCalendarAfterDay(int itemType, UUID itemId, Date completeDate){
        for (Calendar calendar : mContentControllerParams.getRepository().getActiveCalendarsForItem(itemType, itemId)) {
            delFinanceItemCalendarAfterDay(calendar, completeDate);
        }
    }

    /**
     * Marks the calendar complete at the later of its start date and completeDate, and deletes
     * stored events after completeDate. The same deletion is then queued to the service outside
     * the lock.
     */
    public void delFinanceItemCalendarAfterDay(Calendar calendar, Date completeDate){
        breakIfMainThread();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
            IRepository repository = mContentControllerParams.getRepository();
            calendar.setComplete("X");
            calendar.setCompleteDate(Date.max(calendar.getStartDate(), completeDate));
            repository.updCalendar(calendar);
            repository.delCalendarEventsAfter(calendar.getId(), completeDate);
        }
        delEventsAfterBackground(calendar, completeDate);
    }

    /**
     * Unlike the after-day variant, this covers every calendar that getCalendarsForItem returns,
     * not only active ones. It deletes each one with its events after MIN_DATE and queues nothing.
     */
    public void delAllFinanceItemCalendars(int itemType, UUID itemId){
        breakIfMainThread();
        synchronized (mContentControllerParams.UPD_CALENDAR_MARKER) {
            IRepository repository = mContentControllerParams.getRepository();
            for (Calendar calendar : repository.getCalendarsForItem(itemType, itemId)) {
                repository.delCalendar(calendar);
                repository.delCalendarEventsAfter(calendar.getId(), ContentControllerParams.MIN_DATE);
            }
        }
    }

    //------------------------------------------------- Events Public ---------------------------------------------------
    public void addAllEvents(final List<Event> events) {
        // A direct repository write that takes no calendar lock; only the main-thread check is
        // added.
        breakIfMainThread();
        mContentControllerParams.getRepository().addAllEvents(events);
    }

    public void delAllEvents(final List<Event> events) {
        breakIfMainThread();
        mContentControllerParams.getRepository().delAllEvents(events);
    }

    public void delCalendarEventsAfter(final UUID calendarId, final Date date) {
        breakIfMainThread();
        mContentControllerParams.getRepository().delCalendarEventsAfter(calendarId, date);
    }

    //------------------------------------------- Internal Private ----------------------------------------------------

    private void addEventsBackground(final Calendar calendar, final List<Event> events) {
        // Starts the service before binding so that it is not tied to this binding alone. When
        // connected, it hands over the calendar and its remaining events, then unbinds. Binding is
        // asynchronous, so these events are not yet stored when this method returns.
        Context context = mContentControllerParams.getContext();
        Intent saveItemServiceIntent = new Intent(context, MainBackgroundService.class);
        context.startService(saveItemServiceIntent);
        context.bindService(saveItemServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((MainBackgroundService.LocalBinder) service).getService().addEvents(calendar, events);
                mContentControllerParams.getContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void delEventsBackground(final Calendar calendar, final List<Event> events) {
        // Uses the same start-then-bind pattern, passing an explicit event list to the service's
        // delEvents.
        Context context = mContentControllerParams.getContext();
        Intent saveItemServiceIntent = new Intent(context, MainBackgroundService.class);
        context.startService(saveItemServiceIntent);
        context.bindService(saveItemServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Context context = mContentControllerParams.getContext();
                ((MainBackgroundService.LocalBinder) service).getService().delEvents(calendar, events);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void delEventsAfterBackground(final Calendar calendar, final Date completeDate) {
        // Uses the same pattern, asking the service to delete the calendar's events after
        // completeDate and then unbinding.
        Context context = mContentControllerParams.getContext();
        Intent saveItemServiceIntent = new Intent(context, MainBackgroundService.class);
        context.startService(saveItemServiceIntent);
        context.bindService(saveItemServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Context context = mContentControllerParams.getContext();
                ((MainBackgroundService.LocalBinder) service).getService().delEvents(calendar, completeDate);
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates one single-thread executor, shared by all instances, on first use. The null check
     * runs under bgUpdateExecutorMarker, so concurrent first calls create only one executor.
     */
    private static ExecutorService getBgUpdateExecutor() {
        synchronized (bgUpdateExecutorMarker) {
            if (bgUpdateExecutor == null) {
                bgUpdateExecutor = Executors.newSingleThreadExecutor();
            }
        }
        return bgUpdateExecutor;
    }
    //-------------------------------------------- Calendar Events ---------------------------------------------------
    private CalendarEventRow getCalendarEventRow(Event event){
        // Builds a display row for the event and fills in the linked item by type: 1 income, 4
        // credit, 3 person cost. Any other type, or an item that is not found, leaves a row
        // holding only the event.
        IRepository repository = mContentControllerParams.getRepository();
        CalendarEventRow eventRow = new CalendarEventRow(event);
        FinanceItem financeItem = null;
        // item types: 1 - income, 3 - person cost, 4 - credit
        switch (event.getItemType()){
            case 1:
                financeItem = repository.getIncome(event.getItemId(), true);
                break;
            case 4:
                financeItem = repository.getCredit(event.getItemId(), true);
                break;
            case 3:
                financeItem = repository.getPersonCost(event.getItemId(), true);
                break;
        }
        if (financeItem != null){
            eventRow.setFinanceItem(financeItem);
            eventRow.setOwner(repository.getPerson(financeItem.getOwnerId(), true));
            // Person costs also carry their cost and, when that cost exists, its cost group.
            if (financeItem.getItemType() == 3){
                Cost cost = repository.getCost(((PersonCost) financeItem).getCostId(), true);
                eventRow.setCost(cost);
                if (cost != null){
                    eventRow.setCostGroup(repository.getCostGroupById(cost.getCostGroupId(), true));
                }
            }
        }
        return eventRow;
    }
    public Single<MonthCalendarEventsListModel> getMonthEventsListModel(Date date){
        // Nothing runs until the Single is subscribed. The map runs on the subscribing thread,
        // which must not be the main thread.
        return Single.just(date).map(v -> {
            breakIfMainThread();
            IRepository repository = mContentControllerParams.getRepository();
            MonthCalendarEventsListModel monthCalendarEventsListModel = new MonthCalendarEventsListModel();
            // Loads events between date.prev() and date.addMonth(1). Each one becomes a joined
            // row, and init is called only after all rows have been added.
            List<Event> eventList = repository.getAllEventsBetween(date.prev(), date.addMonth(1), true);
            for (Event event : eventList) {
                monthCalendarEventsListModel.addEventRow(getCalendarEventRow(event));
            }
            monthCalendarEventsListModel.init();
            return monthCalendarEventsListModel;
        });
    }
}
