/*
 * Shows one account's icon, name, currency, balance and owner, and offers actions on it. Most
 * buttons go through dismissAndPost, which is given a callback that reports an action constant and
 * the account id to the Callback, and the closeDuration delay. The balance correction is handled
 * here instead: it sends an AccountEditToken to the MainContentController. The hide/restore
 * button's look and action follow the account's hidden status, and status "D" disables the editing
 * buttons. The owner's name and photo arrive asynchronously after construction.
 */
package com.meldeza.pf.dialogs.finance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.AbsNumText;

import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountActionDialog extends DialogEx implements View.OnClickListener {
    /**
     * Action codes passed to Callback.onAction. HIDE, VISIBLE and RESTORE come from the hidden
     * status; the others each belong to their own button.
     */
    public static final int EDIT = 1;
    public static final int OPEN_REPORT = 2;
    public static final int DELETE = 3;
    public static final int HIDE = 4;
    public static final int VISIBLE = 5;
    public static final int RESTORE = 6;
    public static final int REQ_IN_TRAN = 7;

    private Callback listener;
    private Account account;
    private MainContentController controller;
    /**
     * Holds HIDE, VISIBLE or RESTORE, set from the hidden status. It stays 0 for a null account or
     * a status other than "", "X" or "D", and the hide/restore button then reports that 0.
     */
    private int hideRestoreAction = 0;

    private ImageView accountIcon;
    private ImageView ownerPhoto;
    private TextView accountName;
    private TextView ownerName;
    private TextView currency;
    private AbsNumText balance;
    private ActionPanelBtn btnHideRestore;
    private ActionPanelBtn btnEdit;
    private ActionPanelBtn btnDelete;
    private ActionPanelBtn btnOpenReport;
    private ActionPanelBtn btnCorrectBalance;
    private ActionPanelBtn btnCreateTran;
    private Keyboard keyboard;
    private View correctBalanceLayout;
    /**
     * Delay passed to dismissAndPost with each callback. The 300 default is replaced in the
     * constructor by the anim_duration_default resource.
     */
    private int closeDuration = 300;

    public AccountActionDialog(@NonNull Context context, MainContentController controller,
                               Account account, Callback listener) {
        super(context, R.style.BaseDialogTheme);
        Resources r = context.getResources();
        closeDuration = r.getInteger(R.integer.anim_duration_default);
        this.controller = controller;
        this.account = account;
        this.listener = listener;

        // Content is set in the constructor rather than in onCreate, so every view field is ready
        // as soon as the dialog is built.
        setContentView(R.layout.dialog_action_account);
        keyboard = (Keyboard) findViewById(R.id.keyboard);
        keyboard.setWindow(getWindow());
        correctBalanceLayout = findViewById(R.id.balance_correction_layout);

        accountIcon = (ImageView) findViewById(R.id.account_icon);
        ownerPhoto = (ImageView) findViewById(R.id.owner_photo);
        accountName = (TextView) findViewById(R.id.account_name);
        ownerName = (TextView) findViewById(R.id.owner_name);
        currency = (TextView) findViewById(R.id.currency);
        balance = (AbsNumText) findViewById(R.id.balance);
        btnHideRestore = (ActionPanelBtn) findViewById(R.id.btn_hide_restore);
        btnEdit = (ActionPanelBtn) findViewById(R.id.btn_edit);
        btnDelete = (ActionPanelBtn) findViewById(R.id.btn_delete);
        btnOpenReport = (ActionPanelBtn) findViewById(R.id.btn_open_report);
        btnCorrectBalance = (ActionPanelBtn) findViewById(R.id.btn_correct_balance);
        btnCreateTran = (ActionPanelBtn) findViewById(R.id.btn_create_transact);

        btnHideRestore.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnOpenReport.setOnClickListener(this);
        btnCorrectBalance.setOnClickListener(this);
        btnCreateTran.setOnClickListener(this);
        findViewById(R.id.btn_complete).setOnClickListener(this);
        Utils.setTypeface(this, R.id.btn_complete_label, App.getMediumTypeface());
        Typeface typefaceRegular = App.getRegularTypeface();
        accountName.setTypeface(typefaceRegular);
        ownerName.setTypeface(typefaceRegular);
        currency.setTypeface(typefaceRegular);
        Utils.setTypeface(this, R.id.balance_label, typefaceRegular);
        // With a null account the views keep their layout defaults and no owner lookup starts.
        if (account != null) {
            switch (account.getHiddenStatus()) {
                case "":
                    btnHideRestore.setImageResource(R.drawable.ic_action_hide);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_hide));
                    hideRestoreAction = HIDE;
                    break;
                case "X":
                    btnHideRestore.setImageResource(R.drawable.ic_action_visible);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_visible));
                    hideRestoreAction = VISIBLE;
                    break;
                // Status "D" offers restore and disables edit, delete, balance correction and
                // transaction creation. Only hide/restore and the report stay enabled.
                case "D":
                    btnHideRestore.setImageResource(R.drawable.ic_action_restore);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_restore));
                    hideRestoreAction = RESTORE;
                    btnEdit.setEnabled(false);
                    btnDelete.setEnabled(false);
                    btnCorrectBalance.setEnabled(false);
                    btnCreateTran.setEnabled(false);
                    break;
            }
            accountIcon.setImageResource(AccountHelper.getInstance()
                    .getIconById(account.getIconId()).getResId());
            accountName.setText(account.getDisplayName());
            currency.setText(Currency.get(account.getCurId()).getIso_code());
            balance.setValue(account.getCurBalance().getValue(0));
            // The owner is fetched on a new thread and delivered on the Android main thread, where
            // views may be changed.
            controller.getPerson(account.getOwnerId())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    //TODO подумать над OnErrorAction.Abort
                    .subscribe(new SuccessSubscriber<Person>(OnErrorAction.Abort) {
                        @Override public void onSuccess(Person person) {
                            ownerPhoto.setImageBitmap(ImageCache.getInstance()
                                    .getRoundBitmap(person.getPhotoUri()));
                            ownerName.setText(person.getName());
                        }
                    });
        }
    }

    @Override public void onClick(View v) {
        Runnable action = null;
        switch (v.getId()) {
            // Saves the corrected balance only when the balance field reports completed input.
            // Otherwise the tap is ignored and the dialog stays open.
            case R.id.btn_complete:
                action = () -> {
                    if (balance.isCompleted()) {
                        controller.updAccount(new AccountEditToken(account, balance.getValue()));
                        dismiss();
                    }
                };
                break;
            case R.id.btn_hide_restore:
                // The reported code is whichever of HIDE, VISIBLE or RESTORE the constructor
                // chose, with the account's id.
                action = () -> dismissAndPost(() -> listener.onAction(hideRestoreAction, account.getId()), closeDuration);
                break;
            case R.id.btn_create_transact:
                action = () -> dismissAndPost(() -> listener.onAction(REQ_IN_TRAN, account.getId()), closeDuration);
                break;
            case R.id.btn_edit:
                action = () -> dismissAndPost(() -> listener.onAction(EDIT, account.getId()), closeDuration);
                break;
            case R.id.btn_delete:
                action = () -> dismissAndPost(() -> listener.onAction(DELETE, account.getId()), closeDuration);
                break;
            case R.id.btn_open_report:
                action = () -> dismissAndPost(() -> listener.onAction(OPEN_REPORT, account.getId()), closeDuration);
                break;
            case R.id.btn_correct_balance:
                // This action keeps the dialog open. It reveals the correction panel and focuses
                // the balance field; btn_complete later saves the value.
                action = () -> {
                    correctBalanceLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.balance).requestFocus();
                };
        }
        if (action != null) {
            // Each chosen action goes through btnClick; taps on any other id do nothing.
            btnClick(action);
        }
    }

    /**
     * Receives the chosen action code and the id of the account shown.
     */
    public interface Callback {
        void onAction(int actionId, UUID accountId);
    }
}
