/*
 * Numeric field edited digit by digit from keypad codes, without calculator operations. The
 * magnitude lives in mValue and the sign in isNegative, and every key redraws one right-aligned
 * TextView built in code. No listener reports changes here; callers read getValue, which
 * recombines sign and magnitude.
 */
package com.meldeza.pf.ui.widget.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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

public class EditNumText extends AbsNumText {

    private TextView numText;
    /**
     * Limit on decimals kept while typing.
     */
    private int maxDecPos = 2;

    private final Format formatDefault = new DecimalFormat("###,###,###,###,###,##0.##");
    private final Format formatOneDecimal = new DecimalFormat("###,###,###,###,###,##0.0#");
    /**
     * Used for scale 2, so both decimals always show, e.g. 3.50 displays as "3.50" rather than
     * "3.5".
     */
    private final Format formatTwoDecimal = new DecimalFormat("###,###,###,###,###,##0.00");

    private final DecimalFormatSymbols decSymbols = new DecimalFormatSymbols(Locale.getDefault());

    /**
     * True after the comma key on a whole number until the next digit, backspace or setValue; only
     * the drawn text gains the separator.
     */
    private boolean addCommaToEnd;
    private boolean isNegative;

    public EditNumText(Context context) {
        this(context, null);
    }

    public EditNumText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditNumText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // NUM TEXT
        numText = new TextView(context);
        // The text fills the FrameLayout, centred vertically and pinned to the right edge.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        numText.setLayoutParams(lp);
        numText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        int textColorDefault = context.getResources().getColor(R.color.regularTextColor);
        int textColorHint = context.getResources().getColor(R.color.regularHintColor);
        // Kept in pixels: getDimensionPixelSize returns px and setTextSize applies it with
        // COMPLEX_UNIT_PX.
        int textSizeDp = Utils.dpToPx(16);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditNumText, defStyleAttr, 0);

        if (typedArray != null) {
            for(int i = 0, cnt = typedArray.getIndexCount(); i < cnt; i++) {
                int attr = typedArray.getIndex(i);
                if(attr == R.styleable.EditNumText_textColor) {
                    textColorDefault = typedArray.getColor(attr, textColorDefault);
                }
                if(attr == R.styleable.EditNumText_textColorHint) {
                    textColorHint = typedArray.getColor(attr, textColorHint);
                }
                if(attr == R.styleable.EditNumText_textSize) {
                    textSizeDp = typedArray.getDimensionPixelSize(attr, textSizeDp);
                }
            }
            typedArray.recycle();
        }

        // numText already exists, so the setters can run before it is attached; it is added as a
        // child last.
        this.setTextSize(textSizeDp);
        this.setTextColor(textColorDefault);
        this.setHintTextColor(textColorHint);
        this.setHint("0");

        if(!isInEditMode()) {
            this.setTypeface(App.getRegularTypeface());
        }

        this.addView(numText);
    }

    public void setTextColor(int color) {
        this.numText.setTextColor(color);
    }

    public void setHintTextColor(int color) {
        this.numText.setHintTextColor(color);
    }

    public void setHint(CharSequence value) {
        this.numText.setHint(value);
    }

    public void setTypeface(Typeface value) {
        this.numText.setTypeface(value);
    }

    public void setTextSize(int textSize) {
        this.numText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Keys 48 to 57 append digits 0 to 9, -4 clears, -3 deletes and 44 adds the decimal point.
     * -102 toggles the sign and -101 makes the value positive; other codes do nothing.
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
            case -102:
                this.negative();
                break;
            case -101:
                this.positive();
                break;
            case 44:
                this.btnCommaPressed();
                break;
        }
    }

    /**
     * setValue runs config, which resets the sign and the pending point before redrawing.
     */
    private void clear() {
        this.setValue(BigDecimal.ZERO);
    }

    private void positive() {
        this.isNegative = false;
        this.updTextByValue();
    }

    private void negative() {
        // Only the flag flips; mValue stays the magnitude.
        this.isNegative = !this.isNegative;
        this.updTextByValue();
    }

    private void btnCommaPressed() {
        // A number that already has decimals leaves the flag false and skips the redraw, so
        // repeated commas are ignored.
        this.addCommaToEnd = !this.hasDecimal(this.mValue);
        if (this.addCommaToEnd)
            this.updTextByValue();
    }

    private void increase(int itm) {
        // Appends the digit to the plain magnitude text: 0 then 4 gives "04", read as 4, and 7
        // with a pending point then 2 gives 7.2.
        this.mValue = new BigDecimal(this.mValue.toPlainString() + (this.addCommaToEnd ? "." : "") + String.valueOf(itm));
        // A digit beyond maxDecPos is truncated away, e.g. 2.45 then 9 reads 2.459 and returns to
        // 2.45.
        if (this.mValue.scale() > maxDecPos) {
            this.mValue = this.mValue.setScale(maxDecPos, RoundingMode.DOWN);
        }
        this.addCommaToEnd = false;
        this.updTextByValue();
    }

    private void decrease() {
        if (this.addCommaToEnd) {
            this.addCommaToEnd = false;
        } else {
            // Removes the last digit. 2.45 becomes 2.4 by lowering the scale, while 345 becomes
            // 34.5 and is truncated to 34.
            this.mValue = (this.hasDecimal(this.mValue)|this.mValue.compareTo(BigDecimal.ZERO)==0)
                    ? this.mValue.setScale(this.mValue.scale() - 1, RoundingMode.DOWN)
                    : this.mValue.movePointLeft(1).setScale(0, RoundingMode.DOWN);
        }
        this.updTextByValue();
    }

    @Override
    protected void updTextByValue() {
        Format format;
        // Chosen by scale so digits typed after the point show even when they are zeros, e.g. 5.0
        // and 5.00.
        if(this.mValue.scale() == 2) {
            format = this.formatTwoDecimal;
        } else if (this.mValue.scale() == 1) {
            format = this.formatOneDecimal;
        } else {
            format = this.formatDefault;
        }
        String nStr = format.format(mValue);
        if (this.isNegative) nStr = "-" + nStr;
        if (this.addCommaToEnd) nStr += this.decSymbols.getDecimalSeparator();
        this.numText.setText(nStr);
    }

    @Override
    protected void config() {
        this.addCommaToEnd = false;
        this.isNegative = (this.mValue.compareTo(BigDecimal.ZERO) < 0);
        // Stores the absolute value with trailing zeros stripped, leaving the sign only in
        // isNegative.
        this.mValue = this.trim(this.mValue.abs());
    }

    @Override
    public BigDecimal getValue() {
        if(this.isNegative) {
            return this.mValue.negate();
        } else {
            return this.mValue;
        }
    }
}
