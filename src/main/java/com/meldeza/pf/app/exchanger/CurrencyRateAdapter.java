/*
 * Maps CurrencyRate objects to the CurrencyRates table, binding six properties to columns of the
 * same names. It adds an index on date and both currency ids, the columns that
 * CurrencyRepository's queries filter on.
 */
package com.meldeza.pf.app.exchanger;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.CurrencyRate;

@Table(Name = "CurrencyRates", Synchronized = false)
class CurrencyRateAdapter extends SQLiteTableAdapter<CurrencyRate> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("date", "date");
        bind("curFromId", "curFromId");
        bind("curToId", "curToId");
        bind("multiply", "multiply");
        bind("value", "value");
    }

    @Override
    protected void create_index(SQLiteDatabase db) {
        db.execSQL("create index ix_currency_001 on " + getTableName() + " (date, curFromId, curToId)");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Only a database coming from version 1 gets the index here; any other old version gets
        // just the base upgrade.
        switch (oldVersion) {
            case 1:
                create_index(db);
        }
    }
}
