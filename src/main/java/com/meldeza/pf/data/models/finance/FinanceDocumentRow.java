/*
 * Read-only row that pairs a finance document with its account and the account's owner, all fixed
 * at construction.
 */
package com.meldeza.pf.data.models.finance;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;

public class FinanceDocumentRow {
    private FinanceDocument financeDocument;
    private Account account;
    private Person accountOwner;


    /**
     * Any argument may be null; nothing here checks it.
     */
    public FinanceDocumentRow(FinanceDocument financeDocument, Account account, Person accountOwner) {
        this.financeDocument = financeDocument;
        this.account = account;
        this.accountOwner = accountOwner;
    }

    public FinanceDocument getFinanceDocument() {
        return financeDocument;
    }

    public Account getAccount() {
        return account;
    }

    public Person getAccountOwner() {
        return accountOwner;
    }
}
