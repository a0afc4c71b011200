/*
 * Shows a promotional message offering a fixed trial of 30 days. When OK is pressed, it passes
 * that count to Callback.onSuccess and dismisses. The count lives in one final field, so the
 * displayed text and the value reported to the callback always match.
 */
package com.meldeza.pf.dialogs.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class PaymentTrialFBDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    public interface Callback {
        void onSuccess(int days);
    }

    private final int days = 30;
    private Callback callback;

    public PaymentTrialFBDialog(@NonNull Context context, Callback callback) {
        super(context, R.style.AlertDialogTheme);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_trial_fb);

        TextView text1 = (TextView) findViewById(R.id.text1);
        // days is converted to a String before formatting, so the message is formatted with the
        // text "30".
        String text = getContext().getString(R.string.payment_promo_post_fb_message, String.valueOf(days));
        text1.setText(text);

        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);

        setOnKeyListener(this);

        Typeface tf = App.getMediumTypeface();
        ok.setTypeface(tf);
        Utils.setTypeface(this, R.id.text, tf);
        tf = App.getRegularTypeface();
        text1.setTypeface(tf);
        Utils.setTypeface(this, R.id.text2, tf);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                UI.btnClick(() -> {
                    callback.onSuccess(days);
                    dismiss();
                });
                break;
        }
    }

    /**
     * Returning false lets back reach the default handler, which can close the dialog without
     * calling onSuccess.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
