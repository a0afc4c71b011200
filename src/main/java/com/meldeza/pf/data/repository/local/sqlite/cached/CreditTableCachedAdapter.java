/*
 * Caches every credit row in memory keyed by id. The table loads on the first lookup or write,
 * through the base class's initIfNeed. Reads filter the map and, when ref is false, return clones
 * or ListHelper copies instead of cached objects. Inserts and appends write to the table before
 * updating the map. Updates and deletes queue their table write on the background service and
 * change the map at once, so the cache shows the change before the database does.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CreditTableCachedAdapter extends SQLTableCachedAdapter<Credit> {
  /**
   * Cached credits by id; doInit fills it and doReset empties it, so a base-class reload replaces
   * its whole content.
   */
  private Map<UUID, Credit> creditMap = new HashMap<UUID, Credit>();

  public CreditTableCachedAdapter(SQLiteTableAdapter<Credit> tableAdapter) {
    super(tableAdapter);
  }

  @Override
  protected void doInit(List<Credit> items) {
    for (Credit credit : items) {
      creditMap.put(credit.getId(), credit);
    }
  }

  @Override
  protected void doReset() {
    creditMap.clear();
  }

  /**
   * A missing id gives null in both modes; with ref true the caller holds the cached instance
   * itself, so changing it alters the cache without saving anything.
   */
  public synchronized Credit get(UUID creditId, boolean ref) {
    initIfNeed();;
    Credit credit = creditMap.get(creditId);
    if (!ref) {
      credit = credit == null ? null : credit.clone();
    }
    return credit;
  }

  public synchronized List<Credit> getAll(boolean ref) {
    initIfNeed();
    // Even with ref true a new list is built, so adding or removing entries never touches the map,
    // though the elements themselves are shared.
    return ref ? new ArrayList<Credit>(creditMap.values()) : ListHelper.copy(creditMap.values());
  }

  public synchronized List<Credit> getActive(Date date, boolean ref) {
    initIfNeed();
    List<Credit> list = new ArrayList<Credit>();
    for (Credit credit : creditMap.values()) {
      if (credit.isActiveOnDate(date)) {
        list.add(credit);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  public synchronized void insert(Credit credit) {
    initIfNeed();
    tableAdapter.insert(credit);
    creditMap.put(credit.getId(), credit);
  }

  public synchronized void append(Credit credit) {
    initIfNeed();
    tableAdapter.append(credit);
    creditMap.put(credit.getId(), credit);
  }

  public synchronized void update(final Credit credit) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.update(credit);
      }
    });
    creditMap.put(credit.getId(), credit);
  }

  public synchronized void delete(final Credit credit) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.delete(credit);
      }
    });
    creditMap.remove(credit.getId());
  }

  public synchronized List<Credit> getPersonCredits(UUID personId, boolean ref) {
    initIfNeed();
    List<Credit> list = new ArrayList<Credit>();
    for (Credit credit : creditMap.values()) {
      if (credit.getOwnerId().equals(personId)) {
        list.add(credit);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  public synchronized List<Credit> getPersonActiveCredits(UUID personId, Date currDate, boolean ref) {
    initIfNeed();
    List<Credit> list = new ArrayList<>();
    for (Credit credit : creditMap.values()) {
      if (credit.isActiveOnDate(currDate) && credit.getOwnerId().equals(personId)) {
        list.add(credit);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  /**
   * Starts from 0, so an empty cache or only negative sort values give 0; credits with sort values
   * 3, 7 and 5 give 7.
   */
  public synchronized int getMaxAccountSort1() {
    initIfNeed();
    int max = 0;
    for (Credit credit : creditMap.values()) {
      if (credit.getSort1() > max)
        max = credit.getSort1();
    }
    return max;
  }
}
