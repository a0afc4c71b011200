/*
 * MainContentController is a single entry point that routes UI requests to eight per-domain
 * modules: persons, accounts, incomes, costs, credits, transactions, calendars and settings. All
 * of them share one ContentControllerParams, which holds the context, repository, exchanger,
 * default currency and the observer pools. Read methods hand back the module's rx Observable or
 * Single unchanged. Most writes are wrapped in a Runnable and queued on the App background
 * service, with delete operations attaching UI-lock TaskParams. The create* methods run through
 * execOnBackgroundThread instead, and createCredit returns a Single. updCost coordinates the
 * repository, calendars, FinancePlugin and observer notifications itself rather than leaving that
 * to a module.
 */
package com.meldeza.pf.data.controller;

import android.content.Context;
import android.os.Looper;

import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserverPool;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.costs.CostGroupElement;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.controller.modules.PersonModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.data.tokens.CostEditToken;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.data.tokens.IncomeEditToken;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import rx.Observable;
import rx.Single;

public final class MainContentController {

    /**
     * This is the only state the controller owns. Every module receives this controller, and the
     * shared objects it reads come from here, so anything set through setRepository, setExchanger
     * or setDefaultCurrency is visible to every module at once.
     */
    private final ContentControllerParams mContentControllerParams = new ContentControllerParams();

    private final PersonModule      PERSONS;
    private final AccountModule     ACCOUNTS;
    private final IncomeModule      INCOMES;
    private final CostModule        COSTS;
    private final CreditModule      CREDITS;
    private final TransactionModule TRANSACTIONS;
    private final CalendarModule    CALENDARS;
    private final SettingsModule    SETTINGS;

    /**
     * The context is stored before any module is built, so a module constructor that reads the
     * params already sees it. The repository and exchanger are not set here; they must be supplied
     * later through setRepository and setExchanger before updCost or exchange use them.
     */
    public MainContentController(Context context) {
        mContentControllerParams.setContext(context);
        PERSONS = new PersonModule(this);
        ACCOUNTS = new AccountModule(this);
        INCOMES = new IncomeModule(this);
        COSTS = new CostModule(this);
        CREDITS = new CreditModule(this);
        TRANSACTIONS = new TransactionModule(this);
        CALENDARS = new CalendarModule(this);
        SETTINGS = new SettingsModule(this);
    }

    /**
     * Package-private, so it is reachable only from classes in com.meldeza.pf.data.controller.
     */
    ContentControllerParams getContentControllerParams() {
        return mContentControllerParams;
    }

    /**
     * The task is queued on the App-wide background service with no extra parameters. The caller
     * gets no result and no completion signal, so callers learn of changes only through the
     * observer pools.
     */
    private void doInBackground(Runnable runnable) {
        App.getInstance().doInBackground(runnable);
    }

    /**
     * This variant forwards TaskParams with the runnable; the delete methods below use it to
     * attach UI-lock parameters built from a label and a localized message.
     */
    private void doInBackground(Runnable runnable, MainBackgroundService.TaskParams params) {
        App.getInstance().doInBackground(runnable, params);
    }

    // starts a new thread when called from the main thread, otherwise runs on the calling thread
    private void execOnBackgroundThread(Runnable runnable) {
        // A Thread object is created in both branches, but only start() spawns a new thread. run()
        // executes the runnable synchronously on the current thread, so an off-main-thread caller
        // blocks until the module call finishes.
        Thread thread = new Thread(runnable);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            thread.start();
        } else {
            thread.run();
        }
    }

    /**
     * Each pool getter returns the pool held in mContentControllerParams, so every subscriber
     * registered through the controller shares the same pool. updCost, for example, sends its
     * insert and update notifications through getPersonCostObserverPool().
     */
    public ContentObserverPool<Person> getPersonObserverPool() {
        return mContentControllerParams.getPersonObserverPool();
    }

    public ContentObserverPool<CostGroup> getCostGroupObserverPool() {
        return mContentControllerParams.getCostGroupObserverPool();
    }

    public ContentObserverPool<Cost> getCostObserverPool() {
        return mContentControllerParams.getCostObserverPool();
    }

    public ContentObserverPool<PersonCost> getPersonCostObserverPool() {
        return mContentControllerParams.getPersonCostObserverPool();
    }

    public ContentObserverPool<Account> getAccountObserverPool() {
        return mContentControllerParams.getAccountObserverPool();
    }

    public ContentObserverPool<Income> getIncomeObserverPool() {
        return mContentControllerParams.getIncomeObserverPool();
    }

    public ContentObserverPool<Credit> getCreditObserverPool() {
        return mContentControllerParams.getCreditObserverPool();
    }

    public ContentObserverPool<Debtor> getDebtorObserverPool() {
        // This getter and the four below read the pool fields of ContentControllerParams directly
        // rather than through getters, but each still returns the same shared object on every
        // call.
        return mContentControllerParams.DEBTOR_OBSERVER_POOL;
    }

    public ContentObserverPool<Transaction> getTransactObserverPool() {
        return mContentControllerParams.TRANSACT_OBSERVER_POOL;
    }

    public ContentObserverPool<FeedMessage> getFeedMessageObserverPool() {
        return mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL;
    }

    public ContentObserverPool<FinanceDocument> getFinDocumentObserverPool() {
        return mContentControllerParams.FIN_DOCUMENT_OBSERVER_POOL;
    }

    public ContentObserverPool<BankSmsEntry> getBankSmsObserverPool() {
        return mContentControllerParams.BANK_SMS_OBSERVER_POOL;
    }

    public void setRepository(IRepository repository) {
        mContentControllerParams.setRepository(repository);
    }

    public void setExchanger(IExchanger exchanger) {
        mContentControllerParams.setExchanger(exchanger);
    }

    public void setDbFileV271(String dbFile) {
        mContentControllerParams.setDbFileV271(dbFile);
    }

    public int getDefaultCurrency() {
        return mContentControllerParams.getDefaultCurrency();
    }

    public void setDefaultCurrency(int currency) {
        mContentControllerParams.setDefaultCurrency(currency);
    }

    public String getUserUid() {
        return mContentControllerParams.getUserUid();
    }

    /**
     * Converts amount from currency fromCurId into currency toCurId at the given date, using the
     * exchanger last passed to setExchanger.
     */
    public BigDecimal exchange(Date date, int fromCurId, int toCurId, BigDecimal amount) {
        return mContentControllerParams.getExchanger().convert(date, fromCurId, toCurId, amount);
    }

    /**
     * This runs synchronously on the caller's thread, unlike the write methods, and returns
     * whatever SETTINGS reports.
     */
    public boolean isBaseSetupComplete() {
        return SETTINGS.isSettingsCompleted();
    }


    // person

    public Observable<Person> getPersons() {
        // Read methods do no scheduling of their own. The returned Observable or Single comes
        // straight from the module, so the subscriber or the module decides which thread the work
        // runs on.
        return PERSONS.getPersons();
    }

    public Observable<Person> getActivePersons() {
        return PERSONS.getActivePersons();
    }

    public Single<Person> getPerson(UUID personId) {
        return PERSONS.getPerson(personId);
    }

    public void addPerson(final Person person) {
        // The person reference is captured by the lambda and reaches the module only when the
        // background task runs. Changes the caller makes to the same object before then are seen
        // by the module.
        doInBackground(() -> PERSONS.addPerson(person));
    }

    public void updPerson(final Person person) {
        doInBackground(() -> PERSONS.updPerson(person));
    }

    public void setPersonPhoto(final UUID personId, final String photoUrl) {
        doInBackground(() -> PERSONS.setPersonPhoto(personId, photoUrl));
    }

    public void delPersonWhenSetup(final UUID personId) {
        // Unlike the soft and hard deletes, this one is queued without TaskParams, so no UI-lock
        // message is attached.
        doInBackground(() -> PERSONS.delPersonWhenSetup(personId));
    }

    public void delPersonSoft(final UUID personId) {
        // The alert text is resolved from the context on the calling thread before the task is
        // queued. The TaskParams label includes the person id, for example "soft delete person id:
        // " followed by the UUID.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_person);
        doInBackground(() -> PERSONS.delPersonSoft(personId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete person id: " + personId, text));
    }

    public void delPersonHard(final UUID personId) {
        // Hard delete shares the soft delete's alert text; only the label and the module method
        // differ.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_person);
        doInBackground(() -> PERSONS.delPersonHard(personId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete person id: " + personId, text));
    }

    public void setPersonUnhidden(final UUID personId) {
        doInBackground(() -> PERSONS.setPersonUnhidden(personId));
    }


    // account

    public Observable<AccountType> getAccountTypes() {
        return ACCOUNTS.getAccountTypes();
    }

    public Single<Account> getAccount(UUID accountId) {
        return ACCOUNTS.getAccount(accountId);
    }

    @Deprecated
    public void createAccount(AccountType accountType) {
        // The work runs through execOnBackgroundThread rather than the App service. accountType is
        // dereferenced inside the lambda, so a null argument fails on the thread that runs the
        // runnable, not at this call.
        execOnBackgroundThread(
                () -> ACCOUNTS.createAccount(accountType.getName(), accountType.getIconId(), accountType.getId()));
    }

    @Deprecated
    public void createAccount(String name, int iconId) {
        // Passing null as the third argument creates the account with no AccountType id attached.
        execOnBackgroundThread(() -> ACCOUNTS.createAccount(name, iconId, null));
    }

    public void addAccount(final AccountEditToken accountToken) {
        doInBackground(() -> ACCOUNTS.addAccount(accountToken));
    }

    public void updAccount(final AccountEditToken accountToken) {
        doInBackground(() -> ACCOUNTS.updAccount(accountToken));
    }

    public void delAccountWhenSetup(final UUID accountId) {
        doInBackground(() -> ACCOUNTS.delAccountWhenSetup(accountId));
    }

    public void delAccountSoft(final UUID accountId) {
        // Account deletes follow the person pattern: the localized text is fetched first, then the
        // module call is queued with UI-lock TaskParams whose label carries the account id.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_account);
        doInBackground(() -> ACCOUNTS.delAccountSoft(accountId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete account: " + accountId, text));
    }

    public void delAccountHard(final UUID accountId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_account);
        doInBackground(() -> ACCOUNTS.delAccountHard(accountId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete account: " + accountId, text));
    }

    public void setAccountHidden(final UUID accountId) {
        doInBackground(() -> ACCOUNTS.setAccountHidden(accountId));
    }

    public void setAccountUnhidden(final UUID accountId) {
        doInBackground(() -> ACCOUNTS.setAccountUnhidden(accountId));
    }


    // income

    public Observable<IncomeType> getIncomeTypes() {
        return INCOMES.getIncomeTypes();
    }

    public Single<Income> getIncome(UUID incomeId) {
        return INCOMES.getIncome(incomeId);
    }

    @Deprecated
    public void createIncome(IncomeType incomeType) {
        // These create methods share the execOnBackgroundThread behaviour of createAccount: a new
        // thread from the main thread, a blocking run from any other thread.
        execOnBackgroundThread(
                () -> INCOMES.createIncome(incomeType.getName(), incomeType.getIconId(), incomeType.getId()));
    }

    @Deprecated
    public void createIncome(String name, int iconId) {
        execOnBackgroundThread(() -> INCOMES.createIncome(name, iconId, null));
    }

    @Deprecated
    public void createIncome(String name, int iconId, UUID typeId) {
        // This overload lets the caller pass the type id explicitly; the two-argument form passes
        // null.
        execOnBackgroundThread(() -> INCOMES.createIncome(name, iconId, typeId));
    }

    public void addIncome(final IncomeEditToken incomeToken) {
        doInBackground(() -> INCOMES.addIncome(incomeToken));
    }

    public void updIncome(final IncomeEditToken incomeToken) {
        doInBackground(() -> INCOMES.updIncome(incomeToken));
    }

    public void delIncomeWhenSetup(final UUID incomeId) {
        doInBackground(() -> INCOMES.delIncomeWhenSetup(incomeId));
    }

    public void delIncomeSoft(final UUID incomeId) {
        // Income deletes resolve their alert text on the caller's thread and attach it through
        // uiLockTaskParams, as the account deletes do.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_income);
        doInBackground(() -> INCOMES.delIncomeSoft(incomeId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete income: " + incomeId, text));
    }

    public void delIncomeHard(final UUID incomeId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_income);
        doInBackground(() -> INCOMES.delIncomeHard(incomeId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete income: " + incomeId, text));
    }

    public void setIncomeHidden(final UUID incomeId) {
        doInBackground(() -> INCOMES.setIncomeHidden(incomeId));
    }

    public void setIncomeUnhidden(final UUID incomeId) {
        doInBackground(() -> INCOMES.setIncomeUnhidden(incomeId));
    }


    // cost group

    public Observable<CostGroupElement> getCostGroupElements() {
        return COSTS.getCostGroupElements();
    }

    public Single<CostGroup> getCostGroup(UUID costGroupId) {
        return COSTS.getCostGroup(costGroupId);
    }

    public void addCostGroup(CostGroupElement costGroupElement) {
        // Unlike createAccount and createIncome, cost groups are added through the App background
        // service. The element's name, icon and id are read when the task runs, not when this
        // method is called.
        doInBackground(() -> COSTS.addCostGroup(costGroupElement.getName(), costGroupElement.getIconId(),
                costGroupElement.getId()));
    }

    public void addCostGroup(String name, int iconId) {
        // A null group element id is passed when the group is not built from a predefined element.
        doInBackground(() -> COSTS.addCostGroup(name, iconId, null));
    }

    public void addCostGroup(String name, int iconId, UUID groupElementId) {
        doInBackground(() -> COSTS.addCostGroup(name, iconId, groupElementId));
    }

    public void updCostGroup(final CostGroup costGroup) {
        doInBackground(() -> COSTS.updCostGroup(costGroup));
    }

    public void delCostGroupSoft(final UUID costGroupId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_cost_group);
        // Cost group deletes attach the localized alert text and a label with the group id,
        // matching the other soft and hard deletes.
        doInBackground(() -> COSTS.delCostGroupSoft(costGroupId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete costGroup: " + costGroupId, text));
    }

    public void delCostGroupHard(final UUID costGroupId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_cost_group);
        doInBackground(() -> COSTS.delCostGroupHard(costGroupId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete costGroup: " + costGroupId, text));
    }

    public void setCostGroupHidden(final UUID costGroupId) {
        doInBackground(() -> COSTS.setCostGroupHidden(costGroupId));
    }

    public void setCostGroupUnhidden(final UUID costGroupId) {
        doInBackground(() -> COSTS.setCostGroupUnhidden(costGroupId));
    }


    // cost

    public Observable<CostElement> getCostElements(UUID costGroupId) {
        return COSTS.getCostElements(costGroupId);
    }

    public Single<Cost> getCost(UUID costId) {
        return COSTS.getCost(costId);
    }

    public void addCost(UUID costGroupId, CostElement costElement) {
        // The element's getters run inside the background task, so the element must not be changed
        // between this call and the task's execution.
        doInBackground(
                () -> COSTS.addCost(costGroupId, costElement.getName(), costElement.getIconId(), costElement.getId()));

    }

    public void addCost(UUID costGroupId, String name, int iconId) {
        doInBackground(() -> COSTS.addCost(costGroupId, name, iconId, null));
    }

    public void addCost(UUID costGroupId, String name, int iconId, UUID elementId) {
        doInBackground(() -> COSTS.addCost(costGroupId, name, iconId, elementId));
    }

    public void updCost(final CostEditToken costEditToken) {
        doInBackground(() -> {

            // One FinancePlugin is shared by every entry in this task. The active app date is read
            // when the task runs, so all entries are recalculated for the same year and month even
            // if the active date changes later.
            FinancePlugin financePlugin = new FinancePlugin(this);
            IRepository repository = mContentControllerParams.getRepository();
            Date activeAppDate = mContentControllerParams.getActiveAppDate();

            // cost
            COSTS.updCost(costEditToken.getCost());

            // person cost
            for (Map.Entry<PersonCost, Calendar> entry : costEditToken.getCalendarMap().entrySet()) {
                // Each entry pairs a PersonCost with the single Calendar edited for it. The cost
                // itself has already been updated by COSTS.updCost before this loop, inside the
                // same background task.
                PersonCost personCost = entry.getKey();
                Calendar calendar = entry.getValue();

                // A null id marks a person cost that is not yet stored; a non-null id marks one
                // that already exists in the repository.
                if (personCost.getId() == null) {

                    // compareTo is used instead of equals so that zero amounts with different
                    // scales, such as 0 and 0.00, both count as zero. A new person cost with a
                    // zero amount is skipped entirely: nothing is written, no calendar is created
                    // and no observer is notified.
                    if (calendar.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    repository.addPersonCost(personCost);
                    // The calendar is linked by the id read back from personCost after
                    // addPersonCost, so addPersonCost must come first or the calendar would get a
                    // null item id.
                    calendar.setItemId(personCost.getId());
                    CALENDARS.updOrCreateItemCalendars(personCost, ListHelper.wrap(calendar));

                    // Fact amounts are recalculated before plan amounts, both for the active year
                    // and month. The insert notification is sent only after both, so observers see
                    // the computed amounts.
                    financePlugin.cfgPersonCostFactAmountByPeriod(personCost,
                            activeAppDate.getYear(), activeAppDate.getMonth());
                    financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost,
                            activeAppDate.getYear(), activeAppDate.getMonth());

                    getPersonCostObserverPool().notifyInsertItem(personCost);

                } else {

                    // For an existing person cost, the calendar is saved before the active-date
                    // check, so it is stored whichever branch follows.
                    CALENDARS.updOrCreateItemCalendars(personCost, ListHelper.wrap(calendar));

                    if (personCost.isActiveOnDate(activeAppDate)) {

                        // A non-zero amount clears the hidden status to "". A zero amount leaves
                        // the current status unchanged, so a person cost that is already hidden
                        // stays hidden.
                        if (calendar.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                            personCost.setHiddenStatus("");
                        }
                        repository.updPersonCost(personCost);

                        financePlugin.cfgPersonCostFactAmountByPeriod(personCost,
                                activeAppDate.getYear(), activeAppDate.getMonth());
                        financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost,
                                activeAppDate.getYear(), activeAppDate.getMonth());

                        // This branch notifies observers with an update, because the person cost
                        // was already active on the active app date.
                        getPersonCostObserverPool().notifyItemUpdate(personCost);

                    } else {

                        // If the person cost is not active on the active app date, it is
                        // reactivated up to Date.MAX_DATE. Its hidden status then follows the
                        // amount: for example, an amount of 0 gives "X" and 150.00 gives "".
                        // Observers receive an insert rather than an update for this branch.
                        personCost.setActiveBy(Date.MAX_DATE);
                        personCost.setHiddenStatus(calendar.getAmount().compareTo(BigDecimal.ZERO) != 0 ? "" : "X");
                        repository.updPersonCost(personCost);

                        financePlugin.cfgPersonCostFactAmountByPeriod(personCost,
                                activeAppDate.getYear(), activeAppDate.getMonth());
                        financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost,
                                activeAppDate.getYear(), activeAppDate.getMonth());

                        getPersonCostObserverPool().notifyInsertItem(personCost);
                    }
                }
            }
        });
    }

    public void delCostSoft(final UUID costId) {
        // Cost deletes use the same UI-lock TaskParams pattern, with a label that includes the
        // cost id.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_cost);
        doInBackground(() -> COSTS.delCostSoft(costId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete cost: " + costId, text));
    }

    public void delCostHard(final UUID costId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_cost);
        doInBackground(() -> COSTS.delCostHard(costId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete cost: " + costId, text));
    }

    public void setCostHidden(final UUID costId) {
        doInBackground(() -> COSTS.setCostHidden(costId));
    }

    public void setCostUnhidden(final UUID costId) {
        doInBackground(() -> COSTS.setCostUnhidden(costId));
    }


    // person cost

    public void setPersonCostHidden(final UUID costId, final UUID personId) {
        // The person cost is identified by the pair of cost id and person id rather than by its
        // own id.
        doInBackground(() -> COSTS.setPersonCostHidden(costId, personId));
    }

    public void delPersonCostSinceActivePeriod(final UUID costId, final UUID personId) {
        // The cutoff day passed to delPersonCostAfterDay is prev() of the first day of the active
        // month. The active app date is read when the task runs, not when this method is called.
        doInBackground(() -> COSTS.delPersonCostAfterDay(costId, personId,
                mContentControllerParams.getActiveAppDate().firstDayOfMonth().prev()));
    }


    // credit

    public Observable<CreditType> getCreditTypes() {
        return CREDITS.getCreditTypes();
    }

    public Single<Credit> getCredit(UUID creditId) {
        return CREDITS.getCredit(creditId);
    }

    public Single<Credit> createCredit(CreditType creditType) {
        // Unlike the other create methods, this returns the module's Single directly with no
        // background scheduling. creditType is dereferenced right away, so a null argument fails
        // on the calling thread.
        return CREDITS.createCredit(creditType.getName(), creditType.getIconId(), creditType.getId());
    }

    public Single<Credit> createCredit(String name, int iconId) {
        // A null credit type id is passed, matching the two-argument create methods of the other
        // modules.
        return CREDITS.createCredit(name, iconId, null);
    }

    public void addCredit(final CreditEditToken creditToken) {
        doInBackground(() -> CREDITS.addCredit(creditToken));
    }

    public void updCredit(final CreditEditToken creditToken) {
        doInBackground(() -> CREDITS.updCredit(creditToken));
    }

    public void delCreditSoft(final UUID creditId) {
        // Credit deletes resolve their alert text before queuing and attach it with a label
        // containing the credit id.
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_credit);
        doInBackground(() -> CREDITS.delCreditSoft(creditId),
                MainBackgroundService.TaskParams.uiLockTaskParams("soft delete credit: " + creditId, text));
    }

    public void delCreditHard(final UUID creditId) {
        String text = mContentControllerParams.getContext().getString(R.string.system_alert_delete_credit);
        doInBackground(() -> CREDITS.delCreditHard(creditId),
                MainBackgroundService.TaskParams.uiLockTaskParams("hard delete credit: " + creditId, text));
    }

    public void setCreditHidden(final UUID creditId) {
        doInBackground(() -> CREDITS.setCreditHidden(creditId));
    }

    public void setCreditUnhidden(final UUID creditId) {
        doInBackground(() -> CREDITS.setCreditUnhidden(creditId));
    }


    // transaction

    public void createAccountToAccountTransaction(UUID fromAccountId, UUID toAccountId) {
        // Transaction creation uses execOnBackgroundThread, so a caller that is not on the main
        // thread blocks until the module returns.
        execOnBackgroundThread(() -> TRANSACTIONS.createAccountToAccountTransaction(fromAccountId, toAccountId));
    }

    public void createIncomeTransaction(UUID incomeId) {
        execOnBackgroundThread(() -> TRANSACTIONS.createIncomeTransaction(incomeId));
    }

    public void createCostTransaction(UUID costId, UUID personId) {
        execOnBackgroundThread(() -> TRANSACTIONS.createCostTransaction(costId, personId));
    }

    /**
     * tranType is passed through as given. This method does not check it.
     */
    public void createCreditTransaction(UUID creditId, int tranType) {
        execOnBackgroundThread(() -> TRANSACTIONS.createCreditTransaction(creditId, tranType));
    }

    public void addTransaction(final Transaction transaction) {
        // Add, update and delete of transactions go through the App background service and attach
        // no TaskParams, including the delete.
        doInBackground(() -> TRANSACTIONS.addTransaction(transaction));
    }

    public void updTransaction(final Transaction transaction) {
        doInBackground(() -> TRANSACTIONS.updTransaction(transaction));
    }

    public void delTransaction(final Transaction transaction) {
        doInBackground(() -> TRANSACTIONS.delTransaction(transaction));
    }

    /**
     * This is a synchronous query on the caller's thread that returns the module's answer
     * directly.
     */
    public boolean hasTransaction() {
        return TRANSACTIONS.hasTransaction();
    }

    public void check() {

    }
}
