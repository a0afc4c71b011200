/*
 * A dialog that shows a numeric field prefilled with a count, alongside an on-screen keyboard;
 * pressing the confirm key passes the entered value to the Callback as an int and dismisses the
 * dialog.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.EditNumText;

import java.math.BigDecimal;

public class CalendarRepeatsDialog extends Dialog {

    public interface Callback {
        void onComplete(int repeatsCount);
    }

    /**
     * Used only to prefill the field and not updated by edits.
     */
    private int count;
    private TextView title;
    private EditNumText editNumText;
    private Keyboard keyboard;

    private Callback callback;

    public CalendarRepeatsDialog(Context context, int count, Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.count = count;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_calendar_repeats);

        // The views exist only after setContentView, so the lookups come after it.
        title = (TextView) findViewById(R.id.title);
        editNumText = (EditNumText) findViewById(R.id.value);
        keyboard = (Keyboard) findViewById(R.id.keyboard);

        Typeface tf = App.getMediumTypeface();
        title.setTypeface(tf);

        keyboard.setWindow(getWindow());
        keyboard.addOnPressKeyListener(keyCode -> {
            // key code that confirms the entered value
            if (keyCode == -5) {
                if (callback != null)
                    callback.onComplete(editNumText.getValue().intValue());
                // Dismisses whether or not a callback was set.
                dismiss();
            }
        });

        editNumText.setValue(BigDecimal.valueOf(count));
        editNumText.requestFocus();
    }

}
