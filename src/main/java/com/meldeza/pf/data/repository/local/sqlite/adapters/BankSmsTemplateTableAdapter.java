/*
 * Binds SMS templates, keyed by id rather than uuid, to the BankSmsTemplates table, which is
 * marked Synchronized = false, and builds that table during upgrades from early versions.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.bank.BankSmsTemplate;

@SuppressWarnings("unused")
@Table(Name = "BankSmsTemplates", Synchronized = false)
public class BankSmsTemplateTableAdapter extends SQLiteTableAdapter<BankSmsTemplate> {

    @Override
    public void cfgColumnBinding() {
        bind("id", "id");
        bind("category", "category");
        bind("senderId", "senderId");
        bind("smsText", "smsText");
        bind("itemType", "itemType");
        bind("itemId", "itemId");
        bind("costId", "costId");
        bind("frequency", "frequency");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                createTable(db);
                break;
        }
    }

}
