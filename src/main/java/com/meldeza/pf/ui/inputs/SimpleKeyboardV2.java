/*
 * A numeric and arithmetic keypad in which each digit, comma and operator button has its own label
 * TextView. The constructor inflates input_keyboard_simple_v2, then registers each of those
 * buttons through the three-argument cfgButton, which calls the base cfgButton and gives the label
 * the app's regular typeface. The C button goes through the base cfgButton alone and also gets a
 * long-click listener. A short tap goes through onClick, which maps the id to a Keyboard.KEYCODE_*
 * value. A long press on C calls onKey with KEYCODE_CLEAR, while a short tap on C sends
 * KEYCODE_DEL.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class SimpleKeyboardV2 extends Keyboard implements View.OnLongClickListener {
    @SuppressWarnings("unused")
    public SimpleKeyboardV2(Context context) {
        // Goes straight to the three-argument constructor, the only one that inflates the layout.
        this(context, null, 0);
    }

    @SuppressWarnings("unused")
    public SimpleKeyboardV2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleKeyboardV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.input_keyboard_simple_v2, this);

        // Fetched once and shared by all the labels below.
        Typeface numpadTypeface = App.getRegularTypeface();

        // Button and label ids come in pairs. A missing label is tolerated, but a missing button
        // is not, because the base cfgButton dereferences it.
        cfgButton(findViewById(R.id.btn0), findViewById(R.id.btn0_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn1), findViewById(R.id.btn1_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn2), findViewById(R.id.btn2_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn3), findViewById(R.id.btn3_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn4), findViewById(R.id.btn4_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn5), findViewById(R.id.btn5_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn6), findViewById(R.id.btn6_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn7), findViewById(R.id.btn7_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn8), findViewById(R.id.btn8_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn9), findViewById(R.id.btn9_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn_comma), findViewById(R.id.btn_comma_label), numpadTypeface);

        // Operator buttons get the same typeface treatment as the digits.
        cfgButton(findViewById(R.id.btn_plus), findViewById(R.id.btn_plus_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn_minus), findViewById(R.id.btn_minus_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn_multiply), findViewById(R.id.btn_multiply_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn_divide), findViewById(R.id.btn_divide_label), numpadTypeface);
        cfgButton(findViewById(R.id.btn_compute), findViewById(R.id.btn_compute_label), numpadTypeface);

        // C has no label passed, so the base cfgButton is enough; its long-click listener is added
        // next.
        cfgButton(findViewById(R.id.btn_c));
        // A long press on C clears, while a short tap deletes; both go through onKey.
        findViewById(R.id.btn_c).setOnLongClickListener(this);

    }

    /**
     * Click registration runs before the edit-mode check, so taps are wired even in the layout
     * preview; only the typeface step is skipped there.
     */
    protected void cfgButton(View btn, TextView label, Typeface numpadTypeface) {
        super.cfgButton(btn);
        if (isInEditMode()) return;
        if (label != null) {
            label.setTypeface(numpadTypeface);
        }
    }

    /**
     * Returning true marks the long press as consumed, so Android does not also deliver a click; C
     * then sends only CLEAR, not DEL. Other views reaching here send nothing but are still
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btn_c) {
            onKey(KEYCODE_CLEAR);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Haptic feedback covers short taps only; onLongClick makes no such call.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // 0 marks no key; every KEYCODE_* constant is nonzero, so an unmatched id sends nothing.
        int keyCode = 0;
        switch (v.getId()) {
            case R.id.btn0:
                keyCode = KEYCODE_0;
                break;
            case R.id.btn1:
                keyCode = KEYCODE_1;
                break;
            case R.id.btn2:
                keyCode = KEYCODE_2;
                break;
            case R.id.btn3:
                keyCode = KEYCODE_3;
                break;
            case R.id.btn4:
                keyCode = KEYCODE_4;
                break;
            case R.id.btn5:
                keyCode = KEYCODE_5;
                break;
            case R.id.btn6:
                keyCode = KEYCODE_6;
                break;
            case R.id.btn7:
                keyCode = KEYCODE_7;
                break;
            case R.id.btn8:
                keyCode = KEYCODE_8;
                break;
            case R.id.btn9:
                keyCode = KEYCODE_9;
                break;
            case R.id.btn_comma:
                keyCode = KEYCODE_COMMA;
                break;

            // Short tap on C: KEYCODE_DEL (-3), unlike the KEYCODE_CLEAR (-4) of the long press.
            case R.id.btn_c:
                keyCode = KEYCODE_DEL;
                break;

            case R.id.btn_plus:
                keyCode = KEYCODE_OPERATION_PLUS;
                break;
            case R.id.btn_minus:
                keyCode = KEYCODE_OPERATION_MINUS;
                break;
            case R.id.btn_multiply:
                keyCode = KEYCODE_OPERATION_MULTIPLY;
                break;
            // Among these keypads, only this one sends KEYCODE_OPERATION_DIVIDE (-103).
            case R.id.btn_divide:
                keyCode = KEYCODE_OPERATION_DIVIDE;
                break;
            case R.id.btn_compute:
                keyCode = KEYCODE_OPERATION_COMPUTE;
                break;

            case R.id.btn_comment:
                keyCode = KEYCODE_COMMENT;
                break;

            case R.id.btn_today:
                keyCode = KEYCODE_TODAY;
                break;
            case R.id.btn_yesterday:
                keyCode = KEYCODE_YESTERDAY;
                break;
            case R.id.btn_set_date:
                keyCode = KEYCODE_SET_DATE;
                break;

        }

        // Dispatches only when a case matched; otherwise the tap produced haptic feedback and
        // nothing else.
        if (keyCode != 0) {
            onKey(keyCode);
        }
    }

}
