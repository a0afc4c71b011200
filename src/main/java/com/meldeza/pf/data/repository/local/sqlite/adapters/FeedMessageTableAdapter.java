/*
 * Maps FeedMessage objects to the FeedMessages table and upgrades it by old schema version. From
 * version 1 the table is created. From versions 2 to 4, to4v calls update_structure and then fills
 * priority and date for every existing row. The base class upgrade always runs first.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.feed.FeedMessage;

@Table(Name = "FeedMessages", Synchronized = true)
public class FeedMessageTableAdapter extends SQLiteTableAdapter<FeedMessage> {
    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Case 1 breaks after createTable, so a table created here never goes through to4v. Cases
        // 2, 3 and 4 all land on to4v.
        switch (oldVersion) {
            case 1:
                createTable(db);
                break;
            case 2:
            case 3:
            case 4:
                to4v(db);
        }
    }

    private void to4v(SQLiteDatabase db) {
        update_structure(db);
        // The cursor covers all rows with no filter, so every row gets priority 300 and any value
        // it already held in priority or date is overwritten.
        Cursor cursor = db.query(getTableName(), new String[] {"uuid", "create_stamp"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // each row gets the day of its own create_stamp
            db.execSQL("update " + getTableName() + " set priority=300, date=? where uuid=?",
                    new Object[] {Date.valueOf(cursor.getLong(1)).toString(), cursor.getString(0)});
        }
        cursor.close();
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("date", "date");
        bind("priority", "priority");
        bind("created", "created");
        bind("closed", "closed");
        bind("expired", "expired");
        bind("imageId", "imageId");
        bind("pinned", "pinned");
        bind("msgType", "msgType");
        bind("title", "title");
        bind("text", "text");
        bind("action", "action");
        // actionLabel is the only pair in this binding whose two names differ.
        bind("actionLabel", "btnLabel");
    }
}
