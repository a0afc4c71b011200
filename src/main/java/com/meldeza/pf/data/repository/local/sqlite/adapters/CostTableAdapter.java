/*
 * Binds costs, each tied to a cost group, to the synchronized Costs table, and on upgrade from
 * version 1 runs the same row migration as the cost group adapter. Rows with a delete_stamp become
 * hidden with activeBy one day before the first of the stamp's month, all stamps are cleared, and
 * sort1 values of Integer.MAX_VALUE or one below it become Const.ITEM_SORT1_MAX.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.Const;
import com.meldeza.pf.app.costs.Cost;

@SuppressWarnings("unused")
@Table(Name = "Costs", Synchronized = true)
public class CostTableAdapter extends SQLiteTableAdapter<Cost> {
    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("name", "name");
        bind("costGroupId", "costGroupId");
        bind("elementId", "elementId");
        bind("curId", "curId");
        bind("iconId", "iconId");
        bind("sort1", "sort1");
    }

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
        // The where clause skips rows with a null stamp, so getLong(1) always reads a stored
        // value.
        Cursor c = db.query(getTableName(), new String[]{"uuid", "delete_stamp"}, "not delete_stamp is null", null, null, null, null);
        c.moveToFirst();
        ContentValues values;
        while (!c.isAfterLast()) {
            values = new ContentValues();
            values.put("activeBy", Date.valueOf(c.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            // The Long cast picks a single ContentValues.put overload for the null; the marked row
            // loses its delete_stamp here.
            values.put("delete_stamp", (Long)null);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
        }
        c.close();
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
        // Only these two top int values are remapped; any other sort1 keeps its number.
        c = db.query(getTableName(), new String[]{"uuid"}, "sort1=2147483646 or sort1=2147483647", null, null, null, null);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            values = new ContentValues();
            values.put("sort1", Const.ITEM_SORT1_MAX);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
        }
        c.close();
    }
}
