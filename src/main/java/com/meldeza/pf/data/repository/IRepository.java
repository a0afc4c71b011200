/*
 * Declares one storage contract for parameters, persons, transactions, finance documents and their
 * items, account balances, accounts, incomes, costs and cost groups, credits, calendars and
 * events, feed messages, person costs, bank SMS entries and templates, bank card accounts and
 * debtors. Most entity kinds get add, upd and del methods taking the whole object, plus readers
 * keyed by UUID. Many readers come as overload pairs where an extra boolean named includePurged or
 * includeDeleted is added, and date-taking variants add a check date or a range. Items of several
 * kinds are addressed by an int itemType together with a UUID, which ties transactions, calendars,
 * events and default accounts to their owner. A group of methods taking a long version return
 * UpdItemEntry lists, while check, update, reset and purgeAllData take no arguments.
 */
package com.meldeza.pf.data.repository;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.UpdItemEntry;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.TransactionParameter;
import com.meldeza.pf.app.bank.BankCardAccount;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.bank.BankSmsTemplate;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedMessageParam;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public interface IRepository {

    /**
     * Takes and returns nothing and declares no checked exception, so an implementation can report
     * a problem only through an unchecked exception; the checked WrongDatabaseVersionException in
     * this package is not declared here.
     */
    void check();

    /**
     * No transaction handle is passed or returned, so a begin is matched to its commit or rollback
     * only by call order on the same repository object.
     */
    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

    /**
     * Takes raw SQL text and returns nothing; there is no parameter binding in the signature, so
     * any values must already be inside the string.
     */
    void execSQLSafe(String sql);

    /**
     * The string, int, long and Date getters each come in a pair with and without a default value;
     * getBooleanParameter has only the one-argument form, and getParameterByName returns the whole
     * Parameter object.
     */
    String getStringParameter(String name, String defaultValue);

    String getStringParameter(String name);

    int getIntParameter(String name);

    int getIntParameter(String name, int defaultValue);

    long getLongParameter(String name);

    long getLongParameter(String name, long defaultValue);

    Date getDateParameter(String name);

    Date getDateParameter(String name, Date defaultValue);

    boolean getBooleanParameter(String name);

    Parameter getParameterByName(String name);

    /**
     * Setters exist for the same five value types as the getters and return nothing, whereas
     * updParameter below returns a boolean.
     */
    void setStringParameter(String name, String value);

    void setIntParameter(String name, int value);

    void setLongParameter(String name, long value);

    void setDateParameter(String name, Date value);

    void setBooleanParameter(String name, boolean value);

    /**
     * addParameter has overloads only for a Parameter object, a String and an int, so long, Date
     * and boolean values have no addParameter form and are accepted only by the typed setters.
     */
    void addParameter(Parameter parameter);

    /**
     * Создать параметр и записать его значение
     *
     * @param name  название параметра
     * @param value значение параметра
     */
    void addParameter(String name, String value);

    void addParameter(String name, int value);

    /**
     * Each updParameter form returns a boolean, and like addParameter it accepts only a Parameter,
     * a String or an int.
     */
    boolean updParameter(Parameter parameter);

    boolean updParameter(String name, String value);

    boolean updParameter(String name, int value);

    void delParameter(String name);

    /**
     * Returns an int, while every NeedUpdEntryList method below takes its starting version as a
     * long.
     */
    int getVersion();

    void addPerson(Person person);

    void delPerson(Person person);

    Person getPerson(UUID personId);

    /**
     * The includeDeleted flag is the only difference from the one-argument form; the list readers
     * such as getActivePersons name their flag includePurged.
     */
    Person getPerson(UUID personId, boolean includeDeleted);

    Person getHeadPerson();

    void updPerson(Person person);

    void purgePersons();

    List<Person> getPersons();

    List<Person> getActivePersons(Date date);

    List<Person> getActivePersons(Date date, boolean includePurged);

    /**
     * The same getMax...Sort1 pattern returning an int exists for accounts, incomes and credits,
     * while updCostSort1 and updCostGroupSort1 set such a key directly by id.
     */
    int getMaxPersonSort1();

    void addTransaction(Transaction transaction);

    void updTransaction(Transaction transaction);

    void delTransaction(Transaction transaction);

    Transaction getTransaction(UUID transactionId);

    List<Transaction> getTransactions();

    List<Transaction> getTransactions(boolean includePurged);

    /**
     * Range overloads take startDate before endDate; nothing in the signature fixes whether either
     * bound is inclusive.
     */
    List<Transaction> getTransactions(Date startDate, Date endDate);

    List<Transaction> getTransactions(Date startDate, Date endDate, boolean includePurged);

    /**
     * These select by an int itemType alone, whereas the getFinanceItemTransactions readers below
     * also take a UUID to pick a single item.
     */
    List<Transaction> getTransactionsByItemTypeBetween(int itemType, Date startDate, Date endDate);

    List<Transaction> getTransactionsByItemTypeBetween(int itemType, Date startDate, Date endDate, boolean includePurged);

    /**
     * insFinanceDocument and addFinanceDocument take the same argument and return nothing, so only
     * the method name tells which one runs; the same ins/add pairing recurs for most entities
     * below.
     */
    void insFinanceDocument(FinanceDocument financeDocument);

    void updFinanceDocument(FinanceDocument financeDocument);

    void delFinanceDocument(FinanceDocument financeDocument);

    void addFinanceDocument(FinanceDocument financeDocument);

    /**
     * Items are changed one at a time through their own add, upd and del calls;
     * getFinanceDocumentItems lists them by the parent document UUID and
     * findFinanceDocumentItemsByTran by a transaction UUID.
     */
    void updFinanceDocumentItem(FinanceDocumentItem financeDocumentItem);

    void delFinanceDocumentItem(FinanceDocumentItem financeDocumentItem);

    void addFinanceDocumentItem(FinanceDocumentItem financeDocumentItem);

    FinanceDocument getFinanceDocument(UUID documentId);

    List<FinanceDocument> getFinanceDocuments();

    List<FinanceDocument> getFinanceDocumentsByType(int docType);

    List<FinanceDocumentItem> getFinanceDocumentItems(UUID documentId);

    List<FinanceDocumentItem> findFinanceDocumentItemsByTran(UUID transactionId);

    void addAccountBalance(AccountBalance accountBalance);

    void insAccountBalance(AccountBalance accountBalance);

    /**
     * A balance is keyed by account UUID, year and month for both get and del;
     * delAllAccountBalances takes only the account UUID.
     */
    void delAccountBalance(UUID accountId, int year, int month);

    void delAllAccountBalances(UUID accountId);

    /**
     * Unlike get and delete, this call also takes the currency id, the amount and the balance type.
     */
    void updAccountBalance(UUID accountId, int year, int month, int curId, BigDecimal amount, String type);

    AccountBalance getAccountBalance(UUID accountId, int year, int month);

    /**
     * Overloaded with and without an account UUID; getMinAccountBalanceDate exists only in the
     * per-account form.
     */
    Date getMaxAccountBalanceDate(UUID accountId);

    Date getMaxAccountBalanceDate();

    Date getMinAccountBalanceDate(UUID accountId);

    Date getFirstTransactDate();

    BigDecimal getAccountPeriodChanges(UUID accountId, Date dateFrom, Date dateTo);

    void addAccount(Account account);

    void updAccount(Account account);

    void delAccount(Account account);

    int getMaxAccountSort1();

    void addIncome(Income income);

    void updIncome(Income income);

    void delIncome(Income income);

    Income getIncome(UUID incomeId);

    Income getIncome(UUID incomeId, boolean includePurged);

    List<Income> getIncomes();

    List<Income> getIncomes(boolean includePurged);

    List<Income> getActiveIncomes(Date checkDate);

    List<Income> getPersonIncomes(UUID personId);

    void purgeIncomes();

    int getMaxIncomeSort1();

    void addCost(Cost cost);

    void updCost(Cost cost);

    void delCost(Cost cost);

    Cost getCost(UUID costId);

    Cost getCost(UUID costId, boolean includePurged);

    List<Cost> getCosts();

    List<Cost> getCosts(boolean includePurged);

    List<Cost> getActiveCosts(Date checkDate);

    void purgeCosts();

    void addCostGroup(CostGroup costGroup);

    void updCostGroup(CostGroup costGroup);

    void delCostGroup(CostGroup costGroup);

    List<CostGroup> getCostGroups();

    List<CostGroup> getCostGroups(boolean includePurged);

    List<CostGroup> getActiveCostGroups(Date checkDate);

    List<Cost> getActiveCostsByGroupId(UUID costGroupId, Date checkDate);

    List<Cost> getCostsByGroupId(UUID costGroupId);

    List<Cost> getCostsByGroupId(UUID costGroupId, boolean includePurged);

    CostGroup getCostGroupById(UUID costGroupId);

    CostGroup getCostGroupById(UUID costGroupId, boolean includePurged);

    int getMaxCreditSort1();

    void addCredit(Credit credit);

    void updCredit(Credit credit);

    void delCredit(Credit credit);

    Credit getCredit(UUID creditId);

    Credit getCredit(UUID creditId, boolean includePurged);

    List<Credit> getCredits();

    List<Credit> getPersonCredits(UUID personId);

    List<Credit> getActiveCredits(Date checkDate);

    List<Credit> getPersonActiveCredits(UUID personId, Date checkDate);

    /**
     * Event readers for a finance item identify the owner by the int itemType plus its UUID; the
     * five-argument Between form adds includeDeleted.
     */
    List<Event> getFinanceItemEventsAfter(int itemType, UUID itemId, Date date);

    List<Event> getFinanceItemEventsBetween(int itemType, UUID itemId, Date dateFrom, Date dateTo);

    List<Event> getFinanceItemEventsBetween(int itemType, UUID itemId, Date dateFrom, Date dateTo, boolean includeDeleted);

    List<Account> getPersonActiveAccounts(UUID personId, Date checkDate);

    List<Event> getCalendarEventsBetween(UUID calendarId, Date dateFrom, Date dateTo);

    List<Event> getCalendarEvents(UUID calendarId);

    /**
     * The setter puts accountId between itemId and direction, so its two UUIDs sit side by side
     * and swapping itemId and accountId still compiles.
     */
    UUID getTransactionDefaultAccount(int itemType, UUID itemId, int direction);

    void setTransactionDefaultAccount(int itemType, UUID itemId, UUID accountId, int direction);

    void addTransactionDefaultAccount(TransactionParameter transactionParameter);

    List<Calendar> getActiveCalendarsForItem(int itemType, UUID itemId);

    FeedMessage getFeedMessage(UUID uuid);

    void insFeedMessage(FeedMessage feedMessage);

    void updFeedMessage(FeedMessage feedMessage);

    void delFeedMessage(FeedMessage feedMessage);

    void addFeedMessage(FeedMessage feedMessage);

    List<FeedMessage> getActiveFeedMessages(Date checkDate);

    FeedMessage getDayReportFeedMessage(Date checkDate);

    List<FeedMessage> getActiveFeedMessagesByType(Date checkDate, int type);

    /**
     * Takes a default value like getStringParameter, while setFeedMessageParam takes none and
     * returns nothing.
     */
    String getFeedMessageParam(UUID feedMessageUuid, String paramName, String defaultValue);

    List<FeedMessageParam> getFeedMessageParams(UUID feedMessageUuid);

    void setFeedMessageParam(UUID feedMessageUuid, String paramName, String paramValue);

    PersonCost getPersonCost(UUID personCostId);

    PersonCost getPersonCost(UUID personCostId, boolean includeDeleted);

    List<PersonCost> getActivePersonCostsByCostId(UUID costId, Date checkDate);

    List<PersonCost> getActivePersonCosts(UUID personId, Date checkDate);

    List<PersonCost> getActivePersonCosts(Date checkDate);

    List<PersonCost> getPersonCosts(boolean includePurged);

    List<PersonCost> getPersonCosts();

    List<PersonCost> getPersonCostsByCostId(UUID costId);

    List<PersonCost> getPersonCostsByCostId(UUID costId, boolean includeDeleted);

    List<PersonCost> getPersonCosts(UUID personId);

    /**
     * Looks up by both cost UUID and person UUID, unlike getPersonCost, which takes the
     * PersonCost's own id.
     */
    PersonCost findPersonCost(UUID costId, UUID personId);

    void delPersonCost(PersonCost personCost);

    void addPersonCost(PersonCost personCost);

    void insPersonCost(PersonCost personCost);

    void updPersonCost(PersonCost personCost);

    /**
     * Each NeedUpdEntryList reader takes a starting version and returns UpdItemEntry wrappers
     * typed to one entity.
     */
    List<UpdItemEntry<PersonCost>> getPersonCostNeedUpdEntryList(long fromVersion);

    List<UpdItemEntry<CostGroup>> getCostGroupNeedUpdEntryList(long fromVersion);

    List<UpdItemEntry<Cost>> getCostNeedUpdEntryList(long fromVersion);

    void updCostGroupSort1(UUID costGroupId, int sort1);

    void updCostSort1(UUID costId, int sort1);

    BankSmsEntry findBankSmsByDocId(UUID financeDocumentUuid);

    BankSmsEntry findBankSmsByMessageId(long bankSmsMessageId);

    void delBankSms(BankSmsEntry bankSmsEntry);

    /**
     * Takes a whole BankSmsEntry as the search key, unlike the two finders above, which take a
     * finance document UUID and a long message id.
     */
    BankSmsEntry findBankSms(BankSmsEntry bankNotice);

    void addBankSms(BankSmsEntry bankSmsEntry);

    void updBankSms(BankSmsEntry bankSmsEntry);

    List<BankSmsEntry> getBankSmsList();

    List<BankSmsEntry> getBankSmsActiveList();

    /**
     * Returns a list, so one category, sender and SMS text combination may match several
     * templates; findBankCardAccount returns a single account.
     */
    List<BankSmsTemplate> findBankSmsTemplate(String category, String senderId,
            String smsText);

    void delBankSmsTemplate(BankSmsTemplate bankSmsTemplate);

    void addBankSmsTemplate(BankSmsTemplate bankSmsTemplate);

    void updBankSmsTemplate(BankSmsTemplate bankSmsTemplate);

    /**
     * Bulk event calls take a List<Event>; the single-event forms are delEvent, updEvent and
     * addEvent below.
     */
    void addAllEvents(List<Event> eventList);

    void delAllEvents(List<Event> eventList);

    void updAllEvents(List<Event> eventList);

    List<Event> getAllEventsBetween(Date dateFrom, Date dateTo);

    List<Event> getAllEventsBetween(Date dateFrom, Date dateTo, boolean includeDeleted);

    /**
     * Addresses calendars by calendar UUID plus a start date, whereas
     * delFinanceItemCalendarsWithEvents addresses them through the itemType and item UUID pair.
     */
    void delCalendarEventsAfter(UUID calendarUuid, Date dateFrom);

    void delEvent(Event event);

    void updEvent(Event event);

    void addEvent(Event event);

    Calendar getCalendar(UUID calendarUUID);

    List<Calendar> getCalendarsForItem(int itemType, UUID financeItemId);

    void insCalendar(Calendar calendar);

    void updCalendar(Calendar calendar);

    void addCalendar(Calendar calendar);

    List<Calendar> getCalendars(boolean includePurged);

    List<Calendar> getCalendars();

    void purgeCalendars();

    void delCalendar(Calendar calendar);

    void delFinanceItemCalendarsWithEvents(int itemType, UUID itemId);

    Account getAccount(UUID uuid);

    Account getAccount(UUID uuid, boolean includePurged);

    List<Account> getPersonAccounts(UUID personId);

    List<Account> getActiveAccounts(Date checkDate);

    List<Account> getAccounts();

    /**
     * Takes only the item pair; the After variant adds a lastPayDate argument.
     */
    void delFinanceItemTransactions(int itemType, UUID uuid);

    void delFinanceItemTransactionsAfter(int itemType, UUID uuid, Date lastPayDate);

    List<Transaction> getFinanceItemTransactionsAfter(int itemType, UUID itemId, Date date);

    List<Transaction> getFinanceItemTransactionsAfter(int itemType, UUID itemId, Date date, boolean includeDeleted);

    List<Transaction> getFinanceItemTransactions(int itemType, UUID itemId);

    List<Transaction> getFinanceItemTransactions(int itemType, UUID itemId, boolean includeDeleted);

    List<Transaction> getFinanceItemTransactionsBetween(int itemType, UUID itemId, Date dateFrom, Date dateTo);

    List<Transaction> getFinanceItemTransactionsBetween(int itemType, UUID itemId, Date dateFrom, Date dateTo, boolean includeDeleted);

    /**
     * The no-argument form takes no key at all; the overload narrows it to one item by itemType
     * and UUID.
     */
    boolean hasTransactions();

    boolean hasTransactions(int itemType, UUID itemId);

    void purgeAccounts();

    void insCredit(Credit credit);

    /**
     * purgeAllData, reset and update take no arguments and return nothing, so no result reports
     * what changed.
     */
    void purgeAllData();

    void reset();

    void update();

    void insAccount(Account account);

    void insPerson(Person person);

    void insIncome(Income income);

    void insCost(Cost cost);

    void insCostGroup(CostGroup costGroup);

    List<Income> getPersonActiveIncomes(UUID personUuid, Date checkDate);

    List<UpdItemEntry<Transaction>> getTranNeedUpdEntryList(long fromVersionId);

    List<UpdItemEntry<Income>> getPersonIncomeNeedUpdEntryList(long fromVersionId);

    List<UpdItemEntry<Credit>> getPersonCreditNeedUpdEntryList(long fromVersionId);

    List<UpdItemEntry<Person>> getPersonNeedUpdEntryList(long fromVersionId);

    List<UpdItemEntry<Event>> getCalendarEventNeedUpdEntryList(long fromVersionId);

    List<UpdItemEntry<Account>> getPersonAccountNeedUpdEntryList(long fromVersionId);

    /**
     * Debtors have ins, upd, del and add methods but no reader anywhere in this interface.
     */
    void insDebtor(Debtor debtor);

    void updDebtor(Debtor debtor);

    List<UpdItemEntry<AccountBalance>> getAccountBalanceNeedUpdEntryList(long fromVersionId);

    void updBankCardAccount(BankCardAccount bankCardAccount);

    void addBankCardAccount(BankCardAccount bankCardAccount);

    void delBankCardAccount(BankCardAccount bankCardAccount);

    /**
     * All three strings form the match key, passed in type, sender, cardId order.
     */
    BankCardAccount findBankCardAccount(String type, String sender,
            String cardId);

    void delDebtor(Debtor debtor);

    void addDebtor(Debtor debtor);

    List<UpdItemEntry<BankSmsEntry>> getBankSmsNeedUpdEntryList(long fromVersionId);
}
