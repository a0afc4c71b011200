/*
 * Requests an ItemCalendarView sends when its rows are tapped or its switch changes.
 */
package com.meldeza.pf.dialogs.edit;

public interface ItemCalendarViewCallback {
    
    void reqAdjustPeriodAmount();
    void reqAdjustMonthAmount();
    void reqAdjustBegDate();
    void reqAdjustEndDate();
    void setCalendarEnable(final boolean enable);
    void reqConfigCalendar();
}
