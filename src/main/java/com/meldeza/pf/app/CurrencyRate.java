/*
 * Records one exchange rate between two currency ids on a date, as an integer multiply together
 * with a BigDecimal value. fromJson builds an instance from the JSON keys curFromId, curToId,
 * multiply and value plus a date passed separately. Only multiply and value can be changed
 * afterwards.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Курсы валют на дату
 */
public final class CurrencyRate extends ItemEx {

    /**
     * Neither constructor nor any method here assigns this int key, so it stays 0 after
     * construction.
     */
    @PrimaryKey
    private int uuid;
    @Referenced
    private Date date;
    @Referenced
    private int curFromId;
    @Referenced
    private int curToId;
    @Referenced
    private int multiply;
    @Referenced
    private BigDecimal value;

    @Deprecated
    public CurrencyRate() {}

    public CurrencyRate(Date date, int curFromId, int curToId, int multiply, BigDecimal value) {
        this.date = date;
        this.curFromId = curFromId;
        this.curToId = curToId;
        this.multiply = multiply;
        this.value = value;
    }

    public static CurrencyRate fromJson(Date date, JSONObject json) throws JSONException {
        // getInt and getString throw JSONException when a key is missing or cannot be coerced, so
        // one bad field aborts the whole object.
        final int curFromId = json.getInt("curFromId");
        final int curToId = json.getInt("curToId");
        final int multiply = json.getInt("multiply");
        // The value is read as a string and parsed by BigDecimal, which keeps its decimal digits
        // exact. An unparsable string throws NumberFormatException, which is not a JSONException.
        final BigDecimal value = new BigDecimal(json.getString("value"));
        return new CurrencyRate(date, curFromId, curToId, multiply, value);
    }

    public Date getDate() {
        return date;
    }

    public int getCurFromId() {
        return curFromId;
    }

    public int getCurToId() {
        return curToId;
    }

    public int getMultiply() {
        return multiply;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setMultiply(int multiply) {
        this.multiply = multiply;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
