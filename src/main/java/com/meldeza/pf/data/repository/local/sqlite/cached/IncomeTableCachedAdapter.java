/*
 * Holds all income rows in a map keyed by id, loaded lazily on first use through the base class.
 * Lookups filter the map by date or owner. With ref false they return a clone or a ListHelper copy
 * rather than the cached objects. Writes follow the same split as the other cached adapters:
 * inserts reach the table first, while updates and deletes are queued in the background and
 * applied to the map immediately.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IncomeTableCachedAdapter extends SQLTableCachedAdapter<Income> {
  /**
   * Cached incomes by id, rebuilt from the table whenever the base class reinitialises after a
   * reset.
   */
  private Map<UUID, Income> incomeMap = new HashMap<>();

  public IncomeTableCachedAdapter(SQLiteTableAdapter<Income> incomeTableAdapter) {
    super(incomeTableAdapter);
  }

  @Override
  protected void doInit(List<Income> items) {
    for (Income inc : items) {
      incomeMap.put(inc.getId(), inc);
    }
  }

  @Override
  protected void doReset() {
    incomeMap.clear();
  }

  /**
   * Returns null for an unknown id; ref true returns the live cached object, so edits to it show
   * up in later reads.
   */
  public synchronized Income get(UUID incomeId, boolean ref) {
    initIfNeed();
    Income income = incomeMap.get(incomeId);
    if (!ref) {
      income = income == null ? null : income.clone();
    }
    return income;
  }

  public synchronized List<Income> getAll(boolean ref) {
    initIfNeed();
    return ref ? new ArrayList<>(incomeMap.values()) : ListHelper.copy(incomeMap.values());
  }

  public synchronized List<Income> getActive(Date date, boolean ref) {
    initIfNeed();
    List<Income> list = new ArrayList<>();
    for (Income income : incomeMap.values()) {
      if (income.isActiveOnDate(date)) {
        list.add(income);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }


  public synchronized void insert(Income income) {
    initIfNeed();
    tableAdapter.insert(income);
    incomeMap.put(income.getId(), income);
  }

  public synchronized void append(Income income) {
    tableAdapter.append(income);
    incomeMap.put(income.getId(), income);
  }

  /**
   * The table update runs later on the background service, but the map changes right away, so
   * reads made before the write finishes already see the new income.
   */
  public synchronized void update(final Income income) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.update(income);
      }
    });
    incomeMap.put(income.getId(), income);
  }

  public synchronized void delete(final Income income) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.delete(income);
      }
    });
    incomeMap.remove(income.getId());
  }

  /**
   * Calls equals on each stored owner id, so every cached income needs a non-null owner; result
   * order follows HashMap iteration and is not fixed.
   */
  public synchronized List<Income> getPersonIncomes(UUID personId, boolean ref) {
    initIfNeed();
    List<Income> list = new ArrayList<>();
    for (Income income : incomeMap.values()) {
      if (income.getOwnerId().equals(personId)) {
        list.add(income);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }


  /**
   * Keeps only incomes that are both active on currDate and owned by personId; the date test runs
   * first.
   */
  public synchronized List<Income> getPersonActiveIncomes(UUID personId, Date currDate, boolean ref) {
    initIfNeed();
    List<Income> list = new ArrayList<>();
    for (Income i : incomeMap.values()) {
      if (i.isActiveOnDate(currDate) && i.getOwnerId().equals(personId)) {
        list.add(i);
      }
    }
    return !ref ? ListHelper.copy(list) : list;

  }


  /**
   * Returns 0 when the cache is empty or every sort value is 0 or below; values 2, 9 and 4 give 9.
   */
  public synchronized int getMaxIncomeSort1() {
    initIfNeed();
    int max = 0;
    for (Income income : incomeMap.values()) {
      if (income.getSort1() > max)
        max = income.getSort1();
    }
    return max;
  }


}
