/*
 * Abstract table description that collects columns and builds a create statement from them, column
 * by column; subclasses supply alter for version changes.
 */
package com.meldeza.common.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

@Deprecated
public abstract class DataTable
{
  private ArrayList<DataColumn> columns = new ArrayList<DataColumn>();
  /**
   * Public and never filled here; callers manage its contents.
   */
  public ArrayList<DataRow> rows = new ArrayList<DataRow>();

  public void addColumn(DataColumn column)
  {
    columns.add(column);
  }

  public DataRow newRow()
  {
    // The new row starts empty and does not receive this table's columns.
    return new DataRow();
  }

  /**
   * создает таблицу
   */
  public void create(SQLiteDatabase db)
  {
    String sql = "createTable table (";
    for (DataColumn column : columns)
    {
      sql += column.getName() + " ";
      sql += column.getDataType() + " ";
      sql += column.isPrimaryKey() ? "primary key " : "";
      sql += column.isAutoincrement() ? "autoincrement " : "";
      sql += ", ";
    }
    sql += " )";
    Log.i("Common_utils", sql);
    db.execSQL(sql);
  }

  public abstract void alter(SQLiteDatabase db, int oldVersion, int newVersion);
}
