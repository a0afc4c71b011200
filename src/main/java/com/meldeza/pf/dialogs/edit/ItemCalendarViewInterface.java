/*
 * Lets owners fill an ItemCalendarView fully or refresh only its texts.
 */
package com.meldeza.pf.dialogs.edit;

import com.meldeza.pf.app.calendar.Calendar;

public interface ItemCalendarViewInterface {
    
    void setCalendar(Calendar calendar);
    void cfgCalendar(Calendar calendar);
}
