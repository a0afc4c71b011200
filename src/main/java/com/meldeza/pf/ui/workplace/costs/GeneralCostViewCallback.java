/*
 * Receives events from GeneralCostView as UUIDs or tokens: taps and double taps on cost and
 * cost-group icons, drags of a cost onto a person, requests to create or reposition items, and
 * popup-menu commands. GeneralCostView calls these methods only while a callback is set.
 */
package com.meldeza.pf.ui.workplace.costs;

import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;

import java.util.UUID;

public interface GeneralCostViewCallback {

    void onCostGroupIconPressed(UUID costGroupId);

    void onCostGroupIconLongPressed(UUID costGroupId);

    void onCostIconPressed(UUID costId);

    void onCostIconDoublePressed(UUID id);

    /**
     * personId may be the first person of the multi-person panel when the cost was dropped on the
     * panel itself.
     */
    void onDragCostToPerson(UUID costId, UUID personId);

    void onReqCreateCostOrCostGroup(CostGroup costGroup);

    void onReqUpdCostPosition(UpdCostPositionToken updCostPositionToken);

    //region cost
    void onEditCostMenuPressed(UUID costId);

    void onDeleteCostMenuPressed(UUID costId);

    void onHideCostMenuPressed(UUID costId);

    /**
     * This is called for both the "visible" and "restore" menu actions.
     */
    void onRestoreCostMenuPressed(UUID costId);

    void onDetailCostMenuPressed(UUID costId);
    //endregion

    //region cost group
    void onHideCostGroupMenuPressed(UUID costGroupId);

    void onRestoreCostGroupMenuPressed(UUID costGroupId);

    void onDeleteCostGroupMenuPressed(UUID costGroupId);

    void onEditCostGroupMenuPressed(UUID costGroupId);

    void onDetailCostGroupMenuPressed(UUID costGroupId);
    //endregion
}
