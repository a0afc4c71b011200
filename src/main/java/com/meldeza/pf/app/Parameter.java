/*
 * Stores one named application setting in four typed slots: string, date, float and long. Each
 * convenience constructor fills one slot and leaves the others at empty defaults. The typed
 * getters and setters each read or write a single slot without touching the rest.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

/**
 * Параметры приложения
 */
public class Parameter extends ItemEx {

    @PrimaryKey
    private String name;

    @Referenced
    private String c_value;
    @Referenced
    private Date d_value;
    @Referenced
    private float f_value;
    @Referenced
    private long i_value;

    @Deprecated
    public Parameter() {
    }

    /**
     * The int constructor and setIntValue widen their argument into the long slot, and getInt
     * narrows it back.
     */
    public Parameter(String name, String c_value, Date d_value, float f_value, long i_value) {
        this.name = name;
        this.c_value = c_value;
        this.d_value = d_value;
        this.f_value = f_value;
        this.i_value = i_value;
    }

    public Parameter(String name, String value) {
        this(name, value, null, 0, 0);
    }

    public Parameter(String name, Date value) {
        this(name, "", value, 0, 0);
    }

    public Parameter(String name, int value) {
        this(name, "", null, 0, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getString() {
        return c_value;
    }

    public void setStrValue(String string) {
        this.c_value = string;
    }

    public Date getDate() {
        return d_value;
    }

    public void setDateValue(Date d_value) {
        this.d_value = d_value;
    }

    public float getFloat() {
        return f_value;
    }

    public void setFloatValue(float f_value) {
        this.f_value = f_value;
    }

    /**
     * Narrows the long slot to int, keeping its low 32 bits: 4294967297 becomes 1.
     */
    public int getInt() {
        return (int) i_value;
    }

    public void setIntValue(int value) {
        this.i_value = value;
    }

    public long getLong() {
        return i_value;
    }

    public void setLongValue(long value) {
        this.i_value = value;
    }

    /**
     * True for a null parameter or for a null or empty string slot. The date and numeric slots are
     * not checked.
     */
    public static boolean isEmpty(Parameter param) {
        return (param == null) || (param.getString() == null) || (param.getString().equals(""));
    }
}
