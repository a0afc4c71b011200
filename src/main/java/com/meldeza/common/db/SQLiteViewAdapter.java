/*
 * Base for adapters over SQLite views with row type R. upgradeView drops the view by name and then
 * calls createView, which does nothing unless overridden. setDatabaseHelper stores the helper, and
 * filter returns null.
 */
package com.meldeza.common.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SQLiteViewAdapter<R extends SQLiteViewRow> {
    private static final String TAG = "SQLiteViewAdapter";

    private SQLiteHelper dbHelper;
    private String viewName;

    void setDatabaseHelper(SQLiteHelper dbHelper) { this.dbHelper = dbHelper; }

    void upgradeView(SQLiteDatabase database) {
        database.execSQL("DROP VIEW IF EXISTS " + viewName);
        createView(database);
    }

    void createView(SQLiteDatabase database) { }

    public List<R> filter(String selection, Object... selectionArgs) {
        synchronized (this) { }
        return null;
    }
}
