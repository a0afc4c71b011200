package com.meldeza.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Базовый адаптер для таблицы в базе данных sqlite. Наследники должны реализовать преобразование данных из/в строк таблицы и определить
 * используемые колонки таблицы.
 */
@Deprecated
public abstract class DataAdapter<T extends Item> {
    /**
     * Table name, placed unquoted into every generated SQL statement.
     */
    public String Name;
    private List<DataColumn> columns;

    protected static String COL_ID = BaseColumns._ID;

    public DataAdapter(String tableName) {
        Name = tableName;
        columns = new ArrayList<DataColumn>();
        // Every adapter starts with the _id column, so it comes first in the created table and in
        // query projections.
        columns.add(new DataColumn(COL_ID, DataColumn.INTEGER, true, true));
    }


    public String getTableName() {
        return Name;
    }

    /**
     * При инициализации добавления колонки. как только таблица создана - добавлять можно только при апгрейде структуры, до создания строки.
     */
    public void addColumn(DataColumn column) {
        columns.add(column);
    }

    public void addColumns(List<DataColumn> columns) {
        this.columns.addAll(columns);
    }


    public List<DataColumn> Columns() {
        return columns;
    }

    /**
     * Преобразователь строки в таблице на производный Item. Реализация обязательна в наследниках.
     *
     * @param row строка в таблице
     * @return item на основе строки таблицы
     */
    public abstract T getItemByCursor(Cursor row);

    /**
     * Преобразователь Item в строку таблицы. Реализация обязательна в наследниках.
     *
     * @return строка таблицы
     */
    public abstract DataRow itemToRow(T item);

    public DataRow newRow() {
        DataRow row = new DataRow();
        // Each row gets clones rather than the adapter's own column objects.
        for (DataColumn c : columns)
            row.addColumn(c.clone());
        return row;
    }

    private boolean existColumn(String name) {
        boolean result = false;
        // Scans the whole list; true if any column has this name.
        for (DataColumn c : columns)
            if (c.getName().equals(name))
                result = true;
        return result;
    }

    /**
     * Создание таблицы по списку колонок
     *
     * @param db База данных
     */
    public void create(SQLiteDatabase db) {
        String sql = "create table " + Name + "(";
        for (DataColumn column : columns) {
            sql += column.getName() + " ";
            sql += column.getDataType() + " ";
            sql += column.isPrimaryKey() ? "primary key " : "";
            sql += column.isAutoincrement() ? "autoincrement" : "";
            sql += ", ";
        }
        // Cuts the trailing ", " plus the space before it; e.g. "name STRING , " ends as "name
        // STRING".
        sql = sql.substring(0, sql.length() - 3);
        sql += ")";
        Log.i("Common_utils", sql);
        db.execSQL(sql);
    }

    /**
     * получает список колонок из БД
     *
     * @param database БД
     * @return список всех имен колонок в таблице
     */
    protected List<String> getColumnsName(SQLiteDatabase database) {
        List<String> columns = new ArrayList<String>();
        Cursor c = database.rawQuery("pragma table_info(" + this.Name + ");", null);
        while (c.moveToNext()) {
            columns.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return columns;

    }

    /**
     * автоматическое обновление таблицы. колонки взяты из списка текущих колонок; данные переносятся только для колонок,
     * существующих и в БД, и в адаптере
     */
    protected void update_structure(SQLiteDatabase db) {
        // Only columns found both in the database and in the adapter are copied. Database-only
        // columns vanish with the _tmp table, and adapter-only columns receive no copied values.
        // The steps are not wrapped in a transaction here.
        List<String> aColumns = getColumnsName(db);
        List<String> diff = new ArrayList<String>();
        for (String col : aColumns)
            if (!existColumn(col)) diff.add(col);
        aColumns.removeAll(diff);
        String cols = TextUtils.join(",", aColumns);

        // Rename first so create can reuse the table name; the old data is read from _tmp before
        // it is dropped.
        db.execSQL("ALTER TABLE " + Name + " RENAME TO " + Name + "_tmp;");
        this.create(db);
        db.execSQL("INSERT INTO " + Name + "(" + cols + ") SELECT " + cols + " FROM " + Name + "_tmp;");
        db.execSQL("DROP TABLE " + Name + "_tmp;");
    }

    /**
     * Обновление структуры таблицы при миграции базы данных. Следует переопределить в наследниках для конкретной конфигурации таблицы
     *
     * @param db         База данных
     * @param oldVersion Текущая версия базы
     * @param newVersion Версия, до которой требуется обновиться
     */
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("Common_utils", "upgrade table " + Name);
    }

    @Deprecated
    /** удаляет нежелательные колонки, путем их исключения при создании новой таблицы. проверка на существование этих колонок отсутствует
     *
     * @param columnsToDrop список исключаемых колонок
     */
    protected void dropColumn(SQLiteDatabase db, String[] columnsToDrop) {
        List<String> aColumns = getColumnsName(db);
        // Names not present in the table are ignored by removeAll. The new table still follows the
        // adapter's columns, so every remaining name must be one of them for the copy to succeed.
        aColumns.removeAll(Arrays.asList(columnsToDrop));

        String cols = TextUtils.join(",", aColumns);
        db.execSQL("ALTER TABLE " + Name + " RENAME TO " + Name + "_tmp;");
        this.create(db);
        db.execSQL("INSERT INTO " + Name + "(" + cols + ") SELECT " + cols + " FROM " + Name + "_tmp;");
        db.execSQL("DROP TABLE " + Name + "_tmp;");
    }

    /**
     * Удаление всех данных таблицы
     *
     * @param db База данных
     */
    public void deleteAllData(SQLiteDatabase db) {
        db.execSQL("delete from " + this.Name);
    }

    /**
     * Возвращает список item по условию
     */
    public List<T> getItems(SQLiteDatabase db, String where, String[] selectionArgs) {
        return this.getItems(db, where, selectionArgs, null);
    }

    /**
     * Возвращает список item по условию с сортировкой
     */
    public List<T> getItems(SQLiteDatabase db, String where, String[] selectionArgs, String sortOrder) {
        List<T> result = new ArrayList<T>();
        String columns[] = new String[this.Columns().size()];
        int i = 0;
        for (DataColumn col : this.Columns()) {
            columns[i] = col.getName();
            ++i;
        }
        Cursor cursor = db.query(Name, columns, where, selectionArgs, null, null, sortOrder);
        // On an empty result moveToFirst leaves the cursor after the last row, so the list stays
        // empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(getItemByCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * добавление записи в БД на основе Item; id не передается, если он равен -1
     */
    public void appendItem(SQLiteDatabase db, T item) {
        DataRow row = itemToRow(item);
        // An id of -1 marks a new item, and its _id value is cleared before insert. The row must
        // contain an "_id" column.
        if (item.getId() == -1)
            row.column("_id").setValue(null);
        ContentValues newValues = new ContentValues();
        for (DataColumn col : row.Columns()) {
            // Only columns whose type string is exactly "integer", "varchar" or "real" are
            // written; any other type is left out of the insert.
            if (col.getDataType().equals("integer")) {
                newValues.put(col.getName(), col.getInteger());
            }
            if (col.getDataType().equals("varchar")) {
                newValues.put(col.getName(), col.getString());
            }
            if (col.getDataType().equals("real")) {
                newValues.put(col.getName(), col.getFloat());
            }
        }
        // insert returns the new row id, or -1 on failure; the long is cast to int.
        item.setId((int) db.insert(this.Name, null, newValues));
    }

    /**
     * Обновление данных в БД на основе item
     */
    public void updateItem(SQLiteDatabase db, T item) {
        DataRow row = itemToRow(item);

        ContentValues newValues = new ContentValues();
        for (DataColumn col : row.Columns()) {
            if (col.isInt()) newValues.put(col.getName(), col.getInteger());
            if (col.isString()) newValues.put(col.getName(), col.getString());
            if (col.isFloat()) newValues.put(col.getName(), col.getFloat());
        }
        DataColumn col = row.getKeyColumn();
        // The key value is placed straight into the where clause. The row must have a primary key
        // column, otherwise getKeyColumn is null.
        db.update(this.Name, newValues, col.getName() + "=" + col.getInteger(), null);
    }

    public void deleteItem(SQLiteDatabase db, T item) {
        DataRow row = itemToRow(item);
        DataColumn col = row.getKeyColumn();
        db.delete(Name, col.getName() + "=" + col.getInteger(), null);
    }

    protected String getString(Cursor c, String columnName) {
        return c.getString((c.getColumnIndex(columnName)));
    }

    protected Date getDate(Cursor c, String columnName) {
        return Date.valueOf(c.getString((c.getColumnIndex(columnName))));
    }

    protected int getInt(Cursor c, String columnName) {
        return c.getInt((c.getColumnIndex(columnName)));
    }

    protected float getFloat(Cursor c, String columnName) {
        return c.getFloat((c.getColumnIndex(columnName)));
    }


}
