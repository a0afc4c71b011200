/*
 * Binds bank SMS entries, with message id, sender, timestamp, text, status, linked document,
 * operation and archived flag, to the synchronized BankSms table, and creates that table on
 * upgrade from an early version.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.bank.BankSmsEntry;

@SuppressWarnings("unused")
@Table(Name = "BankSms", Synchronized = true)
public class BankSmsTableAdapter extends SQLiteTableAdapter<BankSmsEntry> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("messageId", "messageId");
        bind("sender", "sender");
        bind("senderId", "senderId");
        bind("timestamp", "timestamp");
        bind("text", "text");
        bind("status", "status");
        bind("documentId", "documentId");
        bind("operation", "operation");
        bind("archived", "archived");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Cases 1, 2 and 3 share one createTable call by falling through; an upgrade from version
        // 4 or higher does nothing here beyond the base update.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                createTable(db);
        }
    }

}
