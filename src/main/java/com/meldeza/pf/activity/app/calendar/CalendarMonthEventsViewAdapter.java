/*
 * Pager adapter over 60 consecutive months starting at the current month, with one
 * CalendarMonthEventsView per created page. Each position maps to a month by adding it to the
 * first day of this month. That Date is both the page object returned to the pager and the key
 * into the map of live views. Titles are localized month-and-year strings.
 */
package com.meldeza.pf.activity.app.calendar;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.base.Date;
import com.meldeza.pf.data.controller.modules.CalendarModule;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarMonthEventsViewAdapter extends PagerAdapter {
    /**
     * Position 0 is the current month, so the 60 pages cover it and the following 59 months.
     */
    private final int MAX_PERIODS = 60;
    private Date begDate;

    private final SimpleDateFormat dateFormatter;

    private Map<Date, CalendarMonthEventsView> monthViewMap;
    private CalendarModule calendarModule;

    public CalendarMonthEventsViewAdapter(CalendarModule calendarModule) {
        begDate = Date.today().firstDayOfMonth();
        Locale loc = Locale.getDefault();
        String pattern = "MMM yyyy";
        // Above API 18 the "MMM yyyy" skeleton is replaced by the locale's best pattern; older
        // versions use it as written.
        if (Build.VERSION.SDK_INT > 18) {
            pattern = DateFormat.getBestDateTimePattern(loc, pattern);
        }
        dateFormatter = new SimpleDateFormat(pattern, loc);
        dateFormatter.applyLocalizedPattern(pattern);

        monthViewMap = new HashMap<>(4);
        this.calendarModule = calendarModule;
    }

    private Date getDateByPosition(int position) {
        // Position 0 returns the stored first day of the current month, and position 2 gives
        // begDate.addMonth(2), two months later.
        return (position == 0) ? begDate : begDate.addMonth(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return dateFormatter.format(getDateByPosition(position).toJavaDate());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Date key = getDateByPosition(position);
        CalendarMonthEventsView monthView = new CalendarMonthEventsView(container.getContext());

        monthView.config(calendarModule, key);

        container.addView(monthView);
        monthViewMap.put(key, monthView);
        // The Date key is returned as the page object, not the view, so isViewFromObject compares
        // it with the date the view was configured with.
        return key;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Date key = getDateByPosition(position);
        CalendarMonthEventsView monthView = monthViewMap.get(key);

        // Cancels the page's pending load before the view is removed from the container.
        monthView.reset();

        container.removeView(monthView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Date key = (Date) object;
        CalendarMonthEventsView monthView = (CalendarMonthEventsView) view;
        return monthView.getDate().equals(key);
    }

    @Override
    public int getCount() {
        return MAX_PERIODS;
    }

}
