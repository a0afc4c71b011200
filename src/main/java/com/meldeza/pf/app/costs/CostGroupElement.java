/*
 * Describes a catalogue entry for cost groups, holding id, name, icon and sort order, from which
 * CostGroup.fromElement builds groups.
 */
package com.meldeza.pf.app.costs;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.pf.app.Element;

import java.util.UUID;

public class CostGroupElement extends ItemEx implements Element{
	@PrimaryKey
    private UUID uuid;
	@Referenced
    private String name;
	@Referenced
    private int iconId;
	@Referenced
    private int sort1;
	
	private static final String NOGROUP_GUID = "00000000-0000-0000-0000-100000000000";
	/**
	 * Parsed once, when the class loads, from the fixed string above, and shared by every user of
	 * the constant.
	 */
	public static final UUID NOGROUP = UUID.fromString(NOGROUP_GUID);
	
	public CostGroupElement() {
	}
	
    public CostGroupElement(UUID uuid, String name, int iconId, int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.iconId = iconId;
        this.sort1 = sort1;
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

}
