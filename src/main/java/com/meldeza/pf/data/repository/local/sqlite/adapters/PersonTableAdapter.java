/*
 * Maps Person objects to the Persons table. When upgrading from schema version 1, it runs the base
 * upgrade and then from1to2. That step calls update_structure and marks every row with a
 * delete_stamp as hidden "D" with its stamp cleared. It then rewrites delete_stamp and
 * update_stamp for all rows in one statement.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.Person;

@Table(Name = "Persons", Synchronized = true)
public class PersonTableAdapter extends SQLiteTableAdapter<Person> {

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
        Cursor cursor = db.query(getTableName(), new String[] {"uuid", "delete_stamp"},
                "not delete_stamp is null", null, null, null, null);
        cursor.moveToFirst();
        ContentValues values = new ContentValues();
        while (!cursor.isAfterLast()) {
            // Unlike the cost and income migrations, activeBy here ignores the row's delete stamp.
            // It uses the last day of the month current when the migration runs, so every affected
            // row gets the same date.
            values.put("activeBy", Date.today().lastDayOfMonth().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long) null);
            db.update(getTableName(), values, "uuid=?", new String[]{cursor.getString(0)});
            cursor.moveToNext();
        }
        cursor.close();
        // SET expressions use each row's values from before the statement, so update_stamp takes
        // the delete_stamp held just before this line.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("roleId", "roleId");
        bind("name", "name");
        bind("photo", "photo");
        bind("color", "color");
        bind("sort1", "sort1");
        bind("refPersonId", "refPersonId");
    }
}
