/*
 * Caches person rows in memory by id, loading the whole table on first use through the base class.
 * Lookups return either cached instances or clones, depending on ref. Writes keep the map in step
 * with the table: inserts and appends write synchronously, while updates and deletes are handed to
 * the background service and the map is changed immediately.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PersonTableCachedAdapter extends SQLTableCachedAdapter<Person> {
  /**
   * Cached persons by id; doInit fills it from selectAll and doReset clears it.
   */
  private Map<UUID, Person> personMap = new HashMap<UUID, Person>();

  public PersonTableCachedAdapter(SQLiteTableAdapter<Person> personTableAdapter) {
    super(personTableAdapter);
  }

  @Override
  protected void doInit(List<Person> items) {
    for (Person person : items) {
      personMap.put(person.getId(), person);
    }
  }

  @Override
  protected void doReset() {
    personMap.clear();
  }

  /**
   * Returns null for an unknown id; ref false returns a clone so the cached person cannot be
   * changed through it.
   */
  public synchronized Person get(UUID personId, boolean ref) {
    initIfNeed();
    Person person = personMap.get(personId);
    if (!ref) {
      person = person == null ? null : person.clone();
    }
    return person;

  }

  public synchronized List<Person> getAll(boolean ref) {
    initIfNeed();
    return ref ? new ArrayList<>(personMap.values()) : ListHelper.copy(personMap.values());
  }

  public synchronized List<Person> getActive(Date date, boolean ref) {
    initIfNeed();
    List<Person> personList = new ArrayList<>();
    for (Person person : personMap.values()) {
      if (person.isActiveOnDate(date)) {
        personList.add(person);
      }
    }
    return !ref ? ListHelper.copy(personList) : personList;
  }

  /**
   * Returns a clone of the first person met with a role id below 10, or null if none. If several
   * qualify, HashMap iteration order decides which one is returned.
   */
  public synchronized Person getHeadPerson() {
    Person person = null;
    initIfNeed();
    for (Person person1 : personMap.values()) {
      if (person1.getRoleId() < 10) {
        person = person1.clone();
        break;
      }
    }

    return person;

  }

  public synchronized void insert(Person person) {
    initIfNeed();
    tableAdapter.insert(person);
    personMap.put(person.getId(), person);
  }

  public synchronized void append(Person person) {
    initIfNeed();
    tableAdapter.append(person);
    personMap.put(person.getId(), person);
  }

  /**
   * The table write is deferred to the background service; the map changes now, so the cache
   * reflects the update before the row does.
   */
  public synchronized void update(final Person person) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.update(person);
      }
    });
    personMap.put(person.getId(), person);
  }

  public synchronized void delete(final Person person) {
    initIfNeed();
    doInBackground(new Runnable() {
      @Override
      public void run() {
        tableAdapter.delete(person);
      }
    });
    personMap.remove(person.getId());
  }

  /**
   * Starts at 0, so with no persons, or only sort values of 0 or less, the result is 0; values 1,
   * 4 and 2 give 4.
   */
  public synchronized int getMaxPersonSort1() {
    initIfNeed();
    int max = 0;
    for (Person person : personMap.values()) {
      if (person.getSort1() > max)
        max = person.getSort1();
    }
    return max;
  }
}
