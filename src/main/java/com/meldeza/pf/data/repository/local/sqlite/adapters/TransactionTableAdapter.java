/*
 * Maps Transaction objects to the Transactions table, adds two composite indexes that both begin
 * with date and direction, and migrates older schemas. For any old version from 1 to 4, to4v drops
 * both indexes, calls update_structure and copies create_stamp into created. getFirstTransactDate
 * returns the earliest stored date, or null when there is none.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.Utils;
import com.meldeza.sws.annotation.Experimental;
import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.Transaction;

@Table(Name = "Transactions", Synchronized = true)
public class TransactionTableAdapter extends SQLiteTableAdapter<Transaction> {

    @Override
    protected void create_index(SQLiteDatabase db) {
        // The first index adds accountId after date and direction; the second adds parObjType and
        // parObjId. to4v and from1v drop these indexes by these exact names, so renaming one here
        // means changing it there too.
        db.execSQL("create index ix_transactions_001 on Transactions(date, direction, accountId)");

        db.execSQL("create index ix_transactions_002 on Transactions(date, direction, parObjType, parObjId)");
    }

    @SuppressWarnings("unused")
    @Deprecated
    private void from1v(SQLiteDatabase db) {
        db.execSQL("drop index ix_transactions_001");
        db.execSQL("drop index ix_transactions_002");
        update_structure(db);
    }

    private void to4v(SQLiteDatabase db) {
        // DROP INDEX without IF EXISTS fails when the index is absent, so this step needs both
        // indexes to exist beforehand.
        db.execSQL("drop index ix_transactions_001");
        db.execSQL("drop index ix_transactions_002");
        update_structure(db);
        // This runs after update_structure, so the created column must exist by then. Every row
        // gets its own create_stamp value.
        db.execSQL("update " + getTableName() + " set created =create_stamp");
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
                to4v(db);
        }
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("date", "date");
        bind("created", "created");
        bind("accountId", "accountId");
        bind("parObjType", "parObjType");
        bind("parObjId", "parObjId");
        bind("direction", "direction");
        bind("curInId", "curInId");
        bind("curOutId", "curOutId");
        bind("amountIn", "amountIn");
        bind("amountOut", "amountOut");
        bind("amountDefault", "amountDefault");
        bind("comment", "comment");
        bind("docId", "docId");
        bind("docPos", "docPos");
        bind("tranType", "tranType");
    }

    @Experimental
    public Date getFirstTransactDate() {
        // min() over the whole table always yields exactly one row, which holds null when the
        // table is empty or no date is set. The null check turns that case into a null result
        // instead of a parse.
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery("select min(date) from " + getTableName(), null);
        Date min = cursor.moveToFirst() && !Utils.isNull(cursor.getString(0)) ? Date.valueOf(cursor.getString(0)) : null;
        cursor.close();
        // dbHelper.closeDatabase runs after the cursor is closed, pairing with the
        // getWritableDatabase call above.
        dbHelper.closeDatabase();
        return min;
    }

}
