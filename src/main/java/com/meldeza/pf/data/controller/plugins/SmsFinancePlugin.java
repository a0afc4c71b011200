/*
 * Imports bank SMS messages from the device inbox or from callers, stores them, and turns each
 * recognised message into a one-item finance document that the user later classifies and converts
 * into a transaction. Two static tables are built lazily and shared by all instances under one
 * lock: a map from SMS sender to bank id, and a map from bank id to parser. Both are replaced by
 * definitions from an XML file when AppHelper returns one. New entries pass addBankSmsInner, which
 * filters and tags them, and then tryParserBankSms, which creates and links the document. The
 * set*Operation methods rewrite the document and item, createOrUpdateTransaction builds a
 * transaction from them, and resetLoadedTemplates makes both tables rebuild on next use.
 */
package com.meldeza.pf.data.controller.plugins;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.meldeza.banksmsparser.AlfaBankSmsParser;
import com.meldeza.banksmsparser.BankSmsParser;
import com.meldeza.banksmsparser.SberbankSmsParser;
import com.meldeza.banksmsparser.TinkoffSmsParser;
import com.meldeza.banksmsparser.XmlBankParser;
import com.meldeza.common.Utils;
import com.meldeza.sws.annotation.Experimental;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.AppHelper;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankCardAccount;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.bank.BankSmsTemplate;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.bank.parsers.FakeBankSmsParser;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.models.banksms.BankSmsRow;
import com.meldeza.pf.data.repository.IRepository;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Most methods either wrap their work in doInBackground or call breakIfMainThread, so repository
 * and content-provider access happens off the main thread; direct callers of the synchronous
 * methods must already be on a worker thread.
 */
public class SmsFinancePlugin extends AbsPlugin {
    /**
     * Android SMS inbox provider queried by update; reading it needs the READ_SMS permission.
     */
    private final static Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
    private final static int INTERNAL_MESSAGE_ID = -1;

    /**
     * Bank ids: keys of bankSmsParserMap and values of the fallback sender map, so the two tables
     * meet on these strings.
     */
    private final static String FAKE_BANK = "fakebank";
    private final static String TINKOFF = "tinkoff";
    private final static String ALFA_BANK = "alfabank";
    private final static String SBERBANK = "sberbank";

    public SmsFinancePlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public SmsFinancePlugin(MainContentController controller) {
        super(controller);
    }

    public SmsFinancePlugin(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * Sender address to bank id. Null means not built yet; resetLoadedTemplates sets it back to
     * null. Read and written under the instance lock.
     */
    private static Map<String, String> bank_phones = null;
    /**
     * True once the XML parser definitions have been applied. It also becomes true when no XML
     * file exists, so the file is not re-read on every call until resetLoadedTemplates clears it.
     */
    private static boolean isInitXmlTemplate = false;
    /**
     * Single lock for bank_phones, isInitXmlTemplate and bankSmsParserMap. Java monitors are
     * reentrant, so callers that already hold it can still call the init methods.
     */
    private static final Object instance = new Object();

    /**
     * Builds the sender map only when it is null, so repeated calls cost one null check. The XML
     * file takes priority; the hard-coded table is used only when AppHelper returns no document.
     */
    static private void initBankPhonesMapLazy(Context context) {
        synchronized (instance) {
            if (bank_phones == null) {
                Document documentSms = AppHelper.getSmsXmlFile(context);
                if (documentSms != null) {
                    bank_phones = XmlBankParser.obtainBankPhoneMap(documentSms);
                } else {
                    // update compares the inbox address column to these keys with an exact string
                    // match, so each spelling a bank sends from needs its own key.
                    bank_phones = new HashMap<>();
                    bank_phones.put("Tinkoff", TINKOFF);
                    bank_phones.put(TINKOFF, TINKOFF);
                    bank_phones.put("900", SBERBANK);
                    bank_phones.put("Alfa-Bank", ALFA_BANK);
                    bank_phones.put("2265", ALFA_BANK);
                    bank_phones.put("+79037672265", ALFA_BANK);
                }
            }
        }
    }

    /**
     * Loads the system-message patterns and one parser per bank id from the XML file, at most once
     * per reset.
     */
    static private void initBankSmsTemplateLazy(Context context) {
        synchronized (instance) {
            if (isInitXmlTemplate == false) {
                Document documentSms = AppHelper.getSmsXmlFile(context);
                if (documentSms != null) {
                    // These patterns are what BankSmsParser.isSystemBankSms checks, which
                    // addBankSmsInner and tryUpdExistsSms use to reject or delete messages.
                    BankSmsParser.initSystemSms(XmlBankParser.obtainSystemSmsPatternList(documentSms));
                    // Clearing drops the four built-in parsers, so after an XML load only bank ids
                    // listed in the file have parsers.
                    bankSmsParserMap.clear();
                    for (String id : XmlBankParser.obtainBankIdList(documentSms)) {
                        bankSmsParserMap.put(id, XmlBankParser.obtain(documentSms, id));
                    }
                }
                // Set outside the null check so a missing file keeps the built-in parsers and does
                // not trigger another read.
                isInitXmlTemplate = true;
            }
        }
    }

    /**
     * Bank id to parser. Static initialisers run in source order at class load, so the four
     * built-in entries exist before any method runs. tryParserBankSms and obtainCardId look up the
     * entry's sender id here.
     */
    private static final HashMap<String, BankSmsParser> bankSmsParserMap = new HashMap<>();

    static {
        bankSmsParserMap.put(FAKE_BANK, new FakeBankSmsParser());
        bankSmsParserMap.put(TINKOFF, new TinkoffSmsParser());
        bankSmsParserMap.put(ALFA_BANK, new AlfaBankSmsParser());
        bankSmsParserMap.put(SBERBANK, new SberbankSmsParser());
    }

    /**
     * Joins the sender keys as a quoted, comma-separated list, for example keys 900 and 2265 give
     * '900','2265'. Order follows HashMap iteration and is not stable.
     */
    private String getBankSmsAddressList() {
        initBankPhonesMapLazy(mContentControllerParams.getContext());
        return "'" + TextUtils.join("','", bank_phones.keySet().toArray()) + "'";
    }

    /**
     * Assembles a display row by following the stored links: entry, then document, then account
     * and its owner, then the single document item and what it points to. Each lookup tolerates
     * null by leaving that part of the row unset. The map step checks the thread, so the Single
     * must be subscribed off the main thread.
     */
    public Single<BankSmsRow> getBankSmsRow(BankSmsEntry smsEntry) {
        return Single.just(smsEntry)
                .map(entry -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();
                    BankSmsRow smsRow = new BankSmsRow(entry);
                    FinanceDocument financeDocument = repository.getFinanceDocument(entry.getDocumentId());
                    smsRow.setFinDocument(financeDocument);
                    if (financeDocument != null) {
                        Account account = repository.getAccount(financeDocument.getAccountId());
                        smsRow.setAccount(account);
                        if (account != null) {
                            smsRow.setAccountOwner(repository.getPerson(account.getOwnerId()));
                        }
                        List<FinanceDocumentItem> itemList = repository.getFinanceDocumentItems(financeDocument.getId());
                        // Only documents with exactly one item are expanded; with zero or several
                        // items the row shows just the document and account.
                        if (itemList.size() == 1) {
                            FinanceDocumentItem item = itemList.get(0);
                            smsRow.setDocumentItem(item);
                            FinanceItem financeItem = null;
                            switch (item.getItemType()) {
                                case 2:
                                    financeItem = repository.getAccount(item.getItemId());
                                    break;
                                case 1:
                                    financeItem = repository.getIncome(item.getItemId());
                                    break;
                                case 3:
                                    // Type 3 has two shapes: an item id naming a person cost, or
                                    // no item id but a cost id. The second shape comes from
                                    // cost-only templates in tryParserBankSms.
                                    if (item.getItemId() != null) {
                                        financeItem = repository.getPersonCost(item.getItemId());
                                        if (financeItem != null) {
                                            PersonCost personCost = (PersonCost) financeItem;
                                            Cost cost = repository.getCost(personCost.getCostId());
                                            smsRow.setCost(cost);
                                            if (cost != null && cost.getCostGroupId() != null) {
                                                smsRow.setCostGroup(repository.getCostGroupById(cost.getCostGroupId()));
                                            }
                                        } else {
                                            // person cost no longer exists: unlink it and any missing transaction
                                            item.setItemId(null);
                                            if (item.getTranId() != null) {
                                                Transaction tran = repository.getTransaction(item.getTranId());
                                                if (tran == null) {
                                                    item.setTranId(null);
                                                }
                                            }
                                            repository.updFinanceDocumentItem(item);
                                        }
                                    } else if (item.getCostId() != null) {
                                        Cost cost = repository.getCost(item.getCostId());
                                        smsRow.setCost(cost);
                                        if (cost != null) {
                                            if (cost.getCostGroupId() != null) {
                                                smsRow.setCostGroup(repository.getCostGroupById(cost.getCostGroupId()));
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    financeItem = repository.getCredit(item.getItemId());
                                    break;
                                default:
                            }
                            // financeItem stays null for the cost-only form, a repaired item or an
                            // unknown type, so no item owner is looked up.
                            smsRow.setItem(financeItem);
                            if (financeItem != null) {
                                smsRow.setItemOwner(repository.getPerson(financeItem.getOwnerId()));
                            }
                        }
                    }
                    return smsRow;
                });
    }

    /**
     * Observable.just(0) with flatMap defers the repository read until subscription, so the thread
     * check applies to the subscribing thread and not to the caller.
     */
    public Observable<BankSmsEntry> getBankSmsList() {
        return Observable.just(0)
                .flatMap(dat -> {
                    breakIfMainThread();
                    return Observable.from(mContentControllerParams.getRepository().getBankSmsList());
                });
    }

    public Observable<BankSmsEntry> getBankSmsActiveList() {
        return Observable.just(0)
                .flatMap(dat -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();
                    // results are unused; the calls are made for their side effects
                    repository.getTransactions(Date.today(), Date.today(), true);
                    repository.getAllEventsBetween(Date.today(), Date.today(), true);
                    return Observable.from(repository.getBankSmsActiveList());
                });
    }

    /**
     * Parsing runs only when addBankSmsInner actually stored the entry, so a duplicate never gets
     * a second document.
     */
    public void addBankSms(BankSmsEntry bankSmsEntry) {
        doInBackground(() -> {
            if (addBankSmsInner(bankSmsEntry)) {
                tryParserBankSms(bankSmsEntry);
            }
        });
    }

    /**
     * Returns true only when the entry was stored. Both lazy tables are made ready first, because
     * the system-message check needs the XML patterns and the sender id needs the sender map.
     */
    private boolean addBankSmsInner(BankSmsEntry bankSmsEntry) {
        final Map<String, String> phones;
        // The reference is copied under the lock so a concurrent resetLoadedTemplates cannot null
        // it between initialisation and use.
        synchronized (instance) {
            initBankPhonesMapLazy(mContentControllerParams.getContext());
            phones = bank_phones;
        }
        initBankSmsTemplateLazy(mContentControllerParams.getContext());

        IRepository repository = mContentControllerParams.getRepository();
        // Rejects messages that match a system pattern and messages the repository already finds.
        // Either rejection leaves the entry unstored.
        if ((!BankSmsParser.isSystemBankSms(bankSmsEntry.getText()))
                && (repository.findBankSms(bankSmsEntry) == null)) {
            // An unmapped sender gets a null bank id; the built-in parser map holds no null key,
            // so such an entry is stored but gets no document.
            bankSmsEntry.setSenderId(phones.get(bankSmsEntry.getSender()));
            repository.addBankSms(bankSmsEntry);
            return true;
        }
        return false;
    }

    /**
     * Stamps the archive time with the current clock and notifies observers after the repository
     * update, so listeners reload the saved state.
     */
    public void archiveSms(BankSmsEntry bankSmsEntry) {
        doInBackground(() -> {
            bankSmsEntry.setArchived(System.currentTimeMillis());
            mContentControllerParams.getRepository().updBankSms(bankSmsEntry);
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(bankSmsEntry);
        });
    }

    /**
     * Synchronous re-run over all active entries, typically after templates change. Entries
     * without a document are deleted if they now match a system pattern, or else parsed again.
     * Entries whose document has no account get one from the card mapping, but only if that
     * account is active on the app's active date.
     */
    public void tryUpdExistsSms() {
        initBankSmsTemplateLazy(mContentControllerParams.getContext());
        App.SystemLog("tryUpdExistsSms");
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        List<BankSmsEntry> bankSmsEntryList = repository.getBankSmsActiveList();
        for (BankSmsEntry bankSmsEntry : bankSmsEntryList) {
            if (bankSmsEntry.getDocumentId() == null) {
                if (BankSmsParser.isSystemBankSms(bankSmsEntry.getText())) {
                    repository.delBankSms(bankSmsEntry);
                } else {
                    tryParserBankSms(bankSmsEntry);
                }
            } else {
                FinanceDocument financeDocument = repository.getFinanceDocument(bankSmsEntry.getDocumentId());
                if ((financeDocument != null) && (financeDocument.getAccountId() == null)) {
                    String cardId = obtainCardId(bankSmsEntry);
                    // A null card id is looked up as "indefinite", so a mapping saved under that
                    // card key covers messages that carry no card number.
                    BankCardAccount bankCardAccount = repository.findBankCardAccount("sms", bankSmsEntry.getSender(), Utils.ifNull(cardId, "indefinite"));
                    if (bankCardAccount != null) {
                        Account account = repository.getAccount(bankCardAccount.getAccountId());
                        if ((account != null)
                                && (account.isActiveOnDate(mContentControllerParams.getActiveAppDate()))) {
                            financeDocument.setAccountId(account.getId());
                            financeDocument.setCurId(account.getCurId());
                            repository.updFinanceDocument(financeDocument);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cold Observable: on each subscription it scans inbox messages from the last days days,
     * stores and parses those from known bank senders, emits each newly stored entry, and then
     * completes. Every step runs on the subscribing thread, which must not be the main thread.
     */
    public Observable<BankSmsEntry> update(int days) {
        @SuppressWarnings("unchecked")
        Observable<BankSmsEntry> observable = Observable.unsafeCreate(subscriber -> {
            breakIfMainThread();
            final Map<String, String> phones;
            synchronized (instance) {
                initBankPhonesMapLazy(mContentControllerParams.getContext());
                phones = bank_phones;
            }
            Cursor c = mContentControllerParams.getContext().getContentResolver().query(
                    SMS_INBOX_CONTENT_URI,
                    new String[]{"_id", "thread_id", "address", "person", "date", "body", "type"},
                    "date > ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - (days * (1000L * 60 * 60 * 24)))},
                    null
            );
            // A null cursor skips straight to onCompleted, so the caller sees an empty stream.
            if (c != null) {
                try {
                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String[] columnNames = c.getColumnNames();
                    for (int idx = 0; idx < columnNames.length; idx++) {
                        App.SystemLog("debug", "columns " + idx + ": " + columnNames[idx]);
                    }
                    // Column indexes follow the projection order: 0 _id, 1 thread_id, 2 address, 3
                    // person, 4 date, 5 body.
                    long messageId = c.getLong(0);
                    String sender = c.getString(2);
                    long timestamp = c.getLong(4);
                    String text = c.getString(5);
                    long threadId = c.getLong(1);
                    long personId = c.getLong(3);
                    // Only exact sender keys pass, so addresses missing from the map are skipped
                    // without being stored.
                    if (phones.keySet().contains(sender)) {
                        BankSmsEntry bankSmsEntry = new BankSmsEntry();
                        bankSmsEntry.setMessageId(messageId);
                        bankSmsEntry.setSender(sender);
                        bankSmsEntry.setTimestamp(timestamp);
                        bankSmsEntry.setText(text);
                        // Messages the repository already holds return false and are not emitted,
                        // so scanning an overlapping window again emits only new messages.
                        if (addBankSmsInner(bankSmsEntry)) {
                            tryParserBankSms(bankSmsEntry);
                            subscriber.onNext(bankSmsEntry);
                        }
                    }
                    c.moveToNext();
                }
                } finally {
                    // Closing in finally releases the cursor even if parsing or storage throws
                    // partway through the rows.
                    c.close();
                }
            }
            subscriber.onCompleted();
        });
        //noinspection unchecked
        return observable;
    }

    /**
     * Parses one stored entry with its bank's parser and, on a match, saves a one-item finance
     * document and links it to the entry. With no parser or no parse result nothing is written and
     * the entry stays unlinked, so tryUpdExistsSms can retry it later.
     */
    private void tryParserBankSms(BankSmsEntry bankSmsEntry) {
        breakIfMainThread();
        initBankSmsTemplateLazy(mContentControllerParams.getContext());
        IRepository repository = mContentControllerParams.getRepository();
        BankSmsParser parser;
        synchronized (instance) {
            parser = bankSmsParserMap.get(bankSmsEntry.getSenderId());
        }
        if (parser != null) {
            BankSmsParser.Result result = parser.parseSms(bankSmsEntry.getText());
            if (result != null) {
                BigDecimal total = result.getAmount();
                // Defaults before enrichment: direction -1, currency -1 and a zero rest amount.
                // The account step and the template step below overwrite direction and currency
                // only when they succeed.
                FinanceDocument financeDocument = new FinanceDocument(1);
                financeDocument.setDate(Date.valueOf(bankSmsEntry.getTimestamp()));
                financeDocument.setDirection(-1);
                financeDocument.setDetails(result.getDetails());
                financeDocument.setCurId(-1);
                financeDocument.setTotal(total);
                financeDocument.setRestAmount(BigDecimal.ZERO);
                // Card mapping is keyed by raw sender plus the parsed card id. The account is used
                // only if it loads and is active on the app's active date.
                BankCardAccount bankCardAccount = repository.findBankCardAccount("sms", bankSmsEntry.getSender(), result.getCardIdStr());
                if (bankCardAccount != null) {
                    UUID accountId = bankCardAccount.getAccountId();
                    Account account = repository.getAccount(accountId);
                    if ((account != null)
                            && (account.isActiveOnDate(mContentControllerParams.getActiveAppDate()))) {
                        financeDocument.setAccountId(accountId);
                        financeDocument.setCurId(account.getCurId());
                    }
                }
                FinanceDocumentItem item = new FinanceDocumentItem();
                // Item type -1, zero quantity and unit "?" mark an item that is not yet
                // classified; the set*Operation methods fill it in later.
                item.setItemType(-1);
                item.setTotal(total);
                item.setQty(BigDecimal.ZERO);
                item.setMeinh("?");

                // Operation stays 0 unless an expense template below is applied, which sets it to
                // 1.
                bankSmsEntry.setOperation(0);
                if (result.getType().equals("expense")) {
                    // Templates are matched on type "expense", bank id and the parsed details
                    // text.
                    List<BankSmsTemplate> bankSmsTemplateList = repository.findBankSmsTemplate("expense", bankSmsEntry.getSenderId(), result.getDetails());
                    if (bankSmsTemplateList.size() > 0) {
                        BankSmsTemplate bankSmsTemplate = null;
                        // Picks the template with the highest frequency; ties keep the first one
                        // seen. For frequencies [2, 5, 5] the second is chosen; if all are 0 or
                        // less, the loop picks none and the fallback takes the first.
                        int maxFreq = 0;
                        for (BankSmsTemplate aTemplate : bankSmsTemplateList) {
                            if (aTemplate.getFrequency() > maxFreq) {
                                maxFreq = aTemplate.getFrequency();
                                bankSmsTemplate = aTemplate;
                            }
                        }
                        if (bankSmsTemplate == null) {
                            bankSmsTemplate = bankSmsTemplateList.get(0);
                        }
                        // Applies a person-cost template only when that person cost still loads
                        // and is active on the active app date; otherwise the document stays
                        // unclassified.
                        if ((bankSmsTemplate.getItemType() == 3) & (bankSmsTemplate.getItemId() != null)) {
                            PersonCost personCost = repository.getPersonCost(bankSmsTemplate.getItemId());
                            if ((personCost != null)
                                    && (personCost.isActiveOnDate(mContentControllerParams.getActiveAppDate()))) {
                                financeDocument.setDirection(1);
                                item.setItemType(bankSmsTemplate.getItemType());
                                item.setItemId(bankSmsTemplate.getItemId());
                                item.setCostId(bankSmsTemplate.getCostId());
                                bankSmsEntry.setOperation(1);
                            }
                        } else if ((bankSmsTemplate.getItemType() == 3)
                                & (bankSmsTemplate.getItemId() == null)
                                & (bankSmsTemplate.getCostId() != null)) {
                            Cost cost = repository.getCost(bankSmsTemplate.getCostId());
                            if ((cost != null)
                                    && (cost.isActiveOnDate(mContentControllerParams.getActiveAppDate()))) {
                                financeDocument.setDirection(1);
                                item.setItemType(bankSmsTemplate.getItemType());
                                item.setItemId(bankSmsTemplate.getItemId());
                                item.setCostId(bankSmsTemplate.getCostId());
                                bankSmsEntry.setOperation(1);
                            }
                        }
                    }
                }
                // Order matters: the document is saved first, and then the item and the entry take
                // its id, so both links point at a stored document.
                repository.addFinanceDocument(financeDocument);
                item.setDocId(financeDocument.getId());
                repository.addFinanceDocumentItem(item);
                bankSmsEntry.setDocumentId(financeDocument.getId());
                repository.updBankSms(bankSmsEntry);
            }
        }
    }

    /**
     * Re-parses the text to get the card id. Returns null when the bank has no parser or the text
     * does not parse.
     */
    @Nullable
    public String obtainCardId(BankSmsEntry bankSmsEntry) {
        initBankSmsTemplateLazy(mContentControllerParams.getContext());
        BankSmsParser parser;
        synchronized (instance) {
            parser = bankSmsParserMap.get(bankSmsEntry.getSenderId());
        }
        if (parser != null) {
            BankSmsParser.Result result = parser.parseSms(bankSmsEntry.getText());
            if (Utils.notIsNull(result)) {
                return result.getCardIdStr();
            }
        }
        return null;
    }

    /**
     * Upserts the sender and card pair to point at accountId. Existing documents are unchanged;
     * the mapping takes effect in later parsing and in tryUpdExistsSms.
     */
    public void saveSmsBankCardAccount(String sender, String cardIdStr, UUID accountId) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            BankCardAccount bankCardAccount = repository.findBankCardAccount("sms", sender, cardIdStr);
            if (bankCardAccount == null) {
                bankCardAccount = new BankCardAccount("sms");
                bankCardAccount.setSender(sender);
                bankCardAccount.setCardId(cardIdStr);
                bankCardAccount.setAccountId(accountId);
                repository.addBankCardAccount(bankCardAccount);
            } else {
                bankCardAccount.setAccountId(accountId);
                repository.updBankCardAccount(bankCardAccount);
            }
        });
    }

    /**
     * Sets the document's account and takes its currency from that account. Entries without a
     * document are ignored and no notification is sent.
     */
    public void updSmsFinDocumentAccount(BankSmsEntry bankSmsEntry, Account account) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            UUID documentId = bankSmsEntry.getDocumentId();
            if (documentId != null) {
                FinanceDocument financeDocument = repository.getFinanceDocument(documentId);
                financeDocument.setAccountId(account.getId());
                financeDocument.setCurId(account.getCurId());
                repository.updFinanceDocument(financeDocument);
                mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(bankSmsEntry);
            }
        });
    }

    /**
     * Overwrites the single item's type and id and the document's direction; the item's cost id is
     * left as it was. Observers are notified whenever a document id exists, even if nothing
     * changed because the item count was not one.
     */
    public void updSmsFinDocumentItem(BankSmsEntry entry, int direction, @FinanceItem.ItemType int itemType, UUID itemId) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            UUID documentId = entry.getDocumentId();
            if (documentId != null) {
                List<FinanceDocumentItem> itemList = repository.getFinanceDocumentItems(documentId);
                if (itemList.size() == 1) {
                    FinanceDocumentItem item = itemList.get(0);
                    item.setItemType(itemType);
                    item.setItemId(itemId);
                    repository.updFinanceDocumentItem(item);
                    FinanceDocument financeDocument = repository.getFinanceDocument(documentId);
                    financeDocument.setDirection(direction);
                    repository.updFinanceDocument(financeDocument);
                }
                mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
            }
        });
    }

    /**
     * Turns a classified single-item document into a transaction. The first call creates the
     * transaction, links it through the item's tranId and marks the entry completed; later calls
     * update the same transaction's date, parties and amounts but leave its comment as first
     * written.
     */
    public void createOrUpdateTransaction(BankSmsEntry entry) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            IExchanger exchanger = mContentControllerParams.getExchanger();
            int defaultCurrency = mContentControllerParams.getDefaultCurrency();

            FinanceDocument financeDocument;
            UUID documentId = entry.getDocumentId();
            if (documentId != null) {
                financeDocument = repository.getFinanceDocument(documentId);
                List<FinanceDocumentItem> itemList = repository.getFinanceDocumentItems(documentId);
                if (itemList.size() == 1) {
                    TransactionModule module = new TransactionModule(mContentControllerParams);
                    FinanceDocumentItem item = itemList.get(0);
                    UUID accountId = financeDocument.getAccountId();
                    Date date = financeDocument.getDate();
                    // Both sides use the document currency, so amount in equals amount out; only
                    // amountDefault is converted, into the app's default currency on the document
                    // date.
                    int curId = financeDocument.getCurId();
                    int direction = financeDocument.getDirection();
                    BigDecimal amount = financeDocument.getTotal();
                    if (item.getTranId() == null) {
                        //create
                        Transaction tran = new Transaction();
                        tran.setTranType("S");
                        tran.setFinDocumentId(financeDocument.getId());
                        tran.setDate(date);
                        // For directions other than 1, 2 and 3, such as 4 from
                        // setCostBackOperation or the initial -1, cfgTranObjects sets nothing, so
                        // the transaction's account, party and direction remain as a new
                        // Transaction has them.
                        cfgTranObjects(tran, direction, accountId, item.getItemType(), item.getItemId());
                        tran.setCurInId(curId);
                        tran.setCurOutId(curId);
                        tran.setAmountIn(amount);
                        tran.setAmountOut(amount);
                        tran.setAmountDefault(exchanger.convert(date, curId, defaultCurrency, amount));
                        String comment = "SMS: " + entry.getSender();
                        // An item of type 4 with transaction direction 1, as setPayCreditOperation
                        // produces, gets the localised credit label appended, for example "SMS:
                        // sender: " followed by that label.
                        if (item.getItemType() == 4 && tran.getDirection() == 1) {
                            comment += ": " + mContentControllerParams.getContext().getString(R.string.sms_operation_type_credit_out);
                        }
                        tran.setComment(comment);
                        module.addTransaction(tran);
                        // The transaction id is read after addTransaction and then stored on the
                        // item; this link is what sends later calls to the update branch.
                        item.setTranId(tran.getId());
                        repository.updFinanceDocumentItem(item);
                        entry.setCompleted();
                        repository.updBankSms(entry);
                    } else {
                        // update
                        Transaction tran = repository.getTransaction(item.getTranId());
                        tran.setDate(date);
                        cfgTranObjects(tran, direction, accountId, item.getItemType(), item.getItemId());
                        tran.setCurInId(curId);
                        tran.setCurOutId(curId);
                        tran.setAmountIn(amount);
                        tran.setAmountOut(amount);
                        tran.setAmountDefault(exchanger.convert(date, curId, defaultCurrency, amount));
                        module.updTransaction(tran);
                    }
                }
                mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
            }
        });
    }

    /**
     * Maps document direction to transaction fields. Directions 1 and 2 keep the document account
     * as the transaction account and the item as the counterparty. Direction 3 swaps them: for an
     * inflow into account B shown on card account A, the account is B, the party is A and the
     * direction is 1.
     */
    private void cfgTranObjects(Transaction tran, int direction, UUID accountId, int objectType, UUID objectId) {
        switch (direction) {
            case 1:
                tran.setAccountId(accountId);
                tran.setParObjType(objectType);
                tran.setParObjId(objectId);
                tran.setDirection(1);
                break;
            case 2:
                tran.setAccountId(accountId);
                tran.setParObjType(objectType);
                tran.setParObjId(objectId);
                tran.setDirection(2);
                break;
            case 3:
                tran.setAccountId(objectId);
                tran.setParObjType(objectType);
                tran.setParObjId(accountId);
                tran.setDirection(1);
                break;
            default:
        }
    }

    /**
     * Returns null when the entry has no document; callers then skip only the document update.
     */
    private FinanceDocument findDocument(BankSmsEntry entry) {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        return (entry.getDocumentId() != null) ? repository.getFinanceDocument(entry.getDocumentId()) : null;
    }

    /**
     * Returns null unless the entry has a document with exactly one item.
     */
    private FinanceDocumentItem findDocumentItem(BankSmsEntry entry) {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        FinanceDocumentItem result = null;
        if (entry.getDocumentId() != null) {
            FinanceDocument financeDocument = repository.getFinanceDocument(entry.getDocumentId());
            List<FinanceDocumentItem> itemList = repository.getFinanceDocumentItems(financeDocument.getId());
            if (itemList.size() == 1) {
                result = itemList.get(0);
            }
        }
        return result;
    }


    /**
     * Classifies the message as a person's cost: direction 1, operation 1, and the item pointing
     * at the person cost from CostModule.getOrCreatePersonCost along with the cost id. The
     * document and item updates are independent, and observers are notified in every case.
     */
    public void setPersonCostOperation(BankSmsEntry entry, Cost cost, Person person) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            CostModule module = new CostModule(mContentControllerParams);
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(1);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                PersonCost personCost = module.getOrCreatePersonCost(cost.getId(), person.getId());
                item.setCostId(cost.getId());
                item.setItemType(personCost.getItemType());
                item.setItemId(personCost.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(1);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Same as setPersonCostOperation but with direction 4 and operation 8; cfgTranObjects has no
     * case for direction 4.
     */
    @Experimental
    public void setCostBackOperation(BankSmsEntry entry, Cost cost, Person person) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            CostModule module = new CostModule(mContentControllerParams);
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(4);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                PersonCost personCost = module.getOrCreatePersonCost(cost.getId(), person.getId());
                item.setCostId(cost.getId());
                item.setItemType(personCost.getItemType());
                item.setItemId(personCost.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(8);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Incoming transfer from another account: direction 3, which cfgTranObjects reverses, and
     * operation 5. The cost id is cleared so no stale cost stays on the item.
     */
    public void setAccountInOperation(BankSmsEntry entry, Account account) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(3);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                item.setCostId(null);
                item.setItemType(account.getItemType());
                item.setItemId(account.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(5);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Outgoing transfer to another account: direction 1, operation 6, with the cost id cleared.
     */
    public void setAccountOutOperation(BankSmsEntry entry, Account account) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(1);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                item.setCostId(null);
                item.setItemType(account.getItemType());
                item.setItemId(account.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(6);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Income: direction 2, operation 2, with the cost id cleared.
     */
    public void setIncomeOperation(BankSmsEntry entry, Income income) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(2);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                item.setCostId(null);
                item.setItemType(income.getItemType());
                item.setItemId(income.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(2);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Credit payment: direction 1, operation 4. If the credit's item type is 4,
     * createOrUpdateTransaction adds the credit label to the comment.
     */
    public void setPayCreditOperation(BankSmsEntry entry, Credit credit) {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            FinanceDocument financeDocument = findDocument(entry);
            if (financeDocument != null) {
                financeDocument.setDirection(1);
                repository.updFinanceDocument(financeDocument);
            }
            FinanceDocumentItem item = findDocumentItem(entry);
            if (item != null) {
                item.setCostId(null);
                item.setItemType(credit.getItemType());
                item.setItemId(credit.getId());
                repository.updFinanceDocumentItem(item);
                entry.setOperation(4);
                repository.updBankSms(entry);
            }
            mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(entry);
        });
    }

    /**
     * Archives every active entry with status 1. Each entry gets the clock time at its own update,
     * so stamps can differ slightly across the list.
     */
    public void toArchive() {
        doInBackground(() -> {
            IRepository repository = mContentControllerParams.getRepository();
            List<BankSmsEntry> smsList = repository.getBankSmsActiveList();
            for (BankSmsEntry smsEntry : smsList) {
                if (smsEntry.getStatus() == 1) {
                    smsEntry.setArchived(System.currentTimeMillis());
                    repository.updBankSms(smsEntry);
                    mContentControllerParams.BANK_SMS_OBSERVER_POOL.notifyItemUpdate(smsEntry);
                }
            }
        });
    }

    /**
     * Repository parameter key that stores when the SMS template file was last updated.
     */
    private static final String SMS_XML_LAST_UPDATE = "SMS_XML_LAST_UPDATE";

    /**
     * Returns 0 when the parameter has never been set.
     */
    public long getSmsTemplateLastUpdate() {
        return mContentControllerParams.getRepository().getLongParameter(SMS_XML_LAST_UPDATE, 0L);
    }

    public void setSmsTemplateLastUpdate(long date) {
        mContentControllerParams.getRepository().setLongParameter(SMS_XML_LAST_UPDATE, date);
    }

    /**
     * Downloads the template file on a new thread. A true result resets the cached tables so the
     * next use reloads from the new file; false keeps what is loaded. Errors reach the subscriber
     * through the Single.
     */
    public Single<Boolean> downloadSmsTemplates() {
        return Single.just("")
                .map(ignored -> AppHelper.downloadSmsXmlFile(mContentControllerParams.getContext()))
                .doOnSuccess(isDownloaded -> {
                    if (isDownloaded) {
                        resetLoadedTemplates();
                    }
                })
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Only marks the tables stale. The sender map is rebuilt on next use, while the parser map is
     * cleared and refilled only if an XML file is found then; otherwise the previously loaded
     * parsers stay.
     */
    public void resetLoadedTemplates() {
        synchronized (instance) {
            bank_phones = null;
            isInitXmlTemplate = false;
        }
    }
}
