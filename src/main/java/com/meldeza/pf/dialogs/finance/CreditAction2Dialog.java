/*
 * Shows a bottom action panel for one credit and reports the chosen action back through a
 * Callback. The constructor inflates the layout and wires all six buttons to this dialog as click
 * listener. It then sets the hide/restore button from the credit's hidden status and fills the
 * icon, name and currency. It also loads the owner's photo and name asynchronously. On a click,
 * onClick hands the listener call, with the credit's id or the credit itself, to btnClick and
 * dismissAndPost along with closeDuration.
 */
package com.meldeza.pf.dialogs.finance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreditAction2Dialog extends DialogEx implements View.OnClickListener {

    /**
     * Action codes passed to Callback.onAction. Only HIDE, VISIBLE and RESTORE are picked at
     * runtime, through hideRestoreAction.
     */
    public static final int EDIT = 1;
    public static final int OPEN_REPORT = 2;
    public static final int DELETE = 3;
    public static final int HIDE = 4;
    public static final int VISIBLE = 5;
    public static final int RESTORE = 6;

    // Parents
    private MainContentController controller;
    private Credit credit;
    private Callback listener;

    /**
     * The 300 is only an initial value, because the constructor always replaces it with the
     * anim_duration_default resource.
     */
    private int closeDuration = 300;
    /**
     * Stays 0 when credit is null or its hidden status matches none of the three cases, so the
     * hide/restore button would then send action 0.
     */
    private int hideRestoreAction = 0;

    private ImageView creditIcon;
    private ImageView ownerPhoto;
    private TextView creditName, ownerName, currency;
    private ActionPanelBtn btnHideRestore, btnEdit, btnDelete, btnOpenReport,
            btnCreateTranIn, btnCreateTranOut;

    public CreditAction2Dialog(@NonNull Context context,
                              MainContentController contentController, Credit credit, Callback listener) {
        super(context, R.style.BaseDialogTheme);

        // Read before any view work so every click handler shares the same delay value.
        closeDuration = context.getResources().getInteger(R.integer.anim_duration_default);

        this.controller = contentController;
        this.credit = credit;
        this.listener = listener;

        setContentView(R.layout.dialog_action_credit2);
        creditIcon = (ImageView) findViewById(R.id.credit_icon);
        ownerPhoto = (ImageView) findViewById(R.id.owner_photo);
        creditName = (TextView) findViewById(R.id.credit_name);
        ownerName = (TextView) findViewById(R.id.owner_name);
        currency = (TextView) findViewById(R.id.currency);

        btnHideRestore = (ActionPanelBtn) findViewById(R.id.btn_hide_restore);
        btnEdit = (ActionPanelBtn) findViewById(R.id.btn_edit);
        btnDelete = (ActionPanelBtn) findViewById(R.id.btn_delete);
        btnOpenReport = (ActionPanelBtn) findViewById(R.id.btn_open_report);
        btnCreateTranIn = (ActionPanelBtn) findViewById(R.id.btn_create_transact_in);
        btnCreateTranOut = (ActionPanelBtn) findViewById(R.id.btn_create_transact_out);

        btnHideRestore.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnOpenReport.setOnClickListener(this);
        btnCreateTranIn.setOnClickListener(this);
        btnCreateTranOut.setOnClickListener(this);

        Typeface typeface = App.getRegularTypeface();
        creditName.setTypeface(typeface);
        ownerName.setTypeface(typeface);
        currency.setTypeface(typeface);

        // With a null credit the views keep their layout defaults and no owner lookup is started.
        if (credit != null) {

            // Статус отображения
            final String hiddenStatus = credit.getHiddenStatus();
            // getHiddenStatus must not return null here, since a switch on a null String throws
            // NullPointerException. For example, "X" shows the visible icon and sets
            // hideRestoreAction to VISIBLE (5).
            switch (hiddenStatus) {
                case "":
                    btnHideRestore.setImageResource(R.drawable.ic_action_hide); // Скрыть
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_hide));
                    hideRestoreAction = HIDE;
                    break;
                case "X":
                    btnHideRestore.setImageResource(R.drawable.ic_action_visible); // Показать
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_visible));
                    hideRestoreAction = VISIBLE;
                    break;
                // Only this status disables the edit, delete and both create-transaction buttons,
                // leaving hide/restore and open report usable.
                case "D":
                    btnHideRestore.setImageResource(R.drawable.ic_action_restore); // Восстановить
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_restore));
                    hideRestoreAction = RESTORE;
                    btnEdit.setEnabled(false);
                    btnDelete.setEnabled(false);
                    btnCreateTranIn.setEnabled(false);
                    btnCreateTranOut.setEnabled(false);
                    break;
            }

            // Icon and currency are looked up by id, so an id unknown to CreditHelper or Currency
            // surfaces here while the dialog is being built.
            creditIcon.setImageResource(CreditHelper.getInstance().getIconById(credit.getIconId()).getResId());
            creditName.setText(credit.getDisplayName());
            currency.setText(Currency.get(credit.getCurId()).getIso_code());

            // Задать фото и имя владельцу
            controller.getPerson(credit.getOwnerId()).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SuccessSubscriber<Person>(OnErrorAction.Abort) {
                @Override
                public void onSuccess(Person data) {
                    // Runs on the Android main thread because of observeOn, which lets it touch
                    // the views even though the person lookup was subscribed on a new thread.
                    ownerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(data.getPhotoUri()));
                    ownerName.setText(data.getName());
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch hands the listener call to btnClick and dismissAndPost rather than calling
        // it directly. The call passes closeDuration along with it.
        switch (view.getId()) {
            case R.id.btn_hide_restore:
                // hideRestoreAction is read when the posted call runs, so it carries whatever the
                // constructor set from the hidden status.
                btnClick(() -> dismissAndPost(() -> listener.onAction(hideRestoreAction, credit.getId()), closeDuration));
                break;
            case R.id.btn_edit:
                btnClick(() -> dismissAndPost(() -> listener.onAction(EDIT, credit.getId()), closeDuration));
                break;
            case R.id.btn_delete:
                btnClick(() -> dismissAndPost(() -> listener.onAction(DELETE, credit.getId()), closeDuration));
                break;
            case R.id.btn_open_report:
                btnClick(() -> dismissAndPost(() -> listener.onAction(OPEN_REPORT, credit.getId()), closeDuration));
                break;
            case R.id.btn_create_transact_in:
                // 2 - incoming transaction
                btnClick(() -> dismissAndPost(() -> listener.onReqCreateTran(credit, 2), closeDuration));
                break;
            case R.id.btn_create_transact_out:
                // 1 - outgoing transaction
                btnClick(() -> dismissAndPost(() -> listener.onReqCreateTran(credit, 1), closeDuration));
                break;
        }
    }


    /**
     * Implemented by the screen that opened the dialog. It receives either a generic action code
     * with the credit id, or a request to create a transaction.
     */
    public static interface Callback {

        /**
         * action is one of EDIT, OPEN_REPORT, DELETE, HIDE, VISIBLE or RESTORE, or 0 as noted for
         * hideRestoreAction.
         */
        void onAction(int action, UUID creditId);

        /**
         * tranTypeId is 2 from the incoming-transaction button and 1 from the outgoing one. The
         * full Credit object is passed instead of its id.
         */
        void onReqCreateTran(Credit credit, int tranTypeId);

    }
}
