package com.meldeza.common.db;

import com.meldeza.common.Utils;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.util.IMatcher;
import com.meldeza.common.util.ListFilter;
import com.meldeza.common.util.ListFilter.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * локальный кэш на основе SQLiteTableAdapter
 */
@Deprecated
public class LocalCache<I extends ItemEx> {
  /**
   * In-memory copy of a table's items, loaded from the adapter on first access and then kept in
   * step by the add, update and delete calls.
   */
  private static final boolean DEBUG = false;
  private static final String TAG = "LocalCache";

  /** время последнего обновления локального кэша
   * при значении <=0 локальный кэш не заполнен
   * */
  private long updStamp = 0;
  private static final int INIT_TIME_STAMP = 0;

  /** объекты на основе которых формируется локальный кэш */
  private final List<I> rows = new ArrayList<I>();

  /** опциональный фильтр  загрузки объектов */
  private String selection;
  private String[] selectionArgs;
  private Filter<I> insItemFilter;

  private SQLiteTableAdapter<I> adapter;
  private IMatcher<I> updItemMatcher;
  private CopyFunc<I> copyFunc;

  public LocalCache(SQLiteTableAdapter<I> adapter, CopyFunc<I> copyFunc) {
    this(adapter, copyFunc, null);
  }

  public LocalCache(SQLiteTableAdapter<I> adapter, CopyFunc<I> copyFunc, IMatcher<I> updItemMatcher) {
    this.adapter = adapter;
    this.copyFunc = copyFunc;
    this.updItemMatcher = updItemMatcher;
  }

  public void setItemsFilter(String selection, String[] selectionArgs, Filter<I> insItemFilter) {
    this.selection = selection;
    this.selectionArgs = selectionArgs;
    this.insItemFilter = insItemFilter;
  }

  protected I copy(I item) {
    if (Utils.isNull(copyFunc)) return item;
    return copyFunc.copy(item);
  }

  /** возвращает копию искомых объектов (или сами объекты, если copyFunc не задан) */
  public synchronized List<I> lookup(Filter<I> filter) {
    // A stamp of 0 or less means nothing is loaded yet; reset sets it back to 0 to force a reload.
    if (updStamp <= INIT_TIME_STAMP) {
      rows.addAll(initCache());
      updStamp = System.currentTimeMillis();
    }
    List<I> src = ListFilter.findAll(rows , filter);
    List<I> dst = new ArrayList<I>(src.size());
    for (I a : src)
      dst.add (copy(a));
    return dst;
  }

  /** возвращает количество отобранных объектов */
  public synchronized int count(Filter<I> filter) {
    if (updStamp <= INIT_TIME_STAMP) {
      rows.addAll(initCache());
      updStamp = System.currentTimeMillis();
    }
    return ListFilter.findAll(rows , filter).size();
  }

  /** возвращает количество объектов */
  public synchronized int count() {
    if (updStamp <= INIT_TIME_STAMP) {
      rows.addAll(initCache());
      updStamp = System.currentTimeMillis();
    }
    return rows.size();
  }

  public synchronized I get(Filter<I> filter) {
    List<I> lst = lookup(filter);
    // Returns null both when nothing matches and when more than one item matches.
    return lst.size() == 1 ? lst.get(0) : null;
  }

  public synchronized List<I> getAll() {
    return lookup (null);
  }


  /** очистит локальный кэш. при следующем обращении будет загружен весь набор данных */
  public synchronized void reset() {
    rows.clear();
    updStamp = INIT_TIME_STAMP;
  }

  /** добавит объект item в локальный кэш если он proper */
  public synchronized void addItemIfValid(I item) {
    if (updStamp <= INIT_TIME_STAMP) return;
    if (insItemFilter!=null) {
      // Items failing insItemFilter are ignored; no duplicate check is made.
      if (insItemFilter.match(item)) rows.add(item);
    }else
      rows.add(item);

  }

  /** если элемент есть в кэше то он обновлен  */
  public synchronized void updItemIfExist(I item) {
    // Without updItemMatcher the item cannot be located, so the whole cache is dropped and
    // reloaded on next access.
    if (Utils.notIsNull(updItemMatcher)) {
      I dst = null;
      // If several items match, only the last one found is replaced, and the new item goes to the
      // end of the list.
      for (I each : rows)
        if (updItemMatcher.match(each, item)) {
          dst = each;
        }
      if (dst != null) {
        rows.remove(dst);
        rows.add(item);
      }
    } else reset();
  }

  /** если элемент есть в кэше то он удален  */
  public synchronized void delItemIfExist(I item) {
    if (Utils.notIsNull(updItemMatcher)) {
      I dst = null;
      for (I each : rows)
        if (updItemMatcher.match(each, item)) {
          dst = each;
        }
      if (dst != null)
        rows.remove(dst);
    } else reset();
  }

  /** если элементы есть в кэше то они удалены  */
  public synchronized void delItemsIfExist(List<I> items) {
    for (I item : items)
      delItemIfExist(item);
  }

  /** удаляет элементы из кэша по критерию */
  public synchronized void remove(Filter<I> filter) {
    ListFilter.removeAll(rows, filter);
  }

  /** Производит обновление кэша из БД */
  private synchronized List<I> initCache() {
    // With no selection the whole table is loaded; otherwise selection and selectionArgs filter
    // it.
    return Utils.isNull(selection)? adapter.selectAll () : adapter.filter(selection, selectionArgs);
  }


  public interface CopyFunc<A extends ItemEx> {
    A copy (A i);
  }

}
