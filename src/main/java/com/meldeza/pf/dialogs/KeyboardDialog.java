/*
 * Lets the user edit a BigDecimal in an EditNumText using a custom Keyboard. The edited value goes
 * back through the callback when the completing key is pressed. The constructors only store the
 * start value, title and callback; onCreate builds the views, ties the keyboard to the dialog
 * window, loads the value and focuses the field.
 */
package com.meldeza.pf.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.EditNumText;

import java.math.BigDecimal;

public class KeyboardDialog extends DialogEx {

    private EditNumText editNumText;
    private TextView tvTitle;
    private Keyboard keyboard;
    private BigDecimal value;
    private String title;
    private Callback callback;

    public KeyboardDialog(final Context context, final BigDecimal value, final Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.value = value;
        // The short constructor uses an empty title, which onCreate treats as keeping the layout's
        // own title text.
        this.title = "";
        this.callback = callback;
    }

    public KeyboardDialog(final Context context, final BigDecimal value, final String title, final Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.value = value;
        // title must not be null, since onCreate calls equals on it.
        this.title = title;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_keyboard_default);

        tvTitle = (TextView) findViewById(R.id.title);
        editNumText = (EditNumText) findViewById(R.id.value);
        keyboard = (Keyboard) findViewById(R.id.keyboard);

        // Only a non-empty title replaces the layout's title; an empty one leaves it as is.
        if (!title.equals("")) {
            tvTitle.setText(title);
        }

        final Typeface typeface = App.getMediumTypeface();
        tvTitle.setTypeface(typeface);

        keyboard.setWindow(getWindow());
        keyboard.addOnPressKeyListener(keyCode -> {
            // key -5 completes the input
            if (keyCode == -5) {
                // The value is read from the edit field at that moment, so it includes the user's
                // edits. The dialog closes even when no callback is set.
                if (callback != null) {
                    callback.onComplete(editNumText.getValue());
                }
                dismiss();
            }
        });

        editNumText.setValue(value);
        editNumText.requestFocus();
    }

    public interface Callback {

        void onComplete(BigDecimal value);
    }
}
