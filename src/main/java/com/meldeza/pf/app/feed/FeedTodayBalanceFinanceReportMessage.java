/*
 * A feed message of type MESSAGE_FINANCE_TODAY_BALANCE_REPORT with empty title and text. It
 * carries a cost amount, a balance amount and a count of remaining days as typed fields that start
 * at zero, apart from the inherited parameter map.
 */
package com.meldeza.pf.app.feed;

import java.math.BigDecimal;
import java.util.UUID;

public class FeedTodayBalanceFinanceReportMessage extends FeedMessage {

    private BigDecimal costAmount = BigDecimal.ZERO;
    private BigDecimal balanceAmount = BigDecimal.ZERO;
    private int remainDays = 0;

    public FeedTodayBalanceFinanceReportMessage(UUID uuid) {
        super(uuid, "", "", MESSAGE_FINANCE_TODAY_BALANCE_REPORT);
    }

    public BigDecimal getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(BigDecimal costAmount) {
        this.costAmount = costAmount;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public int getRemainDays() {
        return remainDays;
    }

    public void setRemainDays(int remainDays) {
        this.remainDays = remainDays;
    }

    /**
     * The body is empty, so calling it leaves the amounts and the day count as they were.
     */
    public void reset() {

    }

}
