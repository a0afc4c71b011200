/*
 * Manages cost groups, costs and the per-person cost records under them: it reads them for screens
 * and dialogs, and it creates, updates, hides, soft-deletes and hard-deletes them. Every write
 * goes to the repository from mContentControllerParams and then tells the matching observer pool
 * (cost group, cost or person cost) about the change. Deletes cascade downward: a group reaches
 * its costs, and a cost reaches its person costs. At the person-cost level, calendars,
 * transactions and account balances are also cleaned up or recalculated. Read models compute each
 * person cost's fact and plan amounts for the year and month of the active app date through
 * FinancePlugin before handing the data on.
 */
package com.meldeza.pf.data.controller.modules;

import android.support.annotation.NonNull;

import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.costs.CostGroupElement;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;
import com.meldeza.pf.helpers.CostHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;

/**
 * Each public write or lookup by id has a private overload that works on the loaded entity, so the
 * cascades can reuse the entity-level logic without loading it again.
 */
public class CostModule extends AbsPlugin {

    /**
     * Created once per module instance. It is used only to delete the calendars of a person cost
     * when that person cost is removed or ended.
     */
    private CalendarModule calendarModule = new CalendarModule(me);

    public CostModule(MainContentController mainContentController) {
        super(mainContentController);
    }

    public CostModule(final ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public CostModule(final AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * Emits the static element list kept by the CostHelper singleton, not rows from the
     * repository.
     */
    public Observable<CostGroupElement> getCostGroupElements() {
        return Observable.from(CostHelper.getInstance().getCostGroupElements());
    }

    /**
     * The repository lookup sits inside map, so it runs on subscription and on the subscribing
     * thread, not when this method is called.
     */
    public Single<CostGroup> getCostGroup(final UUID id) {
        return Single.just(id)
                .map(new Func1<UUID, CostGroup>() {
                    @Override
                    public CostGroup call(final UUID id) {
                        breakIfMainThread();
                        return mContentControllerParams.getRepository().getCostGroupById(id);
                    }
                });
    }

    //region Costgroup
    public Observable<CostGroup> getActiveCostGroups(final Date activeAppDate) {
        // Unlike getCostGroup, the repository query runs as soon as this method is called, and the
        // Observable only replays the loaded list.
        return Observable.from(mContentControllerParams.getRepository().getActiveCostGroups(activeAppDate));
    }

    /**
     * The group is built with a null id and the fixed value 999, then stored. Observers are told
     * of the insert only after the repository call returns.
     */
    public void addCostGroup(String name, int iconId, UUID groupElementId) {
        breakIfMainThread();
        final IRepository repository = mContentControllerParams.getRepository();
        CostGroup newCostGroup = new CostGroup(null, name, groupElementId, iconId, 999);
        repository.addCostGroup(newCostGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyInsertItem(newCostGroup);
    }

    public void updCostGroup(CostGroup costGroup) {
        breakIfMainThread();
        mContentControllerParams.getRepository().updCostGroup(costGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyItemUpdate(costGroup);
    }

    /**
     * Loads the group by id and hands it to the entity overload. The cascade to costs and person
     * costs happens there.
     */
    public void delCostGroupSoft(UUID groupId) {
        breakIfMainThread();
        final CostGroup costGroup = mContentControllerParams.getRepository().getCostGroupById(groupId);
        delCostGroupSoft(costGroup);
    }

    private void delCostGroupSoft(CostGroup costGroup) {
        breakIfMainThread();

        final IRepository repository = mContentControllerParams.getRepository();
        Date activeAppDate = mContentControllerParams.getActiveAppDate();

        // The group stays active until the end of the active month and is then marked "D". For
        // example, an active date of 12 May gives an activeBy of 31 May.
        costGroup.setActiveBy(activeAppDate.lastDayOfMonth());
        costGroup.setHiddenStatus("D");
        repository.updCostGroup(costGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyItemUpdate(costGroup);

        // Only costs still active on the active date are soft-deleted in turn, and each of them
        // cascades to its active person costs.
        List<Cost> costs = repository.getActiveCostsByGroupId(costGroup.getId(), activeAppDate);
        for (Cost cost : costs) {
            delCostSoft(cost);
        }
    }

    public void delCostGroupHard(UUID groupId) {
        breakIfMainThread();
        final CostGroup costGroup = mContentControllerParams.getRepository().getCostGroupById(groupId);
        delCostGroupHard(costGroup);
    }

    private void delCostGroupHard(CostGroup costGroup) {
        breakIfMainThread();
        // A missing group ends the call quietly, so deleting an unknown id does nothing.
        if (costGroup == null) return;

        final IRepository repository = mContentControllerParams.getRepository();
        repository.delCostGroup(costGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyRemoveItem(costGroup);

        // Unlike the soft delete, this uses every cost of the group whatever its active range, so
        // each cost and its person costs are removed as well.
        List<Cost> costs = repository.getCostsByGroupId(costGroup.getId());
        for (Cost cost : costs) {
            delCostHard(cost);
        }
    }

    public void setCostGroupHidden(UUID costGroupId) {
        breakIfMainThread();
        final CostGroup costGroup = mContentControllerParams.getRepository().getCostGroupById(costGroupId);
        setCostGroupHidden(costGroup);
    }

    /**
     * Hiding keeps the group active with no end date and only sets status "X". Its costs are not
     * touched.
     */
    private void setCostGroupHidden(CostGroup costGroup) {
        breakIfMainThread();
        final IRepository repository = mContentControllerParams.getRepository();
        costGroup.setActiveBy(Date.MAX_DATE);
        costGroup.setHiddenStatus("X");
        repository.updCostGroup(costGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyItemUpdate(costGroup);
    }

    public void setCostGroupUnhidden(UUID costGroupId) {
        breakIfMainThread();
        final CostGroup costGroup = mContentControllerParams.getRepository().getCostGroupById(costGroupId);
        setCostGroupUnhidden(costGroup);
    }

    /**
     * Clears the status and resets activeBy to MAX_DATE. This also undoes a soft delete, because
     * the end date set by delCostGroupSoft is overwritten.
     */
    private void setCostGroupUnhidden(CostGroup costGroup) {
        breakIfMainThread();
        final IRepository repository = mContentControllerParams.getRepository();
        costGroup.setActiveBy(Date.MAX_DATE);
        costGroup.setHiddenStatus("");
        repository.updCostGroup(costGroup);
        mContentControllerParams.getCostGroupObserverPool().notifyItemUpdate(costGroup);
    }
    //endregion

    //region Cost
    public Observable<CostElement> getCostElements(UUID groupId) {
        // Another static list from CostHelper, filtered by the given group id.
        return Observable.from(CostHelper.getInstance().getCostElementsByGroup(groupId));
    }

    /**
     * The lookup runs inside map, so it happens on subscription.
     */
    public Single<Cost> getCost(final UUID costId) {
        return Single.just(costId)
                .map(new Func1<UUID, Cost>() {
                    @Override
                    public Cost call(final UUID costId) {
                        breakIfMainThread();
                        return mContentControllerParams.getRepository().getCost(costId);
                    }
                });
    }

    public Observable<Cost> getActiveCostByCostGroup(UUID costGroupId, Date activeAppDate) {
        return Observable.from(mContentControllerParams.getRepository().getActiveCostsByGroupId(costGroupId, activeAppDate));
    }

    /**
     * The new cost takes the default currency from the controller params. The group, element and
     * icon come from the caller, with a null id and the fixed value 999.
     */
    public void addCost(UUID costGroupId, String name, int iconId, UUID elementId) {
        breakIfMainThread();
        final int curId = mContentControllerParams.getDefaultCurrency();
        //TODO: Брать из настроек
        final IRepository repository = mContentControllerParams.getRepository();
        Cost newCost = new Cost(null, name, costGroupId, elementId, curId, iconId, 999);
        repository.addCost(newCost);
        mContentControllerParams.getCostObserverPool().notifyInsertItem(newCost);
    }

    public void updCost(Cost cost) {
        breakIfMainThread();
        mContentControllerParams.getRepository().updCost(cost);
        mContentControllerParams.getCostObserverPool().notifyItemUpdate(cost);
    }

    /**
     * Loads the cost by id and soft-deletes it through the entity overload.
     */
    public void delCostSoft(UUID costId) {
        breakIfMainThread();
        final Cost cost = mContentControllerParams.getRepository().getCost(costId);
        delCostSoft(cost);
    }

    private void delCostSoft(final Cost cost) {
        breakIfMainThread();

        final IRepository repository = mContentControllerParams.getRepository();
        final Date activeAppDate = mContentControllerParams.getActiveAppDate();

        // Same end-of-month rule as for groups: the cost stays visible for the rest of the active
        // month and is then marked "D".
        cost.setActiveBy(activeAppDate.lastDayOfMonth());
        cost.setHiddenStatus("D");
        repository.updCost(cost);
        mContentControllerParams.getCostObserverPool().notifyItemUpdate(cost);

        // Each person cost active on the active date goes through delPersonCostSoft, which may
        // delete it outright or only end it, depending on its transactions.
        List<PersonCost> personCosts = repository.getActivePersonCostsByCostId(cost.getId(), activeAppDate);
        for (PersonCost personCost : personCosts) {
            delPersonCostSoft(personCost);
        }
    }

    public void delCostHard(UUID costId) {
        breakIfMainThread();
        final Cost cost = mContentControllerParams.getRepository().getCost(costId);
        delCostHard(cost);
    }

    private void delCostHard(Cost cost) {
        breakIfMainThread();
        // Null-safe, so the group hard delete can pass costs straight through and an unknown id
        // does nothing.
        if (cost == null) return;

        final IRepository repository = mContentControllerParams.getRepository();
        repository.delCost(cost);
        mContentControllerParams.getCostObserverPool().notifyRemoveItem(cost);

        // Every person cost of the cost is hard-deleted, which also removes their transactions and
        // recalculates the affected account balances.
        List<PersonCost> personCosts = repository.getPersonCostsByCostId(cost.getId());
        for (PersonCost personCost : personCosts) {
            delPersonCostHard(personCost);
        }
    }

    public void setCostHidden(UUID costId) {
        breakIfMainThread();
        final Cost cost = mContentControllerParams.getRepository().getCost(costId);
        setCostHidden(cost);
    }

    /**
     * The cost stays active forever with status "X". Its person costs are left unchanged.
     */
    private void setCostHidden(Cost cost) {
        breakIfMainThread();
        final IRepository repository = mContentControllerParams.getRepository();
        cost.setActiveBy(Date.MAX_DATE);
        cost.setHiddenStatus("X");
        repository.updCost(cost);
        mContentControllerParams.getCostObserverPool().notifyItemUpdate(cost);
    }

    public void setCostUnhidden(UUID costId) {
        breakIfMainThread();
        final Cost cost = mContentControllerParams.getRepository().getCost(costId);
        setCostUnhidden(cost);
    }

    private void setCostUnhidden(Cost cost) {
        breakIfMainThread();
        final IRepository repository = mContentControllerParams.getRepository();

        // A cost soft-deleted together with its group is only made visible again if the group is
        // restored too. That is done here when both carry "D". A group hidden with "X" is left as
        // it is.
        if (cost.getHiddenStatus().equals("D")) {
            final CostGroup costGroup = repository.getCostGroupById(cost.getCostGroupId());
            if (costGroup != null && costGroup.getHiddenStatus().equals("D")) {     // Надо сделать видимой и группу, иначе не будет видно
                setCostGroupUnhidden(costGroup);
            }
        }

        cost.setActiveBy(Date.MAX_DATE);
        cost.setHiddenStatus("");
        repository.updCost(cost);
        mContentControllerParams.getCostObserverPool().notifyItemUpdate(cost);
    }
    //endregion

    //region PersonCost
    public Observable<PersonCost> getPersonCosts(UUID costId) {
        // Returns person costs of the cost whatever their active range or hidden status. The query
        // runs when this method is called.
        return Observable.from(mContentControllerParams.getRepository().getPersonCostsByCostId(costId));
    }

    public Observable<PersonCost> getActivePersonCosts(UUID costId) {
        return Observable.from(mContentControllerParams.getRepository().getPersonCostsByCostId(costId))
                .filter(new Func1<PersonCost, Boolean>() {
                    @Override
                    public Boolean call(PersonCost personCost) {
                        // The active date is read again for each item when the filter runs, so a
                        // date change between calls is picked up.
                        return personCost.isActiveOnDate(mContentControllerParams.getActiveAppDate());
                    }
                });
    }

    /**
     * The repository call runs right away on the calling thread, before anything subscribes. This
     * differs from getCost, which defers the lookup.
     */
    public Single<PersonCost> getPersonCost(final UUID personCostId) {
        return Single.just(mContentControllerParams.getRepository().getPersonCost(personCostId));
    }

    public Single<PersonCost> findPersonCost(UUID costId, UUID personId) {
        // Also evaluated when called. The emitted value is whatever findPersonCost returns for
        // this cost and person pair.
        return Single.just(mContentControllerParams.getRepository().findPersonCost(costId, personId));
    }

    /**
     * Looks the person cost up by the cost and person pair rather than by its own id.
     */
    public void setPersonCostHidden(@NonNull UUID costId, @NonNull UUID personId) {
        breakIfMainThread();

        final PersonCost personCost = mContentControllerParams.getRepository().findPersonCost(costId, personId);
        setPersonCostHidden(personCost);
    }

    public void setPersonCostHidden(UUID personCostId) {
        breakIfMainThread();

        final PersonCost personCost = mContentControllerParams.getRepository().getPersonCost(personCostId);
        setPersonCostHidden(personCost);
    }

    private void setPersonCostHidden(PersonCost personCost) {
        breakIfMainThread();
        // A missing person cost is ignored. Only the repository row changes, and no observer pool
        // is notified in this path.
        if (personCost == null) return;

        final IRepository repository = mContentControllerParams.getRepository();
        personCost.setActiveBy(Date.MAX_DATE);
        personCost.setHiddenStatus("X");
        repository.updPersonCost(personCost);
    }

    public void delPersonCostSoft(UUID personCostId) {
        breakIfMainThread();
        final PersonCost personCost = mContentControllerParams.getRepository().getPersonCost(personCostId);
        delPersonCostSoft(personCost);
    }

    /**
     * Soft delete of a single person cost. The outcome depends on whether it has any transactions,
     * checked with item type 3 and the person cost's id.
     */
    private void delPersonCostSoft(PersonCost personCost) {
        breakIfMainThread();
        if (personCost == null) return;

        IRepository repository = mContentControllerParams.getRepository();
        Date appDate = mContentControllerParams.getActiveAppDate();
        UUID personCostId = personCost.getId();

        // With no transactions at all, nothing needs to be kept for history, so the row and all
        // its calendars are removed completely.
        if (!repository.hasTransactions(3, personCostId)) {      // Проверяем по начислениям и платежам
            repository.delPersonCost(personCost);
            mContentControllerParams.getPersonCostObserverPool().notifyRemoveItem(personCost);
            calendarModule.delAllFinanceItemCalendars(3, personCostId);
        } else {
            // Two cut-off dates come from the active month. delDate is its last day, for example
            // 31 March for an active date of 14 March. activeBy is the result of prev() on the
            // first day of that month.
            Date activeBy = appDate.firstDayOfMonth().prev();
            Date delDate = appDate.lastDayOfMonth();
            // Transactions dated after activeBy decide whether the person cost must stay visible
            // in the active month.
            List<Transaction> lastTransactions = repository.getFinanceItemTransactionsAfter(3, personCostId, activeBy);

            if (!lastTransactions.isEmpty()) {
                // There are transactions after activeBy, so the record stays active to the end of
                // the month, its calendars stop after that day, and its amounts are recomputed for
                // the screen.
                personCost.setActiveBy(delDate);
                personCost.setHiddenStatus("D");
                repository.updPersonCost(personCost);
                calendarModule.delAllFinanceItemCalendarAfterDay(3, personCostId, delDate);
                reqNotifyPersonCostWasChanged(personCostId);     // Начисления по удаляемой стоимости после текущего периода есть, значит запись нужно просто скрыть
            } else {
                // The record ends at activeBy, before the active month starts, so observers get a
                // remove rather than an update.
                personCost.setActiveBy(activeBy);
                personCost.setHiddenStatus("D");
                repository.updPersonCost(personCost);
                calendarModule.delAllFinanceItemCalendarAfterDay(3, personCostId, activeBy);
                mContentControllerParams.getPersonCostObserverPool().notifyRemoveItem(personCost);  // Начислений по удаляемой стоимости после текущего периода нет, значит запись можно убрать с текущего периода
            }

            // Runs in both branches. Transactions after the last day of the active month are
            // dropped, so nothing remains beyond the new end of the record.
            repository.delFinanceItemTransactionsAfter(3, personCostId, delDate);
        }
    }

    public void delPersonCostAfterDay(@NonNull UUID costId, @NonNull UUID personId, Date afterDay) {
        breakIfMainThread();
        final PersonCost personCost = mContentControllerParams.getRepository().findPersonCost(costId, personId);
        delPersonCostAfterDay(personCost, afterDay);
    }

    /**
     * Same as the soft delete, but the caller picks the cut-off day instead of deriving it from
     * the active month.
     */
    private void delPersonCostAfterDay(PersonCost personCost, Date afterDay) {
        breakIfMainThread();
        if (personCost == null) return;

        IRepository repository = mContentControllerParams.getRepository();
        UUID personCostId = personCost.getId();

        if (!repository.hasTransactions(3, personCostId)) {      // Проверяем по начислениям и платежам
            repository.delPersonCost(personCost);
            mContentControllerParams.getPersonCostObserverPool().notifyRemoveItem(personCost);
            calendarModule.delAllFinanceItemCalendars(3, personCostId);
        } else {
            // The record ends on afterDay, and both calendars and transactions after that day are
            // removed below.
            personCost.setActiveBy(afterDay);
            personCost.setHiddenStatus("D");

            repository.updPersonCost(personCost);
            calendarModule.delAllFinanceItemCalendarAfterDay(3, personCostId, afterDay);
            // The screen shows the active month, so the notice depends on where afterDay falls.
            // Example: with an active date in June, an afterDay of 20 May comes before 1 June, so
            // the item is removed. An afterDay of 10 June keeps it and recomputes its amounts.
            if (afterDay.before(mContentControllerParams.getActiveAppDate().firstDayOfMonth())) {
                mContentControllerParams.getPersonCostObserverPool().notifyRemoveItem(personCost);
            } else {
                reqNotifyPersonCostWasChanged(personCostId);
            }
            // The transactions are deleted after the notice, so the recompute above still sees
            // transactions later than afterDay.
            repository.delFinanceItemTransactionsAfter(3, personCostId, afterDay);
        }
    }

    public void delPersonCostHard(UUID personCostId) {
        breakIfMainThread();
        final PersonCost personCost = mContentControllerParams.getRepository().getPersonCost(personCostId);
        delPersonCostHard(personCost);
    }

    /**
     * Removes the person cost, its calendars and every transaction it owns, then recalculates the
     * balances those transactions touched.
     */
    private void delPersonCostHard(PersonCost personCost) {
        breakIfMainThread();
        if (personCost == null) return;

        final IRepository repository = mContentControllerParams.getRepository();
        final UUID personCostId = personCost.getId();

        // The row is deleted before its transactions are queried, so the transaction lookup relies
        // only on the type 3 item id, not on the row.
        repository.delPersonCost(personCost);

        mContentControllerParams.getPersonCostObserverPool().notifyRemoveItem(personCost);
        calendarModule.delAllFinanceItemCalendars(3, personCostId);

        // The lock on UPD_BALANCE_MARKER keeps deleting the transactions and recalculating the
        // balances as one step against other holders of the same marker.
        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {
            if (repository.hasTransactions(3, personCostId)) {
                final List<Transaction> transactions = repository.getFinanceItemTransactions(3, personCostId);
                Set<UUID> accountIds = new HashSet<>();
                // Starts at MAX_DATE so the first transaction date always replaces it. After the
                // loop it holds the earliest date among the transactions.
                Date destBalanceDate = Date.MAX_DATE;                                                   // Дата, с которой надо перерасчитать балансы

                for (Transaction transaction : transactions) {                                         // Определяем галансы какие счетов ищенятся и с какой даты
                    accountIds.add(transaction.getAccountId());
                    destBalanceDate = Date.min(destBalanceDate, transaction.getDate());
                }
                repository.delFinanceItemTransactions(3, personCostId);

                // Recalculation starts one month after the earliest transaction. For example,
                // transactions on 10 January (account A) and 5 March (account B) give 10 February,
                // so A and B are recalculated from February onward.
                destBalanceDate = destBalanceDate.addMonth(1);
                new AccountModule(me).updAccountBalanceSinceAndNotify(destBalanceDate.getYear(), destBalanceDate.getMonth(), accountIds);
            }
        }
    }

    public void reqNotifyPersonCostWasChanged(final UUID personCostId) {
        // The lock on PERSON_COST_NOTIFY_MARKER keeps concurrent callers from recomputing and
        // notifying the same kind of change at once.
        synchronized (mContentControllerParams.PERSON_COST_NOTIFY_MARKER) {
            notifyPersonCostWasChanged(personCostId);
        }
    }

    /**
     * Reloads the person cost by id and, if it still exists, fills its fact and plan amounts for
     * the active year and month before sending an update. A deleted id produces no notice.
     */
    private void notifyPersonCostWasChanged(final UUID personCostId) {
        final PersonCost personCost = mContentControllerParams.getRepository().getPersonCost(personCostId);
        if (personCost != null) {
            final Date activeDate = mContentControllerParams.getActiveAppDate();
            final FinancePlugin financePlugin = new FinancePlugin(me);
            int year = activeDate.getYear();
            int month = activeDate.getMonth();

            financePlugin.cfgPersonCostFactAmountByPeriod(personCost, year, month);
            financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost, year, month);
            mContentControllerParams.getPersonCostObserverPool().notifyItemUpdate(personCost);
        }
    }

    public PersonCost getOrCreatePersonCost(UUID costId, UUID personId) {
        // Uses the synchronous variant, so any recompute finishes before the result is returned.
        return getOrCreatePersonCost(costId, personId, false);
    }

    /**
     * Returns the person cost for the cost and person pair, reviving it when it is inactive or
     * hidden and creating it when it is missing.
     */
    public PersonCost getOrCreatePersonCost(final UUID costId, final UUID personId, boolean inBackground) {
        breakIfMainThread();

        final IRepository repository = mContentControllerParams.getRepository();
        final Date activeAppDate = mContentControllerParams.getActiveAppDate();
        final FinancePlugin financePlugin = new FinancePlugin(me);
        final int year = activeAppDate.getYear();
        final int month = activeAppDate.getMonth();

        // An existing record has three cases: inactive on the active date, active but hidden or
        // deleted (non-empty status), or active and visible. Only the first two are written back.
        final PersonCost finalPersonCost = repository.findPersonCost(costId, personId);
        if (finalPersonCost != null) {
            // The record was outside the active range, so screens don't list it yet and the code
            // ends with an insert notice rather than an update.
            if (!finalPersonCost.isActiveOnDate(activeAppDate)) {
                finalPersonCost.setActiveBy(Date.MAX_DATE);
                finalPersonCost.setHiddenStatus("");
                repository.updPersonCost(finalPersonCost);

                // The recompute and the notice are wrapped in a Thread so the caller can choose to
                // run them in the background or inline.
                Thread asyncThread = new Thread() {
                    @Override
                    public void run() {
                        financePlugin.cfgPersonCostFactAmountByPeriod(finalPersonCost, year, month);
                        financePlugin.cfgPersonCostPlanAmountsByPeriod(finalPersonCost, year, month);
                        mContentControllerParams.getPersonCostObserverPool().notifyInsertItem(finalPersonCost);
                    }
                };

                // start() returns before the amounts are set, so with inBackground the caller gets
                // an object whose amounts are still being filled in. run() does the same work on
                // the current thread.
                if (inBackground) {
                    asyncThread.start();
                } else {
                    asyncThread.run();
                }
            } else if (!finalPersonCost.getHiddenStatus().equals("")) {
                finalPersonCost.setActiveBy(Date.MAX_DATE);
                finalPersonCost.setHiddenStatus("");
                repository.updPersonCost(finalPersonCost);

                Thread asyncThread = new Thread() {
                    @Override
                    public void run() {
                        financePlugin.cfgPersonCostFactAmountByPeriod(finalPersonCost, year, month);
                        financePlugin.cfgPersonCostPlanAmountsByPeriod(finalPersonCost, year, month);
                        mContentControllerParams.getPersonCostObserverPool().notifyItemUpdate(finalPersonCost);
                    }
                };

                if (inBackground) {
                    asyncThread.start();
                } else {
                    asyncThread.run();
                }
            }
            return finalPersonCost;
        }

        // TODO: Может исползовать именно getActiveCost, в случае удаления надо что-то делать пока все удаляется
        Cost cost = repository.getCost(costId);
        // A new person cost needs the parent cost's group and currency, so a missing cost ends the
        // call with a RuntimeException instead of creating an orphan.
        if (cost == null)
            throw new RuntimeException("Не могу создать расход для пользователя. Не найден основной расход");

        // The group and currency are copied from the cost. The id is null when passed to the
        // constructor.
        PersonCost newPersonCost = new PersonCost(null, cost.getId(), cost.getCostGroupId(), personId, cost.getCurId());
        repository.addPersonCost(newPersonCost);

        newPersonCost.setFactAmount(Amount.ZERO);        // У новой стоимости начисления и планы нулевые
        newPersonCost.setPlanAmounts(Amount.ZERO, Amount.ZERO);

        mContentControllerParams.getPersonCostObserverPool().notifyInsertItem(newPersonCost);

        return newPersonCost;
    }

    //endregion

    public Single<CostGridModel> getCostViewModel() {
        // Built with Single.create, so all loading happens on subscription. The result is
        // delivered through onSuccess only after every person cost has its amounts filled in.
        return Single.create(new Single.OnSubscribe<CostGridModel>() {
            @Override
            public void call(final SingleSubscriber<? super CostGridModel> singleSubscriber) {
                breakIfMainThread();

                FinancePlugin financePlugin = new FinancePlugin(me);
                final IRepository repository = mContentControllerParams.getRepository();
                Date activeAppDate = mContentControllerParams.getActiveAppDate();
                int year = activeAppDate.getYear();
                int month = activeAppDate.getMonth();

                final List<Person> persons = repository.getActivePersons(activeAppDate);
                final List<CostGroup> costGroups = repository.getActiveCostGroups(activeAppDate);
                final List<Cost> costs = repository.getActiveCosts(activeAppDate);
                // TODO: Переделать на один запрос, возвращающий все активные стоимости с категориями в выбранный период, но не за весь месяц
                final List<PersonCost> personCosts = repository.getActivePersonCosts(activeAppDate);

                // Each active person cost gets its fact amount and plan amounts for the active
                // year and month before the grid model is built. The cost grows with the number of
                // person costs.
                for (PersonCost personCost : personCosts) {
                    financePlugin.cfgPersonCostFactAmountByPeriod(personCost, year, month);
                    financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost, year, month);
                }

                singleSubscriber.onSuccess(new CostGridModel(costGroups, costs, persons, personCosts));
            }
        });
    }

    /**
     * Builds the second-level grid for one group: the group, its active costs and the active
     * person costs of those costs, all judged by the active app date.
     */
    public Single<CostGridLevel2Model> getCostViewLevel2Model(UUID costGroupId) {
        return Single.just(costGroupId).map(new Func1<UUID, CostGridLevel2Model>() {
            @Override
            public CostGridLevel2Model call(UUID costGroupId) {
                breakIfMainThread();

                FinancePlugin financePlugin = new FinancePlugin(me);
                final IRepository repository = mContentControllerParams.getRepository();
                Date activeAppDate = mContentControllerParams.getActiveAppDate();
                int year = activeAppDate.getYear();
                int month = activeAppDate.getMonth();

                final CostGroup costGroup = repository.getCostGroupById(costGroupId);
                final List<Cost> costs = repository.getActiveCostsByGroupId(costGroupId, activeAppDate);
                final List<PersonCost> personCosts = new ArrayList<>();

                // One repository query per cost gathers the active person costs into a single flat
                // list.
                for (Cost cost : costs) {
                    List<PersonCost> costPersonCosts = repository.getActivePersonCostsByCostId(cost.getId(), activeAppDate);
                    personCosts.addAll(costPersonCosts);
                }

                for (PersonCost personCost : personCosts) {
                    financePlugin.cfgPersonCostFactAmountByPeriod(personCost, year, month);     // пересчитываем начисления и планы
                    financePlugin.cfgPersonCostPlanAmountsByPeriod(personCost, year, month);
                }

                return new CostGridLevel2Model(costGroup, costs, personCosts);
            }
        });
    }

    /**
     * Data for editing one cost. The calendar map pairs each person cost with its calendar, and
     * canChangeCurrency is false once any person cost has transactions.
     */
    public final class CostEditModel {
        private Cost cost;
        private List<Person> persons;
        private Map<PersonCost, Calendar> calendarMap;
        private boolean canChangeCurrency;

        public CostEditModel(Cost cost, List<Person> persons, Map<PersonCost, Calendar> calendarMap, boolean canChangeCurrency) {
            this.cost = cost;
            this.persons = persons;
            this.calendarMap = calendarMap;
            this.canChangeCurrency = canChangeCurrency;
        }

        public Cost getCost() {
            return cost;
        }

        public List<Person> getPersons() {
            return persons;
        }

        public Map<PersonCost, Calendar> getCalendarMap() {
            return calendarMap;
        }

        public boolean isCanChangeCurrency() {
            return canChangeCurrency;
        }
    }

    /**
     * For each person cost of the cost, whatever its active range, this finds or creates a
     * calendar and checks for transactions.
     */
    public Single<CostEditModel> getCostEditModel(final Cost model) {
        return Single.just(model)
                .map(new Func1<Cost, CostEditModel>() {
                    @Override
                    public CostEditModel call(final Cost cost) {
                        breakIfMainThread();

                        final IRepository repository = mContentControllerParams.getRepository();
                        final Date activeDate = mContentControllerParams.getActiveAppDate();
                        List<Person> persons = repository.getPersons();
                        Map<PersonCost, Calendar> calendarMap = new HashMap<>();
                        boolean hasPersonCostTransactions = false;
                        for (PersonCost personCost : repository.getPersonCostsByCostId(cost.getId())) {
                            Calendar calendar;
                            // Only the first active calendar is used when there are several.
                            List<Calendar> calendarItems = repository.getActiveCalendarsForItem(personCost.getItemType(), personCost.getId());
                            if (calendarItems.isEmpty()) {
                                // With no active calendar, an empty monthly calendar for the
                                // cost's currency and active date is created and saved. The map
                                // then gets a clone, not the instance passed to addCalendar.
                                calendar = Calendar.emptyEveryMonthCalendar(personCost, cost.getCurId(), activeDate);
                                repository.addCalendar(calendar);
                                calendar = calendar.clone();
                            } else {
                                calendar = calendarItems.get(0);
                            }

                            calendarMap.put(personCost, calendar);
                            // The flag only ever turns on. One person cost with transactions is
                            // enough to lock the currency.
                            hasPersonCostTransactions |= repository.hasTransactions(personCost.getItemType(), personCost.getId());
                        }

                        // A cost with no person costs leaves the flag false, so its currency can
                        // be changed.
                        return new CostEditModel(cost, persons, calendarMap, !hasPersonCostTransactions);
                    }
                });
    }

    public Observable<CostGroup> getCostGroupsForCostInput(Date activeAppDate) {
        List<CostGroup> costGroups = mContentControllerParams.getRepository().getActiveCostGroups(activeAppDate);
        // Sorts the list returned by the repository in place, ascending by sort1. The query and
        // the sort run when this method is called.
        Collections.sort(costGroups, new Comparator<CostGroup>() {
            @Override
            public int compare(CostGroup firstCostGroup, CostGroup secondCostGroup) {
                return firstCostGroup.getSort1() - secondCostGroup.getSort1();
            }
        });

        return Observable.from(costGroups);
    }

    public Observable<Cost> getPersonCostsForCostInput(UUID costGroupId, Date activeAppDate) {
        List<Cost> costs = mContentControllerParams.getRepository().getActiveCostsByGroupId(costGroupId, activeAppDate);
        // Same ascending sort1 order, applied to the active costs of one group.
        Collections.sort(costs, new Comparator<Cost>() {
            @Override
            public int compare(Cost firstPersonCost, Cost secondPersonCost) {
                return firstPersonCost.getSort1() - secondPersonCost.getSort1();
            }
        });

        return Observable.from(costs);
    }

    public void reqUpdCostPosition(UpdCostPositionToken updToken) {
        // The work runs on a new thread and this method returns at once, so callers get no signal
        // when the new order is saved.
        new Thread() {
            @Override
            public void run() {
                // The lock on UPD_COST_ORDER_MARKER makes overlapping reorder requests apply one
                // token at a time.
                synchronized (mContentControllerParams.UPD_COST_ORDER_MARKER) {
                    IRepository repository = mContentControllerParams.getRepository();
                    Iterator<UpdCostPositionToken.Obj> iterator = updToken.getIterator();

                    // Entries whose type is neither 1 nor 2 are skipped.
                    while(iterator.hasNext()) {
                        UpdCostPositionToken.Obj updateObj = iterator.next();
                        // 1 - стоимость, 2 - группа стоимостей
                        if (updateObj.type == 1) {
                            repository.updCostSort1(updateObj.itemId, updateObj.sort1);
                        }
                        if (updateObj.type == 2) {
                            repository.updCostGroupSort1(updateObj.itemId, updateObj.sort1);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * An inner, non-static class, so each instance refers back to the CostModule that built it.
     * Only code in this package can construct it.
     */
    public final class ChoosePersonCostModel {

        private UUID costId;
        private List<PersonCost> personCosts;
        private List<Person> persons;

        ChoosePersonCostModel(UUID costId, List<PersonCost> personCosts, List<Person> persons) {
            this.costId = costId;
            this.personCosts = personCosts;
            this.persons = persons;
        }

        /**
         * A null person list counts as zero persons instead of failing.
         */
        public int getPersonCount() {
            if (persons == null) {
                return 0;
            } else {
                return persons.size();
            }
        }

        /**
         * Returns the first person, or null when the list is null or empty.
         */
        public Person getPerson1() {
            if (persons == null) {
                return null;
            } else {
                if (persons.size() < 1) {
                    return null;
                } else {
                    return persons.get(0);
                }
            }
        }
        /**
         * The same rule as getPerson1, returning only the id.
         */
        public UUID getPerson1Id() {
            if (persons == null) {
                return null;
            } else {
                if (persons.size() < 1) {
                    return null;
                } else {
                    return persons.get(0).getId();
                }
            }
        }

        public UUID getCostId() {
            return costId;
        }

        public List<PersonCost> getPersonCosts() {
            return personCosts;
        }

        public List<Person> getPersons() {
            return persons;
        }
    }

    /**
     * Carries both arguments through Single.just, which takes a single value, into the map step.
     */
    private static final class PersonCostDialogLevel2Params {
        private UUID groupId;
        private int curId;

        PersonCostDialogLevel2Params(UUID groupId, int curId) {
            this.groupId = groupId;
            this.curId = curId;
        }
    }

    /**
     * Result for the second level of the person-cost dialog: the filtered, sorted costs of one
     * group.
     */
    public static final class GetPersonCostDialogLevel2Model {
        private List<Cost> costs;

        GetPersonCostDialogLevel2Model(List<Cost> costs) {
            this.costs = costs;
        }

        public List<Cost> getCosts() {
            return costs;
        }

        /**
         * Assumes costs is not null. getPersonCostDialogLevel2Model always passes the list from
         * ListFilter.findAll.
         */
        public int getCostCount() {
            return costs.size();
        }
    }

    /**
     * Result for the first level of the dialog: visible groups plus the costs in the
     * CostHelper.NOGROUP_ID group.
     */
    public static final class GetPersonCostDialogLevel1Model {
        private List<CostGroup> costGroups;
        private List<Cost> costs;

        GetPersonCostDialogLevel1Model(List<CostGroup> costGroups, List<Cost> costs) {
            this.costGroups = costGroups;
            this.costs = costs;
        }

        public List<CostGroup> getCostGroups() {
            return costGroups;
        }

        public List<Cost> getCosts() {
            return costs;
        }

        public int getCostGroupCount() {
            return costGroups.size();
        }

        public int getCostCount() {
            return costs.size();
        }
    }

    /**
     * Lists the cost's person costs and the persons to choose from. Unlike the other models, it
     * judges activity by Date.today(), not by the active app date.
     */
    public Single<ChoosePersonCostModel> getChoosePersonCostModel(UUID costId) {
        return Single.just(costId).map(new Func1<UUID, ChoosePersonCostModel>() {
            @Override
            public ChoosePersonCostModel call(UUID costId) {
                breakIfMainThread();

                IRepository repository = mContentControllerParams.getRepository();
                List<PersonCost> personCosts = ListFilter.findAll(repository.getPersonCostsByCostId(costId),
                        new ListFilter.RecordPredicate<PersonCost>() {
                            @Override
                            public boolean call(PersonCost personCost) {
                                // Keeps person costs active today that are not hidden. The
                                // non-short-circuit & evaluates both checks for every item.
                                return personCost.isActiveOnDate(Date.today()) & !personCost.isHidden();
                            }
                        });

                List<Person> persons = repository.getActivePersons(Date.today());

                // Persons flagged hidden are removed from the active list in place.
                ListFilter.removeAll(persons,
                    new ListFilter.RecordPredicate<Person>() {
                        @Override
                        public boolean call(Person person) {
                            return person.isHidden();
                        }
                    });

                return new ChoosePersonCostModel(costId, personCosts, persons);
            }
        });
    }

    /**
     * Returns the active costs of one group that match the currency and have an empty status, in
     * ascending sort1 order.
     */
    public Single<GetPersonCostDialogLevel2Model> getPersonCostDialogLevel2Model(UUID groupId, int curId) {
        return Single.just(new PersonCostDialogLevel2Params(groupId, curId)).map(new Func1<PersonCostDialogLevel2Params, GetPersonCostDialogLevel2Model>() {
            @Override
            public GetPersonCostDialogLevel2Model call(final PersonCostDialogLevel2Params params) {
                breakIfMainThread();

                // TODO: Filter с передачей параметра
                List<Cost> costs = ListFilter.findAll(mContentControllerParams.getRepository().getActiveCostsByGroupId(params.groupId, mContentControllerParams.getActiveAppDate()),
                        new ListFilter.RecordPredicate<Cost>() {
                            @Override
                            public boolean call(Cost cost) {
                                // A curId of -1 keeps costs in any currency. Otherwise, only costs
                                // with exactly that currency stay. Example: with curId 2, a cost
                                // with currency 2 and status "" passes, and the same cost with
                                // status "X" does not.
                                return (cost.getCurId() == params.curId | params.curId == -1) & cost.getHiddenStatus().equals("");
                            }
                        });
                Collections.sort(costs, new Comparator<Cost>() {
                    @Override
                    public int compare(Cost cost1, Cost cost2) {
                        // Compares with < and == instead of subtracting, giving -1, 0 or 1.
                        return cost1.getSort1() < cost2.getSort1() ? -1 : (cost1.getSort1() == cost2.getSort1() ? 0 : 1);
                    }
                });

                return new GetPersonCostDialogLevel2Model(costs);
            }
        });
    }

    /**
     * The same filtering and ordering as level 2, applied first to the groups and then to costs
     * without a group.
     */
    public Single<GetPersonCostDialogLevel1Model> getPersonCostDialogLevel1Model(int curId) {
        return Single.just(curId).map(new Func1<Integer, GetPersonCostDialogLevel1Model>() {
            @Override
            public GetPersonCostDialogLevel1Model call(final Integer curId) {
                breakIfMainThread();

                IRepository repository = mContentControllerParams.getRepository();

                // TODO: Filter с передачей параметра
                List<CostGroup> costGroups = ListFilter.findAll(repository.getActiveCostGroups(mContentControllerParams.getActiveAppDate()),
                        new ListFilter.RecordPredicate<CostGroup>() {
                            @Override
                            public boolean call(CostGroup costGroup) {
                                return  costGroup.getHiddenStatus().equals("");
                            }
                        });
                // Only groups with an empty status remain, ordered ascending by sort1.
                Collections.sort(costGroups, new Comparator<CostGroup>() {
                    @Override
                    public int compare(CostGroup costGroup1, CostGroup costGroup2) {
                        return costGroup1.getSort1() < costGroup2.getSort1() ? -1 : (costGroup1.getSort1() == costGroup2.getSort1() ? 0 : 1);
                    }
                });

                // Costs filed under CostHelper.NOGROUP_ID appear at this level next to the groups,
                // using the same currency rule where -1 matches every currency.
                List<Cost> costs = ListFilter.findAll(repository.getActiveCostsByGroupId(CostHelper.NOGROUP_ID, mContentControllerParams.getActiveAppDate()),
                        new ListFilter.RecordPredicate<Cost>() {
                            @Override
                            public boolean call(Cost cost) {
                                return (cost.getCurId() == curId.intValue() | curId.intValue() == -1) & cost.getHiddenStatus().equals("");
                            }
                        });
                Collections.sort(costs, new Comparator<Cost>() {
                    @Override
                    public int compare(Cost cost1, Cost cost2) {
                        return cost1.getSort1() < cost2.getSort1() ? -1 : (cost1.getSort1() == cost2.getSort1() ? 0 : 1);
                    }
                });

                return new GetPersonCostDialogLevel1Model(costGroups, costs);
            }
        });
    }

    public void updPersonCost() {

    }
}
