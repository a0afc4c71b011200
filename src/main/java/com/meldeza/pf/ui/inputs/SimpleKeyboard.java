/*
 * A numeric keypad with digits, comma, OK, C, CE, plus and minus. The constructor inflates
 * input_keyboard_simple and registers those sixteen buttons through cfgButton, so each tap lands
 * in onClick. onClick plays haptic feedback, maps the button id to a Keyboard.KEYCODE_* value and
 * calls onKey, which hands the code to the focused AbsEditText and then to each registered
 * OnPressKeyListener.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.meldeza.pf.R;
import com.meldeza.pf.ui.widget.buttons.SquareButton;

public class SimpleKeyboard extends Keyboard {
    @SuppressWarnings("unused")
    public SimpleKeyboard(Context context) {
        // Delegates with null attributes, so only the three-argument constructor inflates the
        // layout.
        this(context, null);
    }

    @SuppressWarnings("unused")
    public SimpleKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view before the lookups, because findViewById only sees
     * attached children.
     */
    public SimpleKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.input_keyboard_simple, this);

        // Each id must be present in input_keyboard_simple; if one is missing, cfgButton gets null
        // and throws NullPointerException.
        SquareButton btn0 = findViewById(R.id.btn0);
        SquareButton btn1 = findViewById(R.id.btn1);
        SquareButton btn2 = findViewById(R.id.btn2);
        SquareButton btn3 = findViewById(R.id.btn3);
        SquareButton btn4 = findViewById(R.id.btn4);
        SquareButton btn5 = findViewById(R.id.btn5);
        SquareButton btn6 = findViewById(R.id.btn6);
        SquareButton btn7 = findViewById(R.id.btn7);
        SquareButton btn8 = findViewById(R.id.btn8);
        SquareButton btn9 = findViewById(R.id.btn9);
        SquareButton btnComma = findViewById(R.id.btn_comma);
        SquareButton btnOk = findViewById(R.id.btn_ok);
        SquareButton btnC = findViewById(R.id.btn_c);
        SquareButton btnCe = findViewById(R.id.btn_ce);
        SquareButton btnPlus = findViewById(R.id.btn_plus);
        SquareButton btnMinus = findViewById(R.id.btn_minus);

        // Registration sets this keypad as every button's click listener, which sends all taps to
        // onClick.
        cfgButton(btn0);
        cfgButton(btn1);
        cfgButton(btn2);
        cfgButton(btn3);
        cfgButton(btn4);
        cfgButton(btn5);
        cfgButton(btn6);
        cfgButton(btn7);
        cfgButton(btn8);
        cfgButton(btn9);
        cfgButton(btnComma);
        cfgButton(btnOk);
        cfgButton(btnC);
        cfgButton(btnCe);
        cfgButton(btnPlus);
        cfgButton(btnMinus);
    }

    /**
     * Feedback fires on every tap, before the id is matched.
     */
    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Stays 0 for an unmatched id; no KEYCODE_* constant is 0, so that value means nothing was
        // pressed.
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
            // CE and C send different codes: CE gives KEYCODE_CLEAR (-4) and C gives KEYCODE_DEL
            // (-3).
            case R.id.btn_ce:
                keyCode = KEYCODE_CLEAR;
                break;
            case R.id.btn_c:
                keyCode = KEYCODE_DEL;
                break;
            // OK becomes KEYCODE_ENTER (-5).
            case R.id.btn_ok:
                keyCode = KEYCODE_ENTER;
                break;
            case R.id.btn_comma:
                keyCode = KEYCODE_COMMA;
                break;
            case R.id.btn_plus:
                keyCode = KEYCODE_OPERATION_PLUS;
                break;
            case R.id.btn_minus:
                keyCode = KEYCODE_OPERATION_MINUS;
                break;
        }

        // Dispatches only when a case matched.
        if (keyCode != 0) {
            onKey(keyCode);
        }
    }
}
