/*
 * Maps AccountBalance entities onto the synchronized AccountBalance table, pairing six names
 * one-to-one; it adds no upgrade step or hook, so the base adapter does all table work.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.AccountBalance;

@Table(Name = "AccountBalance", Synchronized = true)
public class AccountBalanceTableAdapter extends SQLiteTableAdapter<AccountBalance> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("date", "date");
        bind("accountId", "accountId");
        bind("curId", "curId");
        bind("amount", "amount");
        bind("type", "type");
    }
}
