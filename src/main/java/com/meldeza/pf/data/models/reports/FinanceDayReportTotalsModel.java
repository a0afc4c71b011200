/*
 * Holds three day-report amounts: income, cost and credit-out. Each starts at zero, so an unset
 * total reads as zero rather than null, and each setter replaces its value outright without
 * summing anything.
 */
package com.meldeza.pf.data.models.reports;

import java.math.BigDecimal;

public class FinanceDayReportTotalsModel {

    private BigDecimal incomeAmount = BigDecimal.ZERO;
    private BigDecimal costAmount = BigDecimal.ZERO;
    private BigDecimal creditOutAmount = BigDecimal.ZERO;

    public FinanceDayReportTotalsModel() {
    }

    public BigDecimal getIncomeAmount() {
        return incomeAmount;
    }

    public void setIncomeAmount(BigDecimal incomeAmount) {
        this.incomeAmount = incomeAmount;
    }

    public BigDecimal getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(BigDecimal costAmount) {
        this.costAmount = costAmount;
    }

    public BigDecimal getCreditOutAmount() {
        return creditOutAmount;
    }

    public void setCreditOutAmount(BigDecimal creditOutAmount) {
        this.creditOutAmount = creditOutAmount;
    }
}
