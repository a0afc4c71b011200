/*
 * Maps accounts onto the synchronized PersonAccounts table and migrates rows when upgrading from
 * version 1. The migration turns each row carrying a delete_stamp into a hidden account that is
 * excluded from the balance, with activeBy set to the day before the first of its deletion month.
 * It then clears the stamp columns on all rows and numbers sort1 across the table.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.Account;

@SuppressWarnings("unused")
@Table(Name = "PersonAccounts", Synchronized = true)
public class AccountTableAdapter extends SQLiteTableAdapter<Account> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("name", "name");
        bind("ownerId", "ownerId");
        bind("accountTypeId", "accountTypeId");
        bind("curId", "curId");
        bind("iconId", "iconId");
        bind("creditLimit", "creditLimit");
        bind("showWithCreditLimit", "showWithCreditLimit");
        bind("includeToBalance", "includeToBalance");
        bind("sort1", "sort1");
        bind("bankName", "bankName");
        bind("description", "description");
        bind("refAccountId", "refAccountId");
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
        // для счетов, помеченных на удаление - поместить в activeBy последний день месяца перед удалением, установить hidden, исключить из баланса и обнулить delete_stamp
        // для всех счетов - пронумеровать sort1 по порядку

        update_structure(db);
        Cursor c = db.query(getTableName(), new String[]{"uuid", "delete_stamp"}, "not delete_stamp is null", null, null, null, null);
        c.moveToFirst();
        ContentValues values;
        for (; !c.isAfterLast(); c.moveToNext()) {
            // The where clause guarantees a non-null stamp; for a stamp on 15 March,
            // firstDayOfMonth gives 1 March and prev gives the day before, the last day of
            // February.
            Date deleteDate = Date.valueOf(c.getLong(1)).firstDayOfMonth().prev();
            values = new ContentValues();
            values.put("activeBy", deleteDate.toString());
            values.put("hidden", "D");
            values.put("includeToBalance", 0);
            // The Long cast lets the null pick a single ContentValues.put overload; the row loses
            // its delete mark here.
            values.put("delete_stamp", (Long)null);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
        }
        c.close();
        // Runs over every row, not only the marked ones; in SQLite each right-hand side reads the
        // row's value from before this statement.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
        c = db.query(getTableName(), new String[]{"uuid"}, null, null, null, null, null);
        c.moveToFirst();
        // Numbers follow the order the unsorted query returns rows, starting at 1; three accounts
        // get 1, 2 and 3.
        int sort1 = 1;
        while(!c.isAfterLast()) {
            values = new ContentValues();
            values.put("sort1", sort1);
            db.update(getTableName(), values, "uuid=?", new String[]{c.getString(0)});
            c.moveToNext();
            sort1 += 1;
        }
        c.close();
    }

}
