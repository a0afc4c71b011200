/*
 * Presents a subscription purchase prompt and reports the user's choice through Callback. OK calls
 * onBuy and cancel calls onBuyCancel, each followed by dismissal. Opening the dialog and each
 * choice are recorded through App.sendUserActionLog, with fixed category and action strings and
 * two empty trailing arguments.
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

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class PaymentBuySubsDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    public interface Callback {
        void onBuy();
        void onBuyCancel();
    }

    private View window;
    private Callback callback;

    /**
     * The callback is stored without checks and is invoked by either button, so it must be
     * non-null before a button is pressed.
     */
    public PaymentBuySubsDialog(@NonNull Context context, Callback callback) {
        super(context, R.style.AlertDialogTheme);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_buy_subscription);

        window = findViewById(R.id.window);
        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);

        setOnKeyListener(this);

        Typeface tf = App.getMediumTypeface();
        ok.setTypeface(tf);
        Utils.setTypeface(this, R.id.text1, tf);
        tf = App.getRegularTypeface();
        cancel.setTypeface(tf);
        Utils.setTypeface(this, R.id.text2, tf);

        // Logs that the purchase dialog was displayed. This runs in onCreate, which happens once
        // per dialog instance rather than on every show.
        App.getInstance().sendUserActionLog("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430",
                "\u0414\u0438\u0430\u043b\u043e\u0433 \u043f\u043e\u043a\u0443\u043f\u043a\u0438", "", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                UI.btnClick(() -> {
                    // Logging happens before the callback, so the event is recorded even if onBuy
                    // throws.
                    App.getInstance().sendUserActionLog("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430",
                            "\u041f\u043e\u043a\u0443\u043f\u043a\u0430", "", "");
                    callback.onBuy();
                    dismiss();
                });
                break;
            case R.id.btn_cancel:
                UI.btnClick(() -> {
                    App.getInstance().sendUserActionLog("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430",
                            "\u041e\u0442\u043a\u0430\u0437", "", "");
                    callback.onBuyCancel();
                    dismiss();
                });
                break;

        }
    }

    /**
     * Returning false leaves every key, back included, to default handling. With default
     * cancelable settings, back closes the dialog without either callback firing.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
