/*
 * A calculator-style keypad with digits, comma, C, compute, multiply, plus and minus. The
 * constructor inflates its layout and registers each of those sixteen buttons through cfgButton,
 * so every tap arrives in onClick. onClick plays haptic feedback, maps the tapped button's id to a
 * Keyboard.KEYCODE_* value and hands it to onKey, which forwards the code to the focused
 * AbsEditText and to the registered listeners. The C button sends KEYCODE_DEL, not KEYCODE_CLEAR.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.meldeza.pf.R;
import com.meldeza.pf.ui.widget.buttons.SquareButton;

public class CalcSimpleKeyboard extends Keyboard {
    @SuppressWarnings("unused")
    public CalcSimpleKeyboard(Context context) {
        // Passes null attributes down the chain, so the layout is inflated only once, in the
        // three-argument constructor.
        this(context, null);
    }

    @SuppressWarnings("unused")
    public CalcSimpleKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this FrameLayout before any lookup, because findViewById
     * searches only views already attached.
     */
    public CalcSimpleKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.input_keyboard_calc_01, this);

        // Each id must exist in input_keyboard_calc_01; a missing one yields null, and cfgButton
        // would then throw NullPointerException.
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
        SquareButton btnCompute = findViewById(R.id.btn_compute);
        SquareButton btnC = findViewById(R.id.btn_c);
        SquareButton btnMultiply = findViewById(R.id.btn_multiply);
        SquareButton btnPlus = findViewById(R.id.btn_plus);
        SquareButton btnMinus = findViewById(R.id.btn_minus);

        // Registering this keypad as the click listener routes every button tap to onClick below.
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
        cfgButton(btnCompute);
        cfgButton(btnC);
        cfgButton(btnMultiply);
        cfgButton(btnPlus);
        cfgButton(btnMinus);
    }

    /**
     * Haptic feedback plays for any tap, even one whose id matches no case.
     */
    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // 0 means no key: every KEYCODE_* constant is nonzero, with digits and comma positive and
        // controls and operations negative, so an unmatched id sends nothing.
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
            case R.id.btn_compute:
                keyCode = KEYCODE_OPERATION_COMPUTE;
                break;
            case R.id.btn_multiply:
                keyCode = KEYCODE_OPERATION_MULTIPLY;
                break;
            case R.id.btn_plus:
                keyCode = KEYCODE_OPERATION_PLUS;
                break;
            case R.id.btn_minus:
                keyCode = KEYCODE_OPERATION_MINUS;
                break;
            // C maps to KEYCODE_DEL (-3), so on this keypad it does not send KEYCODE_CLEAR (-4).
            case R.id.btn_c:
                keyCode = KEYCODE_DEL;
                break;
        }

        // Skips dispatch when the id matched none of the cases above.
        if (keyCode != 0) {
            onKey(keyCode);
        }
    }
}
