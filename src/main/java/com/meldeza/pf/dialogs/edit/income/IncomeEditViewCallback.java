/*
 * Requests the income edit view passes to its owner: row taps that ask for a change, plus the
 * calendar switch state.
 */
package com.meldeza.pf.dialogs.edit.income;

import com.meldeza.pf.dialogs.edit.AbsEditItemCallback;

public interface IncomeEditViewCallback extends AbsEditItemCallback
{
    void reqAdjustCurrency();
    void reqAdjustMonthAmount();
    void reqAdjustPeriodAmount();
    void reqConfigCalendar();
    void reqAdjustBegDate();
    void reqAdjustEndDate();

    void setCalendarEnable(boolean isCalendarEnable);
}
