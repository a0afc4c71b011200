/*
 * Holds one money amount as two BigDecimal values side by side, one for the original currency and
 * one for the default currency, picked by the Type constants. No method changes the fields after
 * construction: update, add and subtract each build a new Amount, so a shared instance such as
 * ZERO keeps its value.
 */
package com.meldeza.pf.app.amounts;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.meldeza.pf.helpers.FormatHelper;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.text.Format;

public final class Amount implements Serializable {
    private static final long serialVersionUID = 6606786908225411484L;
    public static final int ORIGINAL_CURRENCY = 0;
    public static final int DEFAULT_CURRENCY = 1;

    public static final Amount ZERO = new Amount(BigDecimal.ZERO, BigDecimal.ZERO);

    /**
     * These are the only two selector values, and getValue and update treat any int other than
     * DEFAULT_CURRENCY as ORIGINAL_CURRENCY.
     */
    @IntDef({ORIGINAL_CURRENCY, DEFAULT_CURRENCY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private BigDecimal value;
    private BigDecimal valueDefault;

    public Amount() {
        this("0", "0");
    }

    /**
     * Each string goes through new BigDecimal(String), so text that is not a decimal number throws
     * NumberFormatException.
     */
    public Amount(String value, String valueDefault) {
        this(new BigDecimal(value), new BigDecimal(valueDefault));
    }

    public Amount(BigDecimal value, BigDecimal valueDefault) {
        this.value = value;
        this.valueDefault = valueDefault;
    }

    @NonNull
    @Override
    public String toString() {
        Format f = FormatHelper.get("DefaultDecimalFormat");
        return "value: " + f.format(value) +
                ", valueDefault: " + f.format(valueDefault);
    }

    public BigDecimal getValue(@Type int type) {
        if (type == DEFAULT_CURRENCY) {
            return valueDefault;
        } else {
            return value;
        }
    }

    /**
     * Only the selected side is replaced: update(DEFAULT_CURRENCY, 5) on (10, 20) gives a new
     * Amount (10, 5).
     */
    public Amount update(@Type int type, BigDecimal value) {
        if (type == DEFAULT_CURRENCY) {
            return new Amount(this.value, value);
        } else {
            return new Amount(value, this.valueDefault);
        }
    }


    /**
     * Sums side by side, so (10, 20) plus (1, 2) gives (11, 22), and the two currencies are never
     * mixed.
     */
    public Amount add(Amount that) {
        return new Amount(this.value.add(that.value), this.valueDefault.add(that.valueDefault));
    }

    public Amount subtract(Amount that) {
        return new Amount(this.value.subtract(that.value), this.valueDefault.subtract(that.valueDefault));
    }

    @Override
    public Amount clone() {
        // Both BigDecimal references are reused, which works because BigDecimal values cannot
        // change.
        return new Amount(value, valueDefault);
    }

}
