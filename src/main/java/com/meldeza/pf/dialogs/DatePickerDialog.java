/*
 * Wraps a calendar view for choosing one date and returns it to a listener as a Date when OK is
 * pressed. The constructor and setMinDate only store state. onCreate builds the views and then
 * pushes the stored start date and selection into the calendar, so setMinDate has an effect only
 * if it is called before the dialog is first created. Both button actions are passed to
 * UI.btnClick.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.datepicker.CalendarDay;
import com.meldeza.common.ui.datepicker.DatePickerView;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.Calendar;

public class DatePickerDialog extends Dialog implements View.OnClickListener {

    private DatePickerView datePickerView;
    private Button btnOk, btnCancel;
    private String header;

    private DialogListener dialogListener;

    /**
     * Earliest day the calendar offers; while null, no start date is set on the view.
     */
    private Calendar mMinDate;
    private CalendarDay selectedDay;

    public DatePickerDialog(final Context context, final String header, final Date initialDate, final DialogListener dialogListener) {
        super(context, R.style.BaseDialogTheme);

        this.dialogListener = dialogListener;
        // A null initial date falls back to today, so selectedDay is set on every construction
        // path.
        if (initialDate == null) {
            setSelectedDay(Date.today());
        } else {
            setSelectedDay(initialDate);
        }

        // Utils.ifNull puts an empty string in place of a null header before it reaches the header
        // view.
        this.header = Utils.ifNull(header, "");
    }

    public void setMinDate(final Calendar min) {
        mMinDate = min;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        datePickerView = (DatePickerView) findViewById(R.id.calendar);

        TextView tvHeader = (TextView) findViewById(R.id.header);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        tvHeader.setText(header);

        Typeface mediumTF = App.getMediumTypeface();
        tvHeader.setTypeface(mediumTF);
        btnOk.setTypeface(mediumTF);

        Typeface regularTF = App.getRegularTypeface();
        btnCancel.setTypeface(regularTF);

        datePickerView.setTypefaces(App.getRegularTypeface(), App.getMediumTypeface());
        if (mMinDate != null) datePickerView.setStartDate(mMinDate);
        // The constructor always sets selectedDay, so this check only guards against the field
        // being cleared elsewhere.
        if (selectedDay != null) datePickerView.setSelectedDay(selectedDay);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void setSelectedDay(Date date) {
        selectedDay = new CalendarDay(date);
    }

    @Override
    public void onClick(View v) {
        Runnable onClick = null;
        switch (v.getId()) {
            case R.id.btn_ok:
                // The day is read from the calendar view at click time, not from the selectedDay
                // field, so it reflects the user's choice. The month gets one added before the
                // Date is built, e.g. 0 becomes 1. With no listener, OK neither reports nor
                // dismisses.
                onClick = () -> {
                    if (dialogListener != null) {
                        final CalendarDay selectedDay = datePickerView.getSelectedDay();
                        dialogListener.onSelect(new Date(selectedDay.getYear(), selectedDay.getMonth() + 1, selectedDay.getDay()));
                        dismiss();
                    }
                };
                break;
            case R.id.btn_cancel:
                onClick = () -> dismiss();
                break;
            // Clicks from any other view return without calling UI.btnClick.
            default:
                return;
        }
        UI.btnClick(onClick);
    }

    public interface DialogListener {

        void onSelect(Date date);
    }
}
