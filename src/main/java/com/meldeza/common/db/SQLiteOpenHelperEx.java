/*
 * Opens or creates a database file for a list of DataAdapter tables during construction. Inside
 * one transaction it creates every table when the stored version is 0, or calls each adapter's
 * upgrade when the stored version is lower than the requested one. After that, getWritableDatabase
 * hands out a lazily opened shared connection counted against close, while getReadableDatabase
 * opens a separate read-only handle on each call.
 */
package com.meldeza.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.List;

@Deprecated
public abstract class SQLiteOpenHelperEx {
    /**
     * Holds the requested version passed to the constructor, not the version read from the file.
     */
    private int version;
    private volatile SQLiteDatabase database;
    private String filePath;
    private File file;
    private volatile int connectionCount = 0;
    /**
     * onCreate and onUpgrade iterate this list directly, so it must not be null.
     */
    private List<DataAdapter> dataAdapters;

    public SQLiteOpenHelperEx(Context context, String folderPath, String dbName, int version, List<DataAdapter> loadedDataAdapters) {
        dataAdapters = loadedDataAdapters;
        Configure(context, folderPath, dbName, version);
    }

    public SQLiteOpenHelperEx(Context context, String dbName, int version, List<DataAdapter> loadedDataAdapters) {
        this(context, "", dbName, version, loadedDataAdapters);
    }

    public int getDatabaseVersion() {
        return version;
    }


    private void Configure(Context context, String path, String databases, int newVersion){
        String file_path;
        version = newVersion;
        // An empty path resolves the file through the context's standard databases location.
        if (path.equals("")){
            file = context.getDatabasePath(databases);
            file_path = context.getDatabasePath(databases).getPath();
        }else {
            file = new File(path, databases);
            file_path = file.getAbsolutePath();
        }
        filePath = file_path;
        // Any failure here is logged and rethrown, so no helper is built over a database without
        // its tables. Since the transaction is not marked successful, create or upgrade steps roll
        // back and the stored version is unchanged.
        try {
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            if (database == null) {
                throw new RuntimeException("Can not create or open exist database");
            }

            // This local shadows the field. For example, stored 2 and requested 4 run
            // onUpgrade(database, 2, 4) and then store 4; a stored version of 5 with 4 requested
            // changes nothing.
            int version = database.getVersion();

            try {
                database.beginTransaction();
                if(version == 0) {
                    onCreate(database);
                    database.setVersion(newVersion);
                } else {
                    if(version < newVersion) {
                        onUpgrade(database, version, newVersion);
                        database.setVersion(newVersion);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The field keeps a reference to this closed handle, so getWritableDatabase sees
            // isOpen false and reopens the file.
            database.close();
        } catch(Exception e) {
            Log.e("Common_utils", "SQLiteOpenHelperEx configuration error");
            throw new RuntimeException(e);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            if (database == null) {
                // NO_LOCALIZED_COLLATORS is the only flag, and OPEN_READWRITE is 0 in Android, so
                // this opens the file read-write.
                database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            else if (!database.isOpen()) {
                database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            // Every call raises the count, even when it reuses an already open handle; each call
            // needs a matching close.
            connectionCount++;
            return database;
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        // Each call opens a new handle that the counter does not track, so the caller must close
        // it.
        return SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
    }

    public void onCreate(SQLiteDatabase database){
        for (DataAdapter dataAdapter : dataAdapters) {
            dataAdapter.create(database);
        }
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("Common_utils", "dataAdapters onUpgrade");
        for(DataAdapter dataAdapter: dataAdapters){
            dataAdapter.upgrade(database, oldVersion, newVersion);
        }
    }

    /**
     * Decrements the shared count and closes the writable handle only when the count reaches 0.
     */
    public void close(){
        synchronized (this) {
            connectionCount--;
            if(connectionCount==0 && database != null && database.isOpen()){
                database.close();
                database = null;
            }
        }
    }
}
