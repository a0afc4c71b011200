/*
 * Builds a flat list for a day report in which each account's summary row is followed by that
 * account's transaction rows. Callers add summary rows first, then transaction rows keyed by
 * account id, then call config(). config() orders accounts by sort1, totals each account's
 * transactions, sorts them newest first and fills the list that isEmpty() and getReportTranList()
 * read. Until config() runs, that list is empty.
 */
package com.meldeza.pf.data.models.reports;

import com.meldeza.pf.app.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FinanceDayReportModel {

    private final List<TransactionListReportRow> accountSummaryRows = new ArrayList<>();
    /**
     * Holds one list per account id. An entry exists only once a summary row for that account is
     * added, and a repeated summary row keeps the existing list.
     */
    private final Map<UUID, List<TransactionListReportRow>> accountTransactionRows = new HashMap<>();
    private final List<TransactionListReportRow> result = new ArrayList<>();

    public static Comparator<TransactionListReportRow> sortRows = (row1, row2) -> 0;

    public FinanceDayReportModel() {}

    public void addAccountSummaryRow(TransactionListReportRow row) {
        accountSummaryRows.add(row);
        UUID id = row.getAccount().getId();
        if (!accountTransactionRows.containsKey(id)) {
            accountTransactionRows.put(id, new ArrayList<>());
        }
    }

    public void addTransactionRow(UUID accountId, TransactionListReportRow row) {
        // Rows for an account that has no summary row yet are dropped without error, so summary
        // rows must be added first.
        if (accountTransactionRows.containsKey(accountId)) {
            accountTransactionRows.get(accountId).add(row);
            Transaction tran = row.getTransaction();
            if (row.getParObjType() == 2) {
                if (tran.getParObjId().equals(accountId)) {
                    // Для параллельного счета перемещения направление меняется местами
                    row.setReverseDirection(true);
                }
            }
        }
    }

    public void config() {
        // Cleared first, so calling config() again rebuilds the list rather than appending to it.
        result.clear();

        Collections.sort(accountSummaryRows, (row1, row2) ->
                row1.getAccount().getSort1() < row2.getAccount().getSort1() ? -1
                        : row1.getAccount().getSort1() > row2.getAccount().getSort1() ? 1 : 0);

        for (TransactionListReportRow row : accountSummaryRows) {
            result.add(row);
            BigDecimal totalAmount = BigDecimal.ZERO;

            List<TransactionListReportRow> list = accountTransactionRows.get(row.getAccount().getId());
            // Сумма
            for (TransactionListReportRow tRow : list) {
                int direction = tRow.getAccountDirection();
                BigDecimal amount = tRow.getAmountDefault();
                if (direction == 1) {
                    // Direction 1 subtracts and any other direction adds: a direction-1 row of 100
                    // and a direction-2 row of 30 total -70.
                    totalAmount= totalAmount.subtract(amount);
                } else {
                    totalAmount= totalAmount.add(amount);
                }
            }
            row.setTotalAmount(totalAmount);
            // Сортировка
            Collections.sort(list, (row1, row2) -> {
                long created1 = row1.getTransaction().getCreated();
                long created2 = row2.getTransaction().getCreated();
                // The arguments are swapped, so larger created values, the newest, come first.
                return Long.compare(created2, created1);
            });

            result.addAll(list);
        }

    }

    public boolean isEmpty() {
        return result.size() == 0;
    }

    public List<TransactionListReportRow> getReportTranList() {
        return result;
    }

}
