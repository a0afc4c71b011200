/*
 * Shows a money amount and its currency symbol side by side, as two child text views in a
 * horizontal row that share one color and one pixel size. The constructor loads default size and
 * color from resources and lets the XML textSize and textColor attributes override them. It then
 * adds the amount view first, so the symbol sits to its right behind a small left margin. Callers
 * may set a Format before calling setText or setAmountTextOnly; without one, the amount is written
 * as a plain decimal string.
 */
package com.meldeza.pf.ui.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.math.BigDecimal;
import java.text.Format;

public class CurTextView extends LinearLayout {
    /**
     * getIndex returns positions in this array, so index 0 means textSize and index 1 means
     * textColor; reordering it breaks the checks below.
     */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    private final TextView amountText;
    private final TextView curSymbText;
    private int textColor;
    private int textSize;
    private Format amountFormat;

    public CurTextView(Context context) {
        this(context, null);
    }

    public CurTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        amountText = new TextView(context);
        curSymbText = new TextView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 4 dp to pixels for the gap between the amount and the symbol.
        params.leftMargin = Utils.dpToPx(4.0F);
        curSymbText.setLayoutParams(params);

        textColor = context.getResources().getColor(R.color.regularTextColor);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_normal);

        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        if (a != null) {
            final int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                // Only attributes present in the XML are visited, so a missing attribute keeps the
                // resource default.
                if (attr == 0) {
                    textSize = a.getDimensionPixelSize(attr, textSize);
                }
                if (attr == 1) {
                    textColor = a.getColor(attr, textColor);
                }
            }
            // The TypedArray must be recycled once read so it can be reused.
            a.recycle();
        }
        // Applied after parsing so both children get the final values.
        setTextColor(textColor);
        setTextSize(textSize);
        addView(amountText);
        addView(curSymbText);


        // The layout editor preview gets sample text and does not load the app's currency
        // typeface.
        if (isInEditMode()) {
            amountText.setText("10 000");
            curSymbText.setText("\u0420");
        } else {
            curSymbText.setTypeface(App.getCurrencyTypeface());
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        this.amountText.setTextColor(color);
        this.curSymbText.setTextColor(color);
    }

    public void setTextSize(int size) {
        textSize = size;
        // The size is taken as pixels, matching getDimensionPixelSize above, so no sp scaling is
        // applied twice.
        this.amountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        this.curSymbText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setAmountFormat(Format amountFormat) {
        this.amountFormat = amountFormat;
    }

    public void setTypeface(Typeface typeface){
        // Only the amount changes; the symbol keeps its currency typeface.
        amountText.setTypeface(typeface);
    }

    public void setText(BigDecimal amount, String currencySymb) {
        String amountStr;
        if (amountFormat == null) {
            // toPlainString avoids exponent notation, so 1E+3 is shown as 1000.
            amountStr = amount.toPlainString();
        } else {
            amountStr = amountFormat.format(amount);
        }

        amountText.setText(amountStr);
        curSymbText.setText(currencySymb);
    }

    /**
     * Leaves the current symbol text untouched and updates only the number.
     */
    public void setAmountTextOnly(BigDecimal amount) {
        String amountStr;
        if (amountFormat == null) {
            amountStr = amount.toPlainString();
        } else {
            amountStr = amountFormat.format(amount);
        }

        amountText.setText(amountStr);
    }
}
