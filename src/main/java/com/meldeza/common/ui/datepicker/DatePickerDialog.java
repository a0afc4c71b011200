/*
 * Dialog that shows a DatePickerView inflated from a layout. A day passed to setSelectedDay is
 * held in a field and applied to the view in onCreate, so it has to be set before the dialog is
 * first shown.
 */
package com.meldeza.common.ui.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.meldeza.common.R;

public final class DatePickerDialog extends Dialog {
    private CalendarDay selectedDay;
    private DialogListener dialogListener;
    private DatePickerView datePickerView;

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public DatePickerDialog(Context context) {
        super(context);
    }

    public DatePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__cm_date_picker_dialog);
        datePickerView = (DatePickerView) findViewById(R.id.date_picker_view);

        // Without a stored day, the view keeps its own initial header and page.
        if (selectedDay != null) {
            datePickerView.setSelectedDay(selectedDay);
        }
    }

    /**
     * Only stores the day; once onCreate has run, later calls do not reach the view.
     */
    public void setSelectedDay(CalendarDay selectedDay) {
        this.selectedDay = selectedDay;
    }

    public interface DialogListener {
        void onDaySelect(CalendarDay selected);
    }
}
