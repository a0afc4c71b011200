/*
 * Shows a fixed message under a header. The message is stored at construction and applied when the
 * dialog is first created, with the medium font on the header and the regular font on the message.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class BusyDialog extends Dialog {

    private String text;

    public BusyDialog(@NonNull Context context, String text) {
        super(context, R.style.AlertDialogTheme);
        // Kept until onCreate, because the text view does not exist before setContentView runs.
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_system_is_busy);

        TextView tvText = (TextView) findViewById(R.id.text1);
        tvText.setText(this.text);

        Utils.setTypeface(this, R.id.header, App.getMediumTypeface());
        tvText.setTypeface(App.getRegularTypeface());
    }
}
