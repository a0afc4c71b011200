/*
 * Upgrades the app's SQLite database through the SQLiteHelper base class, passing the context,
 * name, optional password, version and set of table adapters straight to it. On an upgrade the
 * base step runs first. Then, only when the old version is 1, a cleanup pass deletes each person
 * whose hidden flag is "D" and who owns no rows in any of five person-owned tables.
 */
package com.meldeza.pf.data.repository.local.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteHelper;
import com.meldeza.common.db.i.ISQLiteTableAdapter;
import com.meldeza.pf.App;

import java.util.Set;

class DBHelper extends SQLiteHelper {
    public DBHelper(Context context, String databaseName, int version, Set<ISQLiteTableAdapter> adapters) {
        super(context, databaseName, version, adapters);
    }

    /**
     * Package-private variant that also hands a password to the base class; the public constructor
     * omits it.
     */
    DBHelper(Context context, String databaseName, String password, int version, Set<ISQLiteTableAdapter> adapters) {
        super(context, databaseName, password, version, adapters);
    }

    @Override
    protected void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateDatabase(db, oldVersion, newVersion);
        // Only old version 1 has an extra step; any later old version gets just the base update.
        switch (oldVersion) {
            case 1:
                from1to2(db);
        }
    }

    private void from1to2(SQLiteDatabase db) {
        // удалить всех скрытых владельцев, если на них не ссылается ни одна запись
        Cursor c = db.query("Persons", new String[]{"uuid"}, "hidden=?", new String[]{"D"}, null, null, null);
        // On an empty result the cursor counts as after the last row, so the loop body never runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String personId = c.getString(0);
            // n sums the owner's rows across the accounts, incomes, costs, credits and debtors
            // tables; for example 2 accounts and 1 cost give n = 3 and the person is kept.
            int n = 0;
            Cursor c1 = db.query("PersonAccounts", new String[]{"uuid"}, "ownerId=?", new String[]{personId}, null, null, null);
            n += c1.getCount();
            c1.close();
            c1 = db.query("PersonIncomes", new String[]{"uuid"}, "ownerId=?", new String[]{personId}, null, null, null);
            n += c1.getCount();
            c1.close();
            c1 = db.query("PersonCosts", new String[]{"uuid"}, "ownerId=?", new String[]{personId}, null, null, null);
            n += c1.getCount();
            c1.close();
            c1 = db.query("PersonCredits", new String[]{"uuid"}, "ownerId=?", new String[]{personId}, null, null, null);
            n += c1.getCount();
            c1.close();
            c1 = db.query("PersonDebtors", new String[]{"uuid"}, "ownerId=?", new String[]{personId}, null, null, null);
            n += c1.getCount();
            c1.close();
            App.SystemLog("debug", "personId: " + personId + ", count: " + n);
            if (n == 0) {
                db.delete("Persons", "uuid=?", new String[]{personId});
            }
            c.moveToNext();
        }
        c.close();
    }

}
