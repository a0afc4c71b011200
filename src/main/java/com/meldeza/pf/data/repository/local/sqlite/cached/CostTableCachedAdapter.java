/*
 * Caches costs in a map keyed by id, filled by doInit and emptied by doReset, and answers lookups,
 * date-active lists and per-group lists from it. Each read with asReference false returns clones
 * made by clone or ListHelper.copy; with true it returns the cached objects. Writes keep table and
 * map in step within one synchronized call, with update and delete handing the table call to
 * doInBackground.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CostTableCachedAdapter extends SQLTableCachedAdapter<Cost> {
    /**
     * One entry per id; inserting a cost whose id is already cached replaces the earlier object.
     */
    private Map<UUID, Cost> costMap = new HashMap<>();

    public CostTableCachedAdapter(SQLiteTableAdapter<Cost> tableAdapter){
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<Cost> list) {
        for (Cost model : list) {
            costMap.put(model.getId(), model);
        }
    }

    @Override
    protected void doReset() {
        costMap.clear();
    }

    public synchronized Cost get(UUID costId, boolean asReference) {
        initIfNeed();
        Cost model = costMap.get(costId);
        return asReference ? model : (model == null ? null : model.clone());
    }

    public synchronized List<Cost> getAll(boolean asReference) {
        initIfNeed();
        return asReference ? new ArrayList<>(costMap.values()) : ListHelper.copy(costMap.values());
    }

    public synchronized List<Cost> getActive(Date date, boolean asReference) {
        initIfNeed();
        List<Cost> res = new ArrayList<>();
        for (Cost cost : costMap.values()) {
            if (cost.isActiveOnDate(date)) {
                res.add(cost);
            }
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized void insert(Cost cost) {
        initIfNeed();
        tableAdapter.insert(cost);
        costMap.put(cost.getId(), cost);
    }

    public synchronized void append(Cost cost) {
        initIfNeed();
        tableAdapter.append(cost);
        costMap.put(cost.getId(), cost);
    }

    public synchronized void update(Cost cost) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(cost));
        // put also adds the cost if its id was not cached yet.
        costMap.put(cost.getId(), cost);
    }

    public synchronized void delete(Cost cost) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete(cost));
        costMap.remove(cost.getId());
    }

    public synchronized List<Cost> getCostsByGroupId(UUID costGroupId, boolean asReference) {
        initIfNeed();
        List<Cost> res = new ArrayList<>();
        for (Cost cost : costMap.values()) {
            // getCostGroupId().equals means a cost without a group id makes this throw; a null
            // costGroupId matches nothing.
            if (cost.getCostGroupId().equals(costGroupId))
                res.add(cost);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized List<Cost> getActiveCostsByGroupId(UUID costGroupId, Date date, boolean asReference) {
        initIfNeed();
        List<Cost> res = new ArrayList<>();
        for (Cost cost : costMap.values()) {
            // isActiveOnDate runs first, so the group test is made only for costs active on the
            // date.
            if (cost.isActiveOnDate(date) && cost.getCostGroupId().equals(costGroupId))
                res.add(cost);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }
}
