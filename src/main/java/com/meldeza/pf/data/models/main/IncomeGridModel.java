/*
 * Read-only holder of a person list and an income list, returned exactly as passed in.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Income;

import java.util.List;

public class IncomeGridModel {
    private List<Person> persons;
    private List<Income> incomes;

    /**
     * Stores both references without copying or null checks.
     */
    public IncomeGridModel(List<Person> persons, List<Income> incomes) {
        this.persons = persons;
        this.incomes = incomes;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public List<Income> getIncomes() {
        return incomes;
    }
}
