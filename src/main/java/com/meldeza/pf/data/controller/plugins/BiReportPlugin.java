/*
 * Builds bar-chart data for one month of costs or incomes from repository transactions, optionally
 * narrowed to a list of owners. Each public method wraps a private worker in Observable.defer, so
 * the worker runs when the result is subscribed to, on whatever thread subscribes, and the
 * returned list is emitted one element at a time. Every worker loads one month window of
 * transactions and resolves each to its cost or income. It then sorts the rows by a key and folds
 * adjacent rows with equal keys into running BigDecimal sums. The Data methods build
 * BarChartColumn values with colour, icon, a total and an owner share, while the Filter methods
 * build BarChartColumnValue1 values holding one sum over the selected owners.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.ui.charts.barchart.BarChartColumn;
import com.meldeza.ui.charts.barchart.BarChartColumnValue1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import rx.Observable;

public class BiReportPlugin extends AbsPlugin {
    /**
     * Each constructor only hands its argument to the AbsPlugin constructor; the repository used
     * by every worker is read later from the inherited mContentControllerParams.
     */
    public BiReportPlugin(ContentControllerParams params) {
        super(params);
    }

    public BiReportPlugin(MainContentController controller) {
        super(controller);
    }

    public BiReportPlugin(AbsPlugin controller) {
        super(controller);
    }

    /**
     * Nothing is queried until subscription, and each new subscription reruns the whole worker.
     * The stream emits all group columns first, then all ungrouped cost columns, then completes.
     */
    public Observable<BarChartColumn<?>> getCostByMonthData(final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getCostByMonthDataInner(ownerIds, year, month)));
    }
    /**
     * Cost-group costs are collapsed into one column per group, while costs whose group is
     * CostHelper.NOGROUP_ID get one column each. Each column carries the amount over all owners
     * plus the part belonging to ownerIds.
     */
    private List<BarChartColumn<?>> getCostByMonthDataInner(List<UUID> ownerIds, int year, int month) {
        // Called before any repository access, as in every worker in this class.
        breakIfMainThread();
        List<BarChartColumn<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        // Item type 3 is the value every cost report in this class passes. The window runs from
        // prev() of the month's first day to the first day plus one month.
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                3,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1),
                true);

        // Group sums leave cost null and per-cost sums leave groupId null. amount is mutable so a
        // sum row can be extended in place.
        class CostReportRow {
            UUID groupId;
            Cost cost;
            BigDecimal amount;
            CostReportRow(UUID groupId, Cost cost, BigDecimal amount) { this.groupId = groupId; this.cost = cost; this.amount = amount; }
        }

        // ownerItems duplicates the matching rows of totalItems and is filled only when ownerIds
        // is non-null.
        List<CostReportRow> ownerItems = new ArrayList<>();
        List<CostReportRow> totalItems = new ArrayList<>();

        List<CostReportRow> totalItemsNoGroup = new ArrayList<>();
        List<CostReportRow> groupedItems = new ArrayList<>();
        for (Transaction tran : transactions) {
            // Transaction to person cost to cost: the group and icon come from the cost, and the
            // owner comes from the person cost.
            PersonCost perCost = rep.getPersonCost(tran.getParObjId(), true);
            Cost cost = rep.getCost(perCost.getCostId());
            totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));

            // A null ownerIds means no owner split. An empty list leaves ownerItems empty, so
            // every owner value below becomes zero.
            if(ownerIds != null) {
                if (ownerIds.contains(perCost.getOwnerId()))
                    ownerItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
            }
        }
        // 分组
        for(CostReportRow item : totalItems) {
            // Rows are split so that grouped costs are summed per group and ungrouped costs per
            // cost id.
            if (item.groupId.equals(CostHelper.NOGROUP_ID)) {
                totalItemsNoGroup.add(item);
            } else {
                groupedItems.add(item);
            }
        }

        // 统计每个group
        List<CostReportRow> groupItems = new ArrayList<>();
        // The folding loop only merges neighbours, so without this sort one group could yield
        // several columns. For example, rows A 10, B 7, A 5 sort to A 10, A 5, B 7 and fold to A
        // 15, B 7.
        Collections.sort(groupedItems, (o1, o2) -> o1.groupId.compareTo(o2.groupId));
        UUID lastGroupId = null;
        CostReportRow lastGroup = null;
        for (CostReportRow item : groupedItems) {
            // lastGroupId starts null and UUID.equals(null) is false, so the first row always
            // opens a new sum row.
            if (!item.groupId.equals(lastGroupId)) {
                // A fresh row is created instead of reusing item, so the rows in groupedItems keep
                // their own amounts.
                lastGroup = new CostReportRow(item.groupId, null, item.amount);
                groupItems.add(lastGroup);

            } else {
                // BigDecimal is immutable, so add returns a new value that has to be stored back.
                lastGroup.amount = lastGroup.amount.add(item.amount);
            }
            lastGroupId = item.groupId;
        }

        // 统计每个cost
        List<CostReportRow> costItems = new ArrayList<>();
        // Same sort-and-fold as for groups, keyed by cost id, over ungrouped rows only.
        Collections.sort(totalItemsNoGroup, (o1, o2) -> o1.cost.getId().compareTo(o2.cost.getId()));
        UUID lastCostId = null;
        CostReportRow lastCost = null;
        for (CostReportRow item : totalItemsNoGroup) {
            if (!item.cost.getId().equals(lastCostId)) {
                lastCost = new CostReportRow(null, item.cost, item.amount);
                costItems.add(lastCost);

            } else {
                lastCost.amount = lastCost.amount.add(item.amount);
            }
            lastCostId = item.cost.getId();
        }

        // 处理 group
        IconColorGroup.Helper colorHelper = IconColorGroup.getColorHelper();
        // One colour helper serves both column loops, so each getNextColor call continues from the
        // calls before it in this report.
        for (CostReportRow item : groupItems) {
            CostGroup group = rep.getCostGroupById(item.groupId);
            FinanceItemIcon icon = CostHelper.getInstance().getGroupIconById(group.getIconId());
            // The first argument is 1 for group columns and 2 for per-cost columns throughout this
            // class. The key is the group id.
            BarChartColumn<UUID> column = new BarChartColumn<>(1, item.groupId,
                    colorHelper.getNextColor(icon.getColorGroup()), icon.getResId());
            // With no owner filter, the total is passed for both values.
            if (ownerIds == null ) {
                column.setTargetValues(item.amount.floatValue(), item.amount.floatValue());
            } else {
                // The owner share is found by scanning every owner row for the same group. For
                // example, owner rows A 4, B 2, A 3 give group A an owner sum of 7 against its
                // total.
                BigDecimal ownerSum = BigDecimal.ZERO;
                for (CostReportRow o_item : ownerItems) {
                    if (o_item.groupId.equals(item.groupId)) {
                        ownerSum = ownerSum.add(o_item.amount);
                    }
                }
                column.setTargetValues(item.amount.floatValue(), ownerSum.floatValue());
            }
            items.add(column);
        }

        // 处理 cost
        for (CostReportRow item : costItems) {
            FinanceItemIcon icon = CostHelper.getInstance().getCostIconById(item.cost.getIconId());
            // The key for per-cost columns is the cost id. Amounts stay in BigDecimal until
            // floatValue here, so the sums themselves are exact.
            BarChartColumn<UUID> column = new BarChartColumn<>(2, item.cost.getId(),
                    colorHelper.getNextColor(icon.getColorGroup()), icon.getResId());
            if (ownerIds == null ) {
                column.setTargetValues(item.amount.floatValue(), item.amount.floatValue());
            } else {
                BigDecimal ownerSum = BigDecimal.ZERO;
                for (CostReportRow o_item : ownerItems) {
                    // Only ungrouped costs reach this loop, so owner rows are matched on cost id
                    // rather than group id.
                    if (o_item.cost.getId().equals(item.cost.getId())) {
                        ownerSum = ownerSum.add(o_item.amount);
                    }
                }
                column.setTargetValues(item.amount.floatValue(), ownerSum.floatValue());
            }
            items.add(column);
        }

        // Group columns precede cost columns because of the order of the two loops above.
        return items;
    }

    /**
     * Deferred like the other public methods. It emits group values, then ungrouped cost values.
     */
    public Observable<BarChartColumnValue1<?>> getCostByMonthFilter(final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getCostByMonthFilterInner(ownerIds, year, month)));
    }
    /**
     * Unlike the Data worker, owners filter rows before summing, so each value is the sum for the
     * chosen owners only.
     */
    private List<BarChartColumnValue1<?>> getCostByMonthFilterInner(List<UUID> ownerIds, int year, int month) {
        breakIfMainThread();
        List<BarChartColumnValue1<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        // This repository call omits the trailing true argument that the other workers pass, and
        // getPersonCost below is also called without its flag.
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                3,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1));

        class CostReportRow {
            UUID groupId;
            Cost cost;
            BigDecimal amount;
            CostReportRow(UUID groupId, Cost cost, BigDecimal amount) { this.groupId = groupId; this.cost = cost; this.amount = amount; }
        }

        List<CostReportRow> totalItems = new ArrayList<>();

        List<CostReportRow> totalItemsNoGroup = new ArrayList<>();
        List<CostReportRow> groupedItems = new ArrayList<>();
        for (Transaction tran : transactions) {
            PersonCost perCost = rep.getPersonCost(tran.getParObjId());
            Cost cost = rep.getCost(perCost.getCostId());

            // Null ownerIds keeps every transaction. A non-null list keeps only rows whose
            // person-cost owner is listed, so an empty list yields no values.
            if (ownerIds == null ) {
                totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
            } else {
                if (ownerIds.contains(perCost.getOwnerId()))
                    totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
            }
        }
        // 分组
        for(CostReportRow item : totalItems) {
            if (item.groupId.equals(CostHelper.NOGROUP_ID)) {
                totalItemsNoGroup.add(item);
            } else {
                groupedItems.add(item);
            }
        }

        // 统计每个group
        List<CostReportRow> groupItems = new ArrayList<>();
        // Sorting puts equal group ids next to each other for the fold that follows.
        Collections.sort(groupedItems, (o1, o2) -> o1.groupId.compareTo(o2.groupId));
        UUID lastGroupId = null;
        CostReportRow lastGroup = null;
        for (CostReportRow item : groupedItems) {
            if (!item.groupId.equals(lastGroupId)) {
                lastGroup = new CostReportRow(item.groupId, null, item.amount);
                groupItems.add(lastGroup);

            } else {
                lastGroup.amount = lastGroup.amount.add(item.amount);
            }
            lastGroupId = item.groupId;
        }
        // add group
        for(CostReportRow group : groupItems) {
            // Group values are added before the cost sums are even computed, which fixes the
            // output order as groups then costs.
            items.add(new BarChartColumnValue1<>(1, group.groupId, group.amount.floatValue()));
        }

        // 统计每个cost
        List<CostReportRow> costItems = new ArrayList<>();
        // Ungrouped rows are folded per cost id the same way.
        Collections.sort(totalItemsNoGroup, (o1, o2) -> o1.cost.getId().compareTo(o2.cost.getId()));
        UUID lastCostId = null;
        CostReportRow lastCost = null;
        for (CostReportRow item : totalItemsNoGroup) {
            if (!item.cost.getId().equals(lastCostId)) {
                lastCost = new CostReportRow(null, item.cost, item.amount);
                costItems.add(lastCost);

            } else {
                lastCost.amount = lastCost.amount.add(item.amount);
            }
            lastCostId = item.cost.getId();
        }
        // add cost

        for (CostReportRow item : costItems) {
            // Type 2 marks per-cost values, matching the Data methods.
            items.add(new BarChartColumnValue1<>(2, item.cost.getId(), item.amount.floatValue()));
        }

        return items;
    }

    /**
     * Per-cost columns for a single cost group, with totals over all owners and owner shares.
     */
    public Observable<BarChartColumn<?>> getCostByMonthData(final UUID groupId, final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getCostByMonthDataInner(groupId, ownerIds, year, month)));
    }
    /**
     * Only transactions whose cost belongs to groupId are kept. A null groupId matches nothing and
     * gives an empty list, while NOGROUP_ID selects the ungrouped costs.
     */
    private List<BarChartColumn<?>> getCostByMonthDataInner(UUID groupId, List<UUID> ownerIds, int year, int month) {
        breakIfMainThread();
        List<BarChartColumn<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                3,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1), true);

        class CostReportRow {
            UUID groupId;
            Cost cost;
            BigDecimal amount;
            CostReportRow(UUID groupId, Cost cost, BigDecimal amount) { this.groupId = groupId; this.cost = cost; this.amount = amount; }
        }

        List<CostReportRow> group_totalItems = new ArrayList<>();
        List<CostReportRow> group_ownerItems = new ArrayList<>();
        for (Transaction tran : transactions) {
            // getPersonCost is called without the true flag used in the all-groups Data worker.
            PersonCost perCost = rep.getPersonCost(tran.getParObjId());
            Cost cost = rep.getCost(perCost.getCostId());

            // filtered group
            if(cost.getCostGroupId().equals(groupId)) {
                // Every transaction outside the group is dropped before summing, so no group
                // columns are produced here.
                group_totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));

                // Owner rows are collected only inside the filtered group, so owner sums never
                // include other groups.
                if(ownerIds != null) {
                    if (ownerIds.contains(perCost.getOwnerId()))
                        group_ownerItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
                }
            }

        }

        // 统计每个cost
        List<CostReportRow> costItems = new ArrayList<>();
        // Sorting by cost id lets the fold merge all rows of one cost into a single column.
        Collections.sort(group_totalItems, (o1, o2) -> o1.cost.getId().compareTo(o2.cost.getId()));
        UUID lastCostId = null;
        CostReportRow lastCost = null;
        for (CostReportRow item : group_totalItems) {
            if (!item.cost.getId().equals(lastCostId)) {
                // Sum rows drop groupId because every row here already shares the same group.
                lastCost = new CostReportRow(null, item.cost, item.amount);
                costItems.add(lastCost);

            } else {
                lastCost.amount = lastCost.amount.add(item.amount);
            }
            lastCostId = item.cost.getId();
        }

        // 处理 cost
        IconColorGroup.Helper colorHelper = IconColorGroup.getColorHelper();
        // The colour helper is fresh per call, so colours are assigned from scratch for this
        // group's columns.
        for (CostReportRow item : costItems) {
            FinanceItemIcon icon = CostHelper.getInstance().getCostIconById(item.cost.getIconId());
            // All columns here are type 2, keyed by cost id.
            BarChartColumn<UUID> column = new BarChartColumn<>(2, item.cost.getId(),
                    colorHelper.getNextColor(icon.getColorGroup()), icon.getResId());
            if (ownerIds == null ) {
                column.setTargetValues(item.amount.floatValue(), item.amount.floatValue());
            } else {
                // For example, cost X rows 6 and 4 with only the 4 from a listed owner produce
                // values 10 and 4.
                BigDecimal ownerSum = BigDecimal.ZERO;
                for (CostReportRow o_item : group_ownerItems) {
                    if (o_item.cost.getId().equals(item.cost.getId())) {
                        ownerSum = ownerSum.add(o_item.amount);
                    }
                }
                column.setTargetValues(item.amount.floatValue(), ownerSum.floatValue());
            }
            items.add(column);
        }

        return items;
    }

    /**
     * Deferred single-group variant of getCostByMonthFilter.
     */
    public Observable<BarChartColumnValue1<?>> getCostByMonthFilter(final UUID filterGroupId, final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getCostByMonthFilterInner(filterGroupId, ownerIds, year, month)));
    }
    /**
     * Group filtering comes first, then owner filtering, then summing per cost into single-value
     * entries.
     */
    private List<BarChartColumnValue1<?>> getCostByMonthFilterInner(UUID filterGroupId, List<UUID> ownerIds, int year, int month) {
        breakIfMainThread();
        List<BarChartColumnValue1<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                3,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1), true);

        class CostReportRow {
            UUID groupId;
            Cost cost;
            BigDecimal amount;
            CostReportRow(UUID groupId, Cost cost, BigDecimal amount) { this.groupId = groupId; this.cost = cost; this.amount = amount; }
        }

        List<CostReportRow> group_totalItems = new ArrayList<>();
        for (Transaction tran : transactions) {
            PersonCost perCost = rep.getPersonCost(tran.getParObjId());
            Cost cost = rep.getCost(perCost.getCostId());

            // filtered group
            if(cost.getCostGroupId().equals(filterGroupId)) {

                // A null ownerIds keeps every row of the group, and an empty list keeps none.
                if (ownerIds == null ) {
                    group_totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
                } else {
                    if (ownerIds.contains(perCost.getOwnerId()))
                        group_totalItems.add(new CostReportRow(cost.getCostGroupId(), cost, tran.getAmountDefault()));
                }
            }

        }

        // 统计每个cost
        List<CostReportRow> costItems = new ArrayList<>();
        // Sorting by cost id puts equal costs next to each other for the fold.
        Collections.sort(group_totalItems, (o1, o2) -> o1.cost.getId().compareTo(o2.cost.getId()));
        UUID lastCostId = null;
        CostReportRow lastCost = null;
        for (CostReportRow item : group_totalItems) {
            if (!item.cost.getId().equals(lastCostId)) {
                lastCost = new CostReportRow(null, item.cost, item.amount);
                costItems.add(lastCost);

            } else {
                lastCost.amount = lastCost.amount.add(item.amount);
            }
            lastCostId = item.cost.getId();
        }

        // 处理 cost
        for (CostReportRow item : costItems) {
            // Emitted in ascending cost-id order, as left by the sort.
            items.add(new BarChartColumnValue1<>(2, item.cost.getId(), item.amount.floatValue()));
        }

        return items;
    }

    /**
     * Deferred income counterpart of getCostByMonthData, with no grouping level.
     */
    public Observable<BarChartColumn<?>> getIncomeByMonthData(final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getIncomeByMonthDataInner(ownerIds, year, month)));
    }
    /**
     * Produces one column per income, carrying the total over all owners and the listed owners'
     * share.
     */
    private List<BarChartColumn<?>> getIncomeByMonthDataInner(List<UUID> ownerIds, int year, int month) {
        breakIfMainThread();
        List<BarChartColumn<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        // Income reports pass item type 1 where the cost reports pass 3, with the same month
        // window.
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                1,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1), true);
        List<IncomeReportRow> totalItems = new ArrayList<>();
        List<IncomeReportRow> ownerItems = new ArrayList<>();

        for (Transaction tran : transactions) {
            // For incomes the owner is read from the income itself, since there is no person-cost
            // step.
            Income income = rep.getIncome(tran.getParObjId());
            totalItems.add(new IncomeReportRow(income, tran.getAmountDefault()));

            if(ownerIds != null) {
                if (ownerIds.contains(income.getOwnerId()))
                    ownerItems.add(new IncomeReportRow(income, tran.getAmountDefault()));
            }
        }

        // Sorting by income id puts equal incomes next to each other for the fold.
        Collections.sort(totalItems, (o1, o2) -> o1.income.getId().compareTo(o2.income.getId()));
        // A freshly generated random id acts as the starting key, as null does in the cost
        // workers. The first row's id differs from it, so the first row opens a sum row.
        UUID lastIncomeId = UUID.randomUUID();
        // Despite its name, this list holds the per-income sums.
        List<IncomeReportRow> costItems = new ArrayList<>();
        IncomeReportRow lastIncome = null;
        for (IncomeReportRow item : totalItems) {
            if (!item.income.getId().equals(lastIncomeId)) {
                lastIncome = new IncomeReportRow(item.income, item.amount);
                costItems.add(lastIncome);

            } else {
                lastIncome.amount = lastIncome.amount.add(item.amount);
            }
            lastIncomeId = item.income.getId();
        }

        IconColorGroup.Helper colorHelper = IconColorGroup.getColorHelper();
        for (IncomeReportRow item : costItems) {
            // Income icons are resolved through IncomeHelper rather than CostHelper.
            FinanceItemIcon icon = IncomeHelper.getInstance().getIconById(item.income.getIconId());
            // Columns are type 2 and keyed by income id.
            BarChartColumn<UUID> column = new BarChartColumn<>(2, item.income.getId(),
                    colorHelper.getNextColor(icon.getColorGroup()), icon.getResId());
            if (ownerIds == null ) {
                column.setTargetValues(item.amount.floatValue(), item.amount.floatValue());
            } else {
                // The owner share is summed from owner rows with the same income id, or zero if
                // none match.
                BigDecimal ownerSum = BigDecimal.ZERO;
                for (IncomeReportRow o_item : ownerItems) {
                    if (item.income.getId().equals(o_item.income.getId())) {
                        ownerSum = ownerSum.add(o_item.amount);
                    }
                }
                column.setTargetValues(item.amount.floatValue(), ownerSum.floatValue());
            }
            items.add(column);
        }

        return items;
    }

    /**
     * Deferred income counterpart of getCostByMonthFilter.
     */
    public Observable<BarChartColumnValue1<?>> getIncomeByMonthFilter(final List<UUID> ownerIds, final int year, final int month) {
        return Observable.defer(() -> Observable.from(getIncomeByMonthFilterInner(ownerIds, year, month)));
    }
    /**
     * Owners filter rows before summing, giving one value per income for the selected owners.
     */
    private List<BarChartColumnValue1<?>> getIncomeByMonthFilterInner(List<UUID> ownerIds, int year, int month) {
        breakIfMainThread();
        List<BarChartColumnValue1<?>> items = new ArrayList<>();

        IRepository rep = mContentControllerParams.getRepository();
        List<Transaction> transactions = rep.getTransactionsByItemTypeBetween(
                1,
                Date.create(year, month, 1).prev(),
                Date.create(year, month, 1).addMonth(1), true);
        List<IncomeReportRow> totalItems = new ArrayList<>();

        for (Transaction tran : transactions) {
            Income income = rep.getIncome(tran.getParObjId());
            // A null ownerIds keeps every income transaction, and an empty list keeps none.
            if (ownerIds == null ) {
                totalItems.add(new IncomeReportRow(income, tran.getAmountDefault()));
            } else {
                if (ownerIds.contains(income.getOwnerId()))
                    totalItems.add(new IncomeReportRow(income, tran.getAmountDefault()));
            }
        }

        Collections.sort(totalItems, (o1, o2) -> o1.income.getId().compareTo(o2.income.getId()));
        // Same random starting key as the income Data worker, so the first row always opens a sum
        // row.
        UUID lastIncomeId = UUID.randomUUID();
        List<IncomeReportRow> costItems = new ArrayList<>();
        IncomeReportRow lastIncome = null;
        for (IncomeReportRow item : totalItems) {
            if (!item.income.getId().equals(lastIncomeId)) {
                lastIncome = new IncomeReportRow(item.income, item.amount);
                costItems.add(lastIncome);

            } else {
                lastIncome.amount = lastIncome.amount.add(item.amount);
            }
            lastIncomeId = item.income.getId();
        }
        for(IncomeReportRow item : costItems) {
            // Type 2, keyed by income id, in ascending id order.
            items.add(new BarChartColumnValue1<>(2, item.income.getId(), item.amount.floatValue()));
        }

        return items;
    }

    /**
     * Shared by both income workers. Its amount grows in place during folding.
     */
    private static class IncomeReportRow {
        Income income;
        BigDecimal amount;
        IncomeReportRow(Income income, BigDecimal amount) { this.income = income; this.amount = amount; }
    }
}
