/*
 * A feed message of type MESSAGE_FINANCE_TODAY_REPORT with empty title and text. It holds incomes,
 * costs and credits, their planned counterparts, and accumulations as BigDecimal fields. Every
 * field starts at BigDecimal.ZERO, so a getter returns null only after a setter is given null. The
 * setters store values as given, with no rounding or checks.
 */
package com.meldeza.pf.app.feed;

import java.math.BigDecimal;
import java.util.UUID;

public class FeedTodayFinanceReportMessage extends FeedMessage {

    /**
     * The first three fields and accums hold actual amounts. The plan fields pair with incomes,
     * costs and credits one to one.
     */
    private BigDecimal incomes = BigDecimal.ZERO;
    private BigDecimal costs = BigDecimal.ZERO;
    private BigDecimal credits = BigDecimal.ZERO;
    private BigDecimal planIncomes = BigDecimal.ZERO;
    private BigDecimal planCosts = BigDecimal.ZERO;
    private BigDecimal planCredits = BigDecimal.ZERO;
    private BigDecimal accums = BigDecimal.ZERO;

    public FeedTodayFinanceReportMessage(UUID uuid) {
        super(uuid, "", "", MESSAGE_FINANCE_TODAY_REPORT);
    }

    public BigDecimal getIncomes() {
        return incomes;
    }

    public void setIncomes(BigDecimal incomes) {
        this.incomes = incomes;
    }

    public BigDecimal getCosts() {
        return costs;
    }

    public void setCosts(BigDecimal costs) {
        this.costs = costs;
    }

    public BigDecimal getCredits() {
        return credits;
    }

    public void setCredits(BigDecimal credits) {
        this.credits = credits;
    }

    public BigDecimal getAccums() {
        return accums;
    }

    public BigDecimal getPlanIncomes() {
        return planIncomes;
    }

    public void setPlanIncomes(BigDecimal planIncomes) {
        this.planIncomes = planIncomes;
    }

    public BigDecimal getPlanCosts() {
        return planCosts;
    }

    public void setPlanCosts(BigDecimal planCosts) {
        this.planCosts = planCosts;
    }

    public BigDecimal getPlanCredits() {
        return planCredits;
    }

    public void setPlanCredits(BigDecimal planCredits) {
        this.planCredits = planCredits;
    }

    public void setAccums(BigDecimal accums) {
        this.accums = accums;
    }

    /**
     * The body is empty, so calling it leaves all seven amounts as they were.
     */
    public void reset() {

    }

}
