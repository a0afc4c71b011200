package com.meldeza.stub.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's SMS store (the content provider of authority "sms") and for the
 * telephony part that fills it. Messages are rows of an in-memory
 * SQLite table with the store's columns (_id, thread_id, address, person, date, body, type, read);
 * content://sms/inbox is the rows of type 1, and queries take the caller's projection, selection
 * and order. Whoever runs the app registers it for the authority "sms" (under Robolectric:
 * Robolectric.buildContentProvider(SmsStore.class).create("sms")) and feeds it with
 * {@link #receive}, as a message arriving on the phone is stored, and then delivers
 * SMS_RECEIVED to the app's receivers as the system would.
 */
public class SmsStore extends ContentProvider {
    public static final Uri INBOX = Uri.parse("content://sms/inbox");
    /** What the system broadcasts once a message is stored. */
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final int TYPE_INBOX = 1;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, body TEXT, type INTEGER,"
                + " read INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * A message from the address arrives now and is stored in the inbox; the system then
     * broadcasts {@link #SMS_RECEIVED}, which the caller delivers.
     */
    public static Uri receive(Context context, String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(INBOX, values);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String where = selection;
        if (isInbox(uri)) {
            where = "type = " + TYPE_INBOX + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        }
        return db.query("sms", projection, where, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "date DESC");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isInbox(uri)) {
            row.put("type", TYPE_INBOX);
        }
        if (!row.containsKey("thread_id")) {
            // one thread per address, as the phone keeps conversations
            long thread = DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1),"
                            + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
                    new String[]{row.getAsString("address")});
            row.put("thread_id", thread);
        }
        long id = db.insert("sms", null, row);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    private static boolean isInbox(Uri uri) {
        return uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("inbox");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
