/*
 * Month page of the repeat editor, made of a day grid enabled by a switch and an only-work-days
 * switch. setValues loads the days, period and work-day flag. getDays, getPeriod and isWorkOnly
 * read them back, and check validates the page before saving.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.pf.R;

final class EveryMonthView extends FrameLayout {

	private MonthDaysView monthDaysView;
	private Switch setMonthDays;
	private Switch onlyWorkDays;

	EveryMonthView(Context context) {
		super(context);
		inflate(context, R.layout.calendar_everymonth, this);
		monthDaysView = (MonthDaysView) findViewById(R.id.month_days);
		setMonthDays = (Switch) findViewById(R.id.set_month_days);
		// The day grid is editable only while the set-days switch is on.
		setMonthDays
				.setOnCheckedChangeListener((v, isChecked) -> {
					monthDaysView.setEnabled(isChecked);
				});
		onlyWorkDays = (Switch) findViewById(R.id.only_work_days);

	}

	void setTypeface(Typeface typeface) {
		TextView setMonthDaysLabel = (TextView) findViewById(R.id.set_days_label);
		setMonthDaysLabel.setTypeface(typeface);
		TextView onlyWorkDaysLabel = (TextView) findViewById(R.id.only_work_days_label);
		onlyWorkDaysLabel.setTypeface(typeface);

		monthDaysView.setTypeface(typeface);

	}

	/**
	 * The set-days switch is turned on exactly when some day value is nonzero; an all-zero array
	 * leaves it off.
	 */
	void setValues(int[] days, int period, boolean onlyWorkDays) {
		monthDaysView.setDays(days, period);
		this.onlyWorkDays.setChecked(onlyWorkDays);

		int sum = 0;
		for (int i = 0; i < days.length; i++) {
			sum = sum + days[i];
		}

		setMonthDays.setChecked(sum != 0);
	}

	/**
	 * With the switch off this returns 31 zeros and getPeriod returns 1, so a saved calendar
	 * carries no chosen days.
	 */
	int[] getDays() {
		if (setMonthDays.isChecked())
			return monthDaysView.getDays();
		else {
			int array[] = new int[31];

			return array;
		}
	}

	int getPeriod() {
		return setMonthDays.isChecked() ? monthDaysView.getPeriod() : 1;
	}

	boolean isWorkOnly() {
		return onlyWorkDays.isChecked();
	}

	/**
	 * Fails only with the switch on. No day picked gives warning1, and a period other than 1, 2, 3
	 * or 6 gives warning2; for example, period 4 is rejected. The message is shown as a short
	 * toast.
	 */
	boolean check() {
		Context context = getContext();
		boolean valid = true;
		int messageRid = 0;

		int period = monthDaysView.getPeriod();
		int[] days = monthDaysView.getDays();
		int sum = 0;
		for (int i = 0; i < days.length; i++)
			sum = sum + days[i];

		if (setMonthDays.isChecked() & sum == 0) {
			valid = false;
			messageRid = R.string.calendar_every_month_warning1;
		} else {
			if (setMonthDays.isChecked() & (period != 1 & period != 2
					& period != 3 & period != 6)) {
				valid = false;
				messageRid = R.string.calendar_every_month_warning2;
			}
		}

		if (messageRid != 0)
			Toast.makeText(context, context.getString(messageRid),
					Toast.LENGTH_SHORT).show();

		return valid;
	}
}
