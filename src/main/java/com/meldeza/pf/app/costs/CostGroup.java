/*
 * Models a cost group built from a CostGroupElement and reported as COST_GROUP in the cost
 * hierarchy. It follows the same pattern as Cost: activeBy and hidden drive isActiveOnDate and
 * isHidden, and factAmount holds an amount set from outside. clone copies every field.
 */
package com.meldeza.pf.app.costs;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.app.ItemAttr;

import java.math.BigDecimal;
import java.util.UUID;

public class CostGroup extends ItemEx implements ICloneable<CostGroup>, CostHierarchyObject {
	@PrimaryKey
    private UUID uuid;
	@Referenced
    private Date activeBy;
	@Referenced
    private String hidden;
	@Referenced
    private String name;
	@Referenced
    private UUID groupElementId;
	@Referenced
    private int iconId;
	@Referenced
    private int sort1;

	private BigDecimal factAmount;
	
	public CostGroup() {
	}
	
    /**
     * activeBy and hidden stay null, so a new group is active on all dates and visible.
     */
    public CostGroup(UUID uuid, String name, UUID groupElementId, int iconId, int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.groupElementId = groupElementId;
        this.iconId = iconId;
        this.sort1 = sort1;
    }
    
	/**
	 * Field-by-field reference copy into a new instance; a field added to the class must also be
	 * copied here, or clones silently lose it.
	 */
	@Override
	public CostGroup clone(){
		CostGroup res = new CostGroup();
		res.uuid = uuid;
		res.activeBy = activeBy;
		res.hidden = hidden;
		res.name = name;
		res.groupElementId = groupElementId;
		res.iconId = iconId;
		res.sort1 = sort1;
		res.factAmount = factAmount;
	    return res;
	}
	
	/**
	 * The result has a null uuid until setId is called.
	 */
	public static CostGroup fromElement(CostGroupElement element){
		return fromElement(element, null);
	}
	
	/**
	 * groupElementId records the source element's id, linking the group back to the catalogue
	 * entry it came from.
	 */
	public static CostGroup fromElement(CostGroupElement element, UUID id){
		return new CostGroup(id, element.getName(), element.getId(), element.getIconId(), element.getSort1()); 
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
	 * Same rule as Cost: a null activeBy is active on every date; otherwise the group is active
	 * only while date is on or before activeBy.
	 */
	public boolean isActiveOnDate(Date date){
		return (activeBy == null) || (date.beforeOrEqual(activeBy)); 
	}
	
	/**
	 * Hidden whenever the status string is non-empty; null and "" both mean visible.
	 */
	public boolean isHidden() {
		return (hidden!=null) && !hidden.equals("");
	}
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
	public UUID getGroupElementId() {
		return groupElementId;
	}
	public void setGroupElementId(UUID groupElementId) {
		this.groupElementId = groupElementId;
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
	
	public BigDecimal getFactAmount() {
		return factAmount;
	}
	public void setFactAmount(BigDecimal factAmount) {
		this.factAmount = factAmount;
	}
	
	@Override
	public int getCostHierarchyObjectType() {
		return CostHierarchyObject.COST_GROUP;
	}
}
