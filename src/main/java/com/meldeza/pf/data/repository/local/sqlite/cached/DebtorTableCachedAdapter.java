/*
 * Keeps no in-memory copy: both hooks are empty, so loaded rows are ignored and only inherited
 * table-level methods do work.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.finance.Debtor;

import java.util.List;

@Deprecated
public class DebtorTableCachedAdapter extends SQLTableCachedAdapter<Debtor> {

  public DebtorTableCachedAdapter(SQLiteTableAdapter<Debtor> tableAdapter) {
    super(tableAdapter);
  }

  @Override
  protected void doReset() {
  }

  @Override
  protected void doInit(List<Debtor> items) {
  }


}
