/*
 * Read-only bundle of persons, accounts, incomes, person costs and credits, returned as passed in.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.List;

public class MainDashboardModel {

    private List<Person> persons;
    private List<Account> accounts;
    private List<Income> incomes;
    private List<PersonCost> personCosts;
    private List<Credit> credits;

    /**
     * Stores all five references without copying, filtering or null checks. Nothing here links the
     * entries of one list to those of another, for example by owner.
     */
    public MainDashboardModel(List<Person> persons, List<Account> accounts,
                              List<Income> incomes, List<PersonCost> personCosts,
                              List<Credit> credits)
    {
        this.persons = persons;
        this.accounts = accounts;
        this.incomes = incomes;
        this.personCosts = personCosts;
        this.credits = credits;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Income> getIncomes() {
        return incomes;
    }

    public List<PersonCost> getPersonCosts() {
        return personCosts;
    }

    public List<Credit> getCredits() {
        return credits;
    }
}
