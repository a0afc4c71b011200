/*
 * Base account edit view that fills the common fields from an account and forwards icon, name and
 * owner events to an AccountEditViewCallback. The edit views chosen per account type build on it.
 */
package com.meldeza.pf.dialogs.edit.account;

import android.content.Context;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.dialogs.edit.AbsEditItemView;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.text.Format;

abstract class AccountEditView extends AbsEditItemView<Account>
        implements AccountEditViewInterface {

    protected AccountEditViewCallback callback;
    protected final Format balanceFormat;

    public void setCallback(AccountEditViewCallback callback) {
        this.callback = callback;
    }

    AccountEditView(Context context) {
        super(context);
        // The balance format is looked up by key from FormatHelper once per view.
        balanceFormat = FormatHelper.get("CurrencyWithCentFormat");
    }

    @Override
    public void cfgViewByAccount(Account account, Person owner, BigDecimal curBalance) {

        setItemIcon(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
        setOwnerPhoto(owner);

        setItemName(account.getName());
        setCurrency(Currency.get(account.getCurId()));
        setBalance(curBalance);
        setIncludeInBalance(account.isIncludeToBalance());

        setCreditLimit(account.getCreditLimit());
        setShowWithCreditLimit(account.isShowWithCreditLimit());

        setBankName(account.getBankName());
        setDescription(account.getDescription());

        setIncludeInBalanceEnable(!account.isHidden());
    }

    @Override
    protected void onIconClick() {
        // Events from the base view are dropped while no callback is set.
        if (callback != null) {
            callback.reqAdjustIcon();
        }
    }

    @Override
    protected void onNameTextChanged(String name) {
        if (callback != null) {
            callback.onNameChanged(name);
        }
    }

    @Override
    protected void onPersonSelect(Person person) {
        if (callback != null) {
            callback.onPersonSelect(person);
        }
    }
}
