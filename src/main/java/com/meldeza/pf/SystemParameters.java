/*
 * Stores named string parameters, such as data, catalog, temp and database paths, in a SQLite
 * database file "system.db" with a single "parameters" table. Every call to get() builds a fresh
 * instance, which wires a new SystemParameterAdapter into a new SQLiteHelper. getString looks a
 * parameter up by name, and set inserts it when absent or updates it when present.
 */
package com.meldeza.pf;

import android.content.Context;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.SQLiteHelper;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.db.i.ISQLiteTableAdapter;

import java.util.HashSet;
import java.util.Set;

public class SystemParameters
    {
    /**
     * These constants are parameter names, used as the primary key of rows in the parameters
     * table.
     */
    public static final String APPLICATION_DATA = "APP_DATA";
    public static final String APPLICATION_CATALOG = "APP_PATH";
    public static final String TEMP_FOLDER = "TEMP_FOLDER";
    public static final String APPLICATION_DATABASE_FOLDER = "DATABASE_FOLDER";
    public static final String APPLICATION_DATABASE_FILE = "DATABASE_FILE";
    public static final String APPLICATION_DATABASE_V271 = "DATABASE_V271_PATH";

    private static final int VERSION = 1;

    private SystemParameterAdapter parameterAdapter;

    /**
     * Nothing is cached: each call opens a new helper and adapter against system.db using the
     * application instance as context.
     */
    public static SystemParameters get() {
        return new SystemParameters(App.getInstance());
    }

    private SystemParameters(Context context) {
        Set<ISQLiteTableAdapter> adapters = new HashSet<>();
        parameterAdapter=new SystemParameterAdapter();
        adapters.add(parameterAdapter);
        // The helper reference is not kept; afterwards only parameterAdapter is used, by getString
        // and set.
        new SQLiteHelper(context,
                "system.db", VERSION, adapters);
        }

    public String getString(String parametrName) {
        // set() allows getById to return null for an unknown name. In that case null is
        // returned.
        SystemParameter parameter = parameterAdapter.getById(parametrName);
        return parameter == null ? null : parameter.getValue();
        }

    /**
     * Upsert by name: the first set("TEMP_FOLDER", x) inserts a row, and a later
     * set("TEMP_FOLDER", y) finds that row and updates its value to y.
     */
    public void set(String name, String value) {
        SystemParameter parameter = parameterAdapter.getById(name);
        if (parameter == null) {
            parameterAdapter.insert(new SystemParameter(name, value));
        } else {
            parameter.setValue(value);
            parameterAdapter.update(parameter);
        }
    }

    public static class SystemParameter extends ItemEx {

        public SystemParameter() {
            }

        @Referenced
        private String value;
        @PrimaryKey
        private String name;

        public void setValue(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }

        SystemParameter(String name, String value) {
            this.name = name;
            this.value = value;
            }

        }
    }
