/*
 * Sends user action log entries to the web server as saveUserActionLog requests, one drain at a
 * time on an AsyncTask. Entries whose response code is not 200 are written to a local SQLite
 * table. On a later drain with the network connected, the stored rows are moved back into the
 * queue and the table is cleared. tryToStartTask and onPostExecute together make sure a new drain
 * starts whenever entries remain queued.
 */
package com.meldeza.pf.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SendActionLogService extends Service {

    /**
     * Stays 0 until onCreate sets it; every entry queued after that carries this value as verId.
     */
    private int LOG_VER_ID = 0;

    private ConcurrentLinkedQueue<LogToken> queue;
    private WebClient webClient;
    private LogDatabaseHelper dbHelper;
    private UpdateTask updateTask;

    @Override
    public void onCreate() {
        super.onCreate();
        queue = new ConcurrentLinkedQueue<>();
        webClient = App.getWebServerClient();
        dbHelper = new LogDatabaseHelper(this);

        LOG_VER_ID = 13;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }



    public class LocalBinder extends Binder {
        public SendActionLogService getService() {
            return SendActionLogService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();



    private static class LogToken {
        int verId;
        String uuid;
        String screen;
        String action;
        String target;
        String detail;
        long timestamp;

        LogToken(int verId, String uuid, String screen, String action, String target, String detail, long timestamp) {
            this.verId = verId;
            this.uuid = Utils.ifNull(uuid, "");
            this.screen = Utils.ifNull(screen, "");
            this.action = Utils.ifNull(action, "");
            this.target = Utils.ifNull(target, "");
            this.detail = Utils.ifNull(detail, "");

            this.timestamp = timestamp;
        }
    }

    /**
     * Отправляет лог действий пользователя на сервер
     */
    public void sendActionLog(String uuid, String screen, String action, String target, String detail) {
        // The timestamp is taken when the entry is queued, not when it is sent, and it goes out as
        // devicetime.
        queue.add(new LogToken(LOG_VER_ID, uuid, screen, action, target, detail, System.currentTimeMillis()));

        tryToStartTask();
    }

    private void tryToStartTask() {
        // As in the other services, a finished AsyncTask cannot be rerun. If a drain is still
        // running, it sends the new entry itself.
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateTask = new UpdateTask();
            updateTask.execute();
        }
    }


    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... params) {
            if (App.isNetworkConnected()) {
                // Stored rows are added behind the entries already queued, and the table is
                // cleared straight away. Rows that fail again are written back by saveLog. Without
                // a network, stored rows stay where they are while new entries are still
                // attempted.
                queue.addAll(dbHelper.getLogRows());
                dbHelper.flush();
            }

            // The locale is read once for each drain, so every entry in that drain reports the
            // same locale and language.
            Locale currentLocale = Locale.getDefault();

            while (!queue.isEmpty()) {
                LogToken token = queue.poll();

                Request request = new Request("saveUserActionLog");
                request.addRequestParameter("verId", token.verId);
                request.addRequestParameter("uuid", token.uuid);
                request.addRequestParameter("screen", token.screen);
                request.addRequestParameter("action", token.action);
                request.addRequestParameter("target", token.target);
                request.addRequestParameter("detail", token.detail);
                request.addRequestParameter("devicetime", token.timestamp);
                request.addRequestParameter("locale", currentLocale.getDisplayName());
                request.addRequestParameter("lang", currentLocale.getLanguage());

                ServerResponse response = webClient.sendRequestSafe(request);

                // Any code other than 200 keeps the entry for a later retry.
                if (response.getCode() != 200) {
                    App.SystemErr("Ошибка при отправке статистики: " + response.getCode() +
                            ", content: " + response.getContent());

                    dbHelper.saveLog(token.verId, token.uuid, token.screen, token.action, token.target, token.detail, token.timestamp);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Entries queued after the loop ended but before this task finished start a new drain.
            if (!queue.isEmpty()) {
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /**
     * Holds the entries that failed to send, one row per entry, with columns matching the fields
     * of LogToken.
     */
    private static final class LogDatabaseHelper extends SQLiteOpenHelper {
        private static final String TABLE_LOG = "action_log";
        private static final int VERSION_DB = 2;


        LogDatabaseHelper(Context context) {
            super(context, "user_log.db", null, VERSION_DB);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_LOG + " (" +
                    "verId  integer, " +
                    "uuid   text, " +
                    "screen text, " +
                    "action text, " +
                    "target text, " +
                    "detail text, " +
                    "timestamp integer" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change removes the stored rows but keeps the table layout.
            db.delete(TABLE_LOG, null, null);
        }

        /**
         * Writes one row for a single failed entry.
         */
        void saveLog(int verId, String uuid, String screen, String action, String target, String detail, long timestamp) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("verId", verId);
            contentValues.put("uuid", uuid);
            contentValues.put("screen", screen);
            contentValues.put("action", action);
            contentValues.put("target", target);
            contentValues.put("detail", detail);
            contentValues.put("timestamp", timestamp);

            sqLiteDatabase.insert(TABLE_LOG, null, contentValues);
        }

        List<LogToken> getLogRows() {
            List<LogToken> logTokens = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            // Reads every stored row in the order of the projection, which matches the argument
            // order of the LogToken constructor; no sort order is set.
            Cursor cursor = sqLiteDatabase.query(TABLE_LOG,
                    new String[]{"verId", "uuid", "screen", "action", "target", "detail", "timestamp"}, null, null, null, null, null);
            // On an empty table, isAfterLast is true at once, so the result is an empty list.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                logTokens.add(
                        new LogToken(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6))
                );
                cursor.moveToNext();
            }
            cursor.close();

            return logTokens;
        }

        /**
         * Deletes all stored rows; UpdateTask calls it right after getLogRows.
         */
        void flush() {
            getWritableDatabase().delete(TABLE_LOG, null, null);
        }

    }


}
