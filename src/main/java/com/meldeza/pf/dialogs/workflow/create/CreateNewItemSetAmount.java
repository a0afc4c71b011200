/*
 * Lets the user type an amount on a custom keyboard and pick a currency, then hands both to a
 * listener when the complete button is pressed. The three constructors chain into the last one,
 * which inflates the layout and wires up the keyboard, the amount field and the currency label.
 * curId is shared by setItemCurrency and the currency picker, so whichever of the two ran last
 * decides the id passed to onComplete. If neither has run, curId is still 0 when the amount is
 * reported.
 */
package com.meldeza.pf.dialogs.workflow.create;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.dialogs.CurrencySelectionDialog;
import com.meldeza.pf.dialogs.SimpleListDialog;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.CalcNumText;

import java.math.BigDecimal;

public class CreateNewItemSetAmount extends FrameLayout implements View.OnClickListener {
    /**
     * Currency id reported to the callback. It is set by setItemCurrency or by the picker dialog,
     * and stays 0 until one of them runs.
     */
    private int curId;

    private Keyboard keyboard;
    private CalcNumText itemAmount;
    private TextView currency;

    private Callback callback;

    public CreateNewItemSetAmount(@NonNull Context context) {
        this(context, null);
    }

    public CreateNewItemSetAmount(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateNewItemSetAmount(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated into this view before the findViewById calls below, because
        // they search its inflated children.
        inflate(context, R.layout.widget_create_new_finance_item_set_amount, this);

        keyboard = (Keyboard) findViewById(R.id.keyboard);
        currency = (TextView) findViewById(R.id.currency);
        itemAmount = (CalcNumText) findViewById(R.id.item_amount);

        Typeface tf = App.getRegularTypeface();
        currency.setTypeface(tf);
        Utils.setTypeface(this, R.id.label1, tf);
        Utils.setTypeface(this, R.id.label2, tf);
        Utils.setTypeface(this, R.id.btn_complete_label, tf);

        // Both clickable areas use this view as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.currency_layout).setOnClickListener(this);
        findViewById(R.id.btn_complete).setOnClickListener(this);
    }

    public void setWindow(Window window) {
        // Passes the host window on to the keyboard; this view keeps no reference to it.
        keyboard.setWindow(window);
    }

    public void setWidgetLabels(String amount, String point) {
        ((TextView) findViewById(R.id.label1)).setText(amount);
        ((TextView) findViewById(R.id.label2)).setText(point);
    }

    public void setItemCurrency(int curId) {
        this.curId = curId;
        // The label shows the ISO code of the currency looked up by id, not the numeric id.
        currency.setText(Currency.get(curId).getIso_code());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void reqFocusToAmount() {
        itemAmount.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.currency_layout:
                new CurrencySelectionDialog(getContext(), new SimpleListDialog.DialogListener<Currency>() {
                    @Override
                    public void onItemSelected(Currency curr) {
                        // Picking a currency only changes curId and the label; the callback does
                        // not fire until the complete button is pressed.
                        curId = curr.getId();
                        currency.setText(Currency.get(curId).getIso_code());
                    }

                    @Override
                    public void onCreateItem(String name) {
                    }
                }).show();
                break;
            case R.id.btn_complete:
                // Only a completed amount is reported. Otherwise a short toast asks the user to
                // check the amount and nothing else changes.
                if (itemAmount.isCompleted()) {
                    // With no callback set, a valid amount is dropped silently.
                    if (callback != null) callback.onComplete(curId, itemAmount.getValue());
                } else {
                    Toast.makeText(getContext(), R.string.verify_amount, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Receives the chosen currency id and the entered amount as a BigDecimal.
     */
    public interface Callback {
        void onComplete(int currency_id, BigDecimal amount);
    }

}
