/*
 * Edits a yearly repeat rule: a layout with a month picker, a switch and a day label, filled by
 * the owner through setValues and read back through getMonth, getDay and check. setValues stores
 * the day and shows it, with 0 meaning no fixed day. getDay returns that day only while the switch
 * is on. check returns false, after a toast, when no month is picked. The switch listener only
 * enables or disables the two day labels.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.pf.R;

final class EveryYearView extends FrameLayout {

    private TextView selectedDayLabal;
    private TextView selectedDay;
    private YearMonthView yearMonthView;
    private Switch setDay;
    private int day;

    EveryYearView(Context context) {
        super(context);
        inflate(context, R.layout.calendar_everyyear, this);

        yearMonthView = (YearMonthView) findViewById(R.id.months);

        setDay = (Switch) findViewById(R.id.set_day);
        selectedDayLabal = (TextView) findViewById(R.id.selected_day_label);
        selectedDay = (TextView) findViewById(R.id.selected_day);

        setDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            selectedDayLabal.setEnabled(isChecked);
            selectedDay.setEnabled(isChecked);
        });
    }

    void setTypeface(Typeface typeface) {
        ((TextView) findViewById(R.id.set_day_label)).setTypeface(typeface);
        yearMonthView.setTypeface(typeface);
        selectedDayLabal.setTypeface(typeface);
        selectedDay.setTypeface(typeface);
    }

    void setValues(int[] months, int day) {
        this.day = day;
        yearMonthView.setMonths(months);
        // The switch follows the day; its listener runs only when the checked state actually
        // changes, which then syncs the labels' enabled state.
        setDay.setChecked(day != 0);
        if (day != 0) {
            selectedDay.setText(getContext().getString(R.string.calendar_view_year_selected_day, day));
        } else {
            selectedDay.setText(getContext().getString(R.string.calendar_view_year_indefinite_day));
        }
    }

    int[] getMonth() {
        return yearMonthView.getMonths();
    }

    int getDay() {
        // Turning the switch off gives 0 here but keeps the stored day, so turning it back on
        // returns the earlier value again.
        return setDay.isChecked() ? day : 0;
    }

    boolean check() {
        Context c = getContext();
        int[] months = yearMonthView.getMonths();
        // Sums the month flags; a total of 0, e.g. twelve zeros, counts as no month picked and
        // fails the check.
        int notEmpty = 0;
        for (int month : months) {
            notEmpty += month;
        }
        if (notEmpty == 0) {
            Toast.makeText(c, c.getString(R.string.calendar_every_year_warning1), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
