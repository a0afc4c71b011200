package com.meldeza.pf.data.controller.modules;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.data.models.main.PersonAccountsModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.helpers.AccountHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Account operations over the repository: create, edit, hide, soft and hard delete, plus balance
 * recalculation and observer notification. Methods that change balances take UPD_BALANCE_MARKER.
 * Java monitors are reentrant, so a nested block on the same marker in one thread does not block.
 */
public class AccountModule extends AbsPlugin{

    public AccountModule(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public AccountModule(MainContentController contentController) {
        super(contentController);
    }

    public AccountModule(AbsPlugin parent) {
        super(parent);
    }

    public Observable<AccountType> getAccountTypes () {
        return Observable.from(AccountHelper.getInstance().getAccountTypes());
    }

    /**
     * The lookup runs inside map, so it happens on subscription, on the subscriber's thread.
     */
    public Single<Account> getAccount (UUID accountId) {

        return Single
                .just(accountId)
                .map(id -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();
                    return repository.getAccount(id);
                });
    }

    /**
     * just() captures the repository when this method is called, but the query itself runs in
     * flatMap at subscription.
     */
    public Observable<Account> getAccounts () {

        return Observable
                .just(mContentControllerParams.getRepository())
                .flatMap(
                        repository -> {
                            breakIfMainThread();
                            return Observable.from(repository.getAccounts());
                        });
    }

    /**
     * Unlike getAccounts, the repository query runs as soon as this method is called, not on
     * subscription.
     */
    private Observable<Account> getPersonAccounts (Person person) {

        IRepository repository = mContentControllerParams.getRepository();
        return Observable.from(repository.getPersonAccounts(person.getId()));
    }

    @Deprecated
    public void createAccount (
            String title
            , int iconId
            , UUID accountType) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        int defaultCurId = mContentControllerParams.getDefaultCurrency();
        UUID appPersonId = null;

        List<Person> persons = repository.getActivePersons(mContentControllerParams.getActiveAppDate());

        if (persons != null && persons.size() == 1) {
            appPersonId = persons.get(0).getId();
        }

        new Account(
                null
                , title
                , appPersonId
                , accountType
                , defaultCurId
                , iconId
                , BigDecimal.ZERO
                , 0
                , 1
                , 0);
    }

    /**
     * Adds the {@code Account} and {@code AccountBalance} from {@code AccountEditToken} to repository
     * If {@code Account} was added successfully notifies {@code AccountObservers} about it
     * @param accountEditToken {@code Account} and {@code AccountBalance} wrapper
     */
    public void addAccount (AccountEditToken accountEditToken) {

        breakIfMainThread();
        FinancePlugin financePlugin = new FinancePlugin(me);
        IRepository repository = mContentControllerParams.getRepository();
        Account account = accountEditToken.getAccount();

        // Puts the new account after all existing ones: a current maximum sort1 of 7 gives 8.
        account.setSort1(repository.getMaxAccountSort1()+1);
        repository.addAccount(account);

        /** Create and add AccountBalance for given date*/
        Date currentDate = mContentControllerParams.getActiveAppDate();
        // The opening balance is stored for the year and month of the active app date, not
        // today's. The recalculation below works from that entry.
        repository.addAccountBalance(new AccountBalance(
                account.getId()
                , currentDate.getYear()
                , currentDate.getMonth()
                , account.getCurId()
                , accountEditToken.getBalance()
                , "X"));
        /** Recalculate balances for given account*/
        financePlugin.cfgAccountBalanceOnDate(account, currentDate);

        mContentControllerParams
                .getAccountObserverPool()
                .notifyInsertItem(account);
    }

    /**
     * Updates {@code Account} and processing {@code AccountBalance} corresponding to {@code AccountEditToken}
     * If {@code Account} was updated successfully notifies {@code AccountObservers} about it
     * @param accountEditToken {@code Account} and {@code AccountBalance} wrapper
     */
    public void updAccount (AccountEditToken accountEditToken) {

        breakIfMainThread();
        FinancePlugin financePlugin = new FinancePlugin(me);
        Context ctx = mContentControllerParams.getContext();
        IRepository repository = mContentControllerParams.getRepository();

        // The lock keeps the read of the stored account, the update and the balance correction
        // from interleaving with other balance changes.
        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            /** Take modified Account from {@code AccountEditToken}*/
            Account modAccount = accountEditToken.getAccount();

            /** Get original Account from repository*/
            Account origAccount = repository.getAccount(modAccount.getId());
            // Edits are applied only if the stored account is active on this date. Otherwise
            // nothing is saved and no observer is notified.
            Date currentAppDate = mContentControllerParams.getActiveAppDate();

            /**
             * Process modification ONLY if the original Account is active on the actual {@code AppDate}
             * */
            if (origAccount.isActiveOnDate(currentAppDate)) {

                /** Update modified account*/
                repository.updAccount(modAccount);

                /** Check if Account has no corresponding transactions*/
                if (!repository.hasTransactions(modAccount.getItemType(), modAccount.getId())) {

                    /** Delete all old {@code AccountBalances}*/
                    repository.delAllAccountBalances(modAccount.getId());

                    /** Put a new {@code AccountBalance} for given {@code curDate}*/
                    repository.addAccountBalance(new AccountBalance(
                            modAccount.getId()
                            , currentAppDate.getYear()
                            , currentAppDate.getMonth()
                            , modAccount.getCurId()
                            , accountEditToken.getBalance()
                            , "X"));
                }
                /** Process modified Account balance by Transaction*/
                else {
                    // With transactions present, the balance history is kept. The difference
                    // between the balance computed on the app date and the entered balance is
                    // booked as a "CM" correction transaction. Without transactions, the history
                    // is replaced by one entry for the app date's month.
                    financePlugin.corAccountBalanceOnDateByTran(
                            modAccount
                            , currentAppDate
                            , financePlugin.getBalanceOnDate(modAccount.getId(), currentAppDate)
                            , accountEditToken.getBalance()
                            , "CM"
                            , ctx.getString(R.string.tran_system_operation_manual_correction)
                    );
                }
                /** Publish changes in {@code Account} to {@code AccountObservers}*/
                reqNotifyAccountWasChanged(modAccount.getId());
            }
        }
    }

    /**
     * Deletes a {@code Account} in SETUP mode from repository
     * @param accountId
     */
    public void delAccountWhenSetup (UUID accountId) {

        // Deletes the account and all its balances at once, with no transaction check and without
        // taking UPD_BALANCE_MARKER.
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        Account account = repository.getAccount(accountId);

        repository.delAccount(account);
        repository.delAllAccountBalances(account.getId());

        mContentControllerParams
                .getAccountObserverPool()
                .notifyRemoveItem(account);
    }

    /**
     * Closes an account. Without transactions it is removed outright. With transactions it stays
     * stored: its balance is booked to zero, it is marked "D", excluded from the balance and
     * active only up to the last day of the current month.
     */
    private void delAccountSoft (Account account) {

        breakIfMainThread();

        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {
            /** Initialise required plugins*/
            FinancePlugin financePlugin = new FinancePlugin(me);
            Context ctx = mContentControllerParams.getContext();
            /** Get the ref to local repository */
            IRepository repository = mContentControllerParams.getRepository();
            UUID accountId = account.getId();
    
            /**
             * Check if account has any corresponding transactions
             * If NOT (NO TRANSACTIONS), delete account
             * & all corresponding AccountBalance entries.
             * */
            if (!repository.hasTransactions(account.getItemType(), accountId)) {
                /** Delete a selected AccountEntry*/
                repository.delAccount(account);
                /** Delete corresponding AccountBalance*/
                repository.delAllAccountBalances(accountId);
                /** Notify AccountObserverPool about removing the item */
                mContentControllerParams
                        .getAccountObserverPool()
                        .notifyRemoveItem(account);
            }
            /**
             * In case if the selected {@code Account} HAS related {@code Transactions}
             */
            else {
                /**
                 * Get current date
                 * From this date we will start to apply changes
                 * */
                Date currentDate = mContentControllerParams.getActiveAppDate();
                /**
                 * Get a 'previous' date
                 * It is the last day of the month before the current date
                 * */
                Date prevDate = currentDate.firstDayOfMonth().prev();
                /** Get a last day of actual date*/
                Date lastDayDate = currentDate.lastDayOfMonth();
                /**
                 * Detect if {@code Account} has {@code Transaction}s after the previous date
                 * */
                List<Transaction> trans = repository.getFinanceItemTransactionsAfter(
                        2
                        , accountId
                        , prevDate
                        , true
                );
                
                /**
                 * In case the account HAS transactions after prevDate,
                 * correct the account balance to zero on the current date
                 * */
                if (!trans.isEmpty()) {
                    
                    // prevDate is the last day of the month before the app date; on day 15 of
                    // month 3 it is the last day of month 2. When transactions exist after
                    // prevDate, the zeroing correction is booked on the active app date itself.
                    financePlugin.corAccountBalanceOnDateByTran(
                            account
                            , currentDate
                            , financePlugin.getBalanceOnDate(accountId, currentDate)
                            , BigDecimal.ZERO
                            , "CCA"
                            , ctx.getString(R.string.tran_system_operation_close_account)
                    );
    
                    /**
                     * Finish account. Set activeBy to the last day of the current month
                     * */
                    account.setActiveBy(lastDayDate);
                    /**
                     *  Set hiddenStatus as Deleted
                     *  Account will not be removed.
                     *  It is just finished now
                     *  */
                    account.setHiddenStatus("D");
    
                    account.setIncludeToBalance(false);
                    repository.updAccount(account);
                    
                    // Notification comes after updAccount because notifyAccountWasChanged reloads
                    // the account from the repository. For a "D" account active on the app date,
                    // it also books any remaining nonzero balance to zero.
                    reqNotifyAccountWasChanged(account.getId());
                }
                /**
                 * In case if {@code Account} has NO {@code Transactions} after prevDate
                 * */
                else {
                    
                    // With no transactions after prevDate, the zeroing correction is booked on
                    // prevDate, in the previous month. The balance entry for the current month is
                    // then set to zero as well.
                    financePlugin.corAccountBalanceOnDateByTran(
                            account
                            , prevDate
                            , financePlugin.getBalanceOnDate(accountId, prevDate)
                            , BigDecimal.ZERO
                            , "CCA"
                            , ctx.getString(R.string.tran_system_operation_close_account)
                    );
    
                    // lastDayDate falls in the app date's month, so this writes the zero into the
                    // current month's balance entry, after the correction dated in the previous
                    // month.
                    repository.updAccountBalance(
                            accountId
                            , lastDayDate.getYear()
                            , lastDayDate.getMonth()
                            , account.getCurId()
                            , BigDecimal.ZERO
                            , "A");
    
                    /**
                     * Finish account. Set activeBy to the last day of the current month
                     * */
                    account.setActiveBy(lastDayDate);
                    /**
                     *  Set hiddenStatus as Deleted
                     *  Account will not be removed.
                     *  It is just finished now
                     *  */
                    account.setHiddenStatus("D");
    
                    account.setIncludeToBalance(false);
                    repository.updAccount(account);
                    
                    reqNotifyAccountWasChanged(account.getId());
                }
            }
        }
    }

    public void delAccountSoft (UUID accountId) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        delAccountSoft(repository.getAccount(accountId));
    }

    /**
     * Removes the account, its balances and all its transactions for good. It then recalculates
     * every other account those transactions touched and notifies the income, person-cost and
     * credit items they referred to.
     */
    private void delAccountHard (Account account) {

        breakIfMainThread();

        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            /** Initialise required plugins*/
            IncomeModule incomeModule = new IncomeModule(me);
            CostModule costModule = new CostModule(me);
            CreditModule creditModule = new CreditModule(me);

            /** Get the ref to local repository */
            IRepository repository = mContentControllerParams.getRepository();
            UUID accountId = account.getId();

            /**
             * Delete a selected Account
             * */
            repository.delAccount(account);
            /**
             * Delete a selected AccountBalance
             * */
            repository.delAllAccountBalances(accountId);
            /**
             * Notify AccountObserverPool about removing the item
             * */
            mContentControllerParams
                    .getAccountObserverPool()
                    .notifyRemoveItem(account);
            /**
             * create List of {@code Transactions} of selected {@code Account}
             * */
            if (repository.hasTransactions(2, accountId)) {
                
                // Transactions are read before delFinanceItemTransactions below. Once they are
                // deleted, the affected items and the earliest date can no longer be found.
                List<Transaction> trans = repository.getFinanceItemTransactions(2, accountId, true);
                /** Create list of AccountIds to update AccountBalances after deleting transactions */
                Set<UUID> accountsToUpdate = new HashSet<>();
                Set<UUID> incomesToUpdate = new HashSet<>();
                Set<UUID> costsToUpdate = new HashSet<>();
                Set<UUID> creditsToUpdate = new HashSet<>();
                /** Marked as MAX_DATE in order to use Date.min() with every 'new' transaction. */
                Date updFromDate = Date.MAX_DATE;
                
                /**
                 * put 'initAccountId' & 'parObjId' into List of {@code AccountIds},
                 * to update account balance after deleting corresponding transactions
                 * */
                for (Transaction tran : trans) {
                    
                    // Each transaction's own account id is collected too, and that includes the
                    // deleted account. It is removed from the set after the loop, so no
                    // recalculation runs for it. The sets also make sure each item is recalculated
                    // or notified once, however many transactions refer to it.
                    accountsToUpdate.add(tran.getAccountId());
                    /** Get a ParObjId from transaction*/
                    UUID parObjId = tran.getParObjId();
    
                    /** Check if ParObjId is Account Id*/
                    if (tran.getParObjType() == 2) {
                        accountsToUpdate.add(parObjId);
                    }
                    
                    /** Check if ParObjId is IncomeElement Id*/
                    if (tran.getParObjType() == 1) {
                        incomesToUpdate.add(parObjId);
                    }

                    /** Check if ParObjId is PersonCost Id*/
                    if (tran.getParObjType() == 3) {
                        costsToUpdate.add(parObjId);
                    }

                    /** Check if ParObjId is Credit Id*/
                    if (tran.getParObjType() == 4) {
                        creditsToUpdate.add(parObjId);
                    }
                    
                    // updFromDate ends as the earliest transaction date. Starting from MAX_DATE
                    // makes the first min() take the first transaction's date.
                    updFromDate = Date.min(updFromDate, tran.getDate());
                }
                /**
                 * Delete all {@code Transactions} of selected {@code Account}
                 * */
                repository.delFinanceItemTransactions(2, accountId);
                
                /** Remove selected {@code Account} from List of AccountIds to update balances*/
                accountsToUpdate.remove(accountId);
                /** Get the date one month after updFromDate*/
                Date currentDate = updFromDate.addMonth(1);
                
                // Recalculation starts one month after the earliest transaction date. An earliest
                // transaction in month 3 gives month 4.
                updAccountBalanceSinceAndNotify(
                        currentDate.getYear()
                        , currentDate.getMonth()
                        , accountsToUpdate);
    
                /** Iterate over {@code IncomeElements} and notify {@code IncomeObservers} about changes*/
                for (UUID incomeElemId : incomesToUpdate) {
                    incomeModule.reqNotifyIncomeWasChanged(incomeElemId);
                }
                /** Iterate over {@code PersonCosts} and notify {@code PersonCostsObservers} about changes*/
                for (UUID cost : costsToUpdate) {
                    costModule.reqNotifyPersonCostWasChanged(cost);
                }
                /** Iterate over {@code Credits} and notify {@code CreditObservers} about changes*/
                for (UUID credit : creditsToUpdate) {
                    creditModule.reqNotifyCreditWasChanged(credit);
                }
            }
        }
    }

    public void delAccountHard (UUID accountId) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        delAccountHard(repository.getAccount(accountId));
    }

    public void setAccountHidden (UUID accountId) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        setAccountHidden(repository.getAccount(accountId));
    }

    private void setAccountHidden (Account account) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        // Hiding keeps the account open with no end (activeBy MAX_DATE), marks it "X" and takes it
        // out of the total balance.
        account.setActiveBy(Date.MAX_DATE);
        account.setHiddenStatus("X");
        account.setIncludeToBalance(false);
        repository.updAccount(account);

        reqNotifyAccountWasChanged(account.getId());
    }

    public void setAccountUnhidden (UUID accountId) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        Account account = repository.getAccount(accountId);
        setAccountUnhidden(account);
    }

    private void setAccountUnhidden (Account account) {

        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        account.setActiveBy(Date.MAX_DATE);
        // Unhiding clears the status to "" and sets activeBy to MAX_DATE again, which also reopens
        // an account that had a finite activeBy.
        account.setHiddenStatus("");
        account.setIncludeToBalance(true);
        repository.updAccount(account);

        reqNotifyAccountWasChanged(account.getId());
    }

    public void reqNotifyAccountWasChanged (UUID accountId) {

        // ACCOUNT_NOTIFY_MARKER lets only one account notification, with its recalculation and day
        // report update, run at a time.
        synchronized (mContentControllerParams.ACCOUNT_NOTIFY_MARKER) {
            notifyAccountWasChanged(accountId);
        }
    }
    
    /**
     * Reconfigures the {@code Account} balance, notifies observers and updates the finance day report
     * @param accountId
     */
    private void notifyAccountWasChanged (UUID accountId) {

        // Reloads the account instead of using a caller's copy, so observers get the stored state.
        // If the account no longer exists, nothing is recalculated or sent to account observers,
        // but the finance day report is still refreshed, for Date.today() rather than the app
        // date.
        FinancePlugin finPlugin = new FinancePlugin(me);
        Context ctx = mContentControllerParams.getContext();
        IRepository repository = mContentControllerParams.getRepository();
        Date currentDate;

        Account repAccount = repository.getAccount(accountId);
        if (repAccount != null) {

            currentDate = mContentControllerParams.getActiveAppDate();
            finPlugin.cfgAccountBalanceOnDate(repAccount, currentDate);

            // A finished ("D") account still active on the app date must end at zero. Any nonzero
            // balance on that date is booked away by a "CAX" correction, and the balance is
            // configured again.
            if (repAccount.isActiveOnDate(currentDate) & repAccount.getHiddenStatus().equals("D")) {

                synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {
                    
                    BigDecimal outstandingAmount = repAccount.getCurBalance().getValue(0);
                    /* Correct Account amount by CAX transaction */
                    if (outstandingAmount.compareTo(BigDecimal.ZERO) != 0) {
                        finPlugin.corAccountBalanceOnDateByTran(
                                repAccount, currentDate, outstandingAmount, BigDecimal.ZERO, "CAX"
                                , ctx.getString(R.string.tran_system_operation_auto_correction)
                        );
                    }
                    /* Recalculate balances for given account*/
                    finPlugin.cfgAccountBalanceOnDate(repAccount, currentDate);
                }
            }
            /** Notify corresponding observers about change in {@code Account}*/
            mContentControllerParams
                    .getAccountObserverPool()
                    .notifyItemUpdate(repAccount);
        }
        /** Create a {@code FeedMessage} about Finance Day Report, where data based on Accounts changes*/
        new FeedMessagePlugin(this).updFinanceDayReport(Date.today());
    }
    
    /**
     * Update balances since given year/month for given accounts. Notify AccountObservers about changes
     * @param fpYear
     * @param fpMonth
     * @param accountId
     */
    public void updAccountBalanceSinceAndNotify (
            int fpYear
            , int fpMonth
            , Set<UUID> accountId) {

        // The lock is held across the whole loop, so the listed accounts are recalculated with no
        // other balance change in between. An empty set does nothing.
        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            FinancePlugin financePlugin = new FinancePlugin(me);

            for (UUID accId : accountId) {
                financePlugin.reCalcAccountBalancesSince(accId, fpYear, fpMonth, "A");
                reqNotifyAccountWasChanged(accId);
            }
        }
    }

    public Single<AccountGridModel> getAccountViewModel () {

        // Single.create runs this body on the subscribing thread, once per subscription. Balances
        // are configured on the same Account objects the model then holds.
        return Single.create(subscriber -> {

            breakIfMainThread();
            FinancePlugin financePlugin = new FinancePlugin(me);
            IRepository repository = mContentControllerParams.getRepository();
            Date current = mContentControllerParams.getActiveAppDate();
            /** Take a {@code List} of active {@code Persons} from repository for Current date*/
            List<Person> persons = repository.getActivePersons(current);
            /** Take a {@code List} of active {@code Accounts} from repository*/
            List<Account> accounts = repository.getActiveAccounts(current);
            /** Configure current Balance On Current date for each account*/
            for (Account acc : accounts) {
                financePlugin.cfgAccountBalanceOnDate(acc, current);
            }
            /** Produce {@code AccountGridModel} and give it into stream*/
            subscriber.onSuccess(new AccountGridModel(persons, accounts));
        });
    }

    /**
     * Read-only holder for getAccountEditModel: active non-hidden persons, the account, its owner
     * (null when unset) and whether it has transactions.
     */
    public static class AccountEditModel {

        private List<Person> persons;
        private Person owner;
        private Account account;
        private boolean hasTransactions;

        AccountEditModel(List<Person> persons, Account account, Person owner, boolean hasTransactions) {

            this.persons = persons;
            this.owner = owner;
            this.account = account;
            this.hasTransactions = hasTransactions;
        }

        public List<Person> getPersons() {
            return persons;
        }

        public Person getOwner() {
            return owner;
        }

        public Account getAccount() {
            return account;
        }

        public boolean hasTransactions() {
            return hasTransactions;
        }
    }

    /**
     * The balance is configured on the passed-in account object itself, and that object is
     * returned in the model.
     */
    public Single<AccountEditModel> getAccountEditModel (Account accountToEdit) {

        return Single.just(accountToEdit).map(account -> {

            breakIfMainThread();
            IRepository repository = mContentControllerParams.getRepository();
            Date activeAppDate = mContentControllerParams.getActiveAppDate();

            FinancePlugin financePlugin = new FinancePlugin(me);
            /** Configure {@code Account} balance for current date*/
            financePlugin.cfgAccountBalanceOnDate(account, activeAppDate);
            /** Take a {@code List} of active {@code Persons} from repository*/
            List<Person> persons = repository.getActivePersons(activeAppDate);
            /** Filter list of persons, drop out hidden persons*/
            ListFilter.removeAll(persons, Person::isHidden);
            /** Get related {@code Person}. If owner {@code == null} - return null*/
            Person owner = Utils.isNull(account.getOwnerId()) ? null : repository.getPerson(account.getOwnerId());
            /** Detect, if {@code Account} has any corresponding {@code Transactions}*/
            boolean hasTransactions = false;
            // If account has not an Id, it will not have any related transactions
            if (account.getId() != null) {
                // An account without an id cannot have transactions, so the repository is not
                // queried for it.
                hasTransactions = repository.hasTransactions(2, account.getId());
            }
            /** Give {@code AccountEditModel} into stream*/
            return new AccountEditModel(persons, account, owner, hasTransactions);
        });
    }

    /**
     * @return {@code Single} that gives into stream
     * {@code Map} of {@code Person}-{@code Account} matches
     * and prepared data in repository from {@code activeAppDate}
     */
    public Single<PersonAccountsModel> getPersonAccountModel () {

        return Single.create(subscriber -> {
            breakIfMainThread();
            IRepository repository = mContentControllerParams.getRepository();
            Date activeAppDate = mContentControllerParams.getActiveAppDate();
            breakIfMainThread();
            Map<Person, List<Account>> result = new HashMap<>();
            // Only persons with at least one account not marked "D" end up in the map. The lists
            // filtered in place are the ones returned by the repository.
            List<Person> persons = repository.getActivePersons(activeAppDate);
            FinancePlugin financePlugin = new FinancePlugin(mContentControllerParams);

            for (Person person: persons) {
                List<Account> personAccountsOnDate = repository.getPersonActiveAccounts(person.getId(), activeAppDate);

                // Filter Account of person, drop out finished accounts
                ListFilter.removeAll(personAccountsOnDate, account -> account.getHiddenStatus().equals("D"));
                if (personAccountsOnDate.size() > 0) {
                    result.put(person, personAccountsOnDate);

                    for (Account account : personAccountsOnDate) {
                        financePlugin.cfgAccountBalanceOnDate(account, activeAppDate);
                    }
                }
            }
            subscriber.onSuccess(new PersonAccountsModel(result));
        });
    }

    public Observable<Account> getActiveAccount (Date date) {

        // subscribeOn moves only the emission. getActiveAccounts runs at once, on the caller's
        // thread, when this method is called.
        return Observable
                .from(mContentControllerParams.getRepository().getActiveAccounts(date))
                .subscribeOn(Schedulers.newThread());
    }

    public Observable<Account> getActiveAccountWithBalance (Date date) {

        // The account list is read when this method is called, and balances are configured per
        // account as accounts are emitted. Accounts marked "D" are dropped only after their
        // balance has been configured.
        return Observable
                .from(mContentControllerParams.getRepository().getActiveAccounts(date))
                .map(account -> {
                    FinancePlugin financePlugin = new FinancePlugin(mContentControllerParams);
                    /*
                    * Account balance updates correspond to given date
                    * */
                    financePlugin.cfgAccountBalanceOnDate(account, date);
                    return account;
                })
                .filter(account -> !account.getHiddenStatus().equals("D"));
    }
}
