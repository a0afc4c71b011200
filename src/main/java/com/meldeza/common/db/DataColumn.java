package com.meldeza.common.db;

/**
 * Колонка таблицы со значением (для DataAdapter / DataRow). dataType holds the SQLite type name
 * itself ("integer", "varchar", "real"), which goes straight into the generated SQL.
 */
@Deprecated
public class DataColumn {
    public static final String INTEGER = "integer";
    public static final String VARCHAR = "varchar";
    public static final String REAL = "real";

    private String name;
    private String dataType;
    private boolean primaryKey;
    private boolean autoincrement;
    private Object value;

    public DataColumn(String name, String dataType, boolean primaryKey, boolean autoincrement) {
        this.name = name;
        this.dataType = dataType;
        this.primaryKey = primaryKey;
        this.autoincrement = autoincrement;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoincrement() {
        return autoincrement;
    }

    /**
     * A copy with the same definition and value; the value object itself is shared.
     */
    @Override
    public DataColumn clone() {
        DataColumn column = new DataColumn(name, dataType, primaryKey, autoincrement);
        column.value = value;
        return column;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Null while no value is set.
     */
    public Integer getInteger() {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public Float getFloat() {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
    }

    public boolean isInt() {
        return INTEGER.equals(dataType);
    }

    public boolean isString() {
        return VARCHAR.equals(dataType);
    }

    public boolean isFloat() {
        return REAL.equals(dataType);
    }
}
