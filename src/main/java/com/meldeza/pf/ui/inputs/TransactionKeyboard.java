/*
 * Builds an on-screen calculator keypad whose color comes from a styled attribute, and turns each
 * button tap into an integer key code passed to the inherited onKey. The constructor inflates one
 * of three layouts and registers each button through cfgButton from the Keyboard base, and onClick
 * maps the tapped view id to a code. Digits and the comma are sent as their character codes, while
 * operator, clear and comment buttons send fixed negative codes.
 */
package com.meldeza.pf.ui.inputs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.pf.R;

public class TransactionKeyboard extends Keyboard {
	public TransactionKeyboard(Context context) {
		this(context, null);
	}

	public TransactionKeyboard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransactionKeyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read from the TransactionKeyboard styleable with defStyle as the default
		// style attribute, so a theme can supply the color as well as the XML tag.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransactionKeyboard, defStyle, 0);

		// Green is used when the attribute is absent. When it is present, 1 keeps green, 2 gives
		// red and any other value, 0 included, gives gray.
		int layoutRes = R.layout.input_keyboard_transaction_green;

		if (a != null) {
			int N = a.getIndexCount();
			for (int i = 0; i < N; ++i) {
				int attr = a.getIndex(i);
				switch (attr) {
					// keyboard theme attribute
					case 0:
						// a.getIndex yields styleable indices, so case 0 matches the first
						// attribute declared in the TransactionKeyboard styleable.
						int style = a.getInt(attr, 0);
						switch (style) {
							case 1:
								layoutRes = R.layout.input_keyboard_transaction_green;
								break;
							case 2:
								layoutRes = R.layout.input_keyboard_transaction_red;
								break;
							default:
								layoutRes = R.layout.input_keyboard_transaction_gray;
								break;
						}

						break;
				}
			}
			a.recycle();
		}

		// Inflation has to come before the findViewById calls below, which look buttons up in the
		// inflated layout.
		inflate(context, layoutRes, this);

		cfgButton(findViewById(R.id.btn0));
		cfgButton(findViewById(R.id.btn1));
		cfgButton(findViewById(R.id.btn2));
		cfgButton(findViewById(R.id.btn3));
		cfgButton(findViewById(R.id.btn4));
		cfgButton(findViewById(R.id.btn5));
		cfgButton(findViewById(R.id.btn6));
		cfgButton(findViewById(R.id.btn7));
		cfgButton(findViewById(R.id.btn8));
		cfgButton(findViewById(R.id.btn9));
		cfgButton(findViewById(R.id.btn_comma));
		cfgButton(findViewById(R.id.btn_c));
		cfgButton(findViewById(R.id.btn_compute));
		cfgButton(findViewById(R.id.btn_plus));
		cfgButton(findViewById(R.id.btn_minus));
		cfgButton(findViewById(R.id.btn_multiply));
		cfgButton(findViewById(R.id.btn_divide));
		cfgButton(findViewById(R.id.btn_comment));
		cfgButton(findViewById(R.id.btn_hash_tag));
		cfgButton(findViewById(R.id.btn_ce));
	}

	@Override
	public void onClick(View view) {
		view.performHapticFeedback(1);

		// 0 means no key. It cannot clash with a digit because the character '0' is 48, and any
		// view id not listed below leaves it at 0 so nothing is sent.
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
				// Non-character keys use negative codes so they never overlap character codes:
				// plus -101, minus -102, divide -103, multiply -104, compute -100, C -3, CE -4.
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
			case R.id.btn_ce:
				keyValue = -4;
				break;
			// both buttons send the comment key
			case R.id.btn_hash_tag:
				onKey(-20);
				// Returning skips the keyValue check below because the key has already been sent.
				return;
			case R.id.btn_comment:
				onKey(-20);
				return;
		}

		if (keyValue != 0) {
			onKey(keyValue);
		}
	}
}
