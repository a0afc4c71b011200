/*
 * Carries the figures of a text finance report for one period as plain fields with getters and
 * setters and no logic. It holds the period and two flags, four balances, Fact and Remain pairs
 * for incomes, costs, payCredits and getBackDebtors, single amounts for getCredits, giveDebtors
 * and accumulations, and a float percent. Every amount starts at zero, so a report filled only in
 * part still reads zeros, while period stays null until it is set.
 */
package com.meldeza.pf.data.models.reports;

import com.meldeza.common.base.Date;

import java.math.BigDecimal;

public class FinanceTextReportModel {

    /**
     * This field has no default, so getPeriod() returns null until setPeriod() is called.
     */
    private Date period;
    /**
     * Both flags default to false and are only stored here; nothing in this class reads them.
     */
    private boolean activePeriod;
    private boolean fullReport;

    /**
     * There are four balances: Beg and End, each in a plain and an All form. All of them start at
     * zero, and none is derived from the others here.
     */
    private BigDecimal balanceBeg = BigDecimal.ZERO;
    private BigDecimal balanceEnd = BigDecimal.ZERO;
    private BigDecimal balanceBegAll = BigDecimal.ZERO;
    private BigDecimal balanceEndAll = BigDecimal.ZERO;

    /**
     * Fact and Remain amounts are stored independently. No sum or difference between them is kept
     * in step by this class.
     */
    private BigDecimal incomesFact = BigDecimal.ZERO;
    private BigDecimal incomesRemain = BigDecimal.ZERO;

    private BigDecimal costsFact = BigDecimal.ZERO;
    private BigDecimal costsRemain = BigDecimal.ZERO;

    /**
     * Because the field is named getCredits, its getter is getGetCredits(), and a bean-style
     * lookup by property name sees it as getCredits.
     */
    private BigDecimal getCredits = BigDecimal.ZERO;
    private BigDecimal payCreditsFact = BigDecimal.ZERO;
    private BigDecimal payCreditsRemain = BigDecimal.ZERO;

    private BigDecimal giveDebtors = BigDecimal.ZERO;
    private BigDecimal getBackDebtorsFact = BigDecimal.ZERO;
    private BigDecimal getBackDebtorsRemain = BigDecimal.ZERO;

    /**
     * accumulations and percent are set separately, and percent is not computed from accumulations
     * here.
     */
    private BigDecimal accumulations = BigDecimal.ZERO;
    /**
     * Unlike the BigDecimal amounts, this is a float. It is read through getAccumulationPercent()
     * but written through setPercent(), so a name-based property lookup sees two different names.
     */
    private float percent = 0f;



    public Date getPeriod() {
        return period;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }

    public boolean isActivePeriod() {
        return activePeriod;
    }

    public void setActivePeriod(boolean activePeriod) {
        this.activePeriod = activePeriod;
    }

    public boolean isFullReport() {
        return fullReport;
    }

    public void setFullReport(boolean fullReport) {
        this.fullReport = fullReport;
    }

    public BigDecimal getBalanceBeg() {
        return balanceBeg;
    }

    public void setBalanceBeg(BigDecimal balanceBeg) {
        this.balanceBeg = balanceBeg;
    }

    public BigDecimal getBalanceEnd() {
        return balanceEnd;
    }

    public void setBalanceEnd(BigDecimal balanceEnd) {
        this.balanceEnd = balanceEnd;
    }

    public BigDecimal getBalanceBegAll() {
        return balanceBegAll;
    }

    public void setBalanceBegAll(BigDecimal balanceBegAll) {
        this.balanceBegAll = balanceBegAll;
    }

    public BigDecimal getBalanceEndAll() {
        return balanceEndAll;
    }

    public void setBalanceEndAll(BigDecimal balanceEndAll) {
        this.balanceEndAll = balanceEndAll;
    }

    public BigDecimal getIncomesFact() {
        return incomesFact;
    }

    public void setIncomesFact(BigDecimal incomesFact) {
        this.incomesFact = incomesFact;
    }

    public BigDecimal getIncomesRemain() {
        return incomesRemain;
    }

    public void setIncomesRemain(BigDecimal incomesRemain) {
        this.incomesRemain = incomesRemain;
    }

    public BigDecimal getCostsFact() {
        return costsFact;
    }

    public void setCostsFact(BigDecimal costsFact) {
        this.costsFact = costsFact;
    }

    public BigDecimal getCostsRemain() {
        return costsRemain;
    }

    public void setCostsRemain(BigDecimal costsRemain) {
        this.costsRemain = costsRemain;
    }

    public BigDecimal getGetCredits() {
        return getCredits;
    }

    public void setGetCredits(BigDecimal getCredits) {
        this.getCredits = getCredits;
    }

    public BigDecimal getPayCreditsFact() {
        return payCreditsFact;
    }

    public void setPayCreditsFact(BigDecimal payCreditsFact) {
        this.payCreditsFact = payCreditsFact;
    }

    public BigDecimal getPayCreditsRemain() {
        return payCreditsRemain;
    }

    public void setPayCreditsRemain(BigDecimal payCreditsRemain) {
        this.payCreditsRemain = payCreditsRemain;
    }

    public BigDecimal getGiveDebtors() {
        return giveDebtors;
    }

    public void setGiveDebtors(BigDecimal giveDebtors) {
        this.giveDebtors = giveDebtors;
    }

    public BigDecimal getGetBackDebtorsFact() {
        return getBackDebtorsFact;
    }

    public void setGetBackDebtorsFact(BigDecimal getBackDebtorsFact) {
        this.getBackDebtorsFact = getBackDebtorsFact;
    }

    public BigDecimal getGetBackDebtorsRemain() {
        return getBackDebtorsRemain;
    }

    public void setGetBackDebtorsRemain(BigDecimal getBackDebtorsRemain) {
        this.getBackDebtorsRemain = getBackDebtorsRemain;
    }

    public BigDecimal getAccumulations() {
        return accumulations;
    }

    public void setAccumulations(BigDecimal accumulations) {
        this.accumulations = accumulations;
    }

    public float getAccumulationPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }
}
