/*
 * Holds one bank SMS entry together with the finance objects resolved for it: document, account,
 * owners, document item, finance item and cost data. Only the entry is set at construction; every
 * other field stays null until its setter is called. getItemType and getTotal fall back to
 * defaults when the objects they read are missing.
 */
package com.meldeza.pf.data.models.banksms;

import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;

import java.math.BigDecimal;
import java.util.UUID;

public class BankSmsRow {
    private BankSmsEntry smsEntry;

    private FinanceDocument document;

    private Account account;

    private Person accountOwner;

    /**
     * This field has no getter; it is read only for the transaction id and as the fallback item
     * type.
     */
    private FinanceDocumentItem documentItem;

    private FinanceItem item;

    private Cost cost;

    private CostGroup costGroup;

    private Person itemOwner;

    public BankSmsRow(BankSmsEntry smsEntry) {
        this.smsEntry = smsEntry;
    }

    public BankSmsEntry getSmsEntry() {
        return smsEntry;
    }

    public FinanceDocument getFinDocument() {
        return document;
    }

    public void setFinDocument(FinanceDocument document) {
        this.document = document;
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

    public void setDocumentItem(FinanceDocumentItem documentItem) {
        this.documentItem = documentItem;
    }

    /**
     * Null until a document item has been set.
     */
    public UUID getTransactionId() {
        return documentItem != null ? documentItem.getTranId() : null;
    }

    /**
     * The item type is taken from the finance item first, then from the document item, and is -1
     * when neither is set; for example, an item of type 2 wins over a document item of type 5.
     */
    public int getItemType() {
        if(item != null) return item.getItemType();
        if(documentItem == null) return -1;
        return documentItem.getItemType();
    }

    public FinanceItem getItem() {
        return item;
    }

    public void setItem(FinanceItem item) {
        this.item = item;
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

    public Person getItemOwner() {
        return itemOwner;
    }

    public void setItemOwner(Person itemOwner) {
        this.itemOwner = itemOwner;
    }

    /**
     * Yields BigDecimal.ZERO rather than null when no document is attached.
     */
    public BigDecimal getTotal() {
        if(document != null)
            return document.getTotal();
        return BigDecimal.ZERO;
    }
}
