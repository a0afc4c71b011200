/*
 * Builds, stores, updates and deletes money transactions, and keeps the monthly account balances
 * and the views that depend on them in step. The create methods only assemble a draft Transaction
 * with zero amounts, a default account and matching currencies, then post it to CreateItemBus on
 * the UI thread; nothing is saved there. addTransaction, updTransaction and delTransaction write
 * to the repository while holding UPD_BALANCE_MARKER. Inside that lock they inform
 * TRANSACT_OBSERVER_POOL, extend and recalculate stored balances through FinancePlugin when a past
 * month is touched, and notify the owning module of each affected item. They then refresh the day
 * report through FeedMessagePlugin. Partner-type codes 1 to 4 stand for income, account, person
 * cost and credit throughout.
 */
package com.meldeza.pf.data.controller.modules;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.TransactionModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.delegate.CreateItemBus;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import rx.Single;

public class TransactionModule extends AbsPlugin {

    public TransactionModule(ContentControllerParams ctrParams) {
        super(ctrParams);
    }

    public TransactionModule(MainContentController mainCtrl) {
        super(mainCtrl);
    }

    public TransactionModule(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * breakIfMainThread runs inside map, at subscription time, not when the Single is built. A
     * null id emits null without a repository read.
     */
    public Single<Transaction> getTransaction(UUID id) {
        return Single.just(id)
            .map(tranId -> {

                breakIfMainThread();

                Transaction transaction;
                IRepository repo = mContentControllerParams.getRepository();
                if (tranId == null) {
                    transaction = null;
                } else {
                    transaction = repo.getTransaction(tranId);
                }
                return transaction;
            });
    }

    /**
     * Gathers what a transaction view needs: the account and its owner (either may be null), the
     * partner chosen by getParObjType, and the partner's owner. An unknown type code, or a partner
     * the repository cannot find, throws a RuntimeException, so the Single fails instead of
     * emitting a model.
     */
    public Single<TransactionModel> getTransactionViewData(Transaction transaction) {
        return Single.just(transaction)
            .map(tran -> {

                breakIfMainThread();

                IRepository repo = mContentControllerParams.getRepository();
                Account account = repo.getAccount(tran.getAccountId());
                Person accountOwner = account != null ? repo.getPerson(account.getOwnerId()) : null;
                FinanceItem objPar = null;
                switch (tran.getParObjType()) {
                    case 1:
                        objPar = repo.getIncome(tran.getParObjId());
                        break;
                    case 2:
                        objPar = repo.getAccount(tran.getParObjId());
                        break;
                    case 3:
                        objPar = repo.getPersonCost(tran.getParObjId());
                        break;
                    case 4:
                        objPar = repo.getCredit(tran.getParObjId());
                        break;
                }
                if (objPar == null) {
                    throw new RuntimeException("Для транзакции не найден объект-партнер. Проверить почему");
                }
                Person objParOwner = repo.getPerson(objPar.getOwnerId());

                TransactionModel result = new TransactionModel(tran, account, accountOwner, objPar, objParOwner);

                // Only person-cost partners carry a cost. The cost group is looked up only when
                // that cost exists.
                if (tran.getParObjType() == 3) {
                    Cost cost = repo.getCost(((PersonCost) objPar).getCostId());
                    result.setCost(cost);
                    if (cost != null) {
                        result.setCostGroup(repo.getCostGroupById(cost.getCostGroupId()));
                    }
                }

                App.SystemLog("getTransactionViewData. accountId: "
                        + (account == null ? "null" : account.getId().toString())
                        + ", objParId: " + objPar.getId().toString()
                );

                return result;
            });
    }

    /**
     * Returns the account the repository remembers for this partner and transaction type. It
     * returns null when that account is missing, is inactive on the active app date, or has hidden
     * status "D".
     */
    public Account getTransactionDefaultAccount(int parObjType, UUID parObjId, int tranType) {
        IRepository repo = mContentControllerParams.getRepository();
        Date activeDate = mContentControllerParams.getActiveAppDate();

        UUID uuid = repo.getTransactionDefaultAccount(parObjType, parObjId, tranType);
        Account account = repo.getAccount(uuid);

        // Проверяем счет

        if (Utils.isNull(account)
            || !account.isActiveOnDate(activeDate)
            | account.getHiddenStatus().equals("D")
            ) {
            // By operator precedence this reads isNull || (!active | hidden "D"). The null check
            // short-circuits first, and for a non-null account both remaining checks run.
            return null;
        }

        return account;
    }

    /**
     * Writes the value that getTransactionDefaultAccount later reads back for the same parObjType
     * and parObjId.
     */
    public void setTransactionAccountDefault(int parObjType, UUID parObjId, UUID accountId, int direction) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        repo.setTransactionDefaultAccount(parObjType, parObjId, accountId, direction);
    }

    /**
     * Expense draft: the person cost from CostModule.getOrCreatePersonCost becomes the type-3
     * partner, with transaction type 1.
     */
    public void createCostTransaction(UUID costId, UUID personId) {

        breakIfMainThread();

        Date appDate = mContentControllerParams.getActiveAppDate();
        int baseCurId = mContentControllerParams.getDefaultCurrency();
        CostModule costModule = new CostModule(me);
        PersonCost personCost = costModule.getOrCreatePersonCost(costId, personId);

        // Получить счет для транзакции

        Account account = getTransactionDefaultAccount(3, personCost.getId(), 1);
        // With no usable default account the draft has a null account id, and the account-side
        // currency falls back to the default currency, so both currency ids are always set.
        UUID accountId = Utils.isNull(account) ? null : account.getId();
        int accountCurId = Utils.isNull(account) ? baseCurId : account.getCurId();

        // Создать новую транзакцию

        Transaction tran = new Transaction(
                null,
                appDate,
                accountId,
                3,
                personCost.getId(),
                1,
                personCost.getCurId(),
                accountCurId,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO);

        // The draft has a null id and zero amounts and is not stored; it is only posted through
        // CreateItemBus on the UI thread.
        runOnUiThread(() -> CreateItemBus.send(new CreateItemBus.BusEvent(tran)));
    }

    /**
     * Income draft: partner type 1, transaction type 2. The income must exist, because its id and
     * currency are read without a null check.
     */
    public void createIncomeTransaction(UUID incomeId) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        int baseCurId = mContentControllerParams.getDefaultCurrency();
        Income income = repo.getIncome(incomeId);

        // Счет для транзакции

        Account account = getTransactionDefaultAccount(1, income.getId(), 2);
        UUID accountId = Utils.isNull(account) ? null : account.getId();
        int accountCurId = Utils.isNull(account) ? baseCurId : account.getCurId();

        // Новая транзакция

        Transaction tran = new Transaction(
                null,
                appDate,
                accountId,
                1,
                incomeId,
                2,
                accountCurId,
                income.getCurId(),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO);

        runOnUiThread(() -> CreateItemBus.send(new CreateItemBus.BusEvent(tran)));
    }

    /**
     * Transfer draft with the second account as the type-2 partner. accountId may be null, which
     * falls back to the default currency on that side, but partAccountId must resolve because its
     * currency is read directly.
     */
    public void createAccountToAccountTransaction(UUID accountId, UUID partAccountId) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        int baseCurId = mContentControllerParams.getDefaultCurrency();

        Account account = accountId != null ? repo.getAccount(accountId) : null;
        Account partAccount = repo.getAccount(partAccountId);
        int partAccountCurId = partAccount.getCurId();
        int accountCurId = Utils.isNull(account) ? baseCurId : account.getCurId();

        // Новая транзакция

        Transaction tran = new Transaction(
                null,
                appDate,
                accountId,
                2,
                partAccountId,
                1,
                partAccountCurId,
                accountCurId,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO);

        runOnUiThread(() -> CreateItemBus.send(new CreateItemBus.BusEvent(tran)));
    }

    /**
     * The currency order follows the rule used by every create method: for type 2 the account's
     * currency comes first, otherwise the partner's does. A credit in currency 5 with an account
     * in currency 3 gives (3, 5) for tranType 2 and (5, 3) for tranType 1.
     */
    public void createCreditTransaction(UUID creditId, int tranType) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        int baseCurId = mContentControllerParams.getDefaultCurrency();
        Credit credit = repo.getCredit(creditId);

        // Получить счет для транзакции

        Account account = getTransactionDefaultAccount(4, credit.getId(), tranType);
        UUID accountId = Utils.isNull(account) ? null : account.getId();
        int accountCurId = Utils.isNull(account) ? baseCurId : account.getCurId();
        int balance1CurId;
        int balance2CurId;
        if (tranType == 2) {
            balance1CurId = accountCurId;
            balance2CurId = credit.getCurId();
        } else {
            balance1CurId = credit.getCurId();
            balance2CurId = accountCurId;
        }

        // Новая транзакция

        Transaction tran = new Transaction(
                null,
                appDate,
                accountId,
                4,
                creditId,
                tranType,
                balance1CurId,
                balance2CurId,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO);

        runOnUiThread(() -> CreateItemBus.send(new CreateItemBus.BusEvent(tran)));
    }

    /**
     * Extends stored balances back to the given month when the earliest stored month is later.
     * Each missing month, up to but not including that earliest month, gets a status-"A" copy of
     * the earliest balance's currency and amount. For example, with the earliest balance in month
     * 5 holding 100, a call for month 2 of the same year adds months 2, 3 and 4 with 100 each.
     */
    private void moveMinBalanceLeftIfNeed(UUID accountId, int year, int month) {

        IRepository repo = mContentControllerParams.getRepository();
        int curId;
        BigDecimal balance;

        Date toDate = Date.create(year, month, 1);
        Date minDate = repo.getMinAccountBalanceDate(accountId);
        if (toDate.before(minDate)) {

            // Балансы счета начинаются позже месяца транзакции

            AccountBalance accBalance = repo.getAccountBalance(accountId, minDate.getYear(), minDate.getMonth());
            curId = accBalance.getCurId();
            balance = accBalance.getAmount();

            // Расширить период балансов на всю длину транзакции

            Date curDate = toDate;
            while (curDate.before(minDate)) {
                accBalance = new AccountBalance(
                        accountId,
                        curDate.getYear(),
                        curDate.getMonth(),
                        curId,
                        balance,
                        "A"
                );
                repo.addAccountBalance(accBalance);
                curDate = curDate.addMonth(1);
            }
        }
    }

    /**
     * Within the UPD_BALANCE_MARKER lock the insert, the observer notice and the balance work
     * cannot interleave with other code holding that lock. The day report is refreshed only after
     * the lock is released.
     */
    public void addTransaction(Transaction tran) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        FinancePlugin module = new FinancePlugin(me);

        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            // Добавление транзакции
            tran.setCreated(System.currentTimeMillis());
            repo.addTransaction(tran);
            mContentControllerParams.TRANSACT_OBSERVER_POOL.notifyInsertItem(tran);

            int parObjType = tran.getParObjType();
            UUID parObjId = tran.getParObjId();
            UUID accountId = tran.getAccountId();
            Date curMonthBeginDate = appDate.firstDayOfMonth();
            // A date on or after the first day of the active app month only triggers
            // notifications, and stored balances are left alone. An earlier date first extends
            // balances back to that month, then recalculates with status "U" from the following
            // month: a transaction in month 3 recalculates from month 4.
            if (tran.getDate().afterOrEqual(curMonthBeginDate)) {

                // Транзакция повлияла только на текущий период

                notifyFinanceItemWasChanged(2, accountId);
                notifyFinanceItemWasChanged(parObjType, parObjId);

            } else {

                Date fromDay = tran.getDate();
                Date fromMonth = tran.getDate().addMonth(1);
                moveMinBalanceLeftIfNeed(accountId, fromDay.getYear(), fromDay.getMonth());
                module.reCalcAccountBalancesSince(accountId, fromMonth.getYear(), fromMonth.getMonth(), "U");
                notifyFinanceItemWasChanged(2, accountId);

                // Перевод между счетами: пересчитать и второй счет
                if (parObjType == 2) {
                    moveMinBalanceLeftIfNeed(parObjId, fromDay.getYear(), fromDay.getMonth());
                    module.reCalcAccountBalancesSince(parObjId, fromMonth.getYear(), fromMonth.getMonth(), "U");
                }
                notifyFinanceItemWasChanged(parObjType, parObjId);
            }
        }

        FeedMessagePlugin feedModule = new FeedMessagePlugin(this);
        feedModule.updFinanceDayReport(tran.getDate());
    }

    /**
     * The old version is read before it is overwritten, because its account, partner and date
     * decide what must be refreshed. Unlike addTransaction, balances are recalculated even when
     * both dates lie in the current month.
     */
    public void updTransaction(Transaction tran) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        FinancePlugin module = new FinancePlugin(me);
        Transaction oldTran;

        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            // Старая транзакция
            oldTran = repo.getTransaction(tran.getId());

            // Обновление транзакции
            repo.updTransaction(tran);
            mContentControllerParams.TRANSACT_OBSERVER_POOL.notifyItemUpdate(tran, oldTran);

            // Список счетов на перерасчет
            Set<UUID> accountIds = new HashSet<>(4);
            // Using a set means an account that appears more than once, such as old and new
            // account or account and partner, is recalculated once.
            accountIds.add(oldTran.getAccountId());
            accountIds.add(tran.getAccountId());

            // Старые данные по транзакции
            int oldParObjType = oldTran.getParObjType();
            UUID oldParObjId = oldTran.getParObjId();
            if (oldParObjType == 2) {
                accountIds.add(oldParObjId);
            }

            // Новые данные по транзакции
            int newParObjType = tran.getParObjType();
            UUID newParObjId = tran.getParObjId();
            if (newParObjType == 2) {
                accountIds.add(newParObjId);
            }

            // A non-account partner is notified here. The old partner is notified only when it
            // differs in type or id, and only if it was not an account, whatever the new partner
            // is. Accounts are notified in the loop below.
            if (newParObjType != 2) {
                notifyFinanceItemWasChanged(newParObjType, newParObjId);
            }
            if (oldParObjType != 2
                    && ((oldParObjType != newParObjType) | !oldParObjId.equals(newParObjId))) {
                notifyFinanceItemWasChanged(oldParObjType, oldParObjId);
            }

            // Обработать транзакцию
            for (UUID accountId : accountIds) {

                // Every account in the set matches at least one of the tests below, so MAX_DATE
                // never reaches the recalculation. Moving a transaction from account A in month 3
                // to account B in month 5 recalculates A from month 4 and B from month 6.
                Date firstAffectDate = Date.MAX_DATE;
                boolean calcWholeAccount = (accountId.equals(tran.getAccountId()) | (newParObjType == 2 & newParObjId.equals(accountId)));
                if (calcWholeAccount) {
                    firstAffectDate = tran.getDate();
                }
                if (accountId.equals(oldTran.getAccountId()) | (oldParObjType == 2 & oldParObjId.equals(accountId))) {
                    firstAffectDate = Date.min(firstAffectDate, oldTran.getDate());
                }

                moveMinBalanceLeftIfNeed(accountId, firstAffectDate.getYear(), firstAffectDate.getMonth());
                Date calcFromDate = firstAffectDate.addMonth(1);
                module.reCalcAccountBalancesSince(accountId, calcFromDate.getYear(), calcFromDate.getMonth(), "U");

                notifyFinanceItemWasChanged(2, accountId);
            }
        }

        FeedMessagePlugin feedModule = new FeedMessagePlugin(this);
        // Both days are refreshed because the transaction may have changed day; if the date is
        // unchanged, the same day is refreshed twice.
        feedModule.updFinanceDayReport(oldTran.getDate());
        feedModule.updFinanceDayReport(tran.getDate());
    }

    /**
     * Uses the same lock and current-month rule as addTransaction, but does not extend balances
     * back first. For a past date the account is recalculated from the following month, and for a
     * transfer the partner account is too.
     */
    public void delTransaction(Transaction tran) {

        breakIfMainThread();

        IRepository repo = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        FinancePlugin module = new FinancePlugin(me);

        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {

            // Удаление транзакции
            repo.delTransaction(tran);
            mContentControllerParams.TRANSACT_OBSERVER_POOL.notifyRemoveItem(tran);

            int parObjType = tran.getParObjType();
            UUID parObjId = tran.getParObjId();
            UUID accountId = tran.getAccountId();
            Date curMonthBeginDate = appDate.firstDayOfMonth();
            if (tran.getDate().afterOrEqual(curMonthBeginDate)) {

                // Транзакция повлияла только на текущий период

                notifyFinanceItemWasChanged(2, accountId);
                notifyFinanceItemWasChanged(parObjType, parObjId);

            } else {

                Date baseDate = tran.getDate().addMonth(1);
                module.reCalcAccountBalancesSince(accountId, baseDate.getYear(), baseDate.getMonth(), "U");
                notifyFinanceItemWasChanged(2, accountId);

                if (parObjType == 2) {
                    module.reCalcAccountBalancesSince(parObjId, baseDate.getYear(), baseDate.getMonth(), "U");
                }
                notifyFinanceItemWasChanged(parObjType, parObjId);
            }
        }

        FeedMessagePlugin feedModule = new FeedMessagePlugin(this);
        feedModule.updFinanceDayReport(tran.getDate());

        // Убрать связи таблицы финансовых документов с удаленной транзакцией
        for (FinanceDocumentItem item : repo.findFinanceDocumentItemsByTran(tran.getId())) {
            // Runs after the lock is released. The document items stay stored but no longer refer
            // to the deleted transaction.
            item.setTranId(null);
            repo.updFinanceDocumentItem(item);
        }
    }

    /**
     * Any code other than 1 to 4 is ignored. A new module instance is created for each call.
     */
    public void notifyFinanceItemWasChanged(int type, UUID id) {
        switch (type) {
            case 1:
                new IncomeModule(me).reqNotifyIncomeWasChanged(id);
                break;
            case 2:
                new AccountModule(me).reqNotifyAccountWasChanged(id);
                break;
            case 3:
                new CostModule(me).reqNotifyPersonCostWasChanged(id);
                break;
            case 4:
                new CreditModule(me).reqNotifyCreditWasChanged(id);
                break;
        }
    }

    public boolean hasTransaction() {
        IRepository repo = mContentControllerParams.getRepository();
        return repo.hasTransactions();
    }

    /**
     * Unlike hasTransaction, this checks against the main thread. It loads the whole list for the
     * range and tests its size.
     */
    public boolean hasTransactionBetween(Date dateFrom, Date dateTo) {
        breakIfMainThread();
        IRepository repo = mContentControllerParams.getRepository();
        return repo.getTransactions(dateFrom, dateTo, true).size() > 0;
    }


}
