/*
 * Holds the ordered columns of one row and remembers its primary-key column, which callers use to
 * build a key condition for updates and deletes.
 */
package com.meldeza.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Строка таблицы.
 */
@Deprecated
public class DataRow
{
  private List<DataColumn> columns = new ArrayList<DataColumn>();
  private DataColumn keyColumn;

  public void addColumn(DataColumn column)
  {
    columns.add(column);
    // If several primary-key columns are added, the last one wins; if none is added, getKeyColumn
    // returns null.
    if (column.isPrimaryKey())
      keyColumn = column;
  }

  public DataColumn column(String name)
  {
    DataColumn result = null;
    // The scan does not stop at the first match, so with duplicate names the last match is
    // returned, and null when there is none.
    for (DataColumn column : columns)
      if (column.getName().equals(name))
        result = column;
    return result;
  }

  public List<DataColumn> Columns() {
    return columns;
  }

  public DataColumn getKeyColumn() {
    return keyColumn;
  }
}
