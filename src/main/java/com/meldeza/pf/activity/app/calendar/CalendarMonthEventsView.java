/*
 * One month page: a frame holding a RecyclerView of events whose data loads asynchronously. config
 * stores the month and starts loading its list model from CalendarModule on a new thread, then
 * delivers the result on the main thread to the list adapter. reset cancels that load if it is
 * still running. The date stored by config is what the pager adapter uses to match this view to
 * its page.
 */
package com.meldeza.pf.activity.app.calendar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meldeza.common.base.Date;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.data.models.calendar.MonthCalendarEventsListModel;
import com.meldeza.pf.rx.SuccessSubscriber;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CalendarMonthEventsView extends FrameLayout {
    private CalendarEventsListAdapter eventsListAdapter;
    private RecyclerView list;

    private Date date;
    private CalendarModule calendarModule;
    /**
     * Subscription of the most recent config load, kept so reset can cancel it.
     */
    private Subscription dataSubs;

    public CalendarMonthEventsView(@NonNull Context context) {
        this(context, null);
    }

    public CalendarMonthEventsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarMonthEventsView(@NonNull Context context, @Nullable AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the layout into this frame, so the findViewById below searches the inflated
        // children.
        inflate(context, R.layout.view_calendar_month_events_list, this);

        eventsListAdapter = new CalendarEventsListAdapter();
        list = (RecyclerView) this.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(eventsListAdapter);
    }

    public Date getDate() {
        return date;
    }

    public void reset() {
        // Only a live subscription is cancelled; a load that has finished or was never started is
        // left alone.
        if (dataSubs != null && !dataSubs.isUnsubscribed()) {
            dataSubs.unsubscribe();
        }
    }

    public void config(CalendarModule calendarModule, Date date) {
        this.calendarModule = calendarModule;
        this.date = date;

        // Each call starts its load on a fresh thread, and the model reaches the adapter only if
        // it arrives before reset unsubscribes.
        dataSubs = calendarModule.getMonthEventsListModel(date)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<MonthCalendarEventsListModel>(
                        OnErrorAction.Abort) {
                    @Override public void onSuccess(MonthCalendarEventsListModel model) {
                        eventsListAdapter.setEventsListModel(model);
                    }
                });
    }
}
