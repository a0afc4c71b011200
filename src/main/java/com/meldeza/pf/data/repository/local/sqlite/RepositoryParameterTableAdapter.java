/*
 * Stores named parameters in the unsynchronized system_parameters table, one row per name with
 * several typed value columns. Each getter selects the row by name and returns the given default
 * when none exists. Each setter selects first, then inserts a new Parameter when the name is
 * missing or updates with a fresh one otherwise.
 */
package com.meldeza.pf.data.repository.local.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.Parameter;

@SuppressWarnings("unused")
@Table(Name = "system_parameters", Synchronized = false)
class RepositoryParameterTableAdapter extends SQLiteTableAdapter<Parameter> {
    /**
     * Key string for one parameter; its value equals its own name.
     */
    static final String TRANSACTION_TABLE_CHECK_ID = "TRANSACTION_TABLE_CHECK_ID";


    @Override
    public void cfgColumnBinding() {
        bind("name", "name");
        bind("cvalue", "c_value");
        bind("fvalue", "f_value");
        bind("ivalue", "i_value");
        bind("dvalue", "d_value");
    }

    void createIfNotExist(SQLiteDatabase db) {
        createTable(db);
    }
    String getStringParameter(String name, String def) {
        Parameter p = selectSingle("name=?", name);
        if (p == null) {
            return def;
        } else {
            return p.getString();
        }
    }

    /**
     * Returns null when no parameter with this name is stored.
     */
    String getStringParameter(String name) {
        return getStringParameter(name, null);
    }

    void setStringParameter(String name, String value) {
        Parameter p = selectSingle("name=?", name);
        if (p == null) {
            p = new Parameter(name, value);
            insert(p);
        } else {
            // Writes a new Parameter built from the arguments rather than editing the selected
            // one.
            p = new Parameter(name, value);
            update(p);
        }
    }

    int getIntParameter(String name, int def) {
        Parameter p = selectSingle("name=?", name);
        if (p == null) {
            return def;
        } else {
            return p.getInt();
        }
    }

    void setIntParameter(String name, int value) {
        Parameter p = selectSingle("name=?", name);
        if (p == null) {
            p = new Parameter(name, value);
            insert(p);
        } else {
            p = new Parameter(name, value);
            update(p);
        }
    }

}
