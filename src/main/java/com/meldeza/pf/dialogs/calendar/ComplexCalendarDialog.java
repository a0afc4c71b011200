/*
 * Hosts a ComplexCalendarView in a dialog. The constructor only stores the calendar, simple flag,
 * callback and minimum date, and onCreate hands them to the view once the layout exists. When the
 * view saves, the result goes to the optional Callback and the dialog dismisses. Back first asks
 * the view to step back, and the dialog dismisses only when the view declines.
 */
package com.meldeza.pf.dialogs.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.meldeza.common.base.Date;
import com.meldeza.pf.R;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.ui.widget.calendar.ComplexCalendarView;

public class ComplexCalendarDialog extends Dialog {

    private Calendar calendar;
    private boolean isSimple;
    private Callback callback;
    private Date mMinDate;

    public ComplexCalendarDialog(Context context, Calendar calendar, boolean isSimple, Callback callback, Date mMinDate) {
        super(context, R.style.BaseDialogTheme);
        this.isSimple = isSimple;
        this.calendar = calendar;
        this.callback = callback;
        this.mMinDate = mMinDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // ADJUST_NOTHING keeps the layout from resizing or panning when the soft keyboard appears.
        if (window != null)
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );
        setContentView(R.layout.dialog_complex_calendar);
        ComplexCalendarView view = (ComplexCalendarView) findViewById(R.id.calendar_view);
        view.setCalendar(calendar);
        view.setSimple(isSimple);
        view.setMinDate(mMinDate);
        view.setCallback(new ComplexCalendarView.Callback() {
            @Override
            public void onSave(Calendar calendar) {
                // With no callback, saving only dismisses.
                if (callback != null) {
                    callback.onSelect(calendar);
                }
                dismiss();
            }
        });
        // Both down and up back events return true, so the default cancel never runs; only the up
        // event acts.
        setOnKeyListener((dialog, keyCode, event) -> {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Dismisses only when goBack reports false.
                        if (!view.goBack()) {
                            dismiss();
                        }
                    }
                    return true;
            }
            return false;
        });
    }

    public interface Callback {
        void onSelect(Calendar calendar);
    }


}
