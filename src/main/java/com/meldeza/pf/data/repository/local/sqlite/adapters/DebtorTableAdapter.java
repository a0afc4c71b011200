/*
 * Binds debtors, with photo, owner, currency, sort order, debt amount and description, to the
 * synchronized PersonDebtors table. On upgrade from version 1 it turns deletion-marked rows into
 * hidden ones whose activeBy closes the month before the deletion, then clears the stamp columns
 * table-wide.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.Debtor;

@SuppressWarnings("unused")
@Table(Name = "PersonDebtors", Synchronized = true)
public class DebtorTableAdapter extends SQLiteTableAdapter<Debtor> {
    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("name", "name");
        bind("photo", "photo");
        bind("ownerId", "ownerId");
        bind("curId", "curId");
        bind("sort1", "sort1");
        bind("debtAmount", "debtAmount");
        bind("description", "description");
    }


    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Only old version 1 triggers the migration; no case follows it, so the missing break
        // changes nothing.
        switch (oldVersion) {
            case 1:
                from1to2(db);
        }
    }
    private void from1to2(SQLiteDatabase db) {
        update_structure(db);
        Cursor c = db.query(getTableName(), new String[]{"uuid", "delete_stamp"}, "not delete_stamp is null", null, null, null, null);
        c.moveToFirst();
        // Reused for every row; the three puts replace the previous row's values before each
        // update.
        final ContentValues values = new ContentValues();
        while (!c.isAfterLast()) {
            // For example, a stamp in January yields 1 January, then the day before, 31 December
            // of the prior year.
            values.put("activeBy", Date.valueOf(c.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long)null);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
        }
        c.close();
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
    }

}
