/*
 * Read-only holder of a person list and a credit list, returned exactly as passed in.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;

import java.util.List;

public class CreditGridModel {
    private List<Person> persons;
    private List<Credit> credits;

    /**
     * Stores both references without copying or null checks.
     */
    public CreditGridModel(List<Person> persons, List<Credit> credits) {
        this.persons = persons;
        this.credits = credits;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public List<Credit> getCredits() {
        return credits;
    }
}
