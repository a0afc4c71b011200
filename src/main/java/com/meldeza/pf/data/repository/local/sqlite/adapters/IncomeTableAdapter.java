/*
 * Maps Income objects to the PersonIncomes table. Upgrading from schema version 1 runs the base
 * upgrade and then from1to2, which calls update_structure. It then turns every row that has a
 * delete_stamp into a hidden row with an activeBy date, rewrites the stamp columns in one
 * statement, and finally numbers all rows in sort1.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.Income;

@Table(Name = "PersonIncomes", Synchronized = true)
public class IncomeTableAdapter extends SQLiteTableAdapter<Income> {

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        switch (oldVersion) {
            case 1:
                from1to2(db);
        }
    }

    private void from1to2(SQLiteDatabase db) {
        update_structure(db);
        // Only rows with a non-null delete_stamp are read. Each one gets hidden "D", a cleared
        // delete_stamp and an activeBy taken from Date.valueOf(stamp).firstDayOfMonth().prev().
        Cursor cursor = db.query(getTableName(), new String[]{"uuid", "delete_stamp"},
                "not delete_stamp is null", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put("activeBy", Date.valueOf(cursor.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long) null);
            db.update(getTableName(), values, "uuid=?", new String[]{cursor.getString(0)});
            cursor.moveToNext();
        }
        cursor.close();
        // SQLite evaluates every SET expression against the row as it was before the statement. So
        // update_stamp receives the delete_stamp stored just before this line, not the null
        // assigned beside it.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
        cursor = db.query(getTableName(), new String[]{"uuid"}, null, null, null, null, null);
        cursor.moveToFirst();
        // sort1 is numbered from 1 in the order the unordered query returns rows, so three rows
        // become 1, 2 and 3. Any earlier sort1 value is replaced.
        int counter = 1;
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put("sort1", counter++);
            db.update(getTableName(), values, "uuid=?", new String[]{cursor.getString(0)});
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("name", "name");
        bind("ownerId", "ownerId");
        bind("elementId", "elementId");
        bind("curId", "curId");
        bind("iconId", "iconId");
        bind("sort1", "sort1");
        bind("description", "description");
    }

}
