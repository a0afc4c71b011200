package com.meldeza.pf.dialogs.edit.account;

import com.meldeza.pf.dialogs.edit.AbsEditItemCallback;

/**
 * Events an account edit view reports to its owner: req methods ask the owner to open a picker or
 * keyboard, on methods carry a changed value.
 */
public interface AccountEditViewCallback extends AbsEditItemCallback {
    void reqAdjustCurrency();
    void onDescriptionChanged(String description);
    void reqAdjustBalance();
    void onIncludeInBalanceChanged(final boolean includeInBalance);

    void reqAdjustCreditLimit();
    void onShowWithCreditChanged(boolean showWithCreditLimit);

    void reqAdjustBank();
}
