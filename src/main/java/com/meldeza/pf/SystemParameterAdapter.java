/*
 * Maps SystemParameter items to the "parameters" table, binding its name and value columns to the
 * item's fields.
 */
package com.meldeza.pf;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;

@Table(Name = "parameters", Synchronized = false)
public class SystemParameterAdapter extends SQLiteTableAdapter<SystemParameters.SystemParameter> {
    @Override
    public void cfgColumnBinding() {
        bind("name", "name");
        bind("value", "value");
    }
}
