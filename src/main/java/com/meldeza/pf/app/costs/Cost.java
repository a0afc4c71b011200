/*
 * Models one cost entry that can be built from a CostElement and reports itself as COST_ITEM in
 * the cost hierarchy. The annotated fields hold the entry's own data. costGroupName,
 * costGroupIconId and factAmount carry group display data and an amount, all set from outside
 * through setters. isActiveOnDate and isHidden work out status from activeBy and the hidden
 * string, and clone copies every field.
 */
package com.meldeza.pf.app.costs;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.helpers.CostHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class Cost extends ItemEx implements ICloneable<Cost>, CostHierarchyObject {
	@PrimaryKey
    private UUID uuid;
	@Referenced
    private Date activeBy;
	@Referenced
    private String hidden;
	@Referenced
    private String name;
	@Referenced
    private UUID costGroupId;
	@Referenced
    private UUID elementId;
	@Referenced
    private int curId;
	@Referenced
    private int iconId;
	@Referenced
    private int sort1;

	private int costGroupIconId;
	private String costGroupName;
	private BigDecimal factAmount;
	
	public Cost() {
	}
	
    /**
     * Leaves activeBy and hidden null, so a new cost counts as active on any date and not hidden
     * until they are set.
     */
    public Cost(UUID uuid, String name, UUID costGroupId, UUID elementId, int curId, int iconId, int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.costGroupId = costGroupId;
        this.elementId = elementId;
        this.iconId = iconId;
        this.curId = curId;
        this.sort1 = sort1;
    }
    
	/**
	 * Copies every field by reference into a fresh instance, so the clone shares the same Date and
	 * BigDecimal objects as the source; any field added to the class must also be copied here or
	 * clones lose it.
	 */
	@Override
	public Cost clone(){
		Cost res = new Cost();
		res.uuid = uuid;
		res.activeBy = activeBy;
		res.hidden = hidden;
		res.name = name;
		res.costGroupId = costGroupId;
		res.elementId = elementId;
		res.curId = curId;
		res.iconId = iconId;
		res.sort1 = sort1;
		res.costGroupIconId = costGroupIconId;
		res.costGroupName = costGroupName;
		res.factAmount = factAmount;
	    return res;
	}
	
	/**
	 * Passes a null id, so the returned cost has no uuid until setId is called.
	 */
	public static Cost fromElement(CostElement element, int curId){
		return fromElement(element, curId, null);
	}
	
	/**
	 * Takes name, icon, sort order and element id from the element, but the group is always
	 * CostHelper.NOGROUP_ID rather than the element's own costGroupId.
	 */
	public static Cost fromElement(CostElement element, int curId, UUID id){
		return new Cost(id, element.getName(), CostHelper.NOGROUP_ID, element.getId(), curId, element.getIconId(), element.getSort1()); 
	}

	@Override
	public UUID getId() {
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
	 * A null activeBy means active on every date; otherwise date must fall on or before activeBy.
	 * For example, with activeBy on the 31st, the 31st is active and the 1st of the next month is
	 * not. date must be non-null once activeBy is set.
	 */
	public boolean isActiveOnDate(Date date){
		return (activeBy == null) || (date.beforeOrEqual(activeBy)); 
	}
	
	/**
	 * Any non-empty status string counts as hidden; null and "" both mean visible.
	 */
	public boolean isHidden() {
		return (hidden!=null) && !hidden.equals("");
	}
	/**
	 * Maps null to "" so callers get the same value that isHidden treats as visible.
	 */
	@ItemAttr.HiddenStatus
	public String getHiddenStatus() {
		return hidden == null? "" : hidden;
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
	public UUID getCostGroupId() {
		return costGroupId;
	}
	public void setCostGroupId(UUID costGroupId) {
		this.costGroupId = costGroupId;
	}
	public UUID getElementId() {
		return elementId;
	}
	public void setElementId(UUID elementId) {
		this.elementId = elementId;
	}
	@Override
	public int getIconId() {
		return iconId;
	}
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
	public int getSort1() {
		return sort1;
	}
	public void setSort1(int sort1) {
		this.sort1 = sort1;
	}
	public int getCurId() {
		return curId;
	}
	public void setCurId(int curId) {
		this.curId = curId;
	}
	public String getCostGroupName() {
		// Hands costGroupName to Utils.ifNull with "" as the fallback for a name never set.
		return Utils.ifNull(costGroupName, "");
	}
	public void setCostGroupName(String costGroupName) {
		this.costGroupName = costGroupName;
	}
	public int getCostGroupIconId() {
		return costGroupIconId;
	}
	public void setCostGroupIconId(int costGroupIconId) {
		this.costGroupIconId = costGroupIconId;
	}

	public BigDecimal getFactAmount() {
		return factAmount;
	}
	public void setFactAmount(BigDecimal factAmount) {
		this.factAmount = factAmount;
	}
	
	@Override
	public int getCostHierarchyObjectType() {
		return CostHierarchyObject.COST_ITEM;
	}
}
