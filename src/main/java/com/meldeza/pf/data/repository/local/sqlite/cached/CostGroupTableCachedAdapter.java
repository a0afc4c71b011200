/*
 * Caches cost groups in a map keyed by id, loaded from the list doInit receives and cleared by
 * doReset, and serves single lookups, full lists and the groups active on a date. The asReference
 * flag picks between the cached objects and copies made by clone or ListHelper.copy. insert and
 * append call the table adapter directly; update and delete pass it to doInBackground, and every
 * write changes the map in the same synchronized call.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CostGroupTableCachedAdapter extends SQLTableCachedAdapter<CostGroup> {
    private Map<UUID, CostGroup> costGroupMap = new HashMap<>();

    public CostGroupTableCachedAdapter(SQLiteTableAdapter<CostGroup> tableAdapter){
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<CostGroup> list) {
        for (CostGroup model : list) {
            costGroupMap.put(model.getId(), model);
        }
    }

    @Override
    protected void doReset() {
        costGroupMap.clear();
    }

    public synchronized CostGroup get(UUID costGroupId, boolean asReference) {
        initIfNeed();
        CostGroup model = costGroupMap.get(costGroupId);
        // An unknown id gives null in both modes; clone is only reached for a group that was
        // found.
        return asReference ? model : (model == null ? null : model.clone());
    }

    public synchronized List<CostGroup> getAll(boolean asReference) {
        initIfNeed();
        return asReference ? new ArrayList<>(costGroupMap.values()) : ListHelper.copy(costGroupMap.values());
    }

    public synchronized List<CostGroup> getActive(Date date, boolean asReference) {
        initIfNeed();
        List<CostGroup> res = new ArrayList<>();
        for (CostGroup costGroup : costGroupMap.values()) {
            // Which dates count as active is decided by isActiveOnDate on each group.
            if (costGroup.isActiveOnDate(date))
                res.add(costGroup);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized void insert(CostGroup costGroup) {
        initIfNeed();
        tableAdapter.insert(costGroup);
        costGroupMap.put(costGroup.getId(), costGroup);
    }

    public synchronized void append(CostGroup costGroup) {
        initIfNeed();
        tableAdapter.append(costGroup);
        // append and insert cache the same object the caller passed, so later changes to it show
        // in the cache.
        costGroupMap.put(costGroup.getId(), costGroup);
    }

    public synchronized void update(CostGroup costGroup) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(costGroup));
        costGroupMap.put(costGroup.getId(), costGroup);
    }

    public synchronized void delete(CostGroup costGroup) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete(costGroup));
        costGroupMap.remove(costGroup.getId());
    }
}
