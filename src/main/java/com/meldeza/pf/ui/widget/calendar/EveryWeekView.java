/*
 * Week page of the repeat editor, with a weekday grid and three period radio buttons for every 1,
 * 2 or 4 weeks. An every-day switch disables the grid and the radios while it is on.
 * ComplexCalendarView loads this page with setValues or setEveryday, validates it with check, and
 * reads it back with getDays, getPeriod and isEveryDay.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

final class EveryWeekView extends FrameLayout {

	private WeekDaysView weekDaysView;
	private RadioButton every1Week;
	private RadioButton every2Week;
	private RadioButton every4Week;

	private Switch setEveryDay;

	EveryWeekView(Context context) {
		super(context);

		inflate(context, R.layout.calendar_everyweek, this);

		weekDaysView = (WeekDaysView) findViewById(R.id.days);

		every1Week = (RadioButton) findViewById(R.id.everyweek);
		every2Week = (RadioButton) findViewById(R.id.every2week);
		every4Week = (RadioButton) findViewById(R.id.every4week);

		setEveryDay = (Switch) findViewById(R.id.set_everyday);

		Typeface bodyTextTypeface = App.getRegularTypeface();

		// This label gets the regular typeface here, since setTypeface does not reach it.
		TextView setEveryDayLabel = (TextView) findViewById(R.id.set_everyday_label);

		setEveryDayLabel.setTypeface(bodyTextTypeface);

		setEveryDay
				.setOnCheckedChangeListener((v, isChecked) -> {
					weekDaysView.setEnabled(!isChecked);
					every1Week.setEnabled(!isChecked);
					every2Week.setEnabled(!isChecked);
					every4Week.setEnabled(!isChecked);
				});
	}

	void setTypeface(Typeface typeface) {
		weekDaysView.setTypeface(typeface);
		every1Week.setTypeface(typeface);
		every2Week.setTypeface(typeface);
		every4Week.setTypeface(typeface);
	}

	/**
	 * Only periods 1, 2 and 4 check a radio; any other value leaves the radios as they were.
	 */
	void setValues(int[] days, int period) {
		weekDaysView.setDays(days);
		switch (period) {
		case 1:
			every1Week.setChecked(true);
			break;
		case 2:
			every2Week.setChecked(true);
			break;
		case 4:
			every4Week.setChecked(true);
			break;
		}
	}

	void setEveryday(boolean isEveryday) {
		setEveryDay.setChecked(isEveryday);
	}

	boolean isEveryDay() {
		return setEveryDay.isChecked();
	}

	int[] getDays() {
		return weekDaysView.getDays();
	}

	/**
	 * Falls back to 1 when no radio is checked, although check rejects that state.
	 */
	int getPeriod() {
		if (every1Week.isChecked())
			return 1;
		else if (every2Week.isChecked())
			return 2;
		else if (every4Week.isChecked())
			return 4;
		else
			return 1;
	}

	/**
	 * With every-day on there is nothing to check. Otherwise, no weekday picked gives warning1,
	 * and a weekday with no period radio gives warning2, shown as a short toast.
	 */
	boolean check() {
		Context context = getContext();
		boolean valid = true;
		int messageRid = 0;

		if (!setEveryDay.isChecked()) {
			int[] days = weekDaysView.getDays();
			int sum = 0;
			for (int i = 0; i < days.length; i++)
				sum = sum + days[i];

			if (sum == 0) {
				valid = false;
				messageRid = R.string.calendar_every_week_warning1;
			} else if (!every1Week.isChecked() & !every2Week.isChecked()
					& !every4Week.isChecked()) {
				valid = false;
				messageRid = R.string.calendar_every_week_warning2;
			}
		}

		if (messageRid != 0)
			Toast.makeText(context, context.getString(messageRid),
					Toast.LENGTH_SHORT).show();
		return valid;
	}
}
