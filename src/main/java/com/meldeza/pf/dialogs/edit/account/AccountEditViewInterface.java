package com.meldeza.pf.dialogs.edit.account;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.dialogs.edit.AbsEditItemInterface;

import java.math.BigDecimal;

/**
 * Setters an account edit view offers its owner; cfgViewByAccount fills all of them from an
 * account at once.
 */
public interface AccountEditViewInterface extends AbsEditItemInterface {

    /**
     * The balance is passed apart from the account, since the dialog keeps the edited balance
     * separately.
     */
    void cfgViewByAccount(Account account, Person owner, BigDecimal curBalance);
    void setCurrency(Currency cur);
    void setBalance(BigDecimal balance);
    void setIncludeInBalance(final boolean includeInBalance);
    void setCreditLimit(BigDecimal creditLimit);
    void setShowWithCreditLimit(boolean showWithCreditLimit);
    void setBankName(String bankName);
    void setDescription(String description);
    void setIncludeInBalanceEnable(final boolean enable);
    /**
     * Text used as the title of the balance keyboard.
     */
    String getBalanceLabel();

}
