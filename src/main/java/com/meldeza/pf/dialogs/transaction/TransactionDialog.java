/*
 * Hosts a TransactionView in a dialog and connects it to the toolbar, the window and a save
 * callback that stores the transaction through the controller. The view is built in the
 * constructor, attached to the layout in onCreate and opened once the dialog has user focus. Back
 * presses go to the view first, and the dialog dismisses itself when the view's close animation
 * ends.
 */
package com.meldeza.pf.dialogs.transaction;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.workplace.transaction.TransactionView;
import com.meldeza.pf.ui.workplace.transaction.TransactionViewCallback;

public class TransactionDialog extends DialogEx implements FragmentView.Listener {

    private TransactionView transactionView;
    private TransactionDialog me = this;
    private MainContentController controller;
    private Transaction transaction;
    private Toolbar toolbar;

    public TransactionDialog(@NonNull Context context, MainContentController controller, Transaction transaction) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.transaction = transaction;
        this.controller = controller;

        // A transaction without an id is treated as new and added; one with an id is updated. The
        // parameter shadows the field, so what gets stored is the object the view passes back.
        transactionView = new TransactionView(context, transaction, controller, new TransactionViewCallback() {
            @Override
            public void onSave(Transaction transaction) {
                if (transaction.getId() == null) {
                    me.controller.addTransaction(transaction);
                } else {
                    me.controller.updTransaction(transaction);
                }
            }
        });
        // Registers this dialog for the view's open and close events, which drive the toolbar
        // change and dismissal.
        transactionView.setListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_transaction_v1);
        ViewGroup ll = (ViewGroup) findViewById(R.id.content);
        ll.addView(transactionView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        // The toolbar and window are handed over here because the toolbar only exists after
        // setContentView.
        transactionView.setToolbar(toolbar);
        transactionView.setWindow(getWindow());

        toolbar.config(ToolbarConfigFactory.get(getContext(), ToolbarStyle.TRANSPARENT));
    }

    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();
        transactionView.open();
    }

    @Override
    public void onBackPressed() {
        // goBack reports whether the view consumed the press; the dialog's default back handling
        // runs only when it did not.
        boolean processed = transactionView.goBack();
        if (!processed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStartClose(FragmentView fragmentView, long duration) {
        if (toolbar == null) {
            App.Trace("WorkplaceView.onStartClose toolbar is null");
        }
        // Moves the toolbar to the transparent style over the same duration as the view's close.
        toolbar.config(ToolbarConfigFactory.get(getContext(), ToolbarStyle.TRANSPARENT), duration);
    }

    @Override
    public void onEndClose(FragmentView fragmentView) {
        // Dismissal waits for the end of the close, so the view can finish closing before the
        // dialog goes away.
        dismiss();
    }

    @Override
    public void onEndOpen(FragmentView fragmentView) {

    }

    @Override
    public void onStartOpen(FragmentView fragmentView, long duration) {

    }
}
