/*
 * Four-digit PIN entry. Digit key codes append to the string mValue, -3 removes the last digit,
 * and four indicator views are enabled one per entered digit. When the fourth digit arrives,
 * OnCompleteListener receives the string.
 */
package com.meldeza.pf.ui.widget.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meldeza.pf.R;

public class PinCodeEditText extends AbsEditText {
    public interface OnCompleteListener {
        void onComplete(PinCodeEditText view, String value);
    }

    /**
     * Indicators from widget_pwd_edit_text; item n is enabled once at least n digits are entered.
     */
    private View item1, item2, item3, item4;
    private TextView textView;

    private OnCompleteListener onCompleteListener;

    private String mValue = "";

    public PinCodeEditText(Context context) {
        this(context, null);
    }

    public PinCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.widget_pwd_edit_text, this);

        item1 = this.findViewById(R.id.item1);
        item2 = this.findViewById(R.id.item2);
        item3 = this.findViewById(R.id.item3);
        item4 = this.findViewById(R.id.item4);

        textView = new TextView(context);
        // INVISIBLE keeps the view and its hint in the layout but not drawn.
        textView.setVisibility(INVISIBLE);
        textView.setHint("Pin code");
        this.addView(textView);

        this.updTextByValue();
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void KeyPressed(int kc) {
        // Once four characters are held, every key, backspace included, is ignored, so only
        // setValue can change the PIN after completion.
        if(mValue.length() < 4) {
            switch (kc) {
                case 57:
                    mValue += "9";
                    break;
                case 56:
                    mValue += "8";
                    break;
                case 55:
                    mValue += "7";
                    break;
                case 54:
                    mValue += "6";
                    break;
                case 53:
                    mValue += "5";
                    break;
                case 52:
                    mValue += "4";
                    break;
                case 51:
                    mValue += "3";
                    break;
                case 50:
                    mValue += "2";
                    break;
                case 49:
                    mValue += "1";
                    break;
                case 48:
                    mValue += "0";
                    break;
                case -3:
                    if(mValue.length() > 0) mValue = mValue.substring(0, mValue.length()-1);
                    break;
            }
            this.updTextByValue();
            // The length can only reach four through a digit key, so onComplete fires once per
            // completion and never for ignored codes.
            if (mValue.length() == 4 && onCompleteListener != null) {
                onCompleteListener.onComplete(this, mValue);
            }
        }
    }

    private void updTextByValue() {
        int itm = mValue.length();
        item1.setEnabled(itm >= 1);
        item2.setEnabled(itm >= 2);
        item3.setEnabled(itm >= 3);
        item4.setEnabled(itm >= 4);
    }

    @Override
    public void setValue(Object obj) {
        if(obj instanceof String) {
            // Any string is taken as is and no onComplete is sent; a string of four or more
            // characters blocks further keys.
            this.mValue = (String)obj;
            this.updTextByValue();
        } else {
            throw new ClassCastException("Only BigDecimal class supported. Current class: " + obj.getClass().getName());
        }
    }

    @Override
    public String getValue() {
        return mValue;
    }

}
