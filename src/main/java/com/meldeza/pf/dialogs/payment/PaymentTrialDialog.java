/*
 * Informs the user about a trial period whose length comes from an integer resource, formatted
 * into the payment_trial_text string. The OK button is the only way out, because the key listener
 * consumes every key event and back and other keys do nothing.
 */
package com.meldeza.pf.dialogs.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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

public class PaymentTrialDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    private View window;

    public PaymentTrialDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_trial_period);

        window = findViewById(R.id.window);
        TextView text = (TextView) findViewById(R.id.text);

        Resources res = getContext().getResources();
        // The period is passed as an int format argument. For example, a resource value of 14
        // yields the string with 14 substituted at its placeholder.
        int period = res.getInteger(R.integer.subscription_trial_period);
        String s = getContext().getString(R.string.payment_trial_text, period);
        text.setText(s);

        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);

        setOnKeyListener(this);

        // The formatted prompt shares the medium typeface with the button and text1. Only text2
        // gets the regular one.
        Typeface tf = App.getMediumTypeface();
        ok.setTypeface(tf);
        text.setTypeface(tf);
        Utils.setTypeface(this, R.id.text1, tf);
        Utils.setTypeface(this, R.id.text2, App.getRegularTypeface());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                UI.btnClick(() -> dismiss());
                break;
        }
    }

    /**
     * Returning true marks each key as handled, which blocks the default back-key dismissal.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
