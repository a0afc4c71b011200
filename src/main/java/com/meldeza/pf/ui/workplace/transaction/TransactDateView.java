/*
 * Lets the user pick a transaction date in one of two modes: a button row with today and yesterday
 * toggles, or a text showing any other date in the locale's medium format. setDate decides the
 * mode by comparing the date with the given today, and a date picker dialog, opened from the
 * picker button or the date text, feeds its result back through setDate. Every user choice is also
 * reported through the optional Callback. setDate must run before the today or yesterday buttons
 * are tapped, because those cases read today.
 */
package com.meldeza.pf.ui.workplace.transaction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.ui.widget.buttons.SquareButton;

import java.text.DateFormat;
import java.util.Locale;

public class TransactDateView extends FrameLayout implements View.OnClickListener {
	
	/**
	 * setType treats any value other than TYPE_SHOW_BTNS as date mode.
	 */
	private static final int TYPE_SHOW_DATE = 1, TYPE_SHOW_BTNS = 2;
	
	private Date date, today;
	
	private View btnsLayout, dateLayout;

	private TextView dateText;

	private ToggleButton btnToday, btnYesterday;
	
	private SquareButton btnGetDate;
	
	private Callback callback;

	public TransactDateView(Context context) {
		this(context, null);
	}

	public TransactDateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransactDateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Green is used when the styled attribute is absent.
		int layout = R.layout.widget_transaction_date_green;
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TransactDateView, defStyleAttr, 0);
		
		if (ta != null) {
			final int count = ta.getIndexCount();
			for (int i = 0; i < count; i++) {
				int index = ta.getIndex(i);
				switch (index) {
				// Index 0 is the first attribute of the TransactDateView styleable; its value 1
				// picks the green layout, 2 the red one and any other value the gray one.
				case 0:
					switch (ta.getInt(index, 0)) {
					case 1:
						layout = R.layout.widget_transaction_date_green;
						break;
					case 2:
						layout = R.layout.widget_transaction_date_red;
						break;
					default:
						layout = R.layout.widget_transaction_date_gray;
						break;
					}
					break;
				default:
					break;
				}
			}
			ta.recycle();
		}
		
		inflate(context, layout, this);
		
		btnsLayout = findViewById(R.id.buttons_layout);
		dateLayout = findViewById(R.id.date_layout);
		btnToday = (ToggleButton) findViewById(R.id.btn_today);
		btnYesterday = (ToggleButton) findViewById(R.id.btn_yesterday);
		btnGetDate = (SquareButton) findViewById(R.id.btn_get_date);
		dateText = (TextView) findViewById(R.id.date);
		
		// Starts in button mode; this must follow the lookups above because setType uses both
		// layouts.
		setType(TYPE_SHOW_BTNS);
		
		Typeface typeface = App.getRegularTypeface();
		dateText.setTypeface(typeface);
		btnToday.setTypeface(typeface);
		btnYesterday.setTypeface(typeface);
		
		btnToday.setOnClickListener(this);
		btnYesterday.setOnClickListener(this);
		btnGetDate.setOnClickListener(this);
		dateText.setOnClickListener(this);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void setType(int type) {
		if (type != TYPE_SHOW_BTNS) {
			btnsLayout.setVisibility(GONE);
			dateLayout.setVisibility(VISIBLE);
		} else {
			btnsLayout.setVisibility(VISIBLE);
			dateLayout.setVisibility(GONE);
		}
	}

	/**
	 * 设置交易日期
	 * @param date		需要设置的日期
	 * @param today		显示“今天”按钮的时候，“今天”是哪天
	 */
	public void setDate(Date date, Date today) {
		this.date = date;
		this.today = today;
		// Example: with today as the 10th, the 10th checks today, the 9th checks yesterday, and
		// the 5th switches to the date text.
		if (date.equals(today)) {
			setType(TYPE_SHOW_BTNS);
			btnToday.setChecked(true);
			btnYesterday.setChecked(false);
			
		} else if (date.equals(today.prev(1))) {
			setType(TYPE_SHOW_BTNS);
			btnToday.setChecked(false);
			btnYesterday.setChecked(true);
			
		} else {
			setType(TYPE_SHOW_DATE);
			dateText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date.toJavaDate()));
		}
	}
	
	public Date getDate() {
		return date;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_date:
		case R.id.date:
			// The dialog opens on the current date; its result goes through setDate so the mode
			// and toggles follow the chosen day before the callback fires.
			DatePickerDialog dlg = new DatePickerDialog(
					getContext(), getContext().getString(R.string.transaction_date), date, date -> {
						setDate(date, today);
						if (TransactDateView.this.callback != null) {
							TransactDateView.this.callback.onDateSelect(date);
						}
					});
			dlg.show();
			break;
			
		case R.id.btn_today:
			// Unlike the dialog path, these cases set the field and toggles directly without
			// calling setType.
			date = today.clone();
			btnToday.setChecked(true);
			btnYesterday.setChecked(false);
			if (callback != null) {
				callback.onDateSelect(date);
			}
			break;
			
		case R.id.btn_yesterday:
			date = today.clone().prev(1);
			btnToday.setChecked(false);
			btnYesterday.setChecked(true);
			if (callback != null) {
				callback.onDateSelect(date);
			}
			break;
		}
	}
	
	public interface Callback {
		
		/**
		 * 选择日期后回调；
		 * @param date		选择的日期
		 */
		void onDateSelect(Date date);
		
	}
}
