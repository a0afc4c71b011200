/*
 * Binds cost groups to the synchronized CostGroups table and migrates rows on upgrade from version
 * 1. Rows with a delete_stamp become hidden, with activeBy set to the last day of the month before
 * the stamp. Stamps are then cleared on all rows, and sort1 values at the top of the int range are
 * pulled down to Const.ITEM_SORT1_MAX.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.Const;
import com.meldeza.pf.app.costs.CostGroup;

@SuppressWarnings("unused")
@Table(Name = "CostGroups", Synchronized = true)
public class CostGroupTableAdapter extends SQLiteTableAdapter<CostGroup> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("name", "name");
        bind("groupElementId", "groupElementId");
        bind("iconId", "iconId");
        bind("sort1", "sort1");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // No break is needed since case 1 is the only and last case.
        switch (oldVersion) {
            case 1:
                from1to2(db);
        }
    }

    private void from1to2(SQLiteDatabase db) {
        update_structure(db);
        Cursor c = db.query(getTableName(), new String[]{"uuid", "delete_stamp"}, "not delete_stamp is null", null, null, null, null);
        c.moveToFirst();
        ContentValues values;
        while (!c.isAfterLast()) {
            values = new ContentValues();
            // A stamp on 10 May maps to 1 May and then to 30 April.
            values.put("activeBy", Date.valueOf(c.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long)null);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
        }
        c.close();
        // Covers every row, not just those the loop changed.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
        // 2147483647 is Integer.MAX_VALUE and 2147483646 is one below it; rows holding either get
        // Const.ITEM_SORT1_MAX, and all other sort1 values stay.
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
