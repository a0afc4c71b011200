/*
 * Keeps an in-memory index of account balances grouped by account id, built from the list handed
 * to doInit and emptied by doReset, and answers month lookups and date bounds from it. insert,
 * append, delete and removeAll first call initIfNeed, pass the table write to doInBackground as a
 * lambda, and then change the index directly in the same synchronized call. Balances are matched
 * by a Date built as day 1 of the given year and month, so only balances stored with that day are
 * found or deleted.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.AccountBalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountBalanceTableCachedAdapter extends SQLTableCachedAdapter<AccountBalance> {
    /**
     * Per-account lists in the order balances were added; a key exists only after range adds its
     * first balance, and removeAll drops the key entirely.
     */
    private Map<UUID, List<AccountBalance>> accountBalanceMap = new HashMap<>();

    public AccountBalanceTableCachedAdapter(SQLiteTableAdapter<AccountBalance> tableAdapter) {
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<AccountBalance> list) {
        for (AccountBalance ab : list) {
            range(ab);
        }
    }

    /**
     * Appends the balance to its account's list, creating the list on first sight; there is no
     * duplicate check, so the same balance added twice appears twice.
     */
    private void range(AccountBalance accountBalance) {
        UUID accountId = accountBalance.getAccountId();
        List<AccountBalance> list = accountBalanceMap.get(accountId);
        if (Utils.isNull(list)) {
            list = new ArrayList<>();
            accountBalanceMap.put(accountId, list);
        }
        list.add(accountBalance);
    }

    @Override
    protected void doReset() {
        accountBalanceMap.clear();
    }

    // **
    // Interface
    // **
    public synchronized AccountBalance getAccountBalance(UUID accountId, int year, int month) {
        initIfNeed();
        Date date = Date.create(year, month, 1);
        List<AccountBalance> list = accountBalanceMap.get(accountId);
        // An account with no list yields null; otherwise the result is whatever ListFilter.find
        // returns for a date equal to day 1 of the month.
        return list != null ? ListFilter.find(list, e -> e.getDate().equals(date)) : null;
    }

    // **
    // Interface
    // **
    public synchronized Date getMinAccountBalanceDate(UUID accountId) {
        initIfNeed();
        List<AccountBalance> list = accountBalanceMap.get(accountId);
        Date res = null;
        // Starts from Date.MAX_DATE and folds with Date.min; for example balances in month 11 and
        // month 3 of one year give month 3. An unknown or empty account returns null.
        if (list != null && list.size() > 0) {
            res = Date.MAX_DATE;
            for (AccountBalance ab : list) {
                res = Date.min(ab.getDate(), res);
            }
        }
        return res;
    }

    // **
    // Interface
    // **
    public synchronized Date getMaxAccountBalanceDate() {
        initIfNeed();
        // Unlike the per-account overload, an empty cache returns this fixed floor rather than
        // null, and any balance dated before it loses to it under Date.max.
        Date res = Date.create(2000, 1, 1);
        for (List<AccountBalance> list : accountBalanceMap.values()) {
            for (AccountBalance ab : list) {
                res = Date.max(ab.getDate(), res);
            }
        }
        return res;
    }

    // **
    // Interface
    // **
    public synchronized Date getMaxAccountBalanceDate(UUID accountId) {
        initIfNeed();
        List<AccountBalance> list = accountBalanceMap.get(accountId);
        Date res = null;
        if (list != null && list.size() > 0) {
            res = Date.create(2000, 1, 1);
            for (AccountBalance ab : list) {
                res = Date.max(ab.getDate(), res);
            }
        }
        return res;
    }

    // **
    // Interface
    // **
    public synchronized void insert(AccountBalance ab) {
        initIfNeed();
        doInBackground(() -> tableAdapter.insert(ab));
        range(ab);
    }

    // **
    // Interface
    // **
    public synchronized void append(AccountBalance ab) {
        initIfNeed();
        // append differs from insert only by asking the table adapter to generate the UUID key on
        // the balance before it is written and cached.
        tableAdapter.genUuidPrimaryKey(ab);
        doInBackground(() -> tableAdapter.insert(ab));
        range(ab);
    }

    // **
    // Interface
    // **
    public synchronized void update(AccountBalance ab) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(ab));
    }

    // **
    // Interface
    // **
    public synchronized void delete(UUID accountId, int year, int month) {
        initIfNeed();

        Date date = Date.create(year, month, 1);
        doInBackground(() -> tableAdapter.delete("accountId=? and date=?", accountId, date));

        List<AccountBalance> list = accountBalanceMap.get(accountId);
        if (list != null) {
            ListFilter.removeAll(list, e -> e.getDate().equals(date));
        }
    }

    // **
    // Interface
    // **
    public synchronized void removeAll(UUID accountId) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete("accountId=?", accountId));
        accountBalanceMap.remove(accountId);
    }
}
