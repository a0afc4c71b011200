/*
 * Maps one item type to one SQLite table by reflection. The constructor reads the table name and
 * sync flag from the Table annotation and takes the item class from the subclass's type argument.
 * Subclasses then register columns through bind(). Reads build a projection from the column list
 * and fill new items field by field; writes turn items into ContentValues. Synchronized tables get
 * four extra bookkeeping columns: a create stamp, an update stamp, a delete stamp and a dirty
 * marker. On those tables delete only stamps rows, reads skip stamped rows, and
 * readDiffFromDatabase and commit let a sync step fetch changes and then restamp them.
 */
package com.meldeza.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.base.Time;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.db.annotation.Table;
import com.meldeza.common.db.i.ISQLiteTableAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class SQLiteTableAdapter<I extends ItemEx> implements ISQLiteTableAdapter {
    private static final String TAG = "SQLiteTableAdapter";
    private static final boolean DEBUG_CONTENT = false;

    protected SQLiteHelper dbHelper;

    private String tableName;
    private boolean isSyncTable;
    /**
     * Columns in registration order. This order fixes the column order in create table and in
     * projections, and the sync columns always come last.
     */
    private List<BindColumn> columns;

    /**
     * Set by bind() for a field marked PrimaryKey; if several are marked, the last one bound wins.
     * The constructor fails if none is set.
     */
    private BindColumn keyColumn;

    private Class<?> itemClass;

    /**
     * Bookkeeping column names for synchronized tables. The stamps hold System.currentTimeMillis()
     * values until commit overwrites them with a caller-supplied commit stamp.
     */
    protected static final String DELETE_STAMP_FILED = "delete_stamp";
    protected static final String CREATE_STAMP_FILED = "create_stamp";
    protected static final String UPDATE_STAMP_FILED = "update_stamp";

    /**
     * With UPDATE_DIRTY (2), insert, update and delete write "X" into the dirty column; with any
     * other mode they write an empty string.
     */
    private static final int UPDATE_NORMAL = 1;
    private static final int UPDATE_DIRTY = 2;

    // by default update mode is normal
    private int updateType = UPDATE_NORMAL;

    /**
     * Marker for the int passed to setUpdateType; with source retention it leaves nothing at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface UpdateType {}

    /**
     * The mode holds for all later writes through this adapter until it is set again. Any int is
     * accepted.
     */
    public void setUpdateType(@UpdateType int updateType) {
        this.updateType = updateType;
    }

    protected static final String DATA_IS_DIRTY_FILED = "is_dirty_row";

    /**
     * Holds the sync bookkeeping columns. getContentValues and fromCursor skip these names, so
     * items never carry stamps. selectFromDatabase sizes its projection as the column count minus
     * this set's size.
     */
    private Set<String> notUpdatedFields = new HashSet<>();

    /**
     * Order matters here: itemClass must be known and columns must exist before cfgTableColumn
     * runs, because bind() reads both. cfgColumnBinding runs inside this constructor, before the
     * subclass's own field initializers, so bindings must not depend on subclass fields.
     */
    public SQLiteTableAdapter() {
        Table tableAnnotation = getClass().getAnnotation(Table.class);
        if (null == tableAnnotation) {
            throw new RuntimeException("Set SQL table for table adapter. class: "
                    + getClass());
        }
        tableName = tableAnnotation.Name();
        isSyncTable = tableAnnotation.Synchronized();

        // This cast only succeeds when the direct superclass is SQLiteTableAdapter with a concrete
        // class argument, for example extends SQLiteTableAdapter<Note>.
        itemClass =
                (Class<?>) ((ParameterizedType) (getClass().getGenericSuperclass()))
                        .getActualTypeArguments()[0];
        try {
            // Requires a public no-argument constructor, because fromCursor creates items through
            // newInstance.
            itemClass.getConstructor();
        } catch (Exception e) {
            throw new RuntimeException("SQLiteTableAdapter: There is not default constructor for class: " +
                    itemClass.getName());
        }

        columns = new ArrayList<>();
        cfgTableColumn();

        if (null == keyColumn) {
            throw new RuntimeException("PrimaryKeyColumn is null");
        }
    }

    // Subclasses register their columns here through bind()
    abstract public void cfgColumnBinding();


    /**
     * The subclass's columns are added first. For synchronized tables the four bookkeeping columns
     * follow; they are not tied to any item field.
     */
    private void cfgTableColumn() {
        cfgColumnBinding();

        if (!isSyncTable) {
            return;
        }

        try {
            BindColumn bcCreate = new BindColumn(CREATE_STAMP_FILED, "LONG");
            columns.add(bcCreate);
            BindColumn bcUpdate = new BindColumn(UPDATE_STAMP_FILED, "LONG");
            columns.add(bcUpdate);
            BindColumn bcDelete = new BindColumn(DELETE_STAMP_FILED, "LONG");
            columns.add(bcDelete);

            BindColumn bcIsDirty = new BindColumn(DATA_IS_DIRTY_FILED, "BOOLEAN");
            columns.add(bcIsDirty);

            notUpdatedFields.add(CREATE_STAMP_FILED);
            notUpdatedFields.add(UPDATE_STAMP_FILED);
            notUpdatedFields.add(DELETE_STAMP_FILED);

            notUpdatedFields.add(DATA_IS_DIRTY_FILED);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the field up among the item class's own declared fields, so inherited fields are not
     * found. The field must carry PrimaryKey or Referenced, and its Java type is mapped to a type
     * name. Example: a long field marked PrimaryKey becomes a "LONG" autoincrement key. A missing
     * field, a missing annotation or an unsupported type is rethrown as RuntimeException.
     */
    protected void bind(String columnName, String fieldName) {
        try {
            Field f = itemClass.getDeclaredField(fieldName);
            PrimaryKey pkAnn = f.getAnnotation(PrimaryKey.class);

            Referenced refAnn = f.getAnnotation(Referenced.class);

            if (refAnn == null & pkAnn == null) {
                throw new Exception("Try to use unreferenced field of class: " + this.itemClass.getName());
            }

            String dataType = "";
            // Primitive and boxed forms map to the same type name; any type outside this chain is
            // rejected.
            if (f.getType().equals(Integer.class) | f.getType().equals(int.class)) {
                dataType = "INTEGER";
            } else if (f.getType().equals(Long.class) | f.getType().equals(long.class)) {
                dataType = "LONG";
            } else if (f.getType().equals(String.class)) {
                dataType = "STRING";
            } else if (f.getType().equals(Date.class)) {
                dataType = "DATE";
            } else if (f.getType().equals(Time.class)) {
                dataType = "TIME";
            } else if (f.getType().equals(Float.class) | f.getType().equals(float.class)) {
                dataType = "FLOAT";
            } else if (f.getType().equals(Double.class) | f.getType().equals(double.class)) {
                dataType = "DOUBLE";
            } else if (f.getType().equals(UUID.class)) {
                dataType = "UUID";
            } else if (f.getType().equals(BigDecimal.class)) {
                dataType = "BIGDECIMAL";
            } else if (f.getType().equals(Boolean.class) | f.getType().equals(boolean.class)) {
                dataType = "BOOLEAN";
            } else {
                throw new Exception("Unsupported type of ItemEx field. Type: "
                        + f.getType().getName());
            }

            BindColumn bc = new BindColumn(columnName, dataType, pkAnn != null, f);

            columns.add(bc);

            // Keys may only be String, UUID, int or long. Integer and long keys become
            // autoincrement, which lets append leave the value to SQLite.
            boolean isKey = (pkAnn != null);
            if (isKey) {
                if (!(bc.isString() | bc.isUUID() | bc.isInteger() | bc.isLong())) {
                    throw new Exception("Unsupported type for key column. Type: "
                            + f.getType().getName());
                }

                if (bc.isInteger() | bc.isLong()) {
                    bc.setAutoincrement(true);
                }

                keyColumn = bc;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must be called before any method that takes no database argument, since all of those go
     * through dbHelper.
     */
    void setDatabaseHelper(SQLiteHelper databaseHelper) {
        dbHelper = databaseHelper;
    }

    @Override
    public SQLiteTableAdapter<I> getSourceAdapter() {
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    private boolean existColumn(String columnName) {
        for (BindColumn c : columns) {
            if (c.getName().equals(columnName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one definition per column, for example "id <type> primary key autoincrement"; a
     * non-key column gets only empty suffixes. Because of "if not exists", an existing table keeps
     * its old layout. create_index runs afterwards in either case.
     */
    protected void createTable(SQLiteDatabase database) {
        List<String> cols = new ArrayList<>();
        for (BindColumn column : columns) {
            String col = column.getName() + " " + column.getSQLiteDataType();
            col = col + " " + (column.isPrimaryKey() ? "primary key" : "");
            col = col + " " + (column.isAutoincrement() ? "autoincrement" : "");

            cols.add(col);
        }
        String cmd = "create table if not exists " + tableName +
                "(" + TextUtils.join(",", cols) + ")";

        database.execSQL(cmd);

        create_index(database);
    }

    private List<String> getColumnsName(SQLiteDatabase database) {
        List<String> result = new ArrayList<>();
        String sql = "pragma table_info(" + tableName + ");";

        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("name");
            String columnName = cursor.getString(index);
            result.add(columnName);
        }
        cursor.close();

        return result;
    }

    /**
     * Rebuilds the table to match the bound columns. Example: if the old table has a, b, c and the
     * bound columns are a, c, d, the old table is renamed to <name>_tmp, the new table is created,
     * a and c are copied, d starts empty and b's data is dropped with the temp table.
     */
    protected void update_structure(SQLiteDatabase database) {
        List<String> columnsName = getColumnsName(database);
        List<String> colsToRemove = new ArrayList<>();
        for (String columnName : columnsName) {
            if (!existColumn(columnName)) {
                colsToRemove.add(columnName);
            }
        }

        columnsName.removeAll(colsToRemove);
        String columns = TextUtils.join(",", columnsName);

        String command = "ALTER TABLE " + tableName + " RENAME TO " + tableName + "_tmp;";
        database.execSQL(command);

        createTable(database);

        command = "INSERT INTO " + tableName + "(" + columns + ") "
                + "SELECT " + columns + " FROM " + tableName + "_tmp;";
        database.execSQL(command);
        command = "DROP TABLE " + tableName + "_tmp;";
        database.execSQL(command);
    }

    /**
     * Deletes every row, including soft-deleted ones, without stamping them, whether or not the
     * table is synchronized. The database is then closed.
     */
    @Override
    public void purgeData() {
        String command = "delete from " + tableName;
        dbHelper.getWritableDatabase().execSQL(command);
        dbHelper.closeDatabase();
    }

    /**
     * On synchronized tables, rows with a delete stamp are hidden.
     */
    public List<I> selectAll() {
        if (isSyncTable) {
            return selectFromDatabase(DELETE_STAMP_FILED + " is null", null, null);
        } else {
            return selectFromDatabase(null ,null, null);
        }
    }

    /**
     * Each argument is passed as its toString() value, so a null argument throws. The caller's
     * filter is parenthesized so that an "or" inside it cannot bypass the delete-stamp condition.
     * Example: "a=? or b=?" becomes "(a=? or b=?) and delete_stamp is null".
     */
    public List<I> filter(String filter, Object... args) {
        if (isSyncTable) {
            return lookupFromAllRows("(" + filter + ")" + " and " +
                    DELETE_STAMP_FILED + " is null", args);
        } else {
            return lookupFromAllRows(filter, args);
        }
    }

    /**
     * A String[] argument selects this overload, and its strings are passed on unchanged.
     */
    public List<I> filter(String filter, String[] args) {
        if (isSyncTable) {
            return  selectFromDatabase("(" + filter + ")" + " and " + DELETE_STAMP_FILED + " is null",
                    args, null);
        } else {
            return  selectFromDatabase(filter, args, null);
        }
    }

    /**
     * Returns null both when nothing matches and when more than one row matches.
     */
    public I selectSingle(String filter, Object... args) {
        List<I> recs = filter(filter, args);
        if (recs.size() != 1) {
            return null;
        }
        return recs.get(0);
    }
    /**
     * The key is compared through its string form, which matches how getContentValues stores UUID
     * keys.
     */
    public I getById(Object key) {
        return selectSingle(keyColumn.getName() + "=?", key);
    }

    /**
     * Counts all rows; on synchronized tables only rows without a delete stamp are counted.
     */
    protected synchronized long count(SQLiteDatabase database) {
        String sql = "select count(*) from " + tableName;

        Cursor cursor;
        if (isSyncTable) {
            sql += " where " + DELETE_STAMP_FILED + " is null";
        }

        cursor = database.rawQuery(sql, null);
        long result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    public synchronized long count() {
        long result = count(dbHelper.getWritableDatabase());
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Requires a non-empty filter and at least one argument; both checks are evaluated, and a null
     * filter throws NullPointerException. The delete-stamp condition is appended after the
     * parenthesized filter.
     */
    protected synchronized long count(SQLiteDatabase database, String filter, Object... args) {
        if (filter.equals("") | args.length == 0) {
            throw new RuntimeException("SQLiteTableAdapter. " +
                    "Try count() with selection without parameters");
        }

        String sql = "select count(*) from " + tableName + " where (" + filter + ")";

        Cursor cursor = null;
        String[] convArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            convArgs[i] = args[i].toString();
        }

        if (isSyncTable) {
            sql += " and " + DELETE_STAMP_FILED + " is null";
        }

        cursor = database.rawQuery(sql, convArgs);

        long result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    public synchronized long count(String query, Object... args) {
        long result = count(dbHelper.getWritableDatabase(), query, args);
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Has the same preconditions as count with a filter, so an unfiltered emptiness check must use
     * count(database) instead.
     */
    protected boolean isEmpty(SQLiteDatabase database, String filter, Object... args) {
        long count = count(database, filter, args);

        return count == 0;
    }

    /**
     * Adds no delete-stamp condition, so soft-deleted rows are included unless the filter excludes
     * them.
     */
    private List<I> lookupFromAllRows(String filter, Object... args) {
        String[] convArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            convArgs[i] = args[i].toString();
        }

        return selectFromDatabase(filter, convArgs, null);
    }

    /**
     * Creates a fresh item and sets each bound field from the cursor column of the same name,
     * skipping the bookkeeping columns. NULL text becomes a null UUID, a BigDecimal of 0, or false
     * for booleans. A boolean is true only when the stored text is exactly "X".
     */
    private I fromCursor(Cursor cursor) throws Exception {
        I item = (I) itemClass.newInstance();

        for (BindColumn col : columns) {
            if (notUpdatedFields.contains(col.getName())) {
                continue;
            }

            Field field = col.getItemField();
            field.setAccessible(true);
            if (col.isString()) {
                field.set(item, cursor.getString(cursor.getColumnIndex(col.getName())));
            } else if (col.isInteger()) {
                field.set(item, cursor.getInt(cursor.getColumnIndex(col.getName())));
            } else if (col.isLong()) {
                field.set(item, cursor.getLong(cursor.getColumnIndex(col.getName())));
            } else if (col.isFloat()) {
                field.set(item, cursor.getFloat(cursor.getColumnIndex(col.getName())));
            } else if (col.isDouble()) {
                field.set(item, cursor.getDouble(cursor.getColumnIndex(col.getName())));
            } else if (col.isDate()) {
                String s = cursor.getString(
                        cursor.getColumnIndex(col.getName()));
                field.set(item, Date.valueOf(s));
            } else if (col.isUUID()) {
                String uuidStr = cursor.getString(cursor.getColumnIndex(col.getName()));
                UUID val = null;
                if (uuidStr != null) {
                    val = java.util.UUID.fromString(uuidStr);
                }
                field.set(item, val);
            } else if (col.isBigDecimal()) {
                String s = cursor.getString(cursor.getColumnIndex(col.getName()));
                if (s == null) {
                    s = "0";
                }
                BigDecimal val = new BigDecimal(s);
                field.set(item, val);
            } else if (col.isTime()) {
                String s = cursor.getString(cursor.getColumnIndex(col.getName()));
                field.set(item, Time.valueOf(s));
            } else if (col.isBoolean()) {
                String b = cursor.getString(cursor.getColumnIndex(col.getName()));
                field.set(item, b != null && b.equals("X"));
            }
        }

        return item;
    }

    /**
     * Example: three bound columns plus four sync columns give a projection of 7 - 4 = 3 names. An
     * empty result leaves the list empty. The database is closed before afterSelect receives the
     * whole list.
     */
    private synchronized List<I> selectFromDatabase(String filter, String[] filterArgs, String orderBy)  {

        List<I> result = new ArrayList<>();

        String [] projection = new String[columns.size() - notUpdatedFields.size()];
        int idx = 0;
        for (BindColumn c : columns) {
            if (!notUpdatedFields.contains(c.getName())) {
                projection[idx] = c.getName();
                idx++;
            }
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query(tableName, projection,
                filter, filterArgs, null, null, orderBy
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                I item = fromCursor(cursor);
                result.add(item);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.closeDatabase();

        afterSelect(result);

        return result;
    }

    /**
     * Returns rows, soft-deleted ones included, where any stamp exceeds stampSince; with
     * includeDirtyItems it also returns every row marked "X". Example: with stampSince 100, a row
     * created at 50 and updated at 150 is included. Non-synchronized tables give an empty list
     * without touching the database.
     */
    public synchronized List<UpdItemEntry<I>> readDiffFromDatabase(long stampSince,
                                                                   boolean includeDirtyItems) {
        List<UpdItemEntry<I>> result = new ArrayList<>();
        if (isSyncTable) {
            String[] projection = new String[columns.size()];
            int i = 0;
            for (BindColumn c : columns) {
                projection[i] = c.getName();
                i++;
            }

            final String filter = CREATE_STAMP_FILED + ">?" + " or " +
                                  UPDATE_STAMP_FILED + ">?" + " or " +
                                  DELETE_STAMP_FILED + ">?";

            String whereClause = filter;
            if (includeDirtyItems) {
                whereClause = "(" + filter + ") or " + DATA_IS_DIRTY_FILED + "='X'";
            }

            // One copy of stampSince is needed for each of the three placeholders.
            String[] paramNames = new String[] {
                    String.valueOf(stampSince),
                    String.valueOf(stampSince),
                    String.valueOf(stampSince)
            };

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Cursor cursor = database.query(tableName, projection, whereClause, paramNames,
                    null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    long createStamp = cursor.getLong(cursor.getColumnIndex(CREATE_STAMP_FILED));
                    long updateStamp = cursor.getLong(cursor.getColumnIndex(UPDATE_STAMP_FILED));
                    long deleteStamp = cursor.getLong(cursor.getColumnIndex(DELETE_STAMP_FILED));

                    I item = fromCursor(cursor);
                    UpdItemEntry<I> ent = new UpdItemEntry<I>(item,
                            createStamp, updateStamp, deleteStamp);
                    result.add(ent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                cursor.moveToNext();
            }
            cursor.close();
            dbHelper.closeDatabase();
        }

        return result;
    }

    /**
     * The null check comes first, so a null field is stored as SQL NULL and the typed branches
     * never see null. Booleans are stored as "X" or an empty string. Date, UUID, BigDecimal and
     * Time values are stored as their toString() text, which fromCursor parses back.
     */
    private ContentValues getContentValues(I item) {
        ContentValues result = new ContentValues(columns.size());

        for (BindColumn c : columns) {
            try {
                if (notUpdatedFields.contains(c.getName())) {
                    continue;
                }

                Field field = c.getItemField();
                field.setAccessible(true);
                Object val = field.get(item);

                if (val == null) {
                    result.put(c.getName(), (byte[])null);
                } else if (c.isString()) {
                    result.put(c.getName(), String.valueOf(val));
                } else if (c.isInteger()) {
                    result.put(c.getName(), (Integer)val);
                } else if (c.isLong()) {
                    result.put(c.getName(), (Long)val);
                } else if (c.isFloat()) {
                    result.put(c.getName(), (Float)val);
                } else if (c.isDouble()) {
                    result.put(c.getName(), (Double)val);
                } else if (c.isDate()) {
                    result.put(c.getName(), val.toString());
                } else if (c.isUUID()) {
                    result.put(c.getName(), val.toString());
                } else if (c.isBigDecimal()) {
                    result.put(c.getName(), val.toString());
                } else if (c.isTime()) {
                    result.put(c.getName(), val.toString());
                } else if (c.isBoolean()) {
                    result.put(c.getName(), (Boolean)val ? "X" : "");
                }

                // -1 marks a not yet assigned autoincrement key
                if (val != null && c.isPrimaryKey() & c.isInteger() && ((Integer)val) == -1) {
                    result.put(c.getName(), (byte[])null);
                }
                if (val != null && c.isPrimaryKey() & c.isLong() && ((Long)val) == -1l) {
                    result.put(c.getName(), (byte[])null);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * Works only for UUID keys and overwrites any key value already set on the item.
     */
    public void genUuidPrimaryKey(I item) {
        try {
            if (!keyColumn.isUUID()) {
                throw new Exception("Primary key must be only UUID type");
            }
            Field field = keyColumn.getItemField();
            field.setAccessible(true);
            field.set(item, UUID.randomUUID());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * UUID keys get a fresh random value. Integer and long keys are set to -1, so getContentValues
     * writes NULL and SQLite assigns the row id. String keys are rejected. The row id from insert
     * is copied back into a numeric key; for example, 42 sets the key to 42. SQLite's -1 failure
     * result is copied back the same way.
     */
    public synchronized long append(I item) {
        try {
            Field field = keyColumn.getItemField();
            field.setAccessible(true);

            if (keyColumn.isUUID()) {
                field.set(item, UUID.randomUUID());
            }
            if (keyColumn.isInteger()) {
                field.set(item, -1);
            }
            if (keyColumn.isLong()) {
                field.set(item, -1l);
            } else if (keyColumn.isString()) {
                throw new Exception("Key String is not supported for append operation. " +
                    "Try use insert");
            }

            long rowid = insert(item);
            if (keyColumn.isInteger()) {
                field.set(item, (int)rowid);
            }
            if (keyColumn.isLong()) {
                field.set(item, rowid);
            }
            return rowid;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized long insert(I item) {
        long result = insert(dbHelper.getWritableDatabase(), item);
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * beforeUpdate runs before the values are read, so changes it makes to the item are stored.
     * Synchronized rows get only a create stamp and a dirty marker; the update and delete stamps
     * stay empty, so the row counts as live. Returns SQLite's row id, or -1 on failure.
     */
    protected synchronized long insert(SQLiteDatabase database, I item) {
        beforeUpdate(item);

        ContentValues values = getContentValues(item);
        if (isSyncTable) {
            values.put(CREATE_STAMP_FILED, System.currentTimeMillis());
            boolean isDirty = (updateType == UPDATE_DIRTY);
            values.put(DATA_IS_DIRTY_FILED, isDirty ? "X" : "");
        }

        return database.insert(tableName, null, values);
    }

    /**
     * Gives the key's string form for a key=? argument; a null key throws RuntimeException.
     */
    private String keyToString(I item) {
        Field field = keyColumn.getItemField();
        String val;
        try {
            val = field.get(item).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return val;
    }

    /**
     * Sets a new update stamp but leaves the delete stamp alone, so updating a soft-deleted row
     * keeps it deleted. Returns the number of rows changed, which is 0 for an unknown key.
     */
    protected synchronized int update(SQLiteDatabase database, I item) {
        beforeUpdate(item);

        ContentValues values = getContentValues(item);
        if (isSyncTable) {
            values.put(UPDATE_STAMP_FILED, System.currentTimeMillis());
            boolean isDirty = (updateType == UPDATE_DIRTY);
            values.put(DATA_IS_DIRTY_FILED, isDirty ? "X" : "");
        }

        return database.update(tableName, values,
                keyColumn.getName() + "=?", new String[] { keyToString(item) }
        );
    }

    public synchronized int update(I item) {
        int nres = update(dbHelper.getWritableDatabase(), item);
        dbHelper.closeDatabase();

        return nres;
    }

    /**
     * On synchronized tables this is a soft delete. Only a row without a delete stamp is stamped,
     * so a second delete returns 0 and keeps the first stamp. Other tables fall through to a hard
     * delete.
     */
    public synchronized int delete(I item) {
        if (isSyncTable) {
            ContentValues v = new ContentValues(2);
            v.put(DELETE_STAMP_FILED, System.currentTimeMillis());
            boolean isDirty = (updateType == UPDATE_DIRTY);
            v.put(DATA_IS_DIRTY_FILED, isDirty ? "X" : "");

            int cnt = dbHelper.getWritableDatabase().update(
                    tableName, v,
                    keyColumn.getName() + "=?" + " and " + DELETE_STAMP_FILED + " is null",
                    new String[] { keyToString(item) }
            );
            dbHelper.closeDatabase();

            return cnt;
        }
        else {
            return remove(item);
        }
    }

    /**
     * Uses the same soft-delete rule as delete(item), applied to every live row the filter
     * matches; arguments are passed as their toString() values.
     */
    public synchronized int delete(String filter, Object... args) {
        if (isSyncTable) {
            String[] convArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                convArgs[i] = args[i].toString();
            }

            ContentValues v = new ContentValues(2);
            v.put(DELETE_STAMP_FILED, System.currentTimeMillis());
            boolean isDirty = (updateType == UPDATE_DIRTY);
            v.put(DATA_IS_DIRTY_FILED, isDirty ? "X" : "");

            int cnt = dbHelper.getWritableDatabase().update(
                    tableName, v, "(" + filter + ") and " + DELETE_STAMP_FILED + " is null", convArgs
            );
            dbHelper.closeDatabase();

            return cnt;
        }
        else {
            return remove(filter, args);
        }
    }

    /**
     * Physically deletes the row even on synchronized tables, so no delete stamp is left for
     * readDiffFromDatabase to report.
     */
    public synchronized int remove(I item) {
        int cnt = dbHelper.getWritableDatabase().delete(
                tableName,
                keyColumn.getName() + "=?",
                new String[] { keyToString(item) }
        );
        dbHelper.closeDatabase();

        return cnt;
    }

    /**
     * A null filter lets SQLiteDatabase.delete remove every row.
     */
    public synchronized int remove(String filter, Object... args) {
        String[] convArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            convArgs[i] = args[i].toString();
        }

        int cnt = dbHelper.getWritableDatabase().delete(tableName, filter, convArgs);
        dbHelper.closeDatabase();

        return cnt;
    }

    /**
     * Uses the same condition as readDiffFromDatabase with dirty rows included, but returns bare
     * items without their stamps. Soft-deleted rows are included.
     */
    public synchronized List<I> getDiffList(long timestamp) {
        List<I> result = lookupFromAllRows(CREATE_STAMP_FILED + ">?" + " or " +
                        UPDATE_STAMP_FILED + ">?" + " or " + DELETE_STAMP_FILED + ">?" + " or " +
                        DATA_IS_DIRTY_FILED + "='X'",
                timestamp, timestamp, timestamp
        );

        return result;
    }

    /**
     * Finds dirty rows with any stamp above lastRowCreateStamp. Each positive stamp is replaced
     * with newCommitStamp and the dirty marker is cleared. Example: with lastRowCreateStamp 100
     * and newCommitStamp 500, a dirty row stamped 120, 130 and 140 ends with all three stamps at
     * 500 and an empty marker. Returns the number of rows updated.
     */
    public synchronized int commit(long lastRowCreateStamp, long newCommitStamp) {
        int changeCount = 0;

        if (isSyncTable) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            String filter = "(" + CREATE_STAMP_FILED + ">?" + " or " +
                            UPDATE_STAMP_FILED + ">?" + " or " +
                            DELETE_STAMP_FILED + ">?" + ")" +
                            " and " + DATA_IS_DIRTY_FILED + "='X'";

            String [] projection = {
                    keyColumn.getName(),
                    CREATE_STAMP_FILED,
                    UPDATE_STAMP_FILED,
                    DELETE_STAMP_FILED
            };

            String[] paramNames = new String[] {
                    String.valueOf(lastRowCreateStamp),
                    String.valueOf(lastRowCreateStamp),
                    String.valueOf(lastRowCreateStamp)
            };
            Cursor cursor = database.query(tableName, projection, filter, paramNames,
                    null, null, null);
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                long createStamp = cursor.getLong(1);
                long updateStamp = cursor.getLong(2);
                long deleteStamp = cursor.getLong(3);

                ContentValues cv = new ContentValues();
                if (createStamp > 0) {
                    cv.put(CREATE_STAMP_FILED, newCommitStamp);
                }
                if (updateStamp > 0) {
                    cv.put(UPDATE_STAMP_FILED, newCommitStamp);
                }
                if (deleteStamp > 0) {
                    cv.put(DELETE_STAMP_FILED, newCommitStamp);
                }
                cv.put(DATA_IS_DIRTY_FILED, "");

                changeCount += database.update(tableName, cv,
                        keyColumn.getName() + "=?", new String[] { key }
                );
            }
            cursor.close();

            dbHelper.closeDatabase();
        }
        return changeCount;
    }

    protected void Log(String msg) {

    }

    /**
     * Together with closeDatabase, this lets subclasses run several of the protected
     * database-taking methods under one open database.
     */
    protected SQLiteDatabase openDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected void closeDatabase() {
        dbHelper.closeDatabase();
    }

    /**
     * Hooks with empty defaults. create_index runs at the end of createTable. afterSelect receives
     * each list from selectFromDatabase, but not from readDiffFromDatabase. beforeUpdate runs in
     * both insert and update. updateTable is not called from this class.
     */
    protected void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) { }
    protected void create_index(SQLiteDatabase database) { }
    protected void afterSelect(List<I> result) { }
    protected void beforeUpdate(I item) { }

}
