/*
 * Holds one finance account: its key, owner, account type, currency, icon, bank and description
 * texts, and credit limit. It also holds two int-coded flags, a sort value, an optional reference
 * to another account and three Amount balances. Factory methods build a new account from an
 * AccountType, and clone copies an existing one. getDisplayName picks the label that toString
 * prints from the type id, bankName, description and name. Hidden state and the active-by date are
 * kept as raw fields and read through isHidden, getHiddenStatus and isActiveOnDate.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.amounts.Amount;

import java.math.BigDecimal;
import java.util.UUID;

public class Account extends FinanceItem implements ICloneable<Account> {

    /**
     * Int codes kept in showWithCreditLimit. The boolean accessors map them both ways, and any
     * stored value other than SHOW_WITH_CREDIT_LIMIT reads as false.
     */
    public static final int SHOW_WITHOUT_CREDIT_LIMIT = 0;
    public static final int SHOW_WITH_CREDIT_LIMIT = 1;
    /**
     * Int codes kept in includeToBalance; only INCLUDE_TO_BALANCE reads as true in
     * isIncludeToBalance.
     */
    public static final int EXCLUDE_FROM_BALANCE = 0;
    public static final int INCLUDE_TO_BALANCE = 1;

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private Date activeBy;

    /**
     * Hidden status text: null and the empty string both mean not hidden, and any other value
     * means hidden.
     */
    @Referenced
    private String hidden;

    @Referenced
    private String name;

    @Referenced
    private UUID ownerId;

    @Referenced
    private UUID accountTypeId;

    @Referenced
    private int curId;

    @Referenced
    private int iconId;

    @Referenced
    private String bankName;

    @Referenced
    private String description;

    @Referenced
    private BigDecimal creditLimit;

    @Referenced
    private int showWithCreditLimit;

    /**
     * Starts as INCLUDE_TO_BALANCE even when the no-arg constructor is used, while
     * showWithCreditLimit starts at 0, which is SHOW_WITHOUT_CREDIT_LIMIT.
     */
    @Referenced
    private int includeToBalance = INCLUDE_TO_BALANCE;

    @Referenced
    private int sort1;

    @Referenced
    private UUID refAccountId;

    private Amount begBalance;
    private Amount curBalance;
    private Amount curBalanceWithCredit;

    public Account() {
    }

    /**
     * Leaves activeBy, hidden and refAccountId null and sets bankName and description to empty
     * strings, so getDisplayName falls back to name until one of them is set.
     */
    public Account(UUID uuid,
                   String name,
                   UUID ownerId,
                   UUID accountTypeId,
                   int curId,
                   int iconId,
                   BigDecimal creditLimit,
                   int showWithCreditLimit,
                   int includeToBalance,
                   int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.ownerId = ownerId;
        this.accountTypeId = accountTypeId;
        this.curId = curId;
        this.iconId = iconId;
        this.creditLimit = creditLimit;
        this.showWithCreditLimit = showWithCreditLimit;
        this.includeToBalance = includeToBalance;
        this.bankName = "";
        this.description = "";
        this.sort1 = sort1;
    }

    @Override
    public String toString() {
        return "Account: " + getDisplayName();
    }

    /**
     * Field-by-field copy. Object fields, the three Amount balances included, are assigned by
     * reference, so the copy shares them with this account.
     */
    @Override
    public Account clone() {
        Account res = new Account();
        res.uuid = uuid;
        res.activeBy = activeBy;
        res.hidden = hidden;
        res.name = name;
        res.ownerId = ownerId;
        res.accountTypeId = accountTypeId;
        res.curId = curId;
        res.iconId = iconId;
        res.creditLimit = creditLimit;
        res.showWithCreditLimit = showWithCreditLimit;
        res.includeToBalance = includeToBalance;
        res.bankName = bankName;
        res.description = description;
        res.sort1 = sort1;
        res.refAccountId = refAccountId;
        res.begBalance = begBalance;
        res.curBalance = curBalance;
        res.curBalanceWithCredit = curBalanceWithCredit;
        return res;
    }

    /**
     * Uses the account type's own icon; the four-argument overload sets everything else.
     */
    public static Account fromAccountType(AccountType accountType, UUID ownerId, int curId) {
        return fromAccountType(accountType, ownerId, curId, accountType.getIconId());
    }

    /**
     * The new account has a null id until setId is called, takes the type's name, and has a zero
     * credit limit. It is shown without the credit limit, included in the balance and sorted at 0.
     */
    public static Account fromAccountType(AccountType accountType, UUID ownerId, int curId, int iconId) {
        return new Account(null,
                accountType.getName(),
                ownerId,
                accountType.getId(),
                curId,
                iconId,
                BigDecimal.ZERO,
                SHOW_WITHOUT_CREDIT_LIMIT,
                INCLUDE_TO_BALANCE,
                0);
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public Date getActiveBy() {
        return activeBy;
    }

    public void setActiveBy(Date activeBy) {
        this.activeBy = activeBy;
    }

    /**
     * An account with no activeBy counts as active on any date. Otherwise the result comes from
     * date.beforeOrEqual(activeBy), so date must be non-null in that case.
     */
    public boolean isActiveOnDate(Date date) {
        return (activeBy == null || date.beforeOrEqual(activeBy));
    }

    @Override
    public boolean isHidden() {
        return !(hidden == null || hidden.equals(""));
    }

    @Override
    @ItemAttr.HiddenStatus
    public String getHiddenStatus() {
        // Never returns null: a null status is reported as the empty string.
        if (hidden == null)
            return "";
        else
            return hidden;
    }

    public void setHiddenStatus(@ItemAttr.HiddenStatus String hiddenStatus) {
        this.hidden = hiddenStatus;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public UUID getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(UUID accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    @Override
    public int getCurId() {
        return curId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(BigDecimal creditLimit) {
        this.creditLimit = creditLimit;
    }

    public Amount getBegBalance() {
        return begBalance;
    }

    /**
     * Keeps the clone() of the argument rather than the argument itself, and null clears the
     * balance; setCurBalance and setCurBalanceWithCredit do the same.
     */
    public void setBegBalance(Amount begBalance) {
        this.begBalance = begBalance != null ? begBalance.clone() : null;
    }

    public Amount getCurBalance() {
        return curBalance;
    }

    public void setCurBalance(Amount curBalance) {
        this.curBalance = (curBalance != null) ? curBalance.clone() : null;
    }

    public Amount getCurBalanceWithCredit() {
        return curBalanceWithCredit;
    }

    public void setCurBalanceWithCredit(Amount curBalanceWithCredit) {
        this.curBalanceWithCredit = curBalanceWithCredit != null ? curBalanceWithCredit.clone() : null;
    }

    public boolean isShowWithCreditLimit() {
        return showWithCreditLimit == SHOW_WITH_CREDIT_LIMIT;
    }

    public void setShowWithCreditLimit(boolean showWithCreditLimit) {
        this.showWithCreditLimit = showWithCreditLimit ? SHOW_WITH_CREDIT_LIMIT : SHOW_WITHOUT_CREDIT_LIMIT;
    }

    public boolean isIncludeToBalance() {
        return includeToBalance == INCLUDE_TO_BALANCE;
    }

    public void setIncludeToBalance(boolean includeToBalance) {
        this.includeToBalance = includeToBalance ? INCLUDE_TO_BALANCE : EXCLUDE_FROM_BALANCE;
    }

    @Override
    public int getSort1() {
        return sort1;
    }

    public void setSort1(int sort1) {
        this.sort1 = sort1;
    }

    public UUID getRefAccountId() {
        return refAccountId;
    }

    public void setRefAccountId(UUID refAccountId) {
        this.refAccountId = refAccountId;
    }

    @Override
    public String getDisplayName() {
        // Without an account type id the plain name is used. With the type id tested below, a
        // non-empty bankName such as "Savings" becomes the label, and an empty one falls back to
        // name. For every other type a non-empty description wins over name, and bankName is
        // ignored.
        if (!(accountTypeId == null)) {
            // Compares the UUID's string form with one fixed id; bankName is consulted only for
            // that single type.
            if (accountTypeId.toString().equals("00000000-0000-0000-0000-000000000002")) // Банковская карта
            {
                if (!Utils.ifNull(bankName, "").equals(""))
                    return bankName;
            } else {
                if (!Utils.ifNull(description, "").equals(""))
                    return description;
            }
        }
        return name;
    }

    @ItemType
    @Override
    public int getItemType() {
        return FinanceItem.ACCOUNT;
    }
}
