/*
 * Maps FinanceDocument objects to the FinanceDocuments table with eleven bound columns, all under
 * identical names. The upgrade hook calls the base upgrade, then createTable when the stored
 * schema version is 1, 2 or 3. From version 4 on, only the base step runs.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.FinanceDocument;

@Table(Name = "FinanceDocuments", Synchronized = true)
public class FinanceDocumentTableAdapter extends SQLiteTableAdapter<FinanceDocument> {
    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                createTable(db);
                break;
        }
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("date", "date");
        bind("time", "time");
        bind("docType", "docType");
        bind("direction", "direction");
        bind("accountId", "accountId");
        bind("curId", "curId");
        bind("total", "total");
        bind("text", "text");
        bind("restAmount", "restAmount");
        bind("details", "details");
    }
}
