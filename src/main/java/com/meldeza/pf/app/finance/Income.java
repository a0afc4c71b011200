/*
 * Mutable record of one income item: identity, owner, linked element, currency and icon ids, sort
 * order, optional end date and hidden status, plus plan, fact and remaining amounts. It fills the
 * FinanceItem accessors and reports its item type as INCOME. No amount is computed here. Plan
 * amounts are set together through setPlanAmounts, while fact and remain amounts each have their
 * own setter. clone copies every field into a new instance, sharing the same Amount and Date
 * references.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.amounts.Amount;

import java.util.UUID;

/**
 * Поступление
 */
public class Income extends FinanceItem implements ICloneable<Income> {
  private @PrimaryKey UUID uuid;
  private @Referenced Date activeBy;
  private @Referenced String hidden;
  private @Referenced String name;
  private @Referenced UUID ownerId;
  private @Referenced UUID elementId;
  private @Referenced int curId;
  private @Referenced int iconId;
  private @Referenced int sort1;
  private @Referenced String description;
  /**
   * Read through isSimplePlan and changed through setPlanType; neither constructor sets it, so it
   * starts false.
   */
  private boolean simplePlan;
  private Amount monthPlanAmount;
  private Amount curPlanAmount;
  private Amount remainAmount;
  private Amount factAmount;

  public Income(){

  }

  /**
   * Leaves activeBy, hidden, description and all four amounts null, so the amount getters return
   * null until a setter runs.
   */
  public Income(UUID id, String name, UUID ownerId, UUID elementId, int curId, int iconId, int sort1) {
    this.uuid = id;
    this.name = name;
    this.ownerId = ownerId;
    this.curId = curId;
    this.iconId = iconId;
    this.elementId = elementId;
    this.sort1 = sort1;
  }

  @Override public String toString() {
    return "Income: " + getDisplayName();
  }

  /**
   * Shallow copy: each field is assigned directly, so Amount and Date objects are shared with the
   * original and only reassignment stays independent; a new field needs its own line here or the
   * clone silently loses it.
   */
  @Override public Income clone() {
    Income clone = new Income();
    clone.uuid = uuid;
    clone.activeBy = activeBy;
    clone.hidden = hidden;
    clone.name = name;
    clone.ownerId = ownerId;
    clone.elementId = elementId;
    clone.curId = curId;
    clone.iconId = iconId;
    clone.sort1 = sort1;
    clone.description = description;
    clone.simplePlan = simplePlan;
    clone.monthPlanAmount = monthPlanAmount;
    clone.curPlanAmount = curPlanAmount;
    clone.remainAmount = remainAmount;
    clone.factAmount = factAmount;
    return clone;
  }

  /**
   * Builds an unsaved item from a type: id is null, elementId is the type's id, name and icon are
   * copied, and sort1 is 0.
   */
  public static Income fromIncomeType(IncomeType incomeType, UUID ownerId, int curId) {
    return new Income(null, incomeType.getName(), ownerId, incomeType.getId(), curId, incomeType.getIconId(), 0);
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
   * A null activeBy means no end date, so every date counts and date is never dereferenced;
   * otherwise date.beforeOrEqual(activeBy) decides.
   */
  public boolean isActiveOnDate(Date date) {
    return null == activeBy || date.beforeOrEqual(activeBy);
  }

  /**
   * Both null and "" count as not hidden; any other status string hides the item.
   */
  @Override public boolean isHidden() {
    return hidden != null && !hidden.equals("");
  }

  /**
   * Maps null to "" so callers always get a non-null status.
   */
  @Override @ItemAttr.HiddenStatus public String getHiddenStatus() {
    return hidden == null ? "" : hidden;
  }

  public void setHiddenStatus(@ItemAttr.HiddenStatus String hiddenStatus) {
    this.hidden = hiddenStatus;
  }

  @Override public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override public String getDisplayName() {
    return name;
  }

  @Override public UUID getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(UUID ownerId) {
    this.ownerId = ownerId;
  }

  @Override public int getCurId() {
    return curId;
  }

  public void setCurId(int value) {
    curId = value;
  }

  @Override public int getIconId() {
    return iconId;
  }

  public void setIconId(int value) {
    this.iconId = value;
  }

  @Override public int getSort1() {
    return sort1;
  }

  public void setSort1(int value) {
    sort1 = value;
  }

  public UUID getElementId() {
    return elementId;
  }

  public void setElementId(UUID value) {
    elementId = value;
  }

  @Override public int getItemType() {
    return FinanceItem.INCOME;
  }

  public void setFactAmount(Amount value) {
    factAmount = value;
  }

  public void setPlanAmounts(Amount monthPlanAmount, Amount curPlanAmount) {
    this.monthPlanAmount = monthPlanAmount;
    this.curPlanAmount = curPlanAmount;
  }

  public Amount getFactAmount() {
    return factAmount;
  }

  public boolean isSimplePlan() {
    return simplePlan;
  }

  public void setPlanType(final boolean simplePlan) {
    this.simplePlan = simplePlan;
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

  public void setRemainAmount(Amount remainAmount) {
    this.remainAmount = remainAmount;
  }
}
