package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.models.finance.FinanceDocumentItemRow;
import com.meldeza.pf.data.models.finance.FinanceDocumentModel;
import com.meldeza.pf.data.models.finance.FinanceDocumentRow;
import com.meldeza.pf.data.repository.IRepository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;

/**
 * Finance documents with several items (bills, and bank SMS split over several costs). Every item
 * of a saved document is booked as its own transaction, linked back through the item's tranId.
 */
public class FinDocumentPlugin extends AbsPlugin {

    /**
     * Operation code of a bank SMS whose document was split over several items.
     */
    private static final int SMS_OPERATION_MULTI_EXPENSE = 7;

    public FinDocumentPlugin(MainContentController controller) {
        super(controller);
    }

    /**
     * The repository is read on the subscribing thread, which must not be the main thread.
     */
    public Observable<FinanceDocument> getFinanceDocumentsByType(int docType) {
        return Observable.just(docType)
                .flatMap(type -> {
                    breakIfMainThread();
                    return Observable.from(mContentControllerParams.getRepository().getFinanceDocumentsByType(type));
                });
    }

    /**
     * Adds the document's account and the account's owner; both are null when the document has no
     * account.
     */
    public Single<FinanceDocumentRow> getFinanceDocumentRow(FinanceDocument financeDocument) {
        return Single.just(financeDocument)
                .map(document -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();
                    Account account = repository.getAccount(document.getAccountId());
                    return new FinanceDocumentRow(document,
                            account,
                            account != null ? repository.getPerson(account.getOwnerId()) : null);
                });
    }

    /**
     * For an unknown or null id the model holds no document and an empty item list. The item list
     * is a new modifiable list in either case.
     */
    public Single<FinanceDocumentModel> getFinanceDocumentModel(UUID documentId) {
        return Single.fromCallable(() -> {
            breakIfMainThread();
            IRepository repository = mContentControllerParams.getRepository();
            FinanceDocument document = repository.getFinanceDocument(documentId);
            List<FinanceDocumentItem> items = new ArrayList<>();
            if (document != null) {
                items.addAll(repository.getFinanceDocumentItems(document.getId()));
            }
            FinanceDocumentModel model = new FinanceDocumentModel(document, items);
            if (document != null) {
                Account account = repository.getAccount(document.getAccountId());
                new FinancePlugin(this).cfgAccountBalanceOnDate(account, mContentControllerParams.getActiveAppDate());
                model.setAccount(account);
                if (account != null) {
                    model.setAccountOwner(repository.getPerson(account.getOwnerId()));
                }
            }
            return model;
        });
    }

    /**
     * Resolves the finance item, its owner and, for cost items, the cost and its group. An item of
     * type 3 without an item id but with a cost id gets only the cost and group.
     */
    public Single<FinanceDocumentItemRow> getFinanceDocumentItemRow(FinanceDocumentItem documentItem) {
        return Single.just(documentItem)
                .map(item -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();
                    FinanceDocumentItemRow row = new FinanceDocumentItemRow(item);
                    FinanceItem financeItem = null;
                    switch (item.getItemType()) {
                        case 1:
                            financeItem = repository.getIncome(item.getItemId());
                            break;
                        case 2:
                            financeItem = repository.getAccount(item.getItemId());
                            break;
                        case 3:
                            UUID costId = item.getCostId();
                            if (item.getItemId() != null) {
                                PersonCost personCost = repository.getPersonCost(item.getItemId());
                                financeItem = personCost;
                                if (personCost != null) {
                                    costId = personCost.getCostId();
                                }
                            }
                            if (costId != null) {
                                Cost cost = repository.getCost(costId);
                                row.setCost(cost);
                                if (cost != null && cost.getCostGroupId() != null) {
                                    row.setCostGroup(repository.getCostGroupById(cost.getCostGroupId()));
                                }
                            }
                            break;
                        case 4:
                            financeItem = repository.getCredit(item.getItemId());
                            break;
                        default:
                    }
                    row.setFinanceItem(financeItem);
                    if (financeItem != null) {
                        row.setItemOwner(repository.getPerson(financeItem.getOwnerId()));
                    }
                    return row;
                });
    }

    /**
     * A new, unsaved item for the person cost, with a zero total.
     */
    public FinanceDocumentItem obtainFrom(PersonCost personCost) {
        FinanceDocumentItem item = new FinanceDocumentItem();
        item.setItemType(personCost.getItemType());
        item.setItemId(personCost.getId());
        item.setCostId(personCost.getCostId());
        item.setQty(BigDecimal.ONE);
        item.setTotal(BigDecimal.ZERO);
        return item;
    }

    /**
     * Stores a new document with its items and books a transaction for each item.
     */
    public void addMultiItemsDocument(FinanceDocument document, Set<FinanceDocumentItem> items) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            repository.addFinanceDocument(document);
            for (FinanceDocumentItem item : items) {
                item.setDocId(document.getId());
                repository.addFinanceDocumentItem(item);
            }
            bookItems(document, items);
            mContentControllerParams.FIN_DOCUMENT_OBSERVER_POOL.notifyInsertItem(document);
        });
    }

    /**
     * Stores the document, deletes the removed items together with their transactions, adds or
     * updates the current items and books or re-books a transaction for each of them.
     */
    public void updMultiItemsDocument(FinanceDocument document,
                                      Set<FinanceDocumentItem> currentItems,
                                      Set<FinanceDocumentItem> removedItems) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            TransactionModule module = new TransactionModule(this);
            repository.updFinanceDocument(document);

            // The item is deleted before its transaction, so delTransaction finds no item to
            // unlink.
            for (FinanceDocumentItem item : removedItems) {
                repository.delFinanceDocumentItem(item);
                if (item.getTranId() != null) {
                    Transaction tran = repository.getTransaction(item.getTranId());
                    if (tran != null) {
                        module.delTransaction(tran);
                    }
                }
            }

            for (FinanceDocumentItem item : currentItems) {
                item.setDocId(document.getId());
                if (item.getId() == null) {
                    repository.addFinanceDocumentItem(item);
                } else {
                    repository.updFinanceDocumentItem(item);
                }
            }
            bookItems(document, currentItems);
            mContentControllerParams.FIN_DOCUMENT_OBSERVER_POOL.notifyItemUpdate(document);
        });
    }

    /**
     * Creates or updates one transaction per item, in the document's account, currency, date and
     * direction, for the item's total. For a document made from a bank SMS the transactions are
     * marked "S" and the SMS entry becomes a completed multi-expense operation.
     */
    private void bookItems(FinanceDocument document, Set<FinanceDocumentItem> items) {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        IExchanger exchanger = mContentControllerParams.getExchanger();
        int defaultCurrency = mContentControllerParams.getDefaultCurrency();
        TransactionModule module = new TransactionModule(this);

        BankSmsEntry smsEntry = repository.findBankSmsByDocId(document.getId());

        Date date = document.getDate();
        int curId = document.getCurId();
        for (FinanceDocumentItem item : items) {
            BigDecimal amount = item.getTotal();
            Transaction tran = (item.getTranId() != null) ? repository.getTransaction(item.getTranId()) : null;
            boolean isNew = (tran == null);
            if (isNew) {
                tran = new Transaction();
                tran.setFinDocumentId(document.getId());
                if (smsEntry != null) {
                    tran.setTranType("S");
                    tran.setComment("SMS: " + smsEntry.getSender());
                }
            }
            tran.setDate(date);
            tran.setAccountId(document.getAccountId());
            tran.setParObjType(item.getItemType());
            tran.setParObjId(item.getItemId());
            tran.setDirection(document.getDirection());
            tran.setCurInId(curId);
            tran.setCurOutId(curId);
            tran.setAmountIn(amount);
            tran.setAmountOut(amount);
            tran.setAmountDefault(exchanger.convert(date, curId, defaultCurrency, amount));
            if (isNew) {
                module.addTransaction(tran);
                item.setTranId(tran.getId());
                repository.updFinanceDocumentItem(item);
            } else {
                module.updTransaction(tran);
            }
        }

        if (smsEntry != null) {
            smsEntry.setOperation(SMS_OPERATION_MULTI_EXPENSE);
            smsEntry.setCompleted();
            repository.updBankSms(smsEntry);
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(smsEntry);
        }
    }
}
