/*
 * Read-only holder of one cost group with a list of costs and a list of person costs, all fixed at
 * construction.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.List;

public class CostGridLevel2Model {

    private CostGroup costGroup;
    private List<Cost> costs;
    private List<PersonCost> personCosts;

    /**
     * The lists are stored as passed. Nothing checks that the costs or person costs belong to the
     * given group.
     */
    public CostGridLevel2Model(CostGroup costGroup,
        List<Cost> costs, List<PersonCost> personCosts)
    {
        this.costGroup = costGroup;
        this.costs = costs;
        this.personCosts = personCosts;
    }

    public CostGroup getCostGroup() {
        return costGroup;
    }

    public List<Cost> getCosts() {
        return costs;
    }

    public List<PersonCost> getPersonCosts() {
        return personCosts;
    }
}
