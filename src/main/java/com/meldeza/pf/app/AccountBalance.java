/*
 * Holds one money balance of one account in one currency for a calendar month, tagged with a
 * one-letter origin code from the constants below. Both the constructor and setDate build the date
 * from year and month with the day fixed at 1, so every balance sits on the first day of its
 * month. The constructors never assign uuid, so it stays null until setId is called.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Остатки денежных средств на счёте
 */
public class AccountBalance extends ItemEx {

    /** Добавлен автоматически */
    public static final String AUTO_CREATED = "A";

    /** Корректировка */
    public static final String CORRECTION = "C";

    /** Создан после корректировки транзакции */
    public static final String TRAN_UPDATED = "U";

    /** Создан пользователем */
    public static final String USER_CREATED = "X";

    @PrimaryKey
    private UUID uuid;
    @Referenced
    private Date date;
    @Referenced
    private UUID accountId;
    @Referenced
    private int curId;
    @Referenced
    private BigDecimal amount;
    @Referenced
    private String type;

    /**
     * Leaves every field at its default: null references and curId 0.
     */
    @Deprecated
    public AccountBalance() {}

    /**
     * type is meant to be one of AUTO_CREATED, CORRECTION, TRAN_UPDATED or USER_CREATED, but any
     * string is accepted.
     */
    public AccountBalance(UUID accountId, int year, int month, int curId, BigDecimal amount, String type) {
        this.date = Date.create(year, month, 1);
        this.accountId = accountId;
        this.curId = curId;
        this.amount = amount;
        this.type = type;
    }

    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Any day from the old date is dropped; the new date is always day 1 of the given month.
     */
    public void setDate(int year, int month) {
        this.date = Date.create(year, month, 1);
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }

    public int getCurId() {
        return curId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
