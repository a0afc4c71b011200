/*
 * Mutable record linking a cost to an owner and a cost group in one currency, with optional end
 * date, hidden status and fact, plan and remaining amounts. It fills the FinanceItem contract with
 * fixed values for what it does not store: empty name and display name, icon and sort order 0, and
 * item type COST. Amounts are set from outside through setFactAmount, setPlanAmounts and
 * setRemainAmount. clone copies every field, sharing Amount and Date references.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.amounts.Amount;

import java.util.UUID;

/**
 * Модель персональной расходной статьи
 */
public class PersonCost extends FinanceItem implements ICloneable<PersonCost> {
  private @PrimaryKey UUID uuid;
  private @Referenced UUID costId;
  private @Referenced UUID ownerId;
  private UUID costGroupId;
  private int curId;
  private @Referenced Date activeBy;
  private @Referenced String hidden;
  private Amount factAmount;
  private Amount monthPlanAmount;
  private Amount curPlanAmount;
  private Amount remainAmount;

  /**
   * Leaves all four amounts null, whereas the full constructor starts them at Amount.ZERO; clone
   * builds on this form and then assigns every field.
   */
  public PersonCost() {
  }

  public PersonCost(UUID id, UUID costId, UUID costGroupId, UUID ownerId, int curId) {
    this.uuid = id;
    this.costId = costId;
    this.costGroupId = costGroupId;
    this.ownerId = ownerId;
    this.curId = curId;
    this.factAmount = Amount.ZERO;
    this.monthPlanAmount = Amount.ZERO;
    this.curPlanAmount = Amount.ZERO;
    this.remainAmount = Amount.ZERO;
  }

  /**
   * Prints the literal "null" when Utils.isNull reports the id unset, so an unsaved item can still
   * be printed.
   */
  @Override public String toString() {
    return "Person cost: uuid: " + (Utils.isNull(uuid) ? "null" : uuid.toString());
  }

  @Override public PersonCost clone() {
    PersonCost clone = new PersonCost();
    clone.uuid = uuid;
    clone.activeBy = activeBy;
    clone.hidden = hidden;
    clone.costId = costId;
    clone.ownerId = ownerId;
    clone.curId = curId;
    clone.costGroupId = costGroupId;
    clone.factAmount = factAmount;
    clone.monthPlanAmount = monthPlanAmount;
    clone.curPlanAmount = curPlanAmount;
    clone.remainAmount = remainAmount;
    return clone;
  }

  @Override public UUID getId() {
    return uuid;
  }

  public void setId(UUID uuid) {
    this.uuid = uuid;
  }

  public Date getActiveBy() {
    return activeBy;
  }

  public void setActiveBy(Date activeBy) {
    this.activeBy = activeBy;
  }

  /**
   * Same rule as Income: no activeBy means active on every date; otherwise
   * date.beforeOrEqual(activeBy) decides.
   */
  public boolean isActiveOnDate(Date date) {
    return null == activeBy || date.beforeOrEqual(activeBy);
  }

  /**
   * Null and "" both mean visible; getHiddenStatus maps null to "" so its result is never null.
   */
  @Override public boolean isHidden() {
    return hidden != null && !hidden.equals("");
  }

  @ItemAttr.HiddenStatus @Override
  public String getHiddenStatus() {
    return hidden == null ? "" : hidden;
  }

  public void setHiddenStatus(@ItemAttr.HiddenStatus String hiddenStatus) {
    this.hidden = hiddenStatus;
  }

  @Override public String getName() {
    return "";
  }

  @Override public String getDisplayName() {
    return "";
  }

  @Override public int getCurId() {
    return curId;
  }

  public void setCurId(int value) {
    this.curId = value;
  }

  public UUID getCostId() {
    return costId;
  }

  public void setCostId(UUID value) {
    this.costId = value;
  }

  @Override public UUID getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(UUID ownerId) {
    this.ownerId = ownerId;
  }

  public UUID getCostGroupId() {
    return costGroupId;
  }

  public void setCostGroupId(UUID value) {
    this.costGroupId = value;
  }

  @Override public int getIconId() {
    return 0;
  }

  @Override public int getSort1() {
    return 0;
  }

  @Override public int getItemType() {
    return FinanceItem.COST;
  }

  public void setFactAmount(Amount value) {
    factAmount = value;
  }

  /**
   * Month and current plan amounts are replaced together; the fact and remaining amounts are left
   * untouched.
   */
  public void setPlanAmounts(Amount monthPlanAmount, Amount curPlanAmount) {
    this.monthPlanAmount = monthPlanAmount;
    this.curPlanAmount = curPlanAmount;
  }

  public Amount getFactAmount() {
    return factAmount;
  }

  public Amount getMonthPlanAmount() {
    return monthPlanAmount;
  }

  public Amount getCurPlanAmount() {
    return curPlanAmount;
  }

  public Amount getRemainAmount() {
    return remainAmount;
  }

  public void setRemainAmount(Amount amount) {
    remainAmount = amount;
  }

}
