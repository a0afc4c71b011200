/*
 * Maps PersonCost objects to the PersonCosts table and fills each loaded item with its cost group
 * and currency from the Costs table. It also migrates data from schema version 1. The migration
 * first turns soft-deleted rows into hidden ones. It then merges rows that share the same costId
 * and ownerId, moving their transactions to one surviving row and deleting the rest together with
 * their calendar entries.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Table(Name = "PersonCosts", Synchronized = true)
public class PersonCostTableAdapter extends SQLiteTableAdapter<PersonCost> {

    @Override
    protected void afterSelect(List<PersonCost> items) {
        // The cache lives only for one call, so each distinct costId hits the Costs table once per
        // select. For example, ten items sharing two cost ids cost two queries.
        Map<UUID, CostToken> costCache = new HashMap<>();
        SQLiteDatabase db = openDatabase();
        for (PersonCost cost : items) {
            // Each item needs a non-null cost id, because id.toString() is called on it to build
            // the query.
            UUID id = cost.getCostId();
            CostToken token = costCache.get(id);
            if (token == null) {
                token = new CostToken();
                Cursor c = db.rawQuery("select costGroupId, curId from Costs where uuid=?", new String[]{id.toString()});
                // If Costs has no row for the id, the token keeps a null group id and curId 0, and
                // those are copied onto the item. A stored costGroupId must be a UUID string, or
                // UUID.fromString throws.
                while (c.moveToNext()) {
                    token.costGroupId = UUID.fromString(c.getString(0));
                    token.curId = c.getInt(1);
                }
                c.close();
                costCache.put(id, token);
            }
            cost.setCostGroupId(token.costGroupId);
            cost.setCurId(token.curId);
        }
        // closeDatabase pairs with openDatabase above, so the database is released only after the
        // whole list is filled.
        closeDatabase();
    }

    @Override
    protected void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.updateTable(db, oldVersion, newVersion);
        switch (oldVersion) {
            case 1:
                from1to2(db);
        }
    }

    private void from1to2(SQLiteDatabase db) {
        update_structure(db);
        Cursor cursor = db.query(getTableName(), new String[] {"uuid", "delete_stamp"},
                "not delete_stamp is null", null, null, null, null);
        cursor.moveToFirst();
        // One ContentValues object is reused. Each pass puts the same three keys, so no value from
        // an earlier row carries into the next update.
        ContentValues values = new ContentValues();
        while (!cursor.isAfterLast()) {
            values.put("activeBy", Date.valueOf(cursor.getLong(1)).firstDayOfMonth().prev().toString());
            values.put("hidden", "D");
            values.put("delete_stamp", (Long) null);
            db.update(getTableName(), values, "uuid=?", new String[]{cursor.getString(0)});
            cursor.moveToNext();
        }
        cursor.close();
        // Every SET expression reads the row's values from before the statement, so update_stamp
        // gets the delete_stamp stored just before this line.
        db.execSQL("update " + getTableName() + " set delete_stamp=null, update_stamp=delete_stamp");
        // ищем дубликаты элементов
        cursor = db.rawQuery(
                "select costId, ownerId from PersonCosts group by costId, ownerId having count(costId) >1", null
        );
        cursor.moveToFirst();
        // Pairs are gathered and the grouping cursor is closed before any row is deleted, so no
        // delete runs while that cursor over PersonCosts is open. Hidden rows count as duplicates
        // too, since the grouping does not filter on hidden.
        List<Pair<String, String>> dublicateList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            dublicateList.add(new Pair<>(cursor.getString(0), cursor.getString(1)));
            cursor.moveToNext();
        }
        cursor.close();
        for (Pair<String, String> dublicates : dublicateList) {
            Cursor planCursor = db.query(getTableName(), new String[]{"uuid"},
                    "costId=? and ownerId=?",
                    new String[]{dublicates.first, dublicates.second}, null, null, null, null);
            planCursor.moveToFirst();
            // The first uuid the query returns is kept. With rows A, B and C for the same pair, A
            // survives and B and C are folded into it.
            String survivorId = planCursor.getString(0);
            planCursor.moveToNext();
            while (!planCursor.isAfterLast()) {
                String subUuid = planCursor.getString(0);
                // Transactions with parObjType 3 that point at the removed row are repointed to
                // the survivor before the row is deleted, so they are kept rather than left
                // referring to a row that no longer exists.
                db.execSQL("update Transactions set parObjId=? where parObjType = 3 and parObjId =?",
                        new String[]{survivorId, subUuid});
                db.execSQL("delete from PersonCosts where uuid=?", new String[]{subUuid});
                // Calendar entries and events of itemType 3 for the removed row are deleted, not
                // moved to the survivor.
                db.execSQL("delete from Calendars where itemType = 3 and itemId=?", new String[]{subUuid});
                db.execSQL("delete from CalendarEvents where itemType = 3 and itemId=?", new String[]{subUuid});
                planCursor.moveToNext();
            }
            planCursor.close();
        }
    }

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("activeBy", "activeBy");
        bind("hidden", "hidden");
        bind("costId", "costId");
        bind("ownerId", "ownerId");
    }


    private static class CostToken {
        UUID costGroupId;
        int curId;
    }
}
