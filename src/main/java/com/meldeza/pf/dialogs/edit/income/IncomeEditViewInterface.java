/*
 * Calls the owner makes to fill the income edit view: once with income, owner and calendar, then
 * again for each currency or calendar change.
 */
package com.meldeza.pf.dialogs.edit.income;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.dialogs.edit.AbsEditItemInterface;

public interface IncomeEditViewInterface extends AbsEditItemInterface
{
    void cfgViewByIncome(Income income, Person owner, Calendar calendar);
    void setCurrency(Currency currency);
    void cfgCalendar(Calendar calendar);
}
