/*
 * Indexes all transactions in memory three ways: by id, by date in a sorted map, and per
 * finance-item key, where an account key also collects transactions whose accountId points at it.
 * range adds a transaction to these indexes and records each list it joined in its entry. remove
 * uses those lists to take it out again, and update runs remove then range so a changed date or
 * owner moves the transaction. Date-range queries exclude both bounds.
 * delFinanceItemTransactionsAfter deletes from the table on the calling thread instead of in the
 * background.
 */
package com.meldeza.pf.data.repository.local.sqlite.cached;

import android.support.annotation.NonNull;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteTableAdapter;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.utils.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class TransactionTableCachedAdapter extends SQLTableCachedAdapter<Transaction> {
	/**
	 * Maps a transaction id to its entry, which holds the transaction and the index lists
	 * containing it.
	 */
	private Map<UUID, TransactionEntry> transEntryMap = new HashMap<>();
	/**
	 * For each item key, a date-sorted map of that item's transactions; account keys also hold
	 * transactions referencing the account through accountId.
	 */
	private Map<Key, TreeMap<Date, List<Transaction>>> itemKeyMap = new HashMap<>();
	/**
	 * All transactions grouped by date, sorted so subMap can answer range queries.
	 */
	private TreeMap<Date, List<Transaction>> dateMap = new TreeMap<>();

	public TransactionTableCachedAdapter(SQLiteTableAdapter<Transaction> tableAdapter) {
		super(tableAdapter);
	}

	@Override
	protected void doInit(List<Transaction> items) {
		for (Transaction t : items) {
			range(t);
		}
	}

	/**
	 * Adds the transaction to the date index, its own item key, and its account key when that
	 * differs. The entry ends up with two or three linked lists. Key stores the ids, so parObjId
	 * and accountId must be non-null for hashCode to work.
	 */
	private void range(Transaction trans) {
		TransactionEntry entry = new TransactionEntry(trans);
		transEntryMap.put(trans.getId(), entry);

		List<Transaction> list;
		Date date = trans.getDate();
		list = dateMap.get(date);
		if (list == null) {
			list = new ArrayList<>();
			dateMap.put(date, list);
		}
		list.add(trans);
		entry.linkedLists.add(list);

		TreeMap<Date, List<Transaction>> dateTreeMap;
		Key itemKey = new Key(trans.getParObjType(), trans.getParObjId());
		dateTreeMap = itemKeyMap.get(itemKey);
		if (dateTreeMap == null) {
			dateTreeMap = new TreeMap<>();
			itemKeyMap.put(itemKey, dateTreeMap);
		}
		list = dateTreeMap.get(date);
		if (list == null) {
			list = new ArrayList<>();
			dateTreeMap.put(date, list);
		}
		list.add(trans);
		entry.linkedLists.add(list);

		// 2 is the account item type
		Key accountKey = new Key(2, trans.getAccountId());
		// When the transaction's own key is already the account key, this step is skipped so it is
		// not listed twice in the same date list.
		if (!accountKey.equals(itemKey)) {
			dateTreeMap = itemKeyMap.get(accountKey);
			if (dateTreeMap == null) {
				dateTreeMap = new TreeMap<>();
				itemKeyMap.put(accountKey, dateTreeMap);
			}
			list = dateTreeMap.get(date);
			if (list == null) {
				list = new ArrayList<>();
				dateTreeMap.put(date, list);
			}
			list.add(trans);
			entry.linkedLists.add(list);
		}
	}

	/**
	 * The id must already be cached, since the entry is used without a null check. Lists are
	 * looked up through the cached transaction, so its old date and keys are used even when an
	 * updated copy has new ones.
	 */
	private void remove(UUID transId) {
		TransactionEntry entry = transEntryMap.get(transId);
		Transaction trans = entry.transaction;
		for (List<Transaction> list : entry.linkedLists) {
			list.remove(trans);
		}
		List<Transaction> dateList = dateMap.get(trans.getDate());
		if (dateList != null && dateList.isEmpty()) {
			dateMap.remove(trans.getDate());
		}

		transEntryMap.remove(transId);
	}

	@Override
	protected void doReset() {
		transEntryMap.clear();
		itemKeyMap.clear();
		dateMap.clear();
	}

  /*
   * Methods
   */

	public synchronized Transaction get(UUID transId) {
		initIfNeed();
		TransactionEntry entry = transEntryMap.get(transId);
		return entry != null ? entry.transaction.clone() : null;
	}

	public synchronized List<Transaction> getAll(boolean ref) {
		initIfNeed();
		List<Transaction> list = new ArrayList<>();
		for (TransactionEntry entry : transEntryMap.values()) {
			list.add(ref ? entry.transaction : entry.transaction.clone());
		}
		return list;
	}

	public synchronized List<Transaction> getTransactionsBetween(Date dateFrom, Date dateTill, boolean ref) {
		initIfNeed();
		List<Transaction> list = new ArrayList<>();
		// Both bounds are exclusive: from Jan 1 to Jan 3 returns only Jan 2 transactions.
		for (List<Transaction> dList : dateMap.subMap(dateFrom, false, dateTill, false).values()) {
			list.addAll(ref ? dList : ListHelper.copy(dList));
		}
		return list;
	}

  public synchronized List<Transaction> getFinanceItemTransactionsBetween(int parObjType, UUID parObjId, Date dateFrom, Date dateTill, boolean ref) {
    initIfNeed();
	  List<Transaction> list = new ArrayList<>();
	  // A null item id would break Key hashing, so it gives an empty list instead.
	  if(parObjId != null) {
      Key key = new Key(parObjType, parObjId);
      TreeMap<Date, List<Transaction>> treeMap = itemKeyMap.get(key);
      if (treeMap != null) {
        for (List<Transaction> dList : treeMap.subMap(dateFrom, false, dateTill, false).values()) {
          list.addAll(ref ? dList : ListHelper.copy(dList));
        }
      }
    }
		return list;
	}

  public synchronized List<Transaction> getTransactionsByItemTypeBetween(int parObjType, Date dateFrom, Date dateTill, boolean ref) {
    initIfNeed();
    SortedMap<Date, List<Transaction>> subMap = dateMap.subMap(dateFrom, false, dateTill, false);
    List<Transaction> list = new ArrayList<>();
    for (List<Transaction> dList : subMap.values()) {
      for (Transaction t : dList) {
        if (t.getParObjType() == parObjType) {
          list.add(t);
        }
      }
    }
    return !ref ? ListHelper.copy(list) : list;
  }

  public synchronized int count() {
    initIfNeed();
    return transEntryMap.size();
  }

  public synchronized int count(int parObjType, UUID parObjId) {
    initIfNeed();
    // The bounds are exclusive, so only transactions dated strictly after 2000-01-01 and strictly
    // before Date.MAX_DATE are counted.
    return getFinanceItemTransactionsBetween(parObjType, parObjId, Date.create(2000, 1, 1), Date.MAX_DATE, true).size();
  }

  public synchronized Date getFirstTransactDate() {
    initIfNeed();
    Date date = null;
    try {
      // firstKey throws on an empty map; the catch turns that into a null result.
      date = dateMap.firstKey();
    } catch (Exception e) {
    }
    return date;
  }

	/*
	 * Update Methods
 	 */

	public synchronized void append(final Transaction trans) {
		initIfNeed();
		tableAdapter.append(trans);
		range(trans);
	}

	public synchronized void update(final Transaction trans) {
		initIfNeed();
		doInBackground(new Runnable() {
			@Override
			public void run() {
				tableAdapter.update(trans);
			}
		});
		// Removing first drops the transaction from the lists of its old date and keys; range then
		// files it under its current values.
		remove(trans.getId());
		range(trans);
	}

	public synchronized void delete(final Transaction trans) {
		initIfNeed();
		doInBackground(new Runnable() {
			@Override
			public void run() {
				tableAdapter.delete(trans);
			}
		});
		remove(trans.getId());
	}

	public synchronized void delFinanceItemTransactionsAfter(final int parObjType, final UUID parObjId, final Date afterDate) {
    initIfNeed();
    Runnable deleteTask = new Runnable() {
      @Override
      public void run() {
        // for accounts, also delete transactions that reference the account directly
        if(parObjType == 2) {
          tableAdapter.delete("((parObjType=? and parObjId=?) or accountId=?) and date>?", parObjType, parObjId, parObjId, afterDate);
        } else {
          tableAdapter.delete("parObjType=? and parObjId=? and date>?", parObjType, parObjId, afterDate);
        }
      }
    };
    // Called directly, so the table delete finishes before the cache is changed.
    deleteTask.run();
    // The query returns a fresh list, so removing entries from the index lists inside the loop
    // does not disturb this iteration. For an account, the account key also covers transactions
    // linked only by accountId, matching the SQL delete.
    for (Transaction trans : getFinanceItemTransactionsBetween(parObjType, parObjId, afterDate, Date.MAX_DATE, true)) {
      remove(trans.getId());
    }
	}


	/**
	 * Identifies a finance item by type and id; equals and hashCode both use the two fields, so
	 * equal pairs share one index.
	 */
	private static class Key {
		int itemType;
		@NonNull
		UUID itemId;

		Key(int itemType, @NonNull UUID itemId) {
			this.itemType = itemType;
			this.itemId = itemId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Key key = (Key) o;

			if (itemType != key.itemType) return false;
			return itemId.equals(key.itemId);
		}

		@Override
		public int hashCode() {
			int result = itemType;
			result = 31 * result + itemId.hashCode();
			return result;
		}
	}

	private class TransactionEntry {
		Transaction transaction;
		/**
		 * Every list range added this transaction to: the date list, the item list, and the
		 * account list when the keys differ.
		 */
		List<List<Transaction>> linkedLists = new ArrayList<>();

		TransactionEntry(Transaction trans) {
			this.transaction = trans;
		}
	}

}
