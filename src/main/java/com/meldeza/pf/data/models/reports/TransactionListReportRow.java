/*
 * Represents one row of a transaction list report, either a transaction row or an account-total
 * row, as rowType states. Transaction data is read through the wrapped Transaction, while account,
 * item, owners, cost group, cost and totalAmount are set separately. FinanceDayReportModel sets
 * the reverseDirection flag for the parallel account of a move. That flag swaps which side
 * getParAccount() and getParAccountOwner() return and flips the direction that
 * getAccountDirection() reports.
 */
package com.meldeza.pf.data.models.reports;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;

import java.math.BigDecimal;
import java.util.UUID;

public class TransactionListReportRow {

    /**
     * These are the values for rowType, but the int constructor accepts any value without checking
     * it.
     */
    public static final int TRANSACTION = 0;
    public static final int ACCOUNT_TOTAL = 1;

    private int rowType;
    private Transaction transaction;

    private Account account;
    private Person accountOwner;

    private boolean reverseDirection = false;

    private FinanceItem item;
    private Person itemOwner;
    private CostGroup costGroup;
    private Cost cost;
    /**
     * Starts at zero. FinanceDayReportModel.config() sets it only on summary rows, so transaction
     * rows keep zero.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Leaves transaction null, so getId(), getDate(), getDirection(), getParObjType(),
     * getComment() and getAmountDefault() throw NullPointerException until setTransaction() is
     * called.
     */
    public TransactionListReportRow(int type) {
        rowType = type;
    }

    public TransactionListReportRow(Transaction transaction) {
        this(TRANSACTION);
        this.transaction = transaction;
    }

    public void setReverseDirection(boolean reverseDirection) {
        this.reverseDirection = reverseDirection;
    }

    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public UUID getId() {
        return transaction.getId();
    }

    public Date getDate() {
        return transaction.getDate();
    }

    public int getDirection() {
        return transaction.getDirection();
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Person getAccountOwner() {
        return accountOwner;
    }

    public void setAccountOwner(Person accountOwner) {
        this.accountOwner = accountOwner;
    }

    public int getParObjType() {
        return transaction.getParObjType();
    }

    public FinanceItem getItem() {
        return item;
    }

    /**
     * Returns account typed as FinanceItem, which compiles only because Account is assignable to
     * FinanceItem.
     */
    public FinanceItem getParAccount() {
        if (reverseDirection) {
            return account;
        } else {
            return item;
        }
    }

    public Person getParAccountOwner() {
        if (reverseDirection) {
            return accountOwner;
        } else {
            return itemOwner;
        }
    }

    /**
     * Unreversed rows return the transaction's direction as is. Reversed rows map 1 to 2 and every
     * other value to 1, so a reversed direction-2 transaction reports 1.
     */
    public int getAccountDirection(){
        if (!reverseDirection) {
            return transaction.getDirection();
        } else {
            if (transaction.getDirection() == 1) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    public void setItem(FinanceItem item) {
        this.item = item;
    }

    public Person getItemOwner() {
        return itemOwner;
    }

    public void setItemOwner(Person itemOwner) {
        this.itemOwner = itemOwner;
    }

    public String getComment() {
        return transaction.getComment();
    }

    public CostGroup getCostGroup() {
        return costGroup;
    }

    public void setCostGroup(CostGroup costGroup) {
        this.costGroup = costGroup;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    public BigDecimal getAmountDefault() {
        return transaction.getAmountDefault();
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
