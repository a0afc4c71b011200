/*
 * Wraps a calendar event for display, along with an optional finance item, cost, cost group and
 * owner set after construction. Date, item type and default amount are read straight from the
 * wrapped event.
 */
package com.meldeza.pf.data.models.calendar;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItem;

import java.math.BigDecimal;

public class CalendarEventRow {
    private Event event;

    private Cost cost;
    private CostGroup costGroup;

    private Person owner;

    private FinanceItem financeItem;

    public CalendarEventRow(Event event) {
        this.event = event;
    }

    /**
     * Package-private; MonthCalendarEventsListModel uses it to group rows by date.
     */
    Date getDate() {
        return event.getDate();
    }

    public void setFinanceItem(FinanceItem financeItem) {
        this.financeItem = financeItem;
    }

    public FinanceItem getFinanceItem() {
        return financeItem;
    }

    public Person getOwner() {
        return owner;
    }

    public void setOwner(Person owner) {
        this.owner = owner;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    public CostGroup getCostGroup() {
        return costGroup;
    }

    public void setCostGroup(CostGroup costGroup) {
        this.costGroup = costGroup;
    }

    /**
     * This method and getDefaultAmount read the wrapped event and ignore the finance item set on
     * this row.
     */
    public int getItemType() {
        return event.getItemType();
    }

    public BigDecimal getDefaultAmount() {
        return event.getAmountDefault();
    }
}
