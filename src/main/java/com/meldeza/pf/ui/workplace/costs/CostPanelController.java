/*
 * Contract for querying and changing whether a cost group's second level is open and for toggling
 * hidden costs.
 */
package com.meldeza.pf.ui.workplace.costs;

import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;

public interface CostPanelController {
    boolean isOpenLevel2();

    void reqOpenLevel2(CostGridLevel2Model initialData);

    void reqCloseLevel2();

    CostGroup getOpenedCostGroup();

    void setHiddenCostsVisibility(boolean checked);
}
