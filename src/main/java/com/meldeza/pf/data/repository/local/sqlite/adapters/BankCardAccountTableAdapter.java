/*
 * Binds bank card accounts to the synchronized BankCardAccount table, pairing "cardId" with card.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.bank.BankCardAccount;

@SuppressWarnings("unused")
@Table(Name = "BankCardAccount", Synchronized = true)
public class BankCardAccountTableAdapter extends SQLiteTableAdapter<BankCardAccount> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("type", "type");
        bind("sender", "sender");
        bind("cardId", "card");
        bind("accountId", "accountId");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Old versions 1 to 3 fall through to the same createTable call, so any upgrade starting
        // below 4 creates the table and later ones leave it alone.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                createTable(db);
        }
    }

}
