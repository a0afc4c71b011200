/*
 * Describes a catalogue entry from which Cost objects are built, holding id, name, group, icon,
 * sort order and a cost type.
 */
package com.meldeza.pf.app.costs;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.pf.app.Element;

import java.util.UUID;

public class CostElement extends ItemEx implements Element{
	@PrimaryKey
    private UUID uuid;
	@Referenced
    private String name;
	@Referenced
    private UUID costGroupId;
	@Referenced
    private int iconId;
	@Referenced
    private int sort1;
	/**
	 * Package-private, unlike the other fields. COST_VAR and COST_FIX below are the values this
	 * class defines for it, but neither the constructor nor setCostType checks the value, so any
	 * int is stored as given.
	 */
	@Referenced
	int costType;
	
	public static final int COST_VAR = 0;
	public static final int COST_FIX = 1;
	
	public CostElement() {
	}
	
    /**
     * The parameter order puts costType before sort1, so swapped arguments of the same int type
     * compile without complaint.
     */
    public CostElement(UUID uuid, String name, UUID costGroupId, int iconId, int costType, int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.costGroupId = costGroupId;
        this.iconId = iconId;
        this.sort1 = sort1;
        this.costType = costType;
    }
    
	@Override
	public UUID getId() {
		return uuid;
	}

	public void setId(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public int getSort1() {
		return sort1;
	}

	public void setSort1(int sort1) {
		this.sort1 = sort1;
	}

	public UUID getCostGroupId() {
		return costGroupId;
	}

	public void setCostGroupId(UUID costGroupId) {
		this.costGroupId = costGroupId;
	}

	public int getCostType() {
		return costType;
	}

	public void setCostType(int costType) {
		this.costType = costType;
	}

}
