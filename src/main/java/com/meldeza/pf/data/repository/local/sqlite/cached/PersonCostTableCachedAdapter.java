/*
 * Caches person-cost links, each tying an owner id to a cost id, in a map keyed by the link's own
 * id. The table loads on first use. Queries select by owner, by cost, or by either one combined
 * with an activity date. ref chooses between cached instances and a ListHelper copy. Inserts and
 * appends hit the table before the map. Updates and deletes are queued on the background service
 * while the map changes at once.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PersonCostTableCachedAdapter extends SQLTableCachedAdapter<PersonCost> {
  /**
   * Cached person costs by id; rebuilt from the table on each base-class initialisation.
   */
  private Map<UUID, PersonCost> personCostMap = new HashMap<>();

  public PersonCostTableCachedAdapter(SQLiteTableAdapter<PersonCost> personCostSQLiteTableAdapter) {
    super(personCostSQLiteTableAdapter);
  }

  @Override
  protected void doInit(List<PersonCost> items) {
    for (PersonCost pc : items) {
      personCostMap.put(pc.getId(), pc);
    }
  }

  @Override
  protected void doReset() {
    personCostMap.clear();
  }

  /**
   * Null for an unknown id; with ref true the cached instance is returned, so caller edits change
   * the cache without being saved.
   */
  public synchronized PersonCost get(UUID personCostId, boolean ref) {
    initIfNeed();
    PersonCost personCost = personCostMap.get(personCostId);
    if (!ref) {
      personCost = personCost == null ? null : personCost.clone();
    }
    return personCost;
  }

  public synchronized List<PersonCost> getAll(boolean ref) {
    initIfNeed();
    return ref ? new ArrayList<>(personCostMap.values()) : ListHelper.copy(personCostMap.values());
  }

  public synchronized List<PersonCost> getActive(Date date, boolean ref) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost pc : personCostMap.values()) {
      if (pc.isActiveOnDate(date)) {
        list.add(pc);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  public synchronized void insert(PersonCost personCost) {
    initIfNeed();
    tableAdapter.insert(personCost);
    personCostMap.put(personCost.getId(), personCost);
  }

  public synchronized void append(PersonCost personCost) {
    initIfNeed();
    tableAdapter.append(personCost);
    personCostMap.put(personCost.getId(), personCost);
  }

  /**
   * The map is updated before the queued table write has run, so the cache leads the database
   * until the background task completes.
   */
  public synchronized void update(final PersonCost personCost) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.update(personCost);
      }
    });
    personCostMap.put(personCost.getId(), personCost);
  }

  public synchronized void delete(final PersonCost personCost) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.delete(personCost);
      }
    });
    personCostMap.remove(personCost.getId());
  }

  /**
   * Collects every link matching both ids and returns a clone only when exactly one matches. Zero
   * matches give null, and so do two or more: two links for the same owner and cost also return
   * null.
   */
  public synchronized PersonCost findPersonCost(UUID costId, UUID personId) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost personCost : personCostMap.values()) {
      boolean b = personCost.getCostId().equals(costId) & personCost.getOwnerId().equals(personId);
      if (b) list.add(personCost);
    }
    return list.size() == 1 ? list.get(0).clone() : null;
  }

  /**
   * Scans the whole map and returns links in HashMap iteration order, which is not fixed.
   */
  public synchronized List<PersonCost> getPersonCosts(UUID personId, boolean ref) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost personCost : personCostMap.values()) {
      if (personCost.getOwnerId().equals(personId)) {
        list.add(personCost);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  /**
   * Both conditions are evaluated for each link, so isActiveOnDate runs even when the owner does
   * not match.
   */
  public synchronized List<PersonCost> getActivePersonCosts(UUID personId, Date date, boolean ref) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost pc : personCostMap.values()) {
      boolean b = pc.getOwnerId().equals(personId) & pc.isActiveOnDate(date);
      if (b) list.add(pc);
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  /**
   * Matches on cost id alone, gathering that cost's links for all owners.
   */
  public synchronized List<PersonCost> getPersonCostsByCostId(UUID costId, boolean ref) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost personCost : personCostMap.values()) {
      if (personCost.getCostId().equals(costId)) {
        list.add(personCost);
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  /**
   * The activity check runs first and the cost id is compared only for links active on date.
   */
  public synchronized List<PersonCost> getActivePersonCostsByCostId(UUID costId, Date date, boolean ref) {
    initIfNeed();
    List<PersonCost> list = new ArrayList<>();
    for (PersonCost pc : personCostMap.values()) {
      boolean b = pc.isActiveOnDate(date) && pc.getCostId().equals(costId);
      if (b) list.add(pc);
    }
    return !ref ? ListHelper.copy(list) : list;
  }

}
