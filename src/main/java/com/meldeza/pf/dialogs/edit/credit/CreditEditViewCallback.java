package com.meldeza.pf.dialogs.edit.credit;

import com.meldeza.pf.dialogs.edit.AbsEditItemCallback;

/**
 * Requests the credit edit view sends to its host when a row is tapped; the host opens a picker
 * and writes the result back.
 */
public interface CreditEditViewCallback extends AbsEditItemCallback {
    void reqAdjustCurrency();

    void reqAdjustCreditAmount();

    void reqAdjustPeriodAmount();

    void reqConfigCalendar();

    void reqAdjustBegDate();

    void reqAdjustEndDate();

}
