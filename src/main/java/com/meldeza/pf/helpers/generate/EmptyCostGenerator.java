/*
 * Builds a fixed starter set of cost groups and costs, fetching each group and cost template from
 * the CostHelper singleton by id string. generate() walks thirteen groups in a set order. For each
 * one it appends the group to an ordered list and maps it to a new list of costs converted with
 * the stored curId. The ordered list and the map together go into a CostGenerateModel, so callers
 * get both the display order of groups and their membership.
 */
package com.meldeza.pf.helpers.generate;

import com.meldeza.pf.App;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.models.cost.CostGenerateModel;
import com.meldeza.pf.helpers.CostHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only the id that is handed to every Cost it creates, so one instance can be used for
 * repeated generate calls.
 */
public final class EmptyCostGenerator implements ICostGenerator {

    /**
     * Passed unchanged as the second argument of each Cost.fromElement call below.
     */
    private int curId;

    public EmptyCostGenerator(int curId) {
        this.curId = curId;
        // Logs the class name through App.SystemLog each time a generator is constructed, not on
        // each generate call.
        App.SystemLog("EmptyCostGenerator");
    }

    @Override
    public CostGenerateModel generate() {

        // groups fixes the order of groups, which the HashMap alone would lose, and costs holds
        // each group's members. Lookups in costs go through CostGroup's equals and hashCode, and
        // each key is the same object that was added to groups.
        List<CostGroup> groups = new ArrayList<>();
        Map<CostGroup, List<Cost>> costs = new HashMap<>();

        // Every group and cost id used here must exist in CostHelper's catalog, because each
        // lookup result is passed straight to fromElement with no check.
        CostGroup group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000001"));
        groups.add(group);

        // Within a group, costs keep the order they are added in, so here the ...0002 cost comes
        // before the ...0001 cost.
        List<Cost> groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000002"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000001"), curId));
        // The map stores a reference to this list, not a copy. That is why each following group
        // starts with new ArrayList before adding; reusing the old list would put later costs into
        // earlier groups as well.
        costs.put(group, groupList);

        // The second group gets five costs, the most of any group in the set.
        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000002"));
        groups.add(group);
        groupList = new ArrayList<>();

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000004"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000005"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000006"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000007"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000008"), curId));

        costs.put(group, groupList);

        // Each remaining block repeats the same pattern: fetch the group, append it to groups,
        // build a new list, convert the costs with curId, then put the group and list into the
        // map.
        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000003"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000012"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000013"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000014"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000004"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000018"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000020"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000021"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000032"), curId));
        costs.put(group, groupList);

        // The group sequence jumps from ...0004 to ...0006, so no group with id ...0005 appears in
        // the generated set.
        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000006"));
        groups.add(group);
        groupList = new ArrayList<>();
        // This is a single-cost group, but it still gets its own list so that its map entry stays
        // independent of the others.
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000033"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000007"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000040"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000041"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000008"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000042"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000043"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000048"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000056"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000009"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000057"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000058"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000059"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000010"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000068"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000069"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000011"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000077"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000078"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000012"));
        groups.add(group);
        groupList = new ArrayList<>();
        // The group ...0012 is the other single-cost group; every other group has two to five
        // costs.
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000086"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000013"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000094"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000096"), curId));
        costs.put(group, groupList);

        group = CostGroup.fromElement(
                CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000014"));
        groups.add(group);
        groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000102"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000103"), curId));
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000108"), curId));
        costs.put(group, groupList);

        // Final shape: groups has 13 entries, from ...0001 through ...0014 in the order added, and
        // the lists in the map hold 34 costs in total.
        return new CostGenerateModel(groups, costs);
    }
}
