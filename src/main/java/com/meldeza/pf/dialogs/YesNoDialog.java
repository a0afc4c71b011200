/*
 * A two-button question dialog that shows a prompt and a text and reports the user's choice
 * through Callback. onNo has an empty default, so callers can handle only the yes case. Values are
 * stored by the constructor and bound to the views in onCreate.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class YesNoDialog extends Dialog {

    private Callback callback;
    private Button btnYes, btnNo;
    private String prompt, text;

    public YesNoDialog(@NonNull Context context, String prompt, String text, Callback callback) {
        super(context, R.style.AlertDialogTheme);
        this.callback = callback;
        this.prompt = prompt;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yes_no);
        TextView tvPrompt = (TextView) findViewById(R.id.prompt);
        tvPrompt.setText(this.prompt);

        TextView tvText = (TextView) findViewById(R.id.text1);
        tvText.setText(this.text);

        btnYes = (Button) findViewById(R.id.btn_yes);
        btnNo = (Button) findViewById(R.id.btn_no);

        // The dialog is dismissed before the callback runs. callback must be non-null, or either
        // button click throws.
        btnYes.setOnClickListener(v -> {
            dismiss();
            callback.onYes();
        });

        btnNo.setOnClickListener(v -> {
            dismiss();
            callback.onNo();
        });

        Typeface mediumTF = App.getMediumTypeface();
        tvPrompt.setTypeface(mediumTF);

        Typeface regularTF = App.getRegularTypeface();
        tvText.setTypeface(regularTF);
        btnYes.setTypeface(regularTF);
        btnNo.setTypeface(regularTF);
    }

    public interface Callback {

        void onYes();

        /**
         * Empty default, so a No tap only closes the dialog unless this is overridden.
         */
        default void onNo() {
        }
    }
}
