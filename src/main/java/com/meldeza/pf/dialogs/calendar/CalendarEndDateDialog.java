/*
 * Offers three end-date choices as rows: set a date, set a repeat, or no date. The constructor
 * inflates the layout and wires rows and labels, so the dialog is ready as soon as it is built. A
 * click picks the matching Callback method, wraps it so the dialog dismisses and posts it, and
 * passes that through UI.btnClick.
 */
package com.meldeza.pf.dialogs.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class CalendarEndDateDialog extends DialogEx implements View.OnClickListener {


    public CalendarEndDateDialog(@NonNull Context context, Callback callback) {
        super(context, R.style.BaseDialogTheme);
        setContentView(R.layout.dialog_calendar_end_date);
        this.callback = callback;
        findViewById(R.id.row1).setOnClickListener(this);
        findViewById(R.id.row2).setOnClickListener(this);
        findViewById(R.id.row3).setOnClickListener(this);
        Typeface typeface = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.label1, typeface);
        Utils.setTypeface(this, R.id.label2, typeface);
        Utils.setTypeface(this, R.id.label3, typeface);
    }

    public interface Callback {
        void onSetDate();

        void onSetRepeat();

        void onSetNoDate();
    }

    /**
     * This is not checked for null, so a null callback throws once a row's action runs.
     */
    private Callback callback;

    @Override
    public void onClick(View v) {
        // This local shadows the field; this.callback inside the lambdas still means the field.
        Runnable callback = null;
        switch (v.getId()) {
            case R.id.row1:
                // dismissAndPost from DialogEx gets the chosen callback together with the argument
                // 300.
                callback = () -> dismissAndPost(() -> this.callback.onSetDate(), 300);
                break;
            case R.id.row2:
                callback = () -> dismissAndPost(() -> this.callback.onSetRepeat(), 300);
                break;
            case R.id.row3:
                callback = () -> dismissAndPost(() -> this.callback.onSetNoDate(), 300);
                break;
        }
        // An id other than the three rows leaves this null, and nothing happens.
        if (callback != null) {
            UI.btnClick(callback);
        }
    }

}
