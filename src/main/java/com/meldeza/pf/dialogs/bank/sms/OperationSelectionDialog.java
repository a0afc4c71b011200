/*
 * Dialog that offers a choice of operation for one bank SMS entry and reports the chosen operation
 * code back to the caller. onCreate makes this dialog the click listener of seven buttons. onClick
 * turns the pressed button into a numeric code and hands a close action to UI.btnClick. close
 * slides the button panel out, and when the animation ends it dismisses the dialog and calls the
 * listener with the stored entry and code.
 */
package com.meldeza.pf.dialogs.bank.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.dialogs.abs.DialogEx;

/**
 * Holds the entry and listener given at construction. The listener is called without a null check,
 * so one must be supplied.
 */
public class OperationSelectionDialog extends DialogEx implements View.OnClickListener {
    private BankSmsEntry smsEntry;
    private OnBtnClickListener onBtnClickListener;

    public OperationSelectionDialog(@NonNull Context context, BankSmsEntry smsEntry,
                                    OnBtnClickListener onBtnClickListener) {
        super(context, R.style.BaseDialogTheme);
        this.smsEntry = smsEntry;
        this.onBtnClickListener = onBtnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bank_operation_select);

        Typeface regularTF = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.label1, regularTF);
        Utils.setTypeface(this, R.id.label2, regularTF);
        Utils.setTypeface(this, R.id.label3, regularTF);
        Utils.setTypeface(this, R.id.label4, regularTF);
        Utils.setTypeface(this, R.id.label5, regularTF);
        Utils.setTypeface(this, R.id.label6, regularTF);
        Utils.setTypeface(this, R.id.label7, regularTF);

        findViewById(R.id.btn_expense).setOnClickListener(this);
        findViewById(R.id.btn_account_in).setOnClickListener(this);
        findViewById(R.id.btn_account_out).setOnClickListener(this);
        findViewById(R.id.btn_multi_expense).setOnClickListener(this);
        findViewById(R.id.btn_income).setOnClickListener(this);

        findViewById(R.id.btn_expense_back).setOnClickListener(this);
        findViewById(R.id.btn_pay_credit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button maps to the operation code passed to the listener
        Runnable runnable;
        // The codes in use are 1, 2, 4, 5, 6, 7 and 8; for example btn_income yields 2 and
        // btn_pay_credit yields 4. Any other view id returns without calling UI.btnClick, so
        // nothing closes.
        switch (v.getId()) {
            case R.id.btn_expense:
                runnable = () -> close(1);
                break;
            case R.id.btn_account_in:
                runnable = () -> close(5);
                break;
            case R.id.btn_account_out:
                runnable = () -> close(6);
                break;
            case R.id.btn_multi_expense:
                runnable = () -> close(7);
                break;
            case R.id.btn_income:
                runnable = () -> close(2);
                break;
            case R.id.btn_expense_back:
                runnable = () -> close(8);
                break;
            case R.id.btn_pay_credit:
                runnable = () -> close(4);
                break;
            default:
                return;
        }
        UI.btnClick(runnable);
    }

    private void close(int actionId) {
        View btnContent = findViewById(R.id.btn_layout);
        // Animates the panel's Y from its current position down by its own height. A panel at Y
        // 600 with height 400 moves to 1000, which is where its bottom edge used to be.
        ObjectAnimator animator = ObjectAnimator.ofFloat(btnContent, View.Y,
                btnContent.getY(), btnContent.getY() + btnContent.getHeight());
        animator.setDuration(250);
        // With a factor of 1.5 the accelerate interpolator starts slowly and speeds up, so most of
        // the movement happens late in the 250 ms.
        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The dialog is dismissed before the listener runs, so the listener is called only
                // after the window has closed.
                dismiss();
                onBtnClickListener.onClick(smsEntry, actionId);
            }
        });
        animator.start();
    }


    /**
     * Receives the entry passed at construction and the operation code chosen in onClick.
     */
    public interface OnBtnClickListener {
        void onClick(BankSmsEntry entry, int actionId);
    }
}
