/*
 * Describes one table column bound to a reflected field: its name, a type tag from the string
 * constants below, primary-key and autoincrement flags, and the Field it maps to.
 * getSQLiteDataType turns the tag into the SQLite type name used in table definitions, and the is*
 * predicates let callers branch on the tag without comparing strings themselves.
 */
package com.meldeza.common.db;

import java.lang.reflect.Field;

class BindColumn {
    private String name;
    private String dataType;
    private boolean primaryKey;
    private boolean autoincrement;
    /**
     * Can be null, since the two-argument constructor passes null here.
     */
    private Field itemField;

    /**
     * Tags are matched with case-sensitive equals, so a tag must be one of these exact values;
     * note that BIG_DECIMAL's value is "BIGDECIMAL".
     */
    public static final String STRING = "STRING";
    public static final String FLOAT = "FLOAT";
    public static final String DOUBLE = "DOUBLE";
    public static final String INTEGER = "INTEGER";
    public static final String LONG = "LONG";
    public static final String DATE = "DATE";
    public static final String UUID = "UUID";
    public static final String TIME = "TIME";
    public static final String BIG_DECIMAL = "BIGDECIMAL";
    public static final String BOOLEAN = "BOOLEAN";

    /**
     * Every shorter constructor chains down to the five-argument one, defaulting primaryKey and
     * autoincrement to false and itemField to null.
     */
    public BindColumn(String name, String dataType, Field itemField) {
        this(name, dataType, false, itemField);
    }

    public BindColumn(String name, String dataType) {
        this(name, dataType, false, null);
    }

    public BindColumn(String name, String dataType, boolean isPrimary, Field itemField) {
        this(name, dataType, isPrimary, false, itemField);
    }

    public BindColumn(String name, String dataType, boolean isPrimary, boolean autoincrement, Field itemField) {
        this.name = name;
        this.dataType = dataType;
        this.primaryKey = isPrimary;
        this.autoincrement = autoincrement;
        this.itemField = itemField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Maps the tag to a SQLite type: INTEGER and LONG give "integer", FLOAT and DOUBLE give
     * "real", and all the other tags give "varchar". For example, a BOOLEAN column is declared as
     * varchar.
     */
    public String getSQLiteDataType() {
        if (dataType.equals(INTEGER) | dataType.equals(LONG)) {
            return "integer";
        }
        if (dataType.equals(STRING)) {
            return "varchar";
        }
        if (dataType.equals(DATE)) {
            return "varchar";
        }
        if (dataType.equals(TIME)) {
            return "varchar";
        }
        if (dataType.equals(FLOAT) | dataType.equals(DOUBLE)) {
            return "real";
        }
        if (dataType.equals(UUID)) {
            return "varchar";
        }
        if (dataType.equals(BIG_DECIMAL)) {
            return "varchar";
        }
        if (dataType.equals(BOOLEAN)) {
            return "varchar";
        }
        // Reached for any tag outside the constants. A null dataType never gets here, because the
        // first equals call already throws NullPointerException.
        throw new RuntimeException("Illegal DataColumn type ");
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAutoincrement() {
        return autoincrement;
    }

    public void setAutoincrement(boolean autoincrement) {
        this.autoincrement = autoincrement;
    }

    public Field getItemField() {
        return itemField;
    }

    public void setItemField(Field itemField) {
        this.itemField = itemField;
    }

    /**
     * Each predicate is an exact match on one tag, so at most one of them is true for a given
     * column.
     */
    public boolean isString() {
        return dataType.equals(STRING);
    }

    public boolean isFloat() {
        return dataType.equals(FLOAT);
    }

    public boolean isDouble() {
        return dataType.equals(DOUBLE);
    }

    public boolean isInteger() {
        return dataType.equals(INTEGER);
    }

    public boolean isLong() {
        return dataType.equals(LONG);
    }

    public boolean isDate() {
        return dataType.equals(DATE);
    }

    public boolean isUUID() {
        return dataType.equals(UUID);
    }

    public boolean isTime() {
        return dataType.equals(TIME);
    }

    public boolean isBigDecimal() {
        return dataType.equals(BIG_DECIMAL);
    }

    public boolean isBoolean() {
        return dataType.equals(BOOLEAN);
    }

}
