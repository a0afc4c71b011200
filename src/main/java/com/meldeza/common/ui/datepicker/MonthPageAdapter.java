/*
 * Supplies month pages to a ViewPager from a DatePickerController: both the page count and each
 * page's month come from the controller. Each page is a SimpleMonthView stored in a map under its
 * month Calendar. That Calendar is the page's key object, used to match the view and to remove it
 * when the pager drops the page. A day click on any page clears the selection on all live pages,
 * marks the clicked day, and reports it to the controller.
 */
package com.meldeza.common.ui.datepicker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonthPageAdapter extends PagerAdapter {
    private static final String TAG = "PagerAdapter";
    private Context context;
    private Map<Calendar, MonthView> views;
    private DatePickerController controller;
    private MonthView.OnDayClickListener onDayClickListener;

    public MonthPageAdapter(Context context, DatePickerController controller){
        super();
        // Holds only the pages currently instantiated; destroyItem removes their entries.
        this.views = new HashMap<>(4);
        this.context = context;
        this.controller = controller;
        onDayClickListener = new MonthView.OnDayClickListener() {
            @Override
            public void onDayClick(MonthView monthView, CalendarDay selected) {
                selectDay(monthView, selected);
            }
        };
    }

    private void selectDay(MonthView currentView, CalendarDay selected){
        for (MonthView view : views.values()) {
            // Zero clears the mark, so afterwards only the clicked page shows a selected day.
            view.setSelectedDay(0);
        }

        currentView.setSelectedDay(selected.getDay());
        controller.onDayOfMonthSelected(selected.getYear(), selected.getMonth(), selected.getDay());
    }

    @Override
    public int getCount() {
        // Reflects a new start date only after the controller clears its cached count and
        // notifyDataSetChanged is called.
        return controller.getMonthCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Calendar monthCalendar = controller.getMonth(position);

        SimpleMonthView monthView = new SimpleMonthView(context, null, controller);
        monthView.setTypefaces(controller.getRegularTypeface(), controller.getBoldTypeface());
        monthView.setOnDayClickListener(onDayClickListener);
        HashMap<String, Integer> drawingParams = new HashMap<>();
        CalendarDay selectedDay = controller.getSelectedDay();
        int year = monthCalendar.get(Calendar.YEAR), month = monthCalendar.get(Calendar.MONTH);
        // A page shows the selected day only when that day falls in the page's year and month. For
        // a selection on 14 March 2016, the March 2016 page gets 14 and every other page gets 0.
        drawingParams.put("selected_day",
                selectedDay != null && selectedDay.year == year && selectedDay.month == month ? selectedDay.day : 0);
        drawingParams.put("year", monthCalendar.get(Calendar.YEAR));
        drawingParams.put("month", monthCalendar.get(Calendar.MONTH));
        drawingParams.put("week_start", controller.getFirstDayOfWeek());
        monthView.setMonthParams(drawingParams);

        container.addView(monthView, 0);

        views.put(monthCalendar, monthView);
        // Returns the Calendar rather than the view; destroyItem and isViewFromObject rely on this
        // key.
        return monthCalendar;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Calendar calendar = (Calendar) object;
        View view = views.get(calendar);
        views.remove(calendar);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by Calendar equality, so the view's calendar must equal the key from getMonth
        // for the same position.
        return ((SimpleMonthView) view).getCalendar().equals(object);
    }
}
