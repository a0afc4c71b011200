/*
 * One stored key–value pair that belongs to a feed message through messageId, with its own UUID
 * primary key. Keys are meant to come from the ParamName constants. Values are kept as strings,
 * the same form that FeedMessage.setParameter takes.
 */
package com.meldeza.pf.app.feed;

import android.support.annotation.StringDef;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class FeedMessageParam extends ItemEx {

    /**
     * This annotation is kept only in source for lint checks, so the constructor still accepts any
     * key string at run time.
     */
    @StringDef({FINANCE_DAY_REPORT_INCOMES, FINANCE_DAY_REPORT_COSTS, FINANCE_DAY_REPORT_CREDITS,
            FINANCE_MTH_REPORT_BALANCE, FINANCE_MTH_REPORT_INCOMES, FINANCE_MTH_REPORT_COSTS,
            FINANCE_MTH_REPORT_CREDITS, FINANCE_MTH_REPORT_ACCUMS})
    @Retention(RetentionPolicy.SOURCE)
    @interface ParamName {
    }

    /**
     * The day and month keys share strings: "income", "costs" and "credits" are the same for both
     * reports, so the stored key alone does not show which report it came from. Only balance and
     * accumulations exist just for months.
     */
    public static final String FINANCE_DAY_REPORT_INCOMES = "income";
    public static final String FINANCE_DAY_REPORT_COSTS = "costs";
    public static final String FINANCE_DAY_REPORT_CREDITS = "credits";

    public static final String FINANCE_MTH_REPORT_BALANCE = "balance";
    public static final String FINANCE_MTH_REPORT_INCOMES = "income";
    public static final String FINANCE_MTH_REPORT_COSTS = "costs";
    public static final String FINANCE_MTH_REPORT_CREDITS = "credits";
    public static final String FINANCE_MTH_REPORT_ACCUMS = "accumulations";

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private UUID messageId;

    @Referenced
    private String key;

    @Referenced
    private String value;

    public FeedMessageParam() {
    }

    /**
     * The constructor leaves uuid unassigned, and the class has no setter for it, messageId or
     * key. Only the value can change after construction.
     */
    public FeedMessageParam(UUID messageId, @ParamName String key, String value) {
        this.messageId = messageId;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
