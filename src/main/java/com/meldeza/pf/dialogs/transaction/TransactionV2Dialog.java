/*
 * Edits the date and comment of a cost transaction in a dialog with its own toolbar and an
 * on-screen keyboard, then saves it through the controller. The constructor keeps the object
 * returned by transaction.clone() and prepares the toolbar style. onCreate binds views and
 * listeners and loads a TransactionModel on a new thread, then shows its date on the main thread.
 * Date changes come from the date row, the keyboard's date keys or the date picker, and each one
 * updates the transaction and redraws dateView through cfDateView. The complete button adds or
 * updates the transaction and closes the dialog.
 */
package com.meldeza.pf.dialogs.transaction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.models.main.TransactionModel;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.inputs.OnPressKeyListener;

import java.text.DateFormat;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TransactionV2Dialog extends DialogEx implements View.OnClickListener, OnPressKeyListener {

    private Transaction transaction;
    private TransactionModule tranModule;
    private MainContentController controller;
    private TextView dateView;
    private ToolbarConfig toolbarConfig;

    public TransactionV2Dialog(@NonNull Context context, MainContentController controller, Transaction transaction) {
        super(context, R.style.BaseDialogTheme);
        // All edits in this dialog go to the object returned by clone(), and that object is what
        // save passes to the controller.
        this.transaction = transaction.clone();
        this.controller = controller;
        tranModule = new TransactionModule(controller);

        // Status bar, background and divider share one color; the toolbar gets a back icon as its
        // nav button and the cost string as its left label.
        toolbarConfig = new ToolbarConfig();
        toolbarConfig.setStatusBarColor(context.getResources().getColor(R.color.transaction_statusbar));
        toolbarConfig.setBackgroundColor(context.getResources().getColor(R.color.transaction_statusbar));
        toolbarConfig.setDividerColor(context.getResources().getColor(R.color.transaction_statusbar));
        toolbarConfig.setTextColor(context.getResources().getColor(R.color.transaction_statusbar_text_color));
        toolbarConfig.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_white));
        toolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.cost)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_transaction_v2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        dateView = (TextView) findViewById(R.id.date);

        Keyboard keyboard;

        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(toolbarConfig);

        keyboard = (Keyboard) findViewById(R.id.keyboard);
        keyboard.setWindow(getWindow());
        keyboard.addOnPressKeyListener(this);

        View btnComplete = findViewById(R.id.btn_complete);
        findViewById(R.id.date_layout).setOnClickListener(this);
        btnComplete.setOnClickListener(this);

        Utils.setTypeface(this, R.id.btn_complete_label, App.getMediumTypeface());

        Typeface norm = App.getRegularTypeface();
        dateView.setTypeface(norm);
        Utils.setTypeface(this, R.id.date_label, norm);

        // The model is loaded on a new thread and delivered on the main thread, because initView
        // writes to views.
        rxSubscribe(tranModule.getTransactionViewData(transaction)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<TransactionModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(TransactionModel model) {
                        initView(model);
                    }
                }));
    }

    private void initView(TransactionModel model) {
        // Only the date of the loaded model is shown, and it is read from the model's transaction
        // rather than the dialog's field.
        cfDateView(model.getTransaction().getDate());
    }

    private void updTransactionComment() {
        // The comment dialog opens with the current comment, and its result is written back to the
        // transaction through the lambda.
        final CommentDialog commentDialog = new CommentDialog(getContext(), transaction.getComment(), s -> transaction.setComment(s));
        commentDialog.show();
    }

    private void cfDateView(Date date) {
        Context context = getContext();
        // Today and yesterday get their own strings; any other date is formatted in medium style
        // for the default locale from its millisecond value.
        if (date.equals(Date.today())) {
            dateView.setText(context.getString(R.string.today));
        } else if (date.equals(Date.yesterday())) {
            dateView.setText(context.getString(R.string.yesterday));
        } else {
            dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date.getTimeInMillis()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_complete:
                // Saving happens only when both checks pass; save also dismisses the dialog.
                if (isReadyToSave() && isTransactionCorrect()) {
                    save();
                }
                break;
            case R.id.date_layout: {
                openDatePickerDialog();
                break;
            }
        }
    }

    private boolean isTransactionCorrect() {
        return true;
    }

    private boolean isReadyToSave() {
        return true;
    }

    private void openDatePickerDialog() {
        Context context = getContext();
        Date currentDate = transaction.getDate();
        // The picker opens at the transaction's current date, and a chosen date updates both the
        // transaction and the label, so the two stay in step.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, context.getString(R.string.transaction_date), currentDate, date -> {
            transaction.setDate(date);
            cfDateView(date);
        });
        datePickerDialog.show();
    }

    @Override
    public void onPressKey(int key) {
        // Key codes not listed here are ignored.
        switch (key) {
            // today
            case -11: {
                Date date = Date.today();
                transaction.setDate(date);
                cfDateView(date);
                break;
            }
            // yesterday
            case -12: {
                Date date = Date.yesterday();
                transaction.setDate(date);
                cfDateView(date);
                break;
            }
            // pick a date
            case -10: {
                // The keyboard opens the picker through UI.btnClick, while the date row's click
                // calls it directly.
                UI.btnClick(() -> openDatePickerDialog());
                break;
            }
            // comment
            case -20: {
                updTransactionComment();
                break;
            }
        }
    }

    private void save() {
        // A null id means a new transaction, which is added; otherwise it is updated. The dialog
        // closes in either case.
        if (transaction.getId() == null) {
            controller.addTransaction(transaction);
        } else {
            controller.updTransaction(transaction);
        }
        dismiss();
    }

}
