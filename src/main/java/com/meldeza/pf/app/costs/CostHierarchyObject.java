/*
 * Common view of costs and cost groups: id, name, icon and a type code that tells COST_ITEM from
 * COST_GROUP.
 */
package com.meldeza.pf.app.costs;

import java.util.UUID;

public interface CostHierarchyObject {
	public static final int COST_ITEM = 1;//cost  
	public static final int COST_GROUP = 2;//group
	
	public UUID getId();
	public String getName();
	public int getIconId();
	int getCostHierarchyObjectType();
}
