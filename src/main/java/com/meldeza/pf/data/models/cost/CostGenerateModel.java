/*
 * Holds the cost groups with their costs, and an optional map from each cost to pairs of a person
 * cost and a calendar, for cost generation. The constructor fixes the groups and their costs. The
 * pair map is attached later through setCostPersonCostMap, and until then every lookup over it
 * returns a new empty list instead of failing. getPersonCostsAll and getCalendars walk the map
 * values in the same way and skip the same null lists. So if the map is not changed between the
 * two calls, their results line up index by index.
 */
package com.meldeza.pf.data.models.cost;

import android.util.Pair;

import com.meldeza.common.Utils;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CostGenerateModel {
    private List<CostGroup> costGroups;
    private Map<CostGroup,List<Cost>> costGroupCosts;

    /**
     * Stays null until setCostPersonCostMap is called, so each reader below checks it first.
     */
    private Map<Cost, List<Pair<PersonCost, Calendar>>> costPersonCostMap;

    /**
     * Defaults to true and changes only through the setter.
     */
    private boolean enableCreateCostGroup = true;

    public CostGenerateModel(List<CostGroup> costGroups,
                             Map<CostGroup,List<Cost>> costGroupCosts) {
        this.costGroups = costGroups;
        this.costGroupCosts = costGroupCosts;
    }

    public List<CostGroup> getCostGroups() {
        return costGroups;
    }

    /**
     * Returns null for a group that has no entry in the map, unlike the pair getters below.
     */
    public List<Cost> getCosts(CostGroup costGroup) {
        return costGroupCosts.get(costGroup);
    }

    public void setCostPersonCostMap(
            Map<Cost,List<Pair<PersonCost,Calendar>>> costPersonCostMap) {
        this.costPersonCostMap = costPersonCostMap;
    }

    /**
     * Returns the stored list itself when the cost has one, so a caller's edits change the model.
     * For a missing map, a missing cost or a null entry it returns a fresh empty list, and edits
     * to that list are lost.
     */
    public List<Pair<PersonCost,Calendar>> getPersonCostsAndCalendars(Cost cost) {
        if (Utils.isNull(costPersonCostMap)) return new ArrayList<>();

        List<Pair<PersonCost,Calendar>> pairs = costPersonCostMap.get(cost);
        return Utils.isNull(pairs) ? new ArrayList<>() : pairs;
    }

    /**
     * Flattens the first element of every pair across all costs. Example: {c1: [(p1,k1), (p2,k2)],
     * c2: null} gives [p1, p2].
     */
    public List<PersonCost> getPersonCostsAll() {
        List<PersonCost> result = new ArrayList<>();
        if (Utils.isNull(costPersonCostMap)) return result;

        for ( List<Pair<PersonCost,Calendar>> l : costPersonCostMap.values() ) {
            if ( l == null ) continue;
            for ( Pair<PersonCost,Calendar> pair : l ) {
                result.add(pair.first);
            }
        }
        return result;
    }

    /**
     * Mirrors getPersonCostsAll but takes the second element, so the same example gives [k1, k2].
     */
    public List<Calendar> getCalendars() {
        List<Calendar> result = new ArrayList<>();
        if (Utils.isNull(costPersonCostMap)) return result;
        for (List<Pair<PersonCost,Calendar>> l : costPersonCostMap.values()) {
            if (l == null) continue;
            for (Pair<PersonCost,Calendar> pair : l) {
                result.add(pair.second);
            }
        }
        return result;
    }

    public boolean isEnableCreateCostGroup() {
        return enableCreateCostGroup;
    }

    public void setEnableCreateCostGroup(boolean enableCreateCostGroup) {
        this.enableCreateCostGroup = enableCreateCostGroup;
    }
}
