/*
 * Maps FinanceDocumentItem objects to the FinanceDocumentItems table with ten bound columns. When
 * the old schema version is 1, 2 or 3, the upgrade runs the base step and then createTable. Any
 * later old version gets only the base step.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.FinanceDocumentItem;

@Table(Name = "FinanceDocumentItems", Synchronized = true)
public class FinanceDocumentItemTableAdapter extends SQLiteTableAdapter<FinanceDocumentItem> {

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // No break is needed after case 3 because createTable is the last statement in the switch.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                createTable(db);
        }
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("docId", "docId");
        bind("text", "text");
        bind("itemType", "itemType");
        bind("itemId", "itemId");
        bind("costId", "costId");
        bind("qty", "qty");
        bind("meinh", "meinh");
        bind("total", "total");
        // transactionId is the one pair here whose two names differ.
        bind("transactionId", "tranId");
    }
}
