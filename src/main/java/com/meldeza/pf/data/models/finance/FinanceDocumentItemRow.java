/*
 * Wraps one finance document item as a row and carries the finance item, owner person, cost group
 * and cost that are set on it after construction.
 */
package com.meldeza.pf.data.models.finance;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;

import java.math.BigDecimal;

public class FinanceDocumentItemRow {
    /**
     * Set only by the constructor. Every other field starts null until its setter is called.
     */
    private FinanceDocumentItem finDocumentItem;
    private FinanceItem financeItem;
    private Person itemOwner;
    private CostGroup costGroup;
    private Cost cost;

    public FinanceDocumentItemRow(FinanceDocumentItem finDocumentItem) {
        this.finDocumentItem = finDocumentItem;
    }

    public FinanceDocumentItem getFinDocumentItem() {
        return finDocumentItem;
    }

    public FinanceItem getFinanceItem() {
        return financeItem;
    }

    public void setFinanceItem(FinanceItem financeItem) {
        this.financeItem = financeItem;
    }

    public Person getItemOwner() {
        return itemOwner;
    }

    public void setItemOwner(Person itemOwner) {
        this.itemOwner = itemOwner;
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

    /**
     * Writes the total through to the wrapped item, so the change is seen wherever that item
     * object is referenced. When the row was built with a null item, the call does nothing and
     * gives no error.
     */
    public void updTotal(BigDecimal total) {
        if (finDocumentItem != null) {
            finDocumentItem.setTotal(total);
        }
    }
}
