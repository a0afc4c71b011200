/*
 * Shows an action panel for one income entry and reports the user's choice as an integer action
 * code plus the income id. The constructor inflates the layout and registers this dialog as click
 * listener on six buttons. It configures the hide/restore button from the income's hidden status
 * and fills the icon, name and currency. It loads the owner's photo and name off the main thread.
 * Unlike the credit panel, every button reports through the single onAction method, including the
 * create-transaction button via REQ_IN_TRAN.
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
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeActionDialog extends DialogEx implements View.OnClickListener {

    /**
     * Codes sent to Callback.onAction. Values 1–6 match the credit dialog, and 7 is added for the
     * create-transaction button.
     */
    public static final int EDIT = 1;
    public static final int OPEN_REPORT = 2;
    public static final int DELETE = 3;
    public static final int HIDE = 4;
    public static final int VISIBLE = 5;
    public static final int RESTORE = 6;
    public static final int REQ_IN_TRAN = 7;

    // Parents
    private MainContentController controller;
    private Income income;
    private Callback listener;

    /**
     * The field default is overwritten in the constructor by the anim_duration_default integer
     * resource.
     */
    private int closeDuration = 300;
    /**
     * Remains 0 if income is null or its hidden status hits none of the switch cases.
     */
    private int hideRestoreAction = 0;

    private ImageView incomeIcon;
    private ImageView ownerPhoto;
    private TextView incomeName, ownerName, currency;
    private ActionPanelBtn btnHideRestore, btnEdit, btnDelete, btnOpenReport, btnAdjustPlan, btnCreateTran;

    public IncomeActionDialog(@NonNull Context context,
                               MainContentController contentController, Income income, Callback listener) {
        super(context, R.style.BaseDialogTheme);

        // Loaded first so all click handlers below use the resource-defined delay.
        closeDuration = context.getResources().getInteger(R.integer.anim_duration_default);

        this.controller = contentController;
        this.income = income;
        this.listener = listener;

        setContentView(R.layout.dialog_action_income);
        incomeIcon = (ImageView) findViewById(R.id.income_icon);
        ownerPhoto = (ImageView) findViewById(R.id.owner_photo);
        // The income name is shown in the view with id account_name.
        incomeName = (TextView) findViewById(R.id.account_name);
        ownerName = (TextView) findViewById(R.id.owner_name);
        currency = (TextView) findViewById(R.id.currency);

        btnHideRestore = (ActionPanelBtn) findViewById(R.id.btn_hide_restore);
        btnEdit = (ActionPanelBtn) findViewById(R.id.btn_edit);
        btnDelete = (ActionPanelBtn) findViewById(R.id.btn_delete);
        btnOpenReport = (ActionPanelBtn) findViewById(R.id.btn_open_report);
        btnAdjustPlan = (ActionPanelBtn) findViewById(R.id.btn_adjust_plan);
        btnCreateTran = (ActionPanelBtn) findViewById(R.id.btn_create_transact);

        btnHideRestore.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnOpenReport.setOnClickListener(this);
        btnAdjustPlan.setOnClickListener(this);
        btnCreateTran.setOnClickListener(this);

        Typeface typeface = App.getRegularTypeface();
        incomeName.setTypeface(typeface);
        ownerName.setTypeface(typeface);
        currency.setTypeface(typeface);

        if (income != null) {

            // Статус отображения
            final String hiddenStatus = income.getHiddenStatus();
            // A null status would throw NullPointerException in this String switch. For example,
            // "" shows the hide icon and stores HIDE (4).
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
                // Disables edit, delete, adjust plan and create transaction. Hide/restore and open
                // report stay clickable.
                case "D":
                    btnHideRestore.setImageResource(R.drawable.ic_action_restore); // Восстановить
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_restore));
                    hideRestoreAction = RESTORE;
                    btnEdit.setEnabled(false);
                    btnDelete.setEnabled(false);
                    btnAdjustPlan.setEnabled(false);
                    btnCreateTran.setEnabled(false);
                    break;
            }

            // An icon id or currency id that the helpers cannot resolve fails here, during
            // construction.
            incomeIcon.setImageResource(IncomeHelper.getInstance().getIconById(income.getIconId()).getResId());
            incomeName.setText(income.getDisplayName());
            currency.setText(Currency.get(income.getCurId()).getIso_code());

            // Задать фото и имя владельцу
            controller.getPerson(income.getOwnerId()).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SuccessSubscriber<Person>(OnErrorAction.Abort) {
                @Override
                public void onSuccess(Person data) {
                    // observeOn moves this callback to the main thread, so updating the views here
                    // is allowed.
                    ownerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(data.getPhotoUri()));
                    ownerName.setText(data.getName());
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // All branches pass the listener call to btnClick and dismissAndPost together with
        // closeDuration, and report the income id.
        switch (view.getId()) {
            case R.id.btn_hide_restore:
                btnClick(() -> dismissAndPost(() -> listener.onAction(hideRestoreAction, income.getId()), closeDuration));
                break;
            // Adjust plan has no code of its own. It falls through and reports EDIT, so the
            // listener cannot tell the two buttons apart.
            case R.id.btn_edit:
            case R.id.btn_adjust_plan:
                btnClick(() -> dismissAndPost(() -> listener.onAction(EDIT, income.getId()), closeDuration));
                break;
            case R.id.btn_delete:
                btnClick(() -> dismissAndPost(() -> listener.onAction(DELETE, income.getId()), closeDuration));
                break;
            case R.id.btn_open_report:
                btnClick(() -> dismissAndPost(() -> listener.onAction(OPEN_REPORT, income.getId()), closeDuration));
                break;
            // Reported as REQ_IN_TRAN (7) through onAction, not through a separate transaction
            // method.
            case R.id.btn_create_transact:
                btnClick(() -> dismissAndPost(() -> listener.onAction(REQ_IN_TRAN, income.getId()), closeDuration));
                break;
        }
    }


    /**
     * One method covers every action, so implementers switch on the action code, including
     * REQ_IN_TRAN and a possible 0 from hide/restore.
     */
    public static interface Callback {
        void onAction(int action, UUID incomeId);
    }
}
