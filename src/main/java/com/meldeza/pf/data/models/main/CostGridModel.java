/*
 * Holds cost groups, costs, persons and person costs, and indexes the person costs by owner id
 * once, at construction. The flat list and the map are both kept. The map is built from the lists
 * as they are at that moment and is not rebuilt if they change later.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CostGridModel {


    private List<CostGroup> costGroups;
    private List<Cost> costs;
    private List<Person> persons;

    /**
     * Keyed by person id. Each value holds the person costs whose owner id equals that id.
     */
    private Map<UUID,List<PersonCost>> personCostsMap;
    private List<PersonCost> personCosts;

    public CostGridModel(List<CostGroup> costGroups, List<Cost> costs,
                         List<Person> persons, List<PersonCost> personCosts)
    {
        this.costGroups = costGroups;
        this.costs = costs;
        this.persons = persons;
        this.personCosts = personCosts;
        // Compares every person against every person cost. Both lists and every owner id must be
        // non-null, or an exception is thrown. Example: persons A and B with costs x(A), y(A),
        // z(C) give A: [x, y], B: [], and no key for C. z stays only in the flat list.
        personCostsMap = new HashMap<>();
        for (Person person : persons) {
            List<PersonCost> personCostList = new ArrayList<>();
            for (PersonCost personCost : personCosts) {
                if ( personCost.getOwnerId().equals(person.getId()) ) {
                    personCostList.add(personCost);
                }
            }
            // Each person gets an entry even when it is empty. A repeated person id replaces the
            // earlier entry with an equal list.
            personCostsMap.put(person.getId(), personCostList);
        }

    }

    public List<CostGroup> getCostGroups() {
        return costGroups;
    }

    public List<Cost> getCosts() {
        return costs;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public Map<UUID, List<PersonCost>> getPersonCostsMap() {
        return personCostsMap;
    }

    public List<PersonCost> getPersonCosts() {
        return personCosts;
    }
}
