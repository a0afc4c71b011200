/*
 * Opens one SQLite file for a set of table adapters, creates their tables on first use, and hands
 * out a shared writable connection that is counted across opens and closes. The constructor links
 * each adapter's source adapter back to this helper; Configure then creates all tables when the
 * stored version is 0, records the given version, and closes the handle. Upgrades happen only
 * through forceUpgrade. Calls to getWritableDatabase and closeDatabase must be paired, because the
 * connection is closed only when the count returns to 0.
 */
package com.meldeza.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.Utils;
import com.meldeza.common.db.i.ISQLiteTableAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SQLiteHelper {
    private volatile SQLiteDatabase database;
    private String dbName = "";
    private File file;
    private volatile int connectionCount = 0;
    private Set<ISQLiteTableAdapter> tableAdapters;
    private static String TAG = "SQLiteHelper";

    public SQLiteHelper(Context context, String folderPath, String dbName, int version, Set<ISQLiteTableAdapter> loadedTableAdapters) {
        // A null set becomes an empty one, so the loops below and createDatabase simply do
        // nothing.
        tableAdapters = Utils.isNull(loadedTableAdapters) ? new HashSet<ISQLiteTableAdapter>() : loadedTableAdapters;

        for (ISQLiteTableAdapter tableAdapter : tableAdapters) {
            tableAdapter.getSourceAdapter().setDatabaseHelper(this);
        }

        Configure(context, folderPath, dbName, version);
    }

    public SQLiteHelper(Context context, String dbName, int version, Set<ISQLiteTableAdapter> loadedTableAdapters) {
        this(context, "", dbName, version, loadedTableAdapters);
    }

    private void Configure(Context context, String fullPath, String name, int version) {

        // An empty path puts the file directly in the app's data directory, not in its databases
        // folder.
        if (fullPath.equals("")) {
            file = new File(context.getApplicationInfo().dataDir, name);
        } else {
            file = new File(fullPath, name);
        }

        dbName = name;
        Log("database file: " + file.getPath());

        database = SQLiteDatabase.openOrCreateDatabase(file, null);

        if (database == null){
            throw new RuntimeException("Can't create database by path:" + file.getAbsolutePath());
        }

        int dbVersion = database.getVersion();

        Log("current database version is " + dbVersion);

        try {
            database.beginTransaction();

            // Stored version 0 means a fresh file. The version is set inside the same transaction,
            // so a failed create leaves it at 0 and creation runs again on the next construction.
            if (dbVersion == 0){
                Log("version is 0, starting create database");
                createDatabase(database);
                database.setVersion(version);
            }
            else if (dbVersion < version){
                Warning("Warning: Check for update database. Current version is " + dbVersion + ", you try use version " + version);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // The setup handle is closed and the field cleared, so the first getWritableDatabase call
        // opens a new connection.
        database.close();
        database = null;
    }

    public final synchronized void forceUpgrade(int force_version) {
        // This local variable shadows the field, so the shared connection is neither used nor
        // replaced here.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);

        if (database == null){
            throw new RuntimeException("Can't update database by path:" + file.getAbsolutePath() + " to version " + force_version);
        }

        int dbVersion = database.getVersion();

        try {
            database.beginTransaction();

            // Runs only when the stored version is lower. For example, stored 3 and force_version
            // 5 call updateTable(db, 3, 5) on each adapter and then store 5; stored 5 changes
            // nothing.
            if (dbVersion < force_version){
                Log("upgrading database from " + dbVersion + " to " + force_version);
                updateDatabase(database, dbVersion, force_version);
                database.setVersion(force_version);
            }

            // Any exception from an adapter skips this line, so endTransaction rolls back both the
            // table changes and the version.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // ошибка обновления: транзакция откатывается, версия не меняется
            throw new RuntimeException("Can't update database by path:" + file.getAbsolutePath() + " to version " + force_version, e);
        } finally {
            database.endTransaction();
            database.close();
        }

        database = null;
    }

    public final synchronized SQLiteDatabase getWritableDatabase() {
        connectionCount++;

        String message;

        // A new connection is opened when there is none or the previous one was closed; otherwise
        // the same open handle is shared.
        if (database == null) {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            message = "create connection";
        } else if (!database.isOpen()) {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            message = "reopen connection. count: " + connectionCount;
        } else {
            message = "connection already exists!!! count: " + connectionCount;
        }

        Log(message);

        return database;
    }

    private void createDatabase(SQLiteDatabase db){
        Log("create database by adapters");
        for (ISQLiteTableAdapter tableAdapter : tableAdapters) {
            tableAdapter.getSourceAdapter().createTable(db);
        }
    }

    protected void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion){
        // Equal versions skip the adapters entirely.
        if (oldVersion == newVersion) {
            return;
        }

        Log("update database tables by adapters");
        for (ISQLiteTableAdapter tableAdapter : tableAdapters) {
            tableAdapter.getSourceAdapter().updateTable(db, oldVersion, newVersion);
        }
    }

    public final synchronized void closeDatabase() {
        connectionCount--;
        Log("close connection, count: " + connectionCount);

        // The handle is closed only when the last paired caller releases it.
        if (connectionCount == 0) {
            if (database != null) {
                if (database.isOpen()) {
                    database.close();
                    database = null;
                    Log("connection is destroyed");
                }
            }
        }
    }

    /**
     * Log, Alert and Warning have empty bodies, so their messages are not written anywhere.
     */
    private void Log(String message){

    }

    private void Alert(String message){

    }

    private void Warning(String message){

    }
}
