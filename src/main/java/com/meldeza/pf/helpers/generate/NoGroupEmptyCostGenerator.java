/*
 * Builds a starter cost set in which every cost sits in a single placeholder group instead of
 * catalog groups. generate() creates a bare CostGroup tagged with CostHelper.NOGROUP_ID and fills
 * one list with fifteen cost templates fetched from CostHelper and bound to curId. It returns that
 * group and list in a model whose create-cost-group flag is set to false.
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
 * Marked deprecated, so the compiler warns wherever this class is referenced.
 */
@Deprecated
public final class NoGroupEmptyCostGenerator implements ICostGenerator {

    private int curId;

    public NoGroupEmptyCostGenerator(int curId) {
        this.curId = curId;
        App.SystemLog("NoGroupEmptyCostGenerator");
    }

    @Override
    public CostGenerateModel generate() {

        List<CostGroup> groups = new ArrayList<>();
        Map<CostGroup, List<Cost>> costs = new HashMap<>();

        // Unlike the costs, the group does not come from CostHelper's catalog; it is built with
        // the default constructor and given only its id.
        CostGroup group = new CostGroup();
        group.setId(CostHelper.NOGROUP_ID);
        groups.add(group);

        List<Cost> groupList = new ArrayList<>();
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000111"), curId));
        // Every later put maps the same key to the same list object, so the map ends with a single
        // entry whose list holds all fifteen costs, and only the add calls change the result.
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000112"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000113"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000114"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000116"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000117"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000118"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000119"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000120"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000121"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000122"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000123"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000124"), curId));
        costs.put(group, groupList);

        // Added after ...0124, so this cost ends up fourteenth of fifteen; position in the list
        // follows the order of the add calls, not the ids.
        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000115"), curId));
        costs.put(group, groupList);

        groupList.add(Cost.fromElement(
                CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000127"), curId));
        costs.put(group, groupList);

        CostGenerateModel result = new CostGenerateModel(groups, costs);
        // The flag is set only here; EmptyCostGenerator leaves it at the model's default.
        result.setEnableCreateCostGroup(false);

        return result;
    }
}
