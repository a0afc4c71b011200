/*
 * Bundles a transaction with its account, the account's owner, an objPar finance item and that
 * item's owner. It also holds an optional cost group and cost.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;

public class TransactionModel {
    private Transaction transaction;
    private Account account;
    private Person accountOwner;
    /**
     * objPar and objParOwner are given at construction and can be replaced through their setters.
     */
    private FinanceItem objPar;
    private Person objParOwner;
    /**
     * costGroup and cost are not constructor arguments. They stay null until set, so readers must
     * expect null.
     */
    private CostGroup costGroup;
    private Cost cost;

    /**
     * The transaction is fixed here and has no setter. Every other argument can be replaced later.
     * No argument is checked for null.
     */
    public TransactionModel(Transaction transaction,
                            Account account, Person accountOwner,
                            FinanceItem objPar, Person objParOwner) {
        this.transaction = transaction;
        this.account = account;
        this.accountOwner = accountOwner;
        this.objPar = objPar;
        this.objParOwner = objParOwner;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Person getAccountOwner() {
        return accountOwner;
    }

    public void setAccountOwner(Person accountOwner) {
        this.accountOwner = accountOwner;
    }

    public FinanceItem getObjPar() {
        return objPar;
    }

    public void setObjPar(FinanceItem objPar) {
        this.objPar = objPar;
    }

    public Person getObjParOwner() {
        return objParOwner;
    }

    public void setObjParOwner(Person objParOwner) {
        this.objParOwner = objParOwner;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    public CostGroup getCostGroup() {
        return costGroup;
    }

    public void setCostGroup(CostGroup costGroup) {
        this.costGroup = costGroup;
    }
}
