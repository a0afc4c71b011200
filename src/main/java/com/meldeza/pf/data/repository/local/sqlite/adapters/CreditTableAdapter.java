/*
 * Binds credits, with owner, element, currency, icon, sort order, credit amount and description,
 * to the synchronized PersonCredits table. Upgrading from version 1 makes every row with a
 * delete_stamp hidden, with activeBy on the last day of the month before that stamp, then clears
 * the stamp columns on all rows. Unlike the cost adapters, it leaves sort1 untouched.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.Credit;

@SuppressWarnings("unused")
@Table(Name = "PersonCredits", Synchronized = true)
public class CreditTableAdapter extends SQLiteTableAdapter<Credit> {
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
        bind("creditAmount", "creditAmount");
        bind("description", "description");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (oldVersion) {
            case 1:
                from1to2(db);
                break;
        }
    }

    private void from1to2(SQLiteDatabase db) {
        update_structure(db);
        Cursor c = db.query(getTableName(), new String[]{"uuid", "delete_stamp"}, "not delete_stamp is null", null, null, null, null);
        c.moveToFirst();
        // One ContentValues serves every row; each pass overwrites the same three keys, so no
        // value carries over from a previous row.
        final ContentValues values = new ContentValues();
        while (!c.isAfterLast()) {
            values.put("activeBy", Date.valueOf(c.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long)null);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
        }
        c.close();
        // Runs on the whole table after the loop, including rows that never had a delete_stamp.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
    }

}
