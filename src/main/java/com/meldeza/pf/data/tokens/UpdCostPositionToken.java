/*
 * Collects (type, item id, sort) records in the order add is called, and hands them back through
 * an iterator in that same order.
 */
package com.meldeza.pf.data.tokens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UpdCostPositionToken {

  private List<Obj> objList = new ArrayList<>();

  public void add(int type, UUID itemId, int sort) {
    // Duplicates are kept, because nothing checks for a repeated itemId.
    objList.add(new Obj(type, itemId, sort));
  }

  public Iterator<Obj> getIterator() {
    return objList.iterator();
  }

  public static class Obj {
    public int type;
    public UUID    itemId;
    public int     sort1;

    Obj(int type, UUID itemId, int sort) {
      this.type = type;
      this.itemId = itemId;
      this.sort1 = sort;
    }
  }
}
