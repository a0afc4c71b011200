/*
 * Holds one credit: key, owner, linked element id, currency, icon, sort value, description, and
 * the credit amount as a BigDecimal. Beside these sit eight Amount figures with no @Referenced
 * annotation. getDisplayName and toString use the name alone. Hidden status and the active-by date
 * follow the same rules as in Account.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.amounts.Amount;

import java.math.BigDecimal;
import java.util.UUID;

public class Credit extends FinanceItem implements ICloneable<Credit> {

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private Date activeBy;

    @Referenced
    private String hidden;

    @Referenced
    private String name;

    @Referenced
    private UUID ownerId;

    @Referenced
    private UUID elementId;

    @Referenced
    private int curId;

    @Referenced
    private int iconId;

    @Referenced
    private int sort1;

    @Referenced
    private String description;

    @Referenced // сумма кредита, которую оформили в банке
    private BigDecimal creditAmount;

    /**
     * Unannotated Amount figures. Unlike Account's balances, their setters store the given object
     * as is, without clone().
     */
    private Amount mthPayPlanAmount;
    /**
     * Reached through getMthGetCreditAmount and setMthGetCreditAmount. The method
     * getCreditAmount() returns the BigDecimal creditAmount, not this field.
     */
    private Amount getCreditAmount;
    /**
     * Reached through getMthPayAmountFact and setMthPayAmountFact.
     */
    private Amount payAmountFact;
    private Amount payAmountMthPlan;
    private Amount payAmountCurPlan;
    private Amount fullGetAmount;
    private Amount fullPayAmount;
    private Amount mthRemainPayAmount;

    public Credit() {
    }

    /**
     * Leaves activeBy, hidden, description and every Amount figure null.
     */
    public Credit(UUID uuid,
                  String name,
                  UUID ownerId,
                  UUID elementId,
                  int curId,
                  int iconId,
                  BigDecimal creditAmount,
                  int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.ownerId = ownerId;
        this.elementId = elementId;
        this.curId = curId;
        this.iconId = iconId;
        this.sort1 = sort1;
        this.creditAmount = creditAmount;
    }

    @Override
    public String toString() {
        return "Credit: " + getDisplayName();
    }

    /**
     * Shallow copy: every field, the Amount figures included, is assigned by reference, so the
     * copy shares those objects.
     */
    @Override
    public Credit clone() {
        Credit res = new Credit();
        res.uuid = uuid;
        res.activeBy = activeBy;
        res.hidden = hidden;
        res.name = name;
        res.ownerId = ownerId;
        res.elementId = elementId;
        res.curId = curId;
        res.iconId = iconId;
        res.creditAmount = creditAmount;
        res.sort1 = sort1;
        res.description = description;
        res.mthPayPlanAmount = mthPayPlanAmount;
        res.getCreditAmount = getCreditAmount;
        res.payAmountFact = payAmountFact;
        res.payAmountMthPlan = payAmountMthPlan;
        res.payAmountCurPlan = payAmountCurPlan;
        res.fullGetAmount = fullGetAmount;
        res.fullPayAmount = fullPayAmount;
        res.mthRemainPayAmount = mthRemainPayAmount;
        return res;
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    public void seId(UUID uuId) {
        this.uuid = uuId;
    }

    public Date getActiveBy() {
        return activeBy;
    }

    public void setActiveBy(Date activeBy) {
        this.activeBy = activeBy;
    }

    /**
     * A credit without activeBy is active on any date. Otherwise date.beforeOrEqual(activeBy)
     * decides, so date must be non-null.
     */
    public boolean isActiveOnDate(Date date) {
        return (activeBy == null || date.beforeOrEqual(activeBy));
    }

    /**
     * Null and the empty string mean visible; any other value means hidden.
     */
    @Override
    public boolean isHidden() {
        return !(hidden == null || hidden.equals(""));
    }

    @Override
    @ItemAttr.HiddenStatus
    public String getHiddenStatus() {
        // Maps a null status to the empty string so callers never get null.
        if (hidden == null)
            return "";
        else
            return hidden;
    }

    public void setHiddenStatus(@ItemAttr.HiddenStatus String hiddenStatus) {
        this.hidden = hiddenStatus;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public UUID getOwnerId() {
        return ownerId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    @Override
    public int getCurId() {
        return curId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    public UUID getElementId() {
        return elementId;
    }

    public void setElementId(UUID elementId) {
        this.elementId = elementId;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    @Override
    public int getSort1() {
        return sort1;
    }

    public void setSort1(int sort1) {
        this.sort1 = sort1;
    }

    public Amount getMthGetCreditAmount() {
        return getCreditAmount;
    }

    public void setMthGetCreditAmount(Amount mthGetCreditAmount) {
        this.getCreditAmount = mthGetCreditAmount;
    }

    public Amount getMthPayAmountFact() {
        return payAmountFact;
    }

    public void setMthPayAmountFact(Amount mthPayAmountFact) {
        this.payAmountFact = mthPayAmountFact;
    }

    public Amount getFullGetAmount() {
        return fullGetAmount;
    }

    public void setFullGetAmount(Amount fullGetAmount) {
        this.fullGetAmount = fullGetAmount;
    }

    public Amount getFullPayAmount() {
        return fullPayAmount;
    }

    public void setFullPayAmount(Amount fullPayAmount) {
        this.fullPayAmount = fullPayAmount;
    }

    public Amount getMthPayPlanAmount() {
        return mthPayPlanAmount;
    }

    public void setMthPayPlanAmount(Amount mthPayPlanAmount) {
        this.mthPayPlanAmount = mthPayPlanAmount;
    }

    public Amount getMthRemainPayAmount() {
        return mthRemainPayAmount;
    }

    public void setMthRemainPayAmount(Amount mthRemainPayAmount) {
        this.mthRemainPayAmount = mthRemainPayAmount;
    }

    @ItemType
    @Override
    public int getItemType() {
        return FinanceItem.CREDIT;
    }
}
