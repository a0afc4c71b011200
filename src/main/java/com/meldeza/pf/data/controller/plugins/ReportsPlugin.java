/*
 * Builds finance reports for the app from repository data: transaction streams, per-cost fact and
 * plan totals, a cost pie diagram, a monthly balance and accumulation summary, daily reports, and
 * a request that carries data for a simple Excel report. Reads come from the repository in
 * mContentControllerParams. The financePlugin field does the fact, plan and balance arithmetic,
 * and the results are packed into report models. Many methods return RxJava Observable or Single
 * values, so their work runs only when subscribed. Several call breakIfMainThread first, so a
 * caller must subscribe or call them off the main thread. The monthly report,
 * calcAllMonthAccumulations and the diagram all use one rule: fact plus the remainder still left
 * to plan.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.SyncUtility;
import com.meldeza.pf.data.models.reports.FinanceDayReportModel;
import com.meldeza.pf.data.models.reports.FinanceDayReportTotalsModel;
import com.meldeza.pf.data.models.reports.FinanceTextReportModel;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.ui.widget.diagrams.costs.CircleCostDiagramData;
import com.meldeza.sws.common.Request;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.annotations.Experimental;
import rx.functions.Func1;
import rx.functions.Func2;

public final class ReportsPlugin extends AbsPlugin {
    /**
     * Report type codes for getSimpleExcelReportData. USER_DATA attaches the full user data set to
     * the request, and EXAMPLE_DATA adds only a marker.
     */
    public static final int USER_DATA = 1;
    public static final int EXAMPLE_DATA = 2;

    /**
     * Shared helper for fact amounts, plan amounts and account balances. Nearly every calculation
     * below uses it, except getFinanceDayReportTotalsModel, which builds its own instance.
     */
    private FinancePlugin financePlugin = new FinancePlugin(me);

    /**
     * Each constructor only forwards to AbsPlugin. The financePlugin field initializer runs after
     * that super call in all three cases.
     */
    public ReportsPlugin(AbsPlugin parentPlugin) {
        super(parentPlugin);
    }

    public ReportsPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public ReportsPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    /**
     * Emits the owner Person of each person cost under costId that has at least one transaction.
     * No distinct step is applied, so a person who owns two such person costs is emitted twice.
     * The person-cost list is read when this method is called, but the transaction checks and
     * person lookups run per item on subscription.
     */
    public Observable<Person> getCostOwners(final UUID costId) {
        return Observable.from(mContentControllerParams.getRepository().getPersonCostsByCostId(costId))
                .filter(new Func1<PersonCost, Boolean>() {
                    @Override
                    public Boolean call(final PersonCost s) {
                        return mContentControllerParams.getRepository().getFinanceItemTransactions(s.getItemType(), s.getId(), true).size() > 0;
                    }
                })
                .map(new Func1<PersonCost, Person>() {
                    @Override
                    public Person call(final PersonCost s) {
                        return mContentControllerParams.getRepository().getPerson(s.getOwnerId());
                    }
                });
    }

    /**
     * Reads every transaction from the repository right away, when the method is called, not at
     * subscription.
     */
    public Observable<Transaction> getTransactionsUnsafe() {
        return Observable.from(mContentControllerParams.getRepository().getTransactions(true));
    }

    /**
     * Observable.just(1).flatMap defers both the main-thread guard and the date-range query until
     * subscription. Building the stream on the main thread is therefore allowed, but subscribing
     * there is not.
     */
    public Observable<Transaction> getTransactionsUnsafe(final Date dateStart, final Date dateFinish) {
        return Observable.just(1).flatMap(new Func1<Integer, Observable<Transaction>>() {
            @Override
            public Observable<Transaction> call(Integer integer) {
                breakIfMainThread();
                return Observable.from(mContentControllerParams.getRepository().getTransactions(dateStart, dateFinish, true));
            }
        });
    }

    /**
     * Keeps a transaction if either its account or its parent finance item belongs to personId.
     * The account check comes first and short-circuits. The full list is loaded eagerly, and the
     * filter does up to two repository lookups per transaction on subscription.
     */
    public Observable<Transaction> getPersonTransactionsUnsafe(final UUID personId) {
        return Observable.from(mContentControllerParams.getRepository().getTransactions(true))
                .filter(new Func1<Transaction, Boolean>() {
                    @Override
                    public Boolean call(final Transaction transaction) {

                        IRepository repository = mContentControllerParams.getRepository();
                        FinanceItem financeItem;
                        Account account;
                        account = repository.getAccount(transaction.getAccountId(), true);
                        if(account!=null && account.getOwnerId().equals(personId)) {
                            return true;
                        }
                        financeItem = null;
                        // The parent-object type code picks the lookup: 1 is income, 2 is account,
                        // 3 is person cost and 4 is credit. Any other code leaves financeItem
                        // null, so the transaction is rejected unless its account matched.
                        switch (transaction.getParObjType()) {
                            case 1:
                                financeItem = repository.getIncome(transaction.getParObjId(), true);
                                break;

                            case 2:
                                financeItem = repository.getAccount(transaction.getParObjId(), true);
                                break;

                            case 3:
                                financeItem = repository.getPersonCost(transaction.getParObjId(), true);
                                break;

                            case 4:
                                financeItem = repository.getCredit(transaction.getParObjId(), true);
                                break;
                        }
                        if(financeItem!=null && financeItem.getOwnerId().equals(personId)) {
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Loads the item's transactions eagerly, at call time, with the same repository call
     * getCostOwners uses for its check.
     */
    public Observable<Transaction> getFinanceItemTransactionsUnsafe(final int financeItemType, final UUID financeItemId) {
        return Observable.from(mContentControllerParams.getRepository().getFinanceItemTransactions(financeItemType, financeItemId, true));
    }

    /**
     * Every lookup sits inside map or flatMap, so all of them run at subscription. The cost is
     * resolved first, then each of its person costs, and the transactions of every person cost are
     * merged into one stream.
     */
    public Observable<Transaction> getCostTransactionsUnsafe(UUID costId) {
        return Observable.just(costId).map(new Func1<UUID, Cost>() {
            @Override
            public Cost call(UUID costId) {
                return mContentControllerParams.getRepository().getCost(costId);
            }
        })
        .flatMap(new Func1<Cost, Observable<PersonCost>>() {
            @Override
            public Observable<PersonCost> call(Cost cost) {
                return Observable.from(mContentControllerParams.getRepository().getPersonCostsByCostId(cost.getId(), true));
            }
        })
        .flatMap(new Func1<PersonCost, Observable<Transaction>>() {
            @Override
            public Observable<Transaction> call(PersonCost personCost) {
                return Observable.from(mContentControllerParams.getRepository().getFinanceItemTransactions(personCost.getItemType(), personCost.getId(), true));
            }
        });
    }

    // общий факт по стате расхода
    public Amount getCostFactAmount(final UUID costId, final int year, final int month, final UUID ownerId) {
        // Sums the monthly fact of every person cost under costId, passing flag 1 to
        // getFinanceItemFactAmount. A null ownerId keeps person costs of all owners. An empty list
        // gives Amount.ZERO.
        breakIfMainThread();

        List<PersonCost> personCosts = mContentControllerParams.getRepository().getPersonCostsByCostId(costId, true);

        // считаем только личные расходы заданного владельца
        if(ownerId!=null) {
            ListFilter.removeAll(personCosts, pc -> !pc.getOwnerId().equals(ownerId));
        }
        Amount res = Amount.ZERO;
        for(PersonCost pc : personCosts) {
            // Amount.add returns the new total, which is assigned back to res, so the accumulation
            // relies on reassignment.
            res = res.add(financePlugin.getFinanceItemFactAmount(pc, year, month, 1));
        }
        return res;
    }

    // общий план по стате расхода
    public Amount getCostPlanAmount(final UUID costId, final int year, final int month, final UUID ownerId) {
        // Mirrors getCostFactAmount, but sums financePlugin plan amounts instead of facts. The
        // owner filter and the empty-list result are the same.
        breakIfMainThread();

        List<PersonCost> personCosts = mContentControllerParams.getRepository().getPersonCostsByCostId(costId, true);

        // считаем только личные расходы заданного владельца
        if(ownerId!=null) {
            ListFilter.removeAll(personCosts, pc -> !pc.getOwnerId().equals(ownerId));
        }
        Amount res = Amount.ZERO;
        for(PersonCost pc : personCosts) {
            res = res.add(financePlugin.getFinancePlanAmount(pc, year, month));
        }
        return res;
    }

    /**
     * Получить транзакции на дату для статьи дохода/расхода с типом itemType
     *
     * @param itemType Тип статьи
     * @param day Дата
     * @return Поток транзакций по статьям дохода/расхода(с типом itemType) на дату day
     */
    @Experimental
    public Observable<Transaction> getFinanceItemDayTransactions(final int itemType, final Date day) {
        // The query window runs from day.prev() to day.next() around the requested day. Only
        // transactions whose parent-object type equals itemType pass, for example 3 for the
        // person-cost items used elsewhere in this file.
        return Observable.from(mContentControllerParams.getRepository().getTransactions(day.prev(), day.next()))
                .filter(new Func1<Transaction, Boolean>() {
                    @Override
                    public Boolean call(Transaction transaction) {
                        return transaction.getParObjType() == itemType;
                    }
                });
    }

    /**
     * Builds one display row for a transaction. It attaches the account and its owner, then the
     * parent finance item and its owner, and for person costs also the cost and its group. A
     * missing account or item leaves those parts of the row unset instead of failing.
     */
    private TransactionListReportRow getTransactionListReportRowInner(final Transaction tran) {
        IRepository repository = mContentControllerParams.getRepository();
        TransactionListReportRow row = new TransactionListReportRow(tran);
        Account acc = repository.getAccount(tran.getAccountId(), true);
        row.setAccount(acc);
        if(acc!=null) {
            Person accOwner = repository.getPerson(acc.getOwnerId(), true);
            row.setAccountOwner(accOwner);
        }

        FinanceItem financeItem = null;
        // Uses the same type-to-lookup mapping as getPersonTransactionsUnsafe. Unknown codes give
        // a row with a null item.
        switch (tran.getParObjType()) {
            case 1:
                financeItem = repository.getIncome(tran.getParObjId(), true);
                break;

            case 2:
                financeItem = repository.getAccount(tran.getParObjId(), true);
                break;

            case 3:
                financeItem = repository.getPersonCost(tran.getParObjId(), true);
                break;

            case 4:
                financeItem = repository.getCredit(tran.getParObjId(), true);
                break;
        }
        row.setItem(financeItem);
        if(financeItem!=null) {
            Person itemOwner = repository.getPerson(financeItem.getOwnerId(), true);
            row.setItemOwner(itemOwner);
            // Item type 3 is the code the switch maps to person costs, so the cast to PersonCost
            // matches the lookup that produced it. The cost is then needed to reach its group.
            if(financeItem.getItemType()==3) {
                PersonCost pc = (PersonCost)financeItem;
                Cost cost = repository.getCost(pc.getCostId(), true);
                CostGroup costGroup = repository.getCostGroupById(cost.getCostGroupId(), true);
                row.setCostGroup(costGroup);
                row.setCost(cost);
            }
        }
        return row;
    }

    /**
     * Wraps the row builder in a Single, so the repository lookups run on subscription, behind the
     * main-thread guard.
     */
    public Single<TransactionListReportRow> getTransactionListReportRow(final Transaction tran) {
        return Single.just(tran).map(new Func1<Transaction,TransactionListReportRow>() {
            @Override
            public TransactionListReportRow call(Transaction tran) {
                breakIfMainThread();
                return getTransactionListReportRowInner(tran);
            }
        });
    }

    /**
     * Builds the cost pie data synchronously for the month of the active app date. Each cost group
     * becomes one slice: the monthly facts of all person costs under the group's costs are summed.
     * Each ungrouped cost then becomes its own slice. Only totals above zero become slices, so a
     * month with no spending gives an empty model. Unlike getCostDiagramModel, it sets no
     * accumulations and has no main-thread guard.
     */
    public CircleCostDiagramData getCostDiagramModelInner(final UUID ownerId) {
        CircleCostDiagramData model = new CircleCostDiagramData();
        IRepository repository = mContentControllerParams.getRepository();

        Date activeDate = mContentControllerParams.getActiveAppDate();
        int year = activeDate.getYear();
        int month = activeDate.getMonth();

        List<CostGroup> costGroupsList = repository.getCostGroups(true);
        IconColorGroup.Helper iconColorHelper = IconColorGroup.getColorHelper();
        for (CostGroup costGroup : costGroupsList) {
            BigDecimal groupAmount = BigDecimal.ZERO;
            // Person costs from every cost in the group are pooled, so the slice is the group
            // total and not a per-cost value. For example, costs with monthly facts of 40 and 60
            // give one slice of 100.
            List<PersonCost> pcList = new ArrayList<>();
            for (Cost cost : repository.getCostsByGroupId(costGroup.getId(), true)) {
                pcList.addAll(repository.getPersonCostsByCostId(cost.getId(), true));
            }

            // фильтруем по владельцу предполагаем, что если null, то не нужно считать, а суммируем все
            if(ownerId!=null) {
                pcList = ListFilter.findAll(pcList, pc -> pc.getOwnerId().equals(ownerId));
            }
            for (PersonCost pc : pcList) {
                // считаем по фактическим данным, т.е. сколько фактически потратили в этом месяце
                Amount amount = financePlugin.getFinanceItemFactAmount(pc, year, month, 1);
                // Only getValue(1) of each Amount is added to the BigDecimal total. The slice
                // later takes its float value.
                groupAmount = groupAmount.add(amount.getValue(1));
            }
            if (groupAmount.compareTo(BigDecimal.ZERO) > 0) {
                // The icon comes from the group's icon id. One iconColorHelper serves both loops,
                // so colour picks go through a single helper for the whole diagram.
                FinanceItemIcon icon = CostHelper.getInstance().getGroupIconById(costGroup.getIconId());
                model.addValue(new CircleCostDiagramData.Value(costGroup.getName(),
                        groupAmount.floatValue(),
                        icon.getResId(),
                        iconColorHelper.getNextColor(icon.getColorGroup())));
            }
        }

        // теперь пройдемся по статьям расходов без группы
        List<Cost> costs = repository.getCostsByGroupId(CostHelper.NOGROUP_ID, true);
        for (Cost cost : costs) {
            BigDecimal costAmount = BigDecimal.ZERO;
            List<PersonCost> pcList = repository.getPersonCostsByCostId(cost.getId(), true);

            // фильтруем по владельцу предполагаем, что если null, то не нужно считать, а суммируем все
            if(ownerId!=null) {
                pcList = ListFilter.findAll(pcList, pc -> pc.getOwnerId().equals(ownerId));
            }
                for (PersonCost pc : pcList) {
                // считаем по фактическим данным
                Amount amount = financePlugin.getFinanceItemFactAmount(pc, year, month, 1);
                costAmount = costAmount.add(amount.getValue(1));
            }
            if (costAmount.compareTo(BigDecimal.ZERO) > 0) {
                FinanceItemIcon icon = CostHelper.getInstance().getCostIconById(cost.getIconId());
                model.addValue(new CircleCostDiagramData.Value(cost.getName(),
                        costAmount.floatValue(),
                        icon.getResId(),
                        iconColorHelper.getNextColor(icon.getColorGroup())));
            }
        }

        return model;
    }

    /**
     * The year and month of the active app date are read at call time, but the slice values are
     * computed on subscription. The slices are built as in getCostDiagramModelInner, except that
     * each value is pushed to the subscriber. The slice list is zipped with the monthly finance
     * report for the same owner and month, and the report's accumulations are copied into the
     * diagram model as a float.
     */
    public Single<CircleCostDiagramData> getCostDiagramModel(final UUID ownerId) {
        IRepository repository = mContentControllerParams.getRepository();

        Date activeDate = mContentControllerParams.getActiveAppDate();
        final int year = activeDate.getYear();
        final int month = activeDate.getMonth();
        // The OnSubscribe body emits each positive slice and then completes. toList().toSingle()
        // therefore always yields one list, which may be empty.
        Observable<CircleCostDiagramData.Value> costsObs = Observable.unsafeCreate(new Observable.OnSubscribe<CircleCostDiagramData.Value>() {
            @Override
            public void call(Subscriber<? super CircleCostDiagramData.Value> subscriber) {
                App.SystemLog("MainController: getCostDiagramModel");
                List<CostGroup> costGroupsList = repository.getCostGroups(true);
                IconColorGroup.Helper iconColorHelper = IconColorGroup.getColorHelper();
                for (CostGroup costGroup : costGroupsList) {
                    BigDecimal groupAmount = BigDecimal.ZERO;
                    List<PersonCost> pcList = new ArrayList<>();
                    for (Cost cost : repository.getCostsByGroupId(costGroup.getId(), true)) {
                        pcList.addAll(repository.getPersonCostsByCostId(cost.getId(), true));
                    }

                    // фильтруем по владельцу предполагаем, что если null, то не нужно считать, а суммируем все
                    if(ownerId!=null) {
                        pcList = ListFilter.findAll(pcList, pc -> pc.getOwnerId().equals(ownerId));
                    }
                    for (PersonCost pc : pcList) {
                        // считаем по фактическим данным, т.е. сколько фактически потратили в этом месяце
                        Amount amount = financePlugin.getFinanceItemFactAmount(pc, year, month, 1);
                        groupAmount = groupAmount.add(amount.getValue(1));
                    }
                    if (groupAmount.compareTo(BigDecimal.ZERO) > 0) {
                        FinanceItemIcon icon = CostHelper.getInstance().getGroupIconById(costGroup.getIconId());
                        subscriber.onNext(new CircleCostDiagramData.Value(costGroup.getName(),
                                groupAmount.floatValue(),
                                icon.getResId(),
                                iconColorHelper.getNextColor(icon.getColorGroup())));
                    }
                }

                // теперь пройдемся по статьям расходов без группы
                List<Cost> costs = repository.getCostsByGroupId(CostHelper.NOGROUP_ID, true);
                for (Cost cost : costs) {
                    BigDecimal costAmount = BigDecimal.ZERO;
                    List<PersonCost> pcList = repository.getPersonCostsByCostId(cost.getId(), true);

                    // фильтруем по владельцу предполагаем, что если null, то не нужно считать, а суммируем все
                    if(ownerId!=null) {
                        pcList = ListFilter.findAll(pcList, pc -> pc.getOwnerId().equals(ownerId));
                    }
                    for (PersonCost pc : pcList) {
                        // считаем по фактическим данным
                        Amount amount = financePlugin.getFinanceItemFactAmount(pc, year, month, 1);
                        costAmount = costAmount.add(amount.getValue(1));
                    }
                    if (costAmount.compareTo(BigDecimal.ZERO) > 0) {
                        FinanceItemIcon icon = CostHelper.getInstance().getCostIconById(cost.getIconId());
                        subscriber.onNext(new CircleCostDiagramData.Value(cost.getName(),
                                costAmount.floatValue(),
                                icon.getResId(),
                                iconColorHelper.getNextColor(icon.getColorGroup())));
                    }
                }
                subscriber.onCompleted();
            }
        });

        // A null ownerId gives a null personId, and getFinanceReportModel treats that as a full
        // report over all owners.
        Single<FinanceTextReportModel> financeReportSingle = getFinanceReportModel(new FinanceReportParams(ownerId, year, month));

        // The zip waits for both sources. An error in either the slice stream or the report fails
        // the resulting Single.
        return Single.zip(costsObs.toList().toSingle(), financeReportSingle, new Func2<List<CircleCostDiagramData.Value>,
                FinanceTextReportModel, CircleCostDiagramData>() {
            @Override
            public CircleCostDiagramData call(List<CircleCostDiagramData.Value> values, FinanceTextReportModel textReportModel) {
                CircleCostDiagramData model = new CircleCostDiagramData();
                model.addValues(values);
                model.setAccumulations(textReportModel.getAccumulations().floatValue());
                return model;
            }
        });
    }

    /**
     * Parameters for getFinanceReportModel. A null personId means all owners; otherwise accounts,
     * incomes, person costs and credits are limited to that owner. The year and month fields are
     * package-private and are read inside the report mapper.
     */
    public static class FinanceReportParams {
        private UUID personId;
        int year;
        int month;
        public FinanceReportParams(UUID personId, int year, int month) {
            this.personId = personId;
            this.year = year;
            this.month = month;
        }
    }

    /**
     * Computes the monthly text report on subscription. It gathers account balances in the default
     * currency, then incomes, person costs and credits as facts plus, for the active month, their
     * remainders to plan. From these it derives accumulations and their percentage of income.
     * There is no main-thread guard here, so the caller chooses the scheduler.
     */
    public Single<FinanceTextReportModel> getFinanceReportModel(final FinanceReportParams reportParams) {
        return Single.just(reportParams).map(new Func1<FinanceReportParams, FinanceTextReportModel>() {
            @Override
            public FinanceTextReportModel call(FinanceReportParams reportParams) {
                IRepository repository = mContentControllerParams.getRepository();
                final int finalCurId = mContentControllerParams.getDefaultCurrency();

                Date activeDate = mContentControllerParams.getActiveAppDate();
                // byAppDate is true only when the requested year and month match the active app
                // date. In that case the start balance is taken at the active date instead of the
                // first of the month, remainders to plan are included, and the end balance is
                // projected.
                final boolean byAppDate = activeDate.getYear()==reportParams.year & activeDate.getMonth()==reportParams.month;
                // The month spans from day 1 to lastDayOfMonth. Both fact queries and end balances
                // use these bounds.
                final Date dateStart = Date.create(reportParams.year, reportParams.month, 1);
                final Date dateFinish = dateStart.lastDayOfMonth();

                FinanceTextReportModel res = new FinanceTextReportModel();
                res.setPeriod(dateStart);
                res.setActivePeriod(byAppDate);
                res.setFullReport(reportParams.personId==null);
                BigDecimal balanceBeg = BigDecimal.ZERO;
                BigDecimal balanceEnd = BigDecimal.ZERO;
                BigDecimal balanceBegAll = BigDecimal.ZERO;
                BigDecimal balanceEndAll = BigDecimal.ZERO;

                List<Account> accountList;
                {
                    List<Account> allAccountList = repository.getAccounts();

                    // считаем с учетом владельца
                    if(reportParams.personId !=null) {
                        allAccountList = ListFilter.findAll(allAccountList,
                                account -> account.getOwnerId().equals(reportParams.personId));
                    }

                    // не учитываем корсчета
                    accountList = ListFilter.findAll(allAccountList, account -> !AccountHelper.isCorAccount(account));
                }
                for (Account account : accountList) {
                    BigDecimal beg;
                    if (byAppDate) {
                        beg = financePlugin.getBalanceOnDate(account.getId(), activeDate);
                    } else {
                        beg = financePlugin.getBalanceOnDate(account.getId(), dateStart);
                    }
                    BigDecimal converted;
                    if (byAppDate) {
                        // Each balance is converted from the account currency to the default
                        // currency at the same date it was taken, so all totals share one
                        // currency.
                        converted = mContentControllerParams.getExchanger().convert(activeDate, account.getCurId(), finalCurId, beg);
                    } else {
                        converted = mContentControllerParams.getExchanger().convert(dateStart, account.getCurId(), finalCurId, beg);
                    }
                    // Accounts with isIncludeToBalance add to both totals, and the rest add only
                    // to balanceBegAll. balanceBeg is therefore never greater than balanceBegAll
                    // unless converted balances are negative.
                    if (account.isIncludeToBalance()) {
                        balanceBeg = balanceBeg.add(converted);
                        balanceBegAll = balanceBegAll.add(converted);
                    } else {
                        balanceBegAll = balanceBegAll.add(converted);
                    }

                    // The end balance is always taken at dateFinish. For the active month, it is
                    // replaced further down by the projected value.
                    beg = financePlugin.getBalanceOnDate(account.getId(), dateFinish);
                    converted = mContentControllerParams.getExchanger().convert(dateFinish, account.getCurId(), finalCurId, beg);
                    if (account.isIncludeToBalance()) {
                        balanceEnd = balanceEnd.add(converted);
                        balanceEndAll = balanceEndAll.add(converted);
                    } else {
                        balanceEndAll = balanceEndAll.add(converted);
                    }
                }

                BigDecimal incomesFact = BigDecimal.ZERO;
                BigDecimal incomesRemain = BigDecimal.ZERO;
                {
                    List<Income> incomeList = repository.getIncomes();

                    // считаем с учетом владельца
                    if(reportParams.personId !=null) {
                        incomeList = ListFilter.findAll(incomeList,
                                income -> income.getOwnerId().equals(reportParams.personId));
                    }
                    for (Income income : incomeList) {
                        // по каждому доходу берем его сумму за месяц
                        Amount amount = financePlugin.getFinanceItemFactAmount(income, dateStart, dateFinish, 2);
                        incomesFact = incomesFact.add(amount.getValue(1));

                        // Remainders are summed only for the active month. For other months
                        // incomesRemain, costsRemain and payCreditsRemain stay zero, so
                        // accumulations reduce to facts alone.
                        if (byAppDate) {
                            amount = getIncomeRemainAmount(income, reportParams.year, reportParams.month);
                            incomesRemain = incomesRemain.add(amount.getValue(1));
                        }
                    }
                }
                BigDecimal costsFact = BigDecimal.ZERO;
                BigDecimal costsRemain = BigDecimal.ZERO;
                {
                    List<PersonCost> personCostList = repository.getPersonCosts();

                    // считаем с учетом владельца
                    if(reportParams.personId !=null) {
                        personCostList = ListFilter.findAll(personCostList,
                                personCost -> personCost.getOwnerId().equals(reportParams.personId));
                    }
                    for (PersonCost personCost : personCostList) {
                        // по каждому расходу берем его сумму за месяц
                        Amount amount = financePlugin.getFinanceItemFactAmount(personCost, dateStart, dateFinish, 1);
                        costsFact = costsFact.add(amount.getValue(1));
                        if (byAppDate) {
                            amount = getPersonCostRemainAmount(personCost, reportParams.year, reportParams.month);
                            costsRemain = costsRemain.add(amount.getValue(1));
                        }
                    }
                }
                BigDecimal getCredits = BigDecimal.ZERO;
                BigDecimal payCreditsFact = BigDecimal.ZERO;
                BigDecimal payCreditsRemain = BigDecimal.ZERO;
                {
                    List<Credit> creditList = repository.getCredits();

                    // считаем с учетом владельца
                    if(reportParams.personId !=null) {
                        creditList = ListFilter.findAll(creditList,
                                credit -> credit.getOwnerId().equals(reportParams.personId));
                    }
                    for (Credit credit : creditList) {
                        // по каждому кредиту берем его сумму за месяц
                        Amount amount = financePlugin.getFinanceItemFactAmount(credit, dateStart, dateFinish, 2);
                        getCredits = getCredits.add(amount.getValue(1));

                        amount = financePlugin.getFinanceItemFactAmount(credit, dateStart, dateFinish, 1);
                        payCreditsFact = payCreditsFact.add(amount.getValue(1));
                        if (byAppDate) {
                            amount = getCreditPayRemainAmount(credit, reportParams.year, reportParams.month);
                            payCreditsRemain = payCreditsRemain.add(amount.getValue(1));
                        }
                    }
                }
                // All three debtor totals stay zero in this method. They are still written to the
                // model and still enter the end-balance projection.
                BigDecimal giveDebtors = BigDecimal.ZERO;
                BigDecimal getBackDebtorsFact = BigDecimal.ZERO;
                BigDecimal getBackDebtorsRemain = BigDecimal.ZERO;

                // пока не реализуем долги
                if (byAppDate) {
                    // For the active month with all owners, the end balance is a projection rather
                    // than a stored value. Example: start 500, income remainder 200, cost
                    // remainder 150, credit payment remainder 50 gives 500 + 200 - 150 - 50 + 0 =
                    // 500. When a single person is selected, both end balances are set to zero.
                    if(reportParams.personId==null) {
                        balanceEnd = balanceBeg.add(incomesRemain).subtract(costsRemain).subtract(payCreditsRemain).add(getBackDebtorsRemain);
                        balanceEndAll = balanceBegAll.add(incomesRemain).subtract(costsRemain).subtract(payCreditsRemain).add(getBackDebtorsRemain);
                    } else {
                        balanceEnd = BigDecimal.ZERO;
                        balanceEndAll = BigDecimal.ZERO;
                    }
                }
                // определяем накопление как доходы за вычетом расходов плюс кредиты за вычетом платежей по кредитам
                BigDecimal accumulations = BigDecimal.ZERO.add(incomesFact).add(incomesRemain)
                        .subtract(costsFact).subtract(costsRemain)
                        .add(getCredits)
                        .subtract(payCreditsFact).subtract(payCreditsRemain);

                // The base for the percentage includes received credits as well as incomes,
                // matching the accumulation formula above.
                BigDecimal incomeAmount = incomesFact.add(incomesRemain).add(getCredits);

                // определяем процент накоплений от доходов (включая кредиты)
                float percent;
                // Example: income fact 800 and remainder 200 with no credits gives a base of 1000.
                // Cost fact 600 and remainder 100 give accumulations of 300. 300 / 1000 at
                // DECIMAL32 precision times 100 gives 30.
                if (incomeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    percent = accumulations.divide(incomeAmount, MathContext.DECIMAL32).floatValue() * 100;
                } else {
                    // A zero income base gets the sentinel -100 instead of a division, which would
                    // otherwise throw ArithmeticException.
                    percent = -100;
                }

                res.setBalanceBeg(balanceBeg);
                res.setBalanceBegAll(balanceBegAll);
                res.setIncomesFact(incomesFact);
                res.setIncomesRemain(incomesRemain);
                res.setCostsFact(costsFact);
                res.setCostsRemain(costsRemain);
                res.setGetCredits(getCredits);
                res.setPayCreditsFact(payCreditsFact);
                res.setPayCreditsRemain(payCreditsRemain);
                res.setGiveDebtors(giveDebtors);
                res.setGetBackDebtorsFact(getBackDebtorsFact);
                res.setGetBackDebtorsRemain(getBackDebtorsRemain);
                res.setBalanceEnd(balanceEnd);
                res.setBalanceEndAll(balanceEndAll);
                res.setAccumulations(accumulations);
                res.setPercent(percent);
                return res;
            }
        });
    }

    /**
     * Remaining income still expected this month: plan minus fact, floored at zero by
     * getOverPlanRemainInner. The fact is taken with flag 2, as in the report.
     */
    public Amount getIncomeRemainAmount(final Income income,
                                        final int year, final int month) {
        Amount incomeFact = financePlugin.getFinanceItemFactAmount(income, year, month, 2);
        Amount incomePlan = financePlugin.getFinancePlanAmount(income, year, month);
        return getOverPlanRemainInner(incomeFact, incomePlan);
    }

    /**
     * Same remainder rule for a person cost, with its fact taken with flag 1.
     */
    public Amount getPersonCostRemainAmount(final PersonCost cost,
                                            final int year,
                                            final int month) {
        Amount costFact = financePlugin.getFinanceItemFactAmount(cost, year, month, 1);
        Amount costPlan = financePlugin.getFinancePlanAmount(cost, year, month);
        return getOverPlanRemainInner(costFact, costPlan);
    }

    /**
     * Same remainder rule for credit payments. The fact uses flag 1, the same flag that feeds
     * payCreditsFact in the report.
     */
    public Amount getCreditPayRemainAmount(final Credit credit,
                                            final int year,
                                            final int month) {
        Amount payCreditFact = financePlugin.getFinanceItemFactAmount(credit, year, month, 1);
        Amount payCreditPlan = financePlugin.getFinancePlanAmount(credit, year, month);
        return getOverPlanRemainInner(payCreditFact, payCreditPlan);
    }

    // остаток до плана; если факт превысил план, остатка нет
    private Amount getOverPlanRemainInner(Amount ifact, Amount iplan) {
        // The comparison uses getValue(0), while callers sum getValue(1) of the result. Example:
        // plan 100 and fact 30 give 70; fact 120 gives Amount.ZERO; fact 100 gives plan minus
        // fact, which is zero.
        if(ifact.getValue(0).compareTo(iplan.getValue(0))>0) {
            return Amount.ZERO;
        }
        return iplan.subtract(ifact);
    }

    /**
     * Uses the same accumulation formula as getFinanceReportModel over all owners, but remainders
     * are always included, whatever the active date. It uses the year and month overloads instead
     * of explicit month bounds, and it must run off the main thread.
     */
    public BigDecimal calcAllMonthAccumulations(final int year, final int month) {
        // для расчетов по всем владельцам
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        BigDecimal incomesFact = BigDecimal.ZERO;
        BigDecimal incomesRemain = BigDecimal.ZERO;
        for (Income income : repository.getIncomes()) {
            // по каждому доходу берем его сумму за месяц
            Amount amount = financePlugin.getFinanceItemFactAmount(income, year, month, 2);
            incomesFact = incomesFact.add(amount.getValue(1));

            amount = getIncomeRemainAmount(income, year, month);
            incomesRemain= incomesRemain.add(amount.getValue(1));
        }
        BigDecimal costsFact = BigDecimal.ZERO;
        BigDecimal costsRemain = BigDecimal.ZERO;
        for (PersonCost personCost : repository.getPersonCosts()) {
            // по каждому расходу берем его сумму за месяц
            Amount amount = financePlugin.getFinanceItemFactAmount(personCost, year, month, 1);
            costsFact = costsFact.add(amount.getValue(1));
            amount = getPersonCostRemainAmount(personCost, year, month);
            costsRemain = costsRemain.add(amount.getValue(1));
        }
        BigDecimal getCredits = BigDecimal.ZERO;
        BigDecimal payCreditsFact = BigDecimal.ZERO;
        BigDecimal payCreditsRemain = BigDecimal.ZERO;
        for (Credit credit : repository.getCredits()) {
            // по каждому кредиту берем его сумму за месяц
            Amount amount = financePlugin.getFinanceItemFactAmount(credit, year, month, 2);
            getCredits = getCredits.add(amount.getValue(1));
            amount = financePlugin.getFinanceItemFactAmount(credit, year, month, 1);
            payCreditsFact = payCreditsFact.add(amount.getValue(1));
            amount = getCreditPayRemainAmount(credit, year, month);
            payCreditsRemain = payCreditsRemain.add(amount.getValue(1));
        }
        // Example: incomes 1000 including remainder, costs 700 including remainder, credits
        // received 200, payments 150 including remainder. That gives 1000 - 700 + 200 - 150 = 350.
        BigDecimal accumulations = BigDecimal.ZERO.add(incomesFact).add(incomesRemain)
                .subtract(costsFact).subtract(costsRemain)
                .add(getCredits)
                .subtract(payCreditsFact).subtract(payCreditsRemain);

        return accumulations;
    }

    /**
     * Groups one day's transactions by account. An account with any transactions in the window
     * gets a summary row, followed by one detail row per transaction built by
     * getTransactionListReportRowInner. result.config() is called once, after every account has
     * been processed.
     */
    public Single<FinanceDayReportModel> getFinanceDayReportModel(final Date day) {
        return Single.just(day).map(new Func1<Date, FinanceDayReportModel>() {
            @Override
            public FinanceDayReportModel call(Date day) {
                breakIfMainThread();
                FinanceDayReportModel result = new FinanceDayReportModel();
                IRepository repository = mContentControllerParams.getRepository();
                for (Account account : repository.getAccounts()) {
                    UUID accId = account.getId();

                    // не учитываем корсчета
                    if(AccountHelper.isCorAccount(accId)) {
                        continue;
                    }

                    // The window spans from day.prev() to day.next(), the same bounds
                    // getFinanceItemDayTransactions uses. Only this account's transactions are
                    // returned.
                    List<Transaction> transactionList = repository.getFinanceItemTransactionsBetween(account.getItemType(), account.getId(), day.prev(), day.next(), true);
                    if(transactionList.size()>0) {
                        // сводка по счету
                        TransactionListReportRow accRow = new TransactionListReportRow(1);
                        accRow.setAccount(account);
                        Person accountOwner = repository.getPerson(account.getOwnerId());
                        accRow.setAccountOwner(accountOwner);
                        result.addAccountSummaryRow(accRow);
                    }
                    for (Transaction tran : transactionList) {
                        TransactionListReportRow item = getTransactionListReportRowInner(tran);
                        result.addTransactionRow(accId, item);
                    }
                }
                result.config();
                return result;
            }
        });
    }

    /**
     * Totals one day across all owners by summing facts with day as both start and end. Incomes
     * use flag 2; person costs and credits use flag 1, so the credit total uses the same flag that
     * feeds payCreditsFact in the monthly report. A local FinancePlugin built on this plugin does
     * the sums instead of the shared field.
     */
    public Single<FinanceDayReportTotalsModel> getFinanceDayReportTotalsModel(final Date day) {
        return Single.just(day).map(new Func1<Date, FinanceDayReportTotalsModel>() {
            @Override
            public FinanceDayReportTotalsModel call(Date day) {
                breakIfMainThread();
                FinancePlugin financePlugin = new FinancePlugin(ReportsPlugin.this);
                IRepository repository = mContentControllerParams.getRepository();
                FinanceDayReportTotalsModel result = new FinanceDayReportTotalsModel();
                BigDecimal totalIncome = BigDecimal.ZERO;
                for (Income income : repository.getIncomes()) {
                    Amount incomeAmount = financePlugin.getFinanceItemFactAmount(income, day, day, 2);
                    totalIncome = totalIncome.add(incomeAmount.getValue(1));
                }
                result.setIncomeAmount(totalIncome);
                BigDecimal totalPersonCost = BigDecimal.ZERO;
                for (PersonCost pc : repository.getPersonCosts()) {
                    Amount pcAmount = financePlugin.getFinanceItemFactAmount(pc, day, day, 1);
                    totalPersonCost = totalPersonCost.add(pcAmount.getValue(1));
                }
                result.setCostAmount(totalPersonCost);
                BigDecimal totalCredit = BigDecimal.ZERO;
                for (Credit credit : repository.getCredits()) {
                    Amount crAmount = financePlugin.getFinanceItemFactAmount(credit, day, day, 1);
                    totalCredit = totalCredit.add(crAmount.getValue(1));
                }
                result.setCreditOutAmount(totalCredit);
                return result;
            }
        });
    }

    /**
     * Sets all three stamps to 0 on each serialized item. It is declared to throw Exception so
     * that JSON errors propagate to the surrounding try block.
     */
    private void insEmptyUpdStampInfo(JSONObject item) throws Exception {
        item.put("create_stamp", 0);
        item.put("update_stamp", 0);
        item.put("delete_stamp", 0);
    }

    /**
     * Builds, on subscription, the reqSimpleExcelReport request with version, email, user id and
     * default currency. For USER_DATA it attaches every person, cost group, cost, income, person
     * cost, credit and transaction, each serialized through SyncUtility with zeroed stamps. For
     * EXAMPLE_DATA only the marker is added. Any other reportType value gets a request with no
     * report_data parameter.
     */
    public Single<Request> getSimpleExcelReportData(final int reportType, final String email) {
        return Single.create(new Single.OnSubscribe<Request>() {
            @Override
            public void call(SingleSubscriber<? super Request> subscriber) {
                breakIfMainThread();
                final IRepository repository = mContentControllerParams.getRepository();
                Request mRequest;
                mRequest = new Request("reqSimpleExcelReport");
                mRequest.addRequestParameter("version", 1);
                mRequest.addRequestParameter("email", email);
                mRequest.addRequestParameter("userId", mContentControllerParams.getUserUid());
                mRequest.addRequestParameter("default_currency", mContentControllerParams.getDefaultCurrency());
                // - данные - -
                if (reportType == USER_DATA) {
                    mRequest.addRequestParameter("report_data", "user_data");

                    // добавляем данные
                    try {
                        JSONObject reportData = new JSONObject();
                        List<Person> persons = repository.getPersons();
                        JSONObject personItem;
                        JSONArray array;
                        array = new JSONArray();
                        for (Person one : persons) {
                            personItem = SyncUtility.personToJson(one);
                            insEmptyUpdStampInfo(personItem);
                            array.put(personItem);
                        }
                        reportData.put("persons", array);

                        array = new JSONArray();
                        List<CostGroup> costGroups = repository.getCostGroups();
                        JSONObject costGroupItem;
                        for (CostGroup one : costGroups) {
                            costGroupItem = SyncUtility.costGroupToJson(one);
                            insEmptyUpdStampInfo(costGroupItem);
                            array.put(costGroupItem);
                        }
                        reportData.put("cost_groups", array);

                        array = new JSONArray();
                        List<Cost> costs = repository.getCosts();
                        JSONObject costItem;
                        for (Cost one : costs) {
                            costItem = SyncUtility.costToJson(one);
                            insEmptyUpdStampInfo(costItem);
                            array.put(costItem);
                        }
                        reportData.put("costs", array);

                        array = new JSONArray();
                        List<Income> incomes = repository.getIncomes();
                        JSONObject incItem;
                        for (Income one : incomes) {
                            incItem = SyncUtility.personIncomeToJson(one);
                            insEmptyUpdStampInfo(incItem);
                            array.put(incItem);
                        }
                        reportData.put("person_incomes", array);

                        array = new JSONArray();
                        List<PersonCost> perCosts = repository.getPersonCosts();
                        JSONObject costJson;
                        for (PersonCost one : perCosts) {
                            costJson = SyncUtility.personCostToJson(one);
                            insEmptyUpdStampInfo(costJson);
                            array.put(costJson);
                        }
                        reportData.put("person_costs", array);

                        array = new JSONArray();
                        List<Credit> perCredits = repository.getCredits();
                        JSONObject creditJson;
                        for (Credit one : perCredits) {
                            creditJson = SyncUtility.personCreditToJson(one);
                            insEmptyUpdStampInfo(creditJson);
                            array.put(creditJson);
                        }
                        reportData.put("person_credits", array);

                        array = new JSONArray();
                        List<Transaction> transactions = repository.getTransactions(true);
                        JSONObject transactionJson;
                        for (Transaction one : transactions) {
                            transactionJson = SyncUtility.tranToJson(one);
                            insEmptyUpdStampInfo(transactionJson);
                            array.put(transactionJson);
                        }
                        reportData.put("transactions", array);

                        // The JSON object holding all arrays goes in as the single data parameter.
                        // The arrays are keyed persons, cost_groups, costs, person_incomes,
                        // person_costs, person_credits and transactions.
                        mRequest.addRequestParameter("data", reportData);
                        mRequest.addRequestParameter("enable_log", "");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (reportType == EXAMPLE_DATA) {
                    mRequest.addRequestParameter("report_data", "example_data");
                }
                // The request is delivered only if building it succeeded. The type check above
                // decides how much data it carries.
                subscriber.onSuccess(mRequest);
            }
        });
    }
}
