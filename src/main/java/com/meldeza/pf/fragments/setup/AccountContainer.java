/*
 * Account version of the person container: it keeps all the base grouping logic and only chooses
 * AccountContainerRow for each account row.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.support.annotation.NonNull;

import com.meldeza.pf.app.finance.Account;

/**
 * Контейнер для сотрудника.
 * Содержит счета доходы, расходы сотрудника.
 */
class AccountContainer extends AbsItemContainer<Account> {

    AccountContainer(@NonNull Context context, @NonNull ContainerCallback<Account> callback) {
        super(context, callback);
    }

    @Override
    AbsItemContainerRow<Account> createItemRow(Context context) {
        return new AccountContainerRow(context);
    }
}
