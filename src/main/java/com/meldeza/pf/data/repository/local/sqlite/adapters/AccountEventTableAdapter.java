/*
 * Binds deprecated account events to the synchronized AccountEvents table, pairing "event_type"
 * with eventType, and creates that table during upgrades after the base update runs.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.AccountEvent;

@SuppressWarnings("unused")
@Table(Name = "AccountEvents", Synchronized = true)
@Deprecated
public class AccountEventTableAdapter extends SQLiteTableAdapter<AccountEvent> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("created", "created");
        bind("archived", "archived");
        bind("event_type", "eventType");
        bind("text", "text");
        bind("curId", "curId");
        bind("amount", "amount");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Keyed on the target version: an upgrade to 2 creates the table, and an upgrade to 3
        // creates it only when starting from 1, since a path through 2 has already hit case 2; for
        // example an upgrade from 2 to 3 skips creation.
        switch (newVersion) {
            case 2:
                createTable(db);
                break;
            case 3:
                if (oldVersion != 1) {
                    break;
                }
                createTable(db);
                break;
        }
    }
}
