/*
 * Holds a finance document together with its item list, plus an account and that account's owner.
 * All four can be replaced after construction.
 */
package com.meldeza.pf.data.models.finance;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;

import java.util.List;

public class FinanceDocumentModel {
    private FinanceDocument document;
    private List<FinanceDocumentItem> documentItems;
    /**
     * Exposed as getAccount and setAccount.
     */
    private Account docAccount;
    private Person accountOwner;

    /**
     * The account and owner are not given here and stay null until their setters are called. The
     * item list is kept as passed, not copied.
     */
    public FinanceDocumentModel(FinanceDocument financeDocument,
                                List<FinanceDocumentItem> documentItems) {
        this.document = financeDocument;
        this.documentItems = documentItems;
    }

    public FinanceDocument getDocument() {
        return document;
    }

    public void setDocument(FinanceDocument document) {
        this.document = document;
    }

    public List<FinanceDocumentItem> getDocumentItems() {
        return documentItems;
    }

    public void setDocumentItems(List<FinanceDocumentItem> documentItems) {
        this.documentItems = documentItems;
    }

    public Account getAccount() {
        return docAccount;
    }

    public void setAccount(Account docAccount) {
        this.docAccount = docAccount;
    }

    public Person getAccountOwner() {
        return accountOwner;
    }

    public void setAccountOwner(Person accountOwner) {
        this.accountOwner = accountOwner;
    }
}
