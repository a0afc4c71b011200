/*
 * Caches accounts in a map keyed by account id, filled from the list given to doInit and cleared
 * by doReset, and serves lookups and filtered lists from it. Account reads take an asReference
 * flag: true returns the cached objects themselves, false returns clones via clone or
 * ListHelper.copy. insert and append call the table adapter directly, while update and delete hand
 * the table call to doInBackground; in each case the map changes in the same synchronized call.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountTableCachedAdapter extends SQLTableCachedAdapter<Account> {
    private Map<UUID, Account> accountMap = new HashMap<>();

    public AccountTableCachedAdapter(SQLiteTableAdapter<Account> tableAdapter) {
        super(tableAdapter);
    }

    @Override
    protected void doInit(List<Account> list) {
        for (Account account : list) {
            accountMap.put(account.getId(), account);
        }
    }

    @Override
    protected void doReset() {
        accountMap.clear();
    }

    public synchronized Account get(UUID accountId, boolean asReference) {
        Account res = null;
        // A null id returns null at once, before initIfNeed, so the cache is not touched.
        if (accountId != null) {
            initIfNeed();
            Account model = accountMap.get(accountId);
            res = asReference ? model : (model != null ? model.clone() : null);
        }
        return res;
    }

    public synchronized List<Account> getAll(boolean asReference) {
        initIfNeed();
        // Even with asReference the list is a fresh ArrayList, so callers may change the list
        // itself but share the account objects.
        return asReference ? new ArrayList<>(accountMap.values()) : ListHelper.copy(accountMap.values());
    }

    public synchronized List<Account> getActive(Date date, boolean asReference) {
        initIfNeed();
        List<Account> res = new ArrayList<>();
        for (Account account : accountMap.values()) {
            if (account.isActiveOnDate(date))
                res.add(account);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized void insert(Account account) {
        initIfNeed();
        tableAdapter.insert(account);
        accountMap.put(account.getId(), account);
    }

    public synchronized void append(Account account) {
        initIfNeed();
        tableAdapter.append(account);
        accountMap.put(account.getId(), account);
    }

    public synchronized void update(Account account) {
        initIfNeed();
        doInBackground(() -> tableAdapter.update(account));
        accountMap.put(account.getId(), account);
    }

    public synchronized void delete(Account account) {
        initIfNeed();
        doInBackground(() -> tableAdapter.delete(account));
        accountMap.remove(account.getId());
    }

    public synchronized List<Account> getPersonAccounts(UUID personId, boolean asReference) {
        initIfNeed();
        List<Account> res = new ArrayList<>();
        for (Account account : accountMap.values()) {
            // Compares with getOwnerId().equals, so an account with a null owner id makes this
            // throw; a null personId simply matches nothing.
            if (account.getOwnerId().equals(personId))
                res.add(account);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized List<Account> getPersonActiveAccounts(UUID personId, Date date, boolean asReference) {
        initIfNeed();
        List<Account> res = new ArrayList<>();
        for (Account account : accountMap.values()) {
            if (account.isActiveOnDate(date) && account.getOwnerId().equals(personId))
                res.add(account);
        }
        res = asReference ? res : ListHelper.copy(res);
        return res;
    }

    public synchronized int getMaxAccountSort1() {
        initIfNeed();
        // Starts at 0, so an empty cache or only negative sort values give 0; for example sort
        // values 2, 7 and 5 give 7.
        int res = 0;
        for (Account account : accountMap.values()) {
            if (account.getSort1() > res)
                res = account.getSort1();
        }
        return res;
    }
}
