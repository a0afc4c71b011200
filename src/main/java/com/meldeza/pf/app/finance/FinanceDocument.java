/*
 * Holds one finance document: its key, a document type, a direction, the account it belongs to, a
 * currency, date, time, text, total, remaining amount and details. Types and directions are plain
 * int constants, with the source-retained Type and Direction annotations as markers. Fields are
 * filled through the setters after construction.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.UUID;

public class FinanceDocument extends ItemEx {

    /**
     * Value outside both code ranges below, for a type or direction that is not known.
     */
    public static final int INDEFINITE = -1;

    /**
     * Document type codes run from 0 to 4. A document made with the no-arg constructor has docType
     * 0, which equals BILL.
     */
    public static final int BILL = 0;
    public static final int SMS = 1;
    public static final int VOICE = 2;
    public static final int USER = 3;
    public static final int SMS_MULTI_ITEMS = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Direction codes start at 1, so the default direction 0 matches none of them until
     * setDirection is called.
     */
    public static final int OUT = 1;
    public static final int IN = 2;
    public static final int ACCOUNT_IN = 3;
    public static final int EXPENSE_BACK = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {
    }

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private int docType;

    @Referenced
    private int direction;

    @Referenced
    private UUID accountId;

    @Referenced
    private int curId;

    @Referenced
    private Date date;

    @Referenced
    private String time;

    @Referenced
    private String text;

    @Referenced
    private BigDecimal total;

    @Referenced
    private BigDecimal restAmount;

    @Referenced
    private String details;

    public FinanceDocument() {
    }

    /**
     * Sets only docType; every other field stays at its default until its setter runs.
     */
    public FinanceDocument(int docType) {
        this.docType = docType;
    }

    public UUID getId() {
        return uuid;
    }

    public void setId(UUID id) {
        this.uuid = id;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID refAccountId) {
        this.accountId = refAccountId;
    }

    public int getCurId() {
        return curId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getRestAmount() {
        return restAmount;
    }

    public void setRestAmount(BigDecimal restAmount) {
        this.restAmount = restAmount;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
