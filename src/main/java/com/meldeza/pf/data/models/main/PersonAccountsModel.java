/*
 * Maps each person to that person's accounts and supports narrowing the data in place. remove and
 * filterByCurrency hand each stored list to ListFilter.removeAll and never touch the keys, so a
 * person stays present even when left with no accounts. getAccountRows then flattens whatever
 * remains into person and account rows.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PersonAccountsModel {

    private Map<Person, List<Account>> personAccountMap;

    public PersonAccountsModel(Map<Person, List<Account>> personAccountMap) {
        this.personAccountMap = personAccountMap;
    }

    public Map<Person, List<Account>> getPersonAccountMap() {
        return personAccountMap;
    }

    /**
     * Checks the id against every person's list, so an id that appears under several persons is
     * matched in each one. An account with a null id throws an exception here.
     */
    public void remove(UUID id) {
        for (List<Account> accounts : personAccountMap.values() ) {
            ListFilter.removeAll(accounts, account -> account.getId().equals(id));
        }
    }

    /**
     * Simply filter data
     * @param curId currency id of the accounts to keep
     */
    public void filterByCurrency(int curId) {
        for (List<Account> accounts : personAccountMap.values() ) {
            ListFilter.removeAll(accounts, account -> account.getCurId() != curId);
        }
    }

    /**
     * Returns the map's key set view, which is backed by the map.
     */
    public Set<Person> getPersons() {
        return personAccountMap.keySet();
    }

    /**
     * Gives one row per account, grouped by person in the map's key order. A person mapped to a
     * null list throws an exception.
     */
    public List<AccountRow> getAccountRows() {
        List<AccountRow> result = new ArrayList<>();
        for ( Person person : personAccountMap.keySet() ) {
            for ( Account account : personAccountMap.get(person) ) {
                result.add(new AccountRow(account, person));
            }
        }
        return result;
    }

    /**
     * Pairs one account with the person whose list held it. Only code in this package can create
     * one.
     */
    public static class AccountRow {
        Account account;
        Person owner;

        AccountRow(Account account, Person owner) {
            this.account = account;
            this.owner = owner;
        }

        public Account getAccount() {
            return account;
        }

        public Person getOwner() {
            return owner;
        }
    }
}
