/*
 * Calculator keypad with date keys: the constructor inflates one layout, registers each button and
 * gives its label the app's regular typeface, and onClick maps the tapped button id to an integer
 * key code for the inherited onKey. Digits and the comma go out as character codes, while
 * operators, clear, comment and three date buttons send negative codes. Unlike
 * TransactionKeyboard, there is no color attribute and no hash-tag or CE button.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class TransactionKeyboardV2 extends Keyboard {

	public TransactionKeyboardV2(Context context) {
		this(context, null);
	}

	public TransactionKeyboardV2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransactionKeyboardV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must run before the findViewById calls, which search the inflated layout.
		inflate(context, R.layout.input_keyboard_transaction_v2, this);

		Typeface regularTypeface = App.getRegularTypeface();

		cfgButton(findViewById(R.id.btn0), (TextView) findViewById(R.id.btn0_label), regularTypeface);
		cfgButton(findViewById(R.id.btn1), (TextView) findViewById(R.id.btn1_label), regularTypeface);
		cfgButton(findViewById(R.id.btn2), (TextView) findViewById(R.id.btn2_label), regularTypeface);
		cfgButton(findViewById(R.id.btn3), (TextView) findViewById(R.id.btn3_label), regularTypeface);
		cfgButton(findViewById(R.id.btn4), (TextView) findViewById(R.id.btn4_label), regularTypeface);
		cfgButton(findViewById(R.id.btn5), (TextView) findViewById(R.id.btn5_label), regularTypeface);
		cfgButton(findViewById(R.id.btn6), (TextView) findViewById(R.id.btn6_label), regularTypeface);
		cfgButton(findViewById(R.id.btn7), (TextView) findViewById(R.id.btn7_label), regularTypeface);
		cfgButton(findViewById(R.id.btn8), (TextView) findViewById(R.id.btn8_label), regularTypeface);
		cfgButton(findViewById(R.id.btn9), (TextView) findViewById(R.id.btn9_label), regularTypeface);

		cfgButton(findViewById(R.id.btn_comma), (TextView) findViewById(R.id.btn_comma_label), regularTypeface);

		cfgButton(findViewById(R.id.btn_today), (TextView) findViewById(R.id.btn_today_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_yesterday), (TextView) findViewById(R.id.btn_yesterday_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_set_date), (TextView) findViewById(R.id.btn_set_date_label), regularTypeface);

		cfgButton(findViewById(R.id.btn_comment), (TextView) findViewById(R.id.btn_comment_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_plus), (TextView) findViewById(R.id.btn_plus_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_minus), (TextView) findViewById(R.id.btn_minus_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_multiply), (TextView) findViewById(R.id.btn_multiply_label), regularTypeface);
		cfgButton(findViewById(R.id.btn_divide), (TextView) findViewById(R.id.btn_divide_label), regularTypeface);

		cfgButton(findViewById(R.id.btn_compute), (TextView) findViewById(R.id.btn_compute_label), regularTypeface);
		// The C button is registered through the base overload with no label, so its text keeps
		// the font set in the layout.
		cfgButton(findViewById(R.id.btn_c));
	}

	/**
	 * Registers the button with the base class, then sets the label typeface. isInEditMode is true
	 * when the view is drawn by the IDE layout editor, so the preview keeps the layout's font. A
	 * null label is tolerated, so the button is still registered.
	 */
	protected void cfgButton(View btn, TextView tvBtn, Typeface typeface) {
		super.cfgButton(btn);
		if (!isInEditMode() && tvBtn != null) {
			tvBtn.setTypeface(typeface);
		}
	}

	@Override
	public void onClick(View view) {
		view.performHapticFeedback(1);

		// 0 means no key; '0' is 48, so digits never look like the empty value.
		int keyValue = 0;

		switch (view.getId()) {
			case R.id.btn0:
				keyValue = '0';
				break;
			case R.id.btn1:
				keyValue = '1';
				break;
			case R.id.btn2:
				keyValue = '2';
				break;
			case R.id.btn3:
				keyValue = '3';
				break;
			case R.id.btn4:
				keyValue = '4';
				break;
			case R.id.btn5:
				keyValue = '5';
				break;
			case R.id.btn6:
				keyValue = '6';
				break;
			case R.id.btn7:
				keyValue = '7';
				break;
			case R.id.btn8:
				keyValue = '8';
				break;
			case R.id.btn9:
				keyValue = '9';
				break;
			case R.id.btn_comma:
				keyValue = ',';
				break;
			case R.id.btn_plus:
				// Same codes as TransactionKeyboard: plus -101, minus -102, multiply -104, divide
				// -103, compute -100, C -3.
				keyValue = -101;
				break;
			case R.id.btn_minus:
				keyValue = -102;
				break;
			case R.id.btn_multiply:
				keyValue = -104;
				break;
			case R.id.btn_divide:
				keyValue = -103;
				break;
			case R.id.btn_compute:
				keyValue = -100;
				break;
			case R.id.btn_c:
				keyValue = -3;
				break;
			case R.id.btn_comment:
				// The comment key sends -20, the code TransactionKeyboard sends for its comment
				// and hash-tag buttons.
				keyValue = -20;
				break;
			case R.id.btn_today:
				// Date keys: today -11, yesterday -12, set date -10.
				keyValue = -11;
				break;
			case R.id.btn_yesterday:
				keyValue = -12;
				break;
			case R.id.btn_set_date:
				keyValue = -10;
				break;
		}

		// Ids missing from the switch leave keyValue at 0, so a tap on them only gives haptic
		// feedback.
		if (keyValue != 0) {
			onKey(keyValue);
		}
	}
}
