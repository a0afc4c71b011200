/*
 * Shared base for numeric widgets holding a BigDecimal. setValue stores the value, lets the
 * subclass normalise it in config and then redraws through updTextByValue, in that order.
 */
package com.meldeza.pf.ui.widget.edit;

import android.content.Context;
import android.util.AttributeSet;

import java.math.BigDecimal;

public abstract class AbsNumText extends AbsEditText {

    protected BigDecimal mValue = BigDecimal.ZERO;

    public AbsNumText(Context context) {
        this(context, null);
    }

    public AbsNumText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsNumText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any zero, whatever its scale, becomes BigDecimal.ZERO with scale 0, so 0.00 is not later
     * seen as having decimals. Other values lose trailing zeros: 12.50 becomes 12.5, and 100
     * becomes 1E+2 with negative scale.
     */
    protected BigDecimal trim(BigDecimal num) {
        if(num.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return num.stripTrailingZeros();
        }
    }

    protected boolean hasDecimal(BigDecimal num) {
        return (num.scale() > 0);
    }

    protected abstract void updTextByValue();

    protected void config() {}

    public boolean isCompleted() { return true; }

    @Override
    public BigDecimal getValue() {
        return mValue;
    }

    @Override
    public void setValue(Object value) {
        // A null value also takes the else branch, where value.getClass() throws
        // NullPointerException before the ClassCastException is built.
        if(value instanceof BigDecimal) {
            this.mValue = (BigDecimal)value;
            config();
            updTextByValue();
        } else {
            throw new ClassCastException("Only BigDecimal class supported. Current class: " + value.getClass().getName());
        }
    }
}
