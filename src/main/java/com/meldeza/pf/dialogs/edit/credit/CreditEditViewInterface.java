package com.meldeza.pf.dialogs.edit.credit;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.dialogs.edit.AbsEditItemInterface;

import java.math.BigDecimal;

/**
 * Operations a host uses to push credit state into the edit view: one full fill from credit, owner
 * and calendar, then targeted refreshes of the calendar, currency or amount after single edits.
 */
public interface CreditEditViewInterface extends AbsEditItemInterface {
    void cfgViewByCredit(Credit credit, Person owner, Calendar calendar);

    void cfgCalendar(Calendar calendar);

    void setCurrency(Currency currency);

    void setCreditAmount(BigDecimal creditAmount);
}
