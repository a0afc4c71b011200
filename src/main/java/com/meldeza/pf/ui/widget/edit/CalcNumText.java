/*
 * Numeric field with a small calculator. Digit, comma and backspace keys edit the magnitude in
 * mValue while the sign lives in isNegative. Operator keys park the current signed value in
 * operand and start a fresh second number; the pending operand and operator are shown in the
 * comment view, the number in numText. calculate folds operand and current value back into mValue,
 * and compute does that, redraws and reports to OnValueChangedListener.
 */
package com.meldeza.pf.ui.widget.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

public class CalcNumText extends AbsNumText {
    public interface OnValueChangedListener {
        void onChange(AbsEditText view, BigDecimal value);
    }

    private static final int OPERATION_NOTHING = 0;
    private static final int OPERATION_DIVIDE = 1;
    private static final int OPERATION_MULTIPLY = 2;
    private static final int OPERATION_PLUS = 3;
    private static final int OPERATION_MINUS = 4;

    private TextView numText;
    private TextView comment;
    private int maxDecPos = 2;

    private OnValueChangedListener onValueChangedListener;

    /**
     * The formats differ only in decimals: formatDefault and formatAlt show up to two with
     * trailing zeros hidden, while formatOneDecimal always shows at least one.
     */
    private Format formatDefault = new DecimalFormat("###,###,###,###,###,##0.##");
    private Format formatOneDecimal = new DecimalFormat("###,###,###,###,###,##0.0#");
    private Format formatAlt = new DecimalFormat("###,###,###,###,###,##0.##");
    private final DecimalFormatSymbols decSymbols = new DecimalFormatSymbols(Locale.getDefault());
    /**
     * True after the comma key on a whole number, until the next digit, backspace or reset; only
     * the drawn text gains the separator, mValue is unchanged.
     */
    private boolean addCommaToEnd;
    /**
     * Sign of the value; config and calculate keep mValue itself non-negative, and getValue
     * combines the two.
     */
    private boolean isNegative;

    /**
     * Operator waiting for its second operand; OPERATION_NOTHING means the field holds a plain
     * value.
     */
    private int operation = OPERATION_NOTHING;
    private BigDecimal operand = BigDecimal.ZERO;

    /**
     * Read from the itemOrientation attribute: 1 selects the vertical layout, any other value the
     * horizontal one.
     */
    private int orientation = 1;

    public CalcNumText(Context context) {
        this(context, null);
    }

    public CalcNumText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public CalcNumText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int textColorDefault = context.getResources().getColor(R.color.regularTextColor);
        int textColorHint = context.getResources().getColor(R.color.regularHintColor);

        int textSizeDp = Utils.dpToPx(16);
        int textSizeCommentDp = Utils.dpToPx(14);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalcNumText, defStyleAttr, 0);

        if (typedArray != null) {
            for(int i = 0, cnt = typedArray.getIndexCount(); i < cnt; i++) {
                int attr = typedArray.getIndex(i);
                if(attr == R.styleable.CalcNumText_textColor) {
                    textColorDefault = typedArray.getColor(attr, textColorDefault);
                }
                if(attr == R.styleable.CalcNumText_textColorHint) {
                    textColorHint = typedArray.getColor(attr, textColorHint);
                }
                if(attr == R.styleable.CalcNumText_textSize) {
                    // Sizes stay in pixels: getDimensionPixelSize returns px and setTextSize
                    // applies them with COMPLEX_UNIT_PX.
                    textSizeDp = typedArray.getDimensionPixelSize(attr, textSizeDp);
                }
                if(attr == R.styleable.CalcNumText_textSizeComment) {
                    textSizeCommentDp = typedArray.getDimensionPixelSize(attr, textSizeCommentDp);
                }
                if(attr == R.styleable.CalcNumText_itemOrientation) {
                    orientation = typedArray.getInt(attr, orientation);
                }
            }
            typedArray.recycle();
        }

        // Attributes are read before inflating because orientation chooses the layout.
        inflate(context, (orientation == 1) ? R.layout.widget_calc_num_text : R.layout.widget_calc_num_text_horizontal , this);
        numText = (TextView) this.findViewById(R.id.amount);
        comment = (TextView) this.findViewById(R.id.comment);

        // These setters dereference numText and comment, so they must run after inflate and
        // findViewById.
        this.setTextSize(textSizeDp);
        this.setTextSizeComment(textSizeCommentDp);

        this.setTextColor(textColorDefault);
        this.setHintTextColor(textColorHint);

        if(this.isInEditMode()) {
            this.numText.setText("1 000");
            this.comment.setText("500+");
        } else {
            this.setHint("0");
            // No listener can be attached yet, so this first config fires no onChange.
            this.setValue(BigDecimal.ZERO);
            this.setTypeface(App.getRegularTypeface());
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.onValueChangedListener = valueChangedListener;
    }

    public void setTextColor(int color) {
        this.numText.setTextColor(color);
        this.comment.setTextColor(color);
    }

    public void setHintTextColor(int color) {
        this.numText.setHintTextColor(color);
    }

    public void setHint(CharSequence value) {
        this.numText.setHint(value);
    }

    public void setTypeface(Typeface value) {
        this.numText.setTypeface(value);
        this.comment.setTypeface(value);
    }

    public void setTextSize(int textSize) {
        this.numText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setTextSizeComment(int textSize) {
        this.comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Keys 48 to 57 append digits 0 to 9, -4 clears, -3 deletes the last digit and 44 is the
     * comma. -100 evaluates, and -101 to -104 pick plus, minus, divide and multiply; other codes
     * are ignored.
     */
    public void KeyPressed(int kc) {
        switch (kc) {
            case 57:
                this.increase(9);
                break;
            case 56:
                this.increase(8);
                break;
            case 55:
                this.increase(7);
                break;
            case 54:
                this.increase(6);
                break;
            case 53:
                this.increase(5);
                break;
            case 52:
                this.increase(4);
                break;
            case 51:
                this.increase(3);
                break;
            case 50:
                this.increase(2);
                break;
            case 49:
                this.increase(1);
                break;
            case 48:
                this.increase(0);
                break;
            case -4:
                this.clear();
                break;
            case -3:
                this.decrease();
                break;
            // Each operator key first evaluates any pending operation, so chains run left to
            // right. With 5 + 3 entered, pressing minus computes 8, then setOperation stores 8 as
            // operand and shows "8-" above a zeroed field.
            case -103:
                this.calculate();
                this.updTextByValue();
                this.setOperation(OPERATION_DIVIDE);
                break;
            case -104:
                this.calculate();
                this.updTextByValue();
                this.setOperation(OPERATION_MULTIPLY);
                break;
            case -102:
                this.calculate();
                this.updTextByValue();
                this.setOperation(OPERATION_MINUS);
                break;
            case -101:
                this.calculate();
                this.updTextByValue();
                this.setOperation(OPERATION_PLUS);
                break;
            case -100:
                this.compute();
                break;
            case 44:
                this.btnCommaPressed();
                break;
        }
    }

    /**
     * Goes through setValue, so config also drops any pending operation and the listener receives
     * zero.
     */
    private void clear() {
        this.setValue(BigDecimal.ZERO);
    }

    private void setOperation(int newOper) {
        // Coming from KeyPressed, calculate has already reset the operation, so this branch is
        // taken; the else branch only swaps the operator.
        if (this.operation == OPERATION_NOTHING) {
            this.operand = this.getValue();
            this.mValue = BigDecimal.ZERO;
            this.isNegative = false;
            this.addCommaToEnd = false;
            this.operation = newOper;
        } else this.operation = newOper;
        this.updTextByValue();
    }

    /**
     * Works on the signed values from getValue. The result is then split into magnitude and sign
     * as in config, and no listener is notified here.
     */
    private void calculate() {
        if(this.operation == OPERATION_NOTHING) return;
        BigDecimal result;
        BigDecimal operand2 = this.getValue();
        switch (this.operation) {
            case OPERATION_PLUS:
                result = this.operand.add(operand2);
                break;
            case OPERATION_MINUS:
                result = this.operand.subtract(operand2);
                break;
            case OPERATION_MULTIPLY:
                // Rounded half up to maxDecPos, e.g. 1.25 times 1.5 gives 1.875, stored as 1.88.
                result = this.operand.multiply(this.mValue).setScale(maxDecPos, RoundingMode.HALF_UP);
                break;
            case OPERATION_DIVIDE:
                // Dividing by zero leaves the first operand as the result. Otherwise the quotient
                // keeps two decimals half up: 10 / 3 gives 3.33, and 1 / 8 gives 0.13.
                result = (operand2.compareTo(BigDecimal.ZERO) != 0)
                        ? this.operand.divide(operand2, 2, RoundingMode.HALF_UP)
                        : this.operand;
                break;
            default:
                result = BigDecimal.ZERO;
        }
        this.operation = OPERATION_NOTHING;
        this.addCommaToEnd = false;
        this.isNegative = (result.compareTo(BigDecimal.ZERO) < 0);
        this.mValue = this.trim(result.abs());
    }

    private void negative() {}
    private void positive() {}

    /**
     * Entry point for key -100; it notifies the listener even when no operation was pending.
     */
    public void compute() {
        this.calculate();
        this.updTextByValue();
        if(this.onValueChangedListener != null) {
            this.onValueChangedListener.onChange(this, this.getValue());
        }
    }

    @Override
    public boolean isCompleted() {
        return this.operation == OPERATION_NOTHING;
    }

    private void btnCommaPressed() {
        // On a number that already has decimals the flag ends false and nothing is redrawn, so a
        // second comma has no effect.
        this.addCommaToEnd = !this.hasDecimal(this.mValue);
        if (this.addCommaToEnd) this.updTextByValue();
    }

    private void increase(int itm) {
        // The digit is appended to the plain text of the magnitude: 0 then 7 gives "07", read as
        // 7, and 12 with a pending point then 5 gives 12.5.
        this.mValue = new BigDecimal(this.mValue.toPlainString() + (this.addCommaToEnd ? "." : "") + String.valueOf(itm));
        // A third decimal is cut off, e.g. 1.23 then 4 reads 1.234 and is truncated back to 1.23.
        if (this.mValue.scale() > maxDecPos) {
            this.mValue = this.mValue.setScale(maxDecPos, RoundingMode.DOWN);
        }
        this.addCommaToEnd = false;
        this.updTextByValue();
        // While an operator is pending the typed number is only the second operand, so it is not
        // reported.
        if(this.operation == OPERATION_NOTHING && this.onValueChangedListener != null) {
            this.onValueChangedListener.onChange(this, this.getValue());
        }
    }

    private void decrease() {
        // Backspace right after the comma only removes the drawn point.
        if (this.addCommaToEnd) {
            this.addCommaToEnd = false;
        } else {
            // A decimal loses its last digit by shrinking the scale, e.g. 12.34 to 12.3. A whole
            // number is divided by ten and truncated, e.g. 125 to 12, or 1E+2 from trim to 10.
            this.mValue = (this.hasDecimal(this.mValue)|this.mValue.compareTo(BigDecimal.ZERO)==0)
                    ? this.mValue.setScale(this.mValue.scale() - 1, RoundingMode.DOWN)
                    : this.mValue.movePointLeft(1).setScale(0, RoundingMode.DOWN);
            // Keeps a field emptied by backspace from showing a minus sign.
            if (this.mValue.compareTo(BigDecimal.ZERO) == 0) this.isNegative = false;
        }
        this.updTextByValue();
        if(this.operation == OPERATION_NOTHING && this.onValueChangedListener != null) {
            this.onValueChangedListener.onChange(this, this.getValue());
        }
    }

    @Override
    protected void updTextByValue() {
        Format format;
        // The format follows the scale so typed zeros stay visible: typing 1, comma, 0 gives 1.0,
        // shown as "1.0". With scale 2, formatAlt hides trailing zeros, so 1.50 shows "1.5".
        if(this.mValue.scale() == 2) {
            format = this.formatAlt;
        } else if (this.mValue.scale() == 1) {
            format = this.formatOneDecimal;
        } else {
            format = this.formatDefault;
        }
        String nStr = format.format(this.mValue);
        if (this.isNegative) nStr = "-" + nStr;
        if (this.addCommaToEnd) nStr += this.decSymbols.getDecimalSeparator();

        this.numText.setText(nStr);

        String compStr = "";
        String oprsign = "";
        // When an operation is pending the comment line shows the operand followed by its sign,
        // e.g. "500+"; otherwise it is emptied.
        if(this.operation != OPERATION_NOTHING) {
            switch (this.operation) {
                case OPERATION_DIVIDE:
                    oprsign = "/";
                    break;
                case OPERATION_MULTIPLY:
                    oprsign = "*";
                    break;
                case OPERATION_MINUS:
                    oprsign = "-";
                    break;
                case OPERATION_PLUS:
                    oprsign = "+";
                    break;
            }
            Format fmt;
            if(this.orientation == 0) {
                fmt = this.formatDefault;
            } else {
                fmt = this.formatAlt;
            }
            compStr = fmt.format(this.operand) + oprsign;
        }
        this.comment.setText(compStr);
    }

    @Override
    protected void config() {
        // The listener sees the value exactly as passed to setValue, before the sign is split off
        // and trailing zeros are stripped.
        if(this.onValueChangedListener != null) {
            this.onValueChangedListener.onChange(this, this.mValue);
        }
        this.addCommaToEnd = false;
        this.isNegative = (this.mValue.compareTo(BigDecimal.ZERO) < 0);
        // A value set from outside cancels any pending operation.
        this.operation = OPERATION_NOTHING;
        this.mValue = this.trim(this.mValue.abs());
    }

    @Override
    public BigDecimal getValue() {
        // Rebuilds the signed value from the magnitude and the sign flag; the inherited getValue
        // would return only the magnitude.
        if(this.isNegative) {
            return this.mValue.negate();
        } else {
            return this.mValue;
        }
    }
}
