/*
 * Takes a PIN twice and hands it to the listener only when both entries match. Completing the
 * first field stores its value and moves focus on; completing the second compares the two, then
 * either reports onComplete and closes, or clears both fields, refocuses the first and shows a
 * toast. A back key release reports onCancel.
 */
package com.meldeza.pf.dialogs.sequrity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.PinCodeEditText;

public class SetPwdDialog extends Dialog implements DialogInterface.OnKeyListener {

    private PinCodeEditText text1, text2;
    private String pwd1, pwd2;
    private Listener listener;

    public SetPwdDialog(@NonNull Context context, Listener listener) {
        super(context, R.style.AlertDialogTheme);
        // Every callback path calls the listener without a null check, so a non-null listener is
        // required.
        this.listener = listener;
        this.setOnKeyListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_pwd_set);

        Keyboard keyboard = (Keyboard) findViewById(R.id.keyboard);
        keyboard.setWindow(getWindow());

        text1 = (PinCodeEditText) findViewById(R.id.text1);
        text2 = (PinCodeEditText) findViewById(R.id.text2);

        text1.requestFocus();

        text1.setOnCompleteListener(new PinCodeEditText.OnCompleteListener() {
            @Override
            public void onComplete(PinCodeEditText editText, String value) {
                pwd1 = value;
                text2.requestFocus();
            }
        });

        text2.setOnCompleteListener(new PinCodeEditText.OnCompleteListener() {
            @Override
            public void onComplete(PinCodeEditText editText, String value) {

                // If the second field completes before the first, pwd1 is null and the entries
                // count as different.
                if (value.equals(pwd1)) {
                    listener.onComplete(pwd1);
                    SetPwdDialog.this.dismiss();
                } else {

                    // Both fields are cleared so the whole entry starts over from the first field.
                    text1.setValue("");
                    text2.setValue("");
                    text1.requestFocus();
                    Toast.makeText(getContext(), getContext().getString(R.string.pwd_not_same), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Utils.setTypeface(this, R.id.label1, App.getRegularTypeface());
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
        boolean b1 = event.getAction() == KeyEvent.ACTION_UP;
        boolean b2 = i == KeyEvent.KEYCODE_BACK;
        if (b1 & b2) {
            listener.onCancel();
        }
        // Returning false leaves the back press to the default handling, so the dialog still
        // closes after onCancel.
        return false;
    }

    public interface Listener {

        void onComplete(String code);
        void onCancel();
    }
}
