/*
 * Binds Parameter objects to the Parameters table. Unlike every other adapter in this set,
 * Synchronized is false. Its four value fields map to column names with an underscore added, such
 * as cvalue to c_value.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.Parameter;

/**
 * Адаптер таблицы параметров
 */
@Table(Name = "Parameters", Synchronized = false)
public class ParameterTableAdapter extends SQLiteTableAdapter<Parameter> {

    @Override
    public void cfgColumnBinding() {
        bind("name", "name");
        bind("cvalue", "c_value");
        bind("fvalue", "f_value");
        bind("ivalue", "i_value");
        bind("dvalue", "d_value");
    }
}
