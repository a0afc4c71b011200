/*
 * Fills an account row with the name, an optional display name, the account's icon and a formatted
 * balance with its currency symbol.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;

/**
 * Строка в контейнере для сотрудника.
 * Содержит информацию (имя и значение))_по одному счету, доходу или расходу.
 */
class AccountContainerRow extends AbsItemContainerRow<Account> {
    AccountContainerRow(Context context) {
        super(context);
    }

    @Override
    protected void cfgRowByItem(Account item) {
        setName(item.getName());
        // The description stays blank when the display name equals the name, so the same text is
        // not repeated.
        setDescription(item.getName().equals(item.getDisplayName()) ? "" :
                        item.getDisplayName());
        setIcon(AccountHelper.getInstance().getIconById(item.getIconId()).getResId());
        // The amount is the formatted balance value, a space, then the symbol of the account's
        // currency.
        setAmount(FormatHelper.get("DefaultDecimalFormat").format(item.getCurBalance().getValue(0))
                + " " + Currency.get(item.getCurId()).getSymbol());
    }
}
