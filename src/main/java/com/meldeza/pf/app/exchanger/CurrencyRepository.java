/*
 * Stores currency rates in a per-user SQLite database and finds the latest rate on or before a
 * given date. Each read opens the database through SQLiteHelper, runs a raw query and closes it
 * again. Writes go through CurrencyRateAdapter and replace any rate already stored for the same
 * date and pair.
 */
package com.meldeza.pf.app.exchanger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteHelper;
import com.meldeza.common.db.i.ISQLiteTableAdapter;
import com.meldeza.pf.app.CurrencyRate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrencyRepository {
    /**
     * Evaluates to 2. CurrencyRateAdapter builds its index when upgrading from version 1, so
     * raising this needs a matching case in its updateTable.
     */
    private static final int VERSION = 1 + 1;
    private SQLiteHelper dbHelper;
    private CurrencyRateAdapter rateAdapter;

    CurrencyRepository(Context context, String user) {
        String dbName = "currency.db";
        Set<ISQLiteTableAdapter> adapters = new HashSet<ISQLiteTableAdapter>(1);
        rateAdapter = new CurrencyRateAdapter();
        adapters.add(rateAdapter);
        dbHelper = new SQLiteHelper(context, user, dbName, VERSION, adapters);
        dbHelper.forceUpgrade(VERSION);
    }

    List<CurrencyRate> getCurrencyRates(int curToId, Date date) {
        List<CurrencyRate> res = new ArrayList<CurrencyRate>();
        String qry;
        String tableName = rateAdapter.getTableName();
        // For each source currency, picks the target-currency row whose date is the latest one not
        // after the given date. For example, with rows dated the 1st and the 5th, a request for
        // the 3rd yields the 1st.
        qry = "select curFromId, curToId, multiply, value from " + tableName + " r where curToId=" + curToId;
        qry = qry
                + " and date = (select max(date) from " + tableName + " d where " +
                "d.curFromId = r.curFromId and d.curToId = r.curToId and date<=" + date.toString() + ")";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.rawQuery(qry, null);
        while (cur.moveToNext()) {
            // Each result is stamped with the requested date, not the date of the row it came
            // from. value is read as text so the BigDecimal keeps the stored digits exactly.
            res.add(new CurrencyRate(date, cur.getInt(0), cur.getInt(1), cur.getInt(2),
                    new BigDecimal(cur.getString(3))));
        }
        cur.close();
        // The cursor is closed before the database, since it reads from the open connection.
        dbHelper.closeDatabase();
        return res;
    }

    CurrencyRate getCurrencyRate(Date date, int curFromId, int curToId) {
        String qry;
        String tableName = rateAdapter.getTableName();
        qry = "select multiply, value from " + tableName + " r where curFromId=" + curFromId + " and curToId=" + curToId;
        qry = qry
                + " and date = (select max(date) from " + tableName + " d where " +
                "d.curFromId = r.curFromId and d.curToId = r.curToId and date<=" + date.toString() + ")";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.rawQuery(qry, null);
        CurrencyRate cr = null;
        // If several rows share the latest date, the last one read wins; no rows leaves cr null.
        while (cur.moveToNext()) {
            cr = new CurrencyRate(date, curFromId, curToId, cur.getInt(0),
                    new BigDecimal(cur.getString(1)));
        }
        cur.close();
        dbHelper.closeDatabase();
        return cr;
    }

    void updCurrencyRate(CurrencyRate cr) {
        // Deleting first and then appending keeps at most one row per date and currency pair.
        delCurrencyRate(cr);
        rateAdapter.append(cr);
    }

    public void delCurrencyRate(CurrencyRate cr) {
        rateAdapter.delete("date=? and curFromId=? and curToId=?",
                cr.getDate(), cr.getCurFromId(), cr.getCurToId());
    }

    public void addCurrencyRate(CurrencyRate cr) {
    }
}
