/*
 * Binds TransactionParameter objects to the TransactionDefaultAccount table, whose name differs
 * from the class name. Six columns are bound under identical names. The class has no upgrade
 * override of its own.
 */
package com.meldeza.pf.data.repository.local.sqlite.adapters;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.pf.app.TransactionParameter;

@Table(Name = "TransactionDefaultAccount", Synchronized = true)
public class TransactionParamsTableAdapter extends SQLiteTableAdapter<TransactionParameter> {

    @Override
    public void cfgColumnBinding() {
        bind("uuid", "uuid");
        bind("accountId", "accountId");
        bind("parObjType", "parObjType");
        bind("parObjId", "parObjId");
        bind("direction", "direction");
        bind("amount", "amount");
    }
}
