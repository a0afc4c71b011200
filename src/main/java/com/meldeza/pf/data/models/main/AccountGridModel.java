/*
 * Read-only holder of the person list and account list passed in together, returned as given.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;

import java.util.List;

public class AccountGridModel {

    private List<Person> persons;
    private List<Account> accounts;

    public AccountGridModel(List<Person> persons, List<Account> accounts) {
        this.persons = persons;
        this.accounts = accounts;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public List<Account> getAccounts() {
        return accounts;
    }
}
