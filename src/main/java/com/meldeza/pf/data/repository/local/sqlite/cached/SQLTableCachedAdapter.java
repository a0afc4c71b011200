/*
 * Base class for in-memory caches over one SQLite table. updStamp at or below zero means nothing
 * is loaded. initIfNeed then clears the subclass's structures and feeds them every row from
 * selectAll. reset and purgeData return to the unloaded state, so the next call reloads.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.common.db.i.ISQLiteTableAdapter;
import com.meldeza.pf.App;
import com.meldeza.pf.services.MainBackgroundService;

import java.util.List;

public abstract class SQLTableCachedAdapter<I extends ItemEx> implements ISQLiteTableAdapter {
  final protected int INIT_TIME_STAMP = 0;
  /**
   * Holds the load time in milliseconds, or INIT_TIME_STAMP when the cache must be rebuilt.
   */
  protected long updStamp = INIT_TIME_STAMP;

  protected SQLiteTableAdapter<I> tableAdapter;

  public SQLTableCachedAdapter(SQLiteTableAdapter<I> tableAdapter) {
    this.tableAdapter = tableAdapter;
  }

  public SQLiteTableAdapter<I> getSourceAdapter() {
    return tableAdapter;
  }

  public void purgeData() {
    tableAdapter.purgeData();
    reset();
  }

  public String getTableName() {
    return tableAdapter.getTableName();
  }

  final synchronized void initIfNeed() {
    // Subclass methods synchronize on the same instance, so this check and the load run under the
    // same lock.
    if (updStamp <= 0) {
      init();
    }
  }

  private void init() {
    // Clearing before loading keeps a reload from merging new rows into leftovers from an earlier
    // load.
    doReset();
    doInit(tableAdapter.selectAll());
    updStamp = System.currentTimeMillis();
  }

  protected abstract void doInit(List<I> items);

  public final synchronized void reset() {
    doReset();
    updStamp = INIT_TIME_STAMP;
  }

  protected abstract void doReset();

  /**
   * Tasks go through the application's background service with database task parameters.
   */
  protected final void doInBackground(Runnable task) {
    App.getInstance().doInBackground(task, MainBackgroundService.TaskParams.dbTaskParams());
  }

}
