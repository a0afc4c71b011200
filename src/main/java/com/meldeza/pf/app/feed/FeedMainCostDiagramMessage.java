package com.meldeza.pf.app.feed;

import com.meldeza.pf.ui.widget.diagrams.costs.CircleCostDiagramData;

import java.math.BigDecimal;

/**
 * Main feed card: the cost diagram plus the current balance, the month's incomes and credit
 * payments, kept in fields rather than the parameter map. Figures start at zero; the diagram data
 * stays null until it is computed.
 */
public class FeedMainCostDiagramMessage extends FeedMessage {

    private CircleCostDiagramData diagramData;
    private BigDecimal balance = BigDecimal.ZERO;
    private BigDecimal incomes = BigDecimal.ZERO;
    private BigDecimal credits = BigDecimal.ZERO;

    public FeedMainCostDiagramMessage() {
        super(null, "", "", MESSAGE_MAIN_COST_DIAGRAM);
    }

    public CircleCostDiagramData getDiagramData() {
        return diagramData;
    }

    public void setDiagramData(CircleCostDiagramData diagramData) {
        this.diagramData = diagramData;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getIncomes() {
        return incomes;
    }

    public void setIncomes(BigDecimal incomes) {
        this.incomes = incomes;
    }

    public BigDecimal getCredits() {
        return credits;
    }

    public void setCredits(BigDecimal credits) {
        this.credits = credits;
    }

}
