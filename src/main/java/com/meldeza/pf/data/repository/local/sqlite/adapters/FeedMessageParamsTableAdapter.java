/*
 * Maps FeedMessageParam objects to the FeedMessageParams table, which its @Table annotation marks
 * as Synchronized. Four columns are bound under identical names. On upgrade it runs the base step
 * and then creates the table when the old schema version is 1 or 2.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.feed.FeedMessageParam;

@Table(Name = "FeedMessageParams", Synchronized = true)
public class FeedMessageParamsTableAdapter extends SQLiteTableAdapter<FeedMessageParam> {
    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        // Versions 1 and 2 share one branch. For old version 3 or higher no case matches, so only
        // the base call above runs.
        switch (oldVersion) {
            case 1:
            case 2:
                createTable(db);
                break;
        }
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("messageId", "messageId");
        bind("key", "key");
        bind("value", "value");
    }
}
