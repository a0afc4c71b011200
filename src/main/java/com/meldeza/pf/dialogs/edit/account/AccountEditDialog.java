/*
 * Edits one account in a dialog with back and save toolbar buttons and an edit view chosen by
 * account type. The view reports each change through AccountEditViewCallback, and the dialog
 * writes it into the account object it was given, opening picker or keyboard dialogs where a value
 * must be chosen. The person list, balance and whether the currency may change are loaded off the
 * main thread in onCreate and pushed into the view once ready. save checks owner and name, then
 * passes the account with the edited balance to the controller as an add or an update.
 */
package com.meldeza.pf.dialogs.edit.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.dialogs.BankSelectionDialog;
import com.meldeza.pf.dialogs.CurrencySelectionDialog;
import com.meldeza.pf.dialogs.ElementIconsDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.SimpleListDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.math.BigDecimal;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountEditDialog extends DialogEx implements AccountEditViewCallback {

    /**
     * Balance edited here and sent with the account on save; it is kept apart from the account
     * object and is null until the load finishes.
     */
    private BigDecimal curBalance;
    private AccountEditView editView;
    /**
     * False until the load finds the account has no transactions; while false the currency picker
     * does not open.
     */
    private boolean canChangeCurrency;
    private MainContentController controller;
    private Account account;

    /**
     * Card accounts are recognised by one fixed account type id; a null type id is never a card.
     */
    private boolean isCard(Account account) {
        UUID acctTypeId = account.getAccountTypeId();
        return acctTypeId != null
                && acctTypeId.toString().equals("00000000-0000-0000-0000-000000000002");
    }

    public AccountEditDialog(@NonNull Context context,
                             MainContentController controller, Account account) {
        super(context, R.style.BaseDialogTheme);
        this.controller = controller;
        this.account = account;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_edit_item);

        Context ctx = getContext();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());

        ToolbarConfig tlCfg = ToolbarConfigFactory.get(ctx, ToolbarStyle.DEFAULT);
        // The action strings given to the buttons are what the toolbar listener below switches on,
        // so they must match.
        ToolbarButton backBtn = new ToolbarImageButton(ctx, "Public.ToolbarAction.Back",
                R.drawable.ic_btn_back_regular);
        tlCfg.setNavButton(backBtn);
        tlCfg.addLeftElement(new ToolbarText(ctx, ctx.getString(R.string.account)));
        ToolbarButton confirm = new ToolbarImageButton(ctx, "Public.ToolbarAction.Save",
                R.drawable.ic_btn_complete_regular);
        tlCfg.addRightElement(confirm);
        tlCfg.setToolbarListener(tbb -> {
            switch (tbb.getAction()) {
                case "Public.ToolbarAction.Back":
                    AccountEditDialog.this.dismiss();
                    break;
                case "Public.ToolbarAction.Save":
                    save();
                    break;
            }
        });

        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(tlCfg);

        // No type id selects the custom view, the card id the card view, and any other type the
        // default view.
        editView = (account.getAccountTypeId() == null) ? new CustomEditView(ctx) :
                isCard(account) ? new CardEditView(ctx) : new DefaultEditView(ctx);

        // These two flags are set from the passed account before loading, so the switches show
        // their state at once.
        editView.setIncludeInBalance(account.isIncludeToBalance());
        editView.setShowWithCreditLimit(account.isShowWithCreditLimit());
        editView.setCallback(this);
        container.addView(editView);

        // The model is built on a new thread and its result handled on the main thread, because
        // onSuccess updates views.
        rxSubscribe(new AccountModule(controller).getAccountEditModel(account)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<AccountModule.AccountEditModel>
                        (OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(AccountModule.AccountEditModel editModel) {
                        // This account from the model only configures the view; edits keep going
                        // to the dialog's own account field.
                        Account account = editModel.getAccount();
                        Person owner = editModel.getOwner();
                        curBalance = account.getCurBalance().getValue(0);
                        // An account with transactions keeps its currency.
                        canChangeCurrency = !editModel.hasTransactions();
                        editView.setPersons(editModel.getPersons());
                        // The person panel is enabled only after the person list has arrived.
                        editView.setEnablePersonPanel(true);
                        editView.cfgViewByAccount(account, owner, curBalance);
                    }

                }));
    }

    @Override
    public void onNameChanged(String name) {
        account.setName(name);
    }

    @Override
    public void reqAdjustIcon() {
        // The chosen icon id is stored on the account and its drawable shown in the view.
        ElementIconsDialog dlg = new ElementIconsDialog(getContext(),
                AccountHelper.getInstance().getIconsByGroup(),
                new ElementIconsDialog.DialogListener() {
            @Override
            public void onSelect(int icon) {
                account.setIconId(icon);
                editView.setItemIcon(AccountHelper.getInstance().getIconById(icon).getResId());
            }
        });
        dlg.show();
    }

    @Override
    public void onPersonSelect(Person owner) {
        account.setOwnerId(owner.getId());
        editView.setOwnerPhoto(owner);
    }

    @Override
    public void reqAdjustCurrency() {
        // Does nothing before the load completes or when the account has transactions.
        if (canChangeCurrency) {
            CurrencySelectionDialog dlg = new CurrencySelectionDialog(getContext(),
                    new SimpleListDialog.DialogListener<Currency>() {
                @Override
                public void onItemSelected(Currency item) {
                    account.setCurId(item.getId());
                    editView.setCurrency(item);
                }

                @Override
                public void onCreateItem(String createText) {
                }
            });
            dlg.show();
        }
    }

    @Override
    public void reqAdjustBalance() {
        // The keyboard starts from the edited balance and its result updates only curBalance and
        // the view; the balance reaches the controller through the token built in save.
        KeyboardDialog dlg = new KeyboardDialog(getContext(), curBalance,
                editView.getBalanceLabel(),
                new KeyboardDialog.Callback() {
            @Override
            public void onComplete(BigDecimal value) {
                curBalance = value;
                editView.setBalance(curBalance);
            }
        });
        dlg.show();
    }

    @Override
    public void onIncludeInBalanceChanged(boolean includeInBalance) {
        account.setIncludeToBalance(includeInBalance);
    }

    @Override
    public void reqAdjustCreditLimit() {
        // Unlike the balance, the credit limit is written straight into the account.
        BigDecimal creditLimit = account.getCreditLimit();
        KeyboardDialog dlg = new KeyboardDialog(getContext(), creditLimit,
                getContext().getString(R.string.edit_item_account_credit_limit),
                new KeyboardDialog.Callback() {
            @Override
            public void onComplete(BigDecimal value) {
                account.setCreditLimit(value);
                editView.setCreditLimit(value);
            }
        });
        dlg.show();
    }

    @Override
    public void onShowWithCreditChanged(boolean showWithCreditLimit) {
        account.setShowWithCreditLimit(showWithCreditLimit);
    }

    @Override
    public void onDescriptionChanged(String description) {
        account.setDescription(description);
    }

    @Override
    public void reqAdjustBank() {
        BankSelectionDialog dlg = new BankSelectionDialog(getContext(),
                new SimpleListDialog.DialogListener<String>() {
            @Override
            public void onItemSelected(String item) {
                account.setBankName(item);
                editView.setBankName(item);
            }

            @Override
            public void onCreateItem(String createText) {
                // A typed bank name is used only if it is not empty.
                if (!createText.equals("")) {
                    account.setBankName(createText);
                    editView.setBankName(createText);
                }
            }
        });
        dlg.show();
    }

    /**
     * Checks run in order: a missing owner is reported first, then an empty name; each failure
     * shows a toast, logs the user action and keeps the dialog open.
     */
    private void save() {
        if (account.getOwnerId() == null) {
            Toast.makeText(getContext(), getContext().getString(
                    R.string.edit_item_validate_set_account_owner), Toast.LENGTH_SHORT).show();
            App.getInstance().sendUserActionLog("Account.Edit", "save",
                    "validate", "Не выбран владелец счета");
        } else if (!account.getName().equals("")) {
            AccountEditToken updater = new AccountEditToken(account, curBalance);
            // An account without an id is new and is added; one with an id is updated.
            if (account.getId() == null) {
                controller.addAccount(updater);
            } else {
                controller.updAccount(updater);
            }
            // Dismisses only after the token has been handed to the controller.
            dismiss();
        } else {
            Toast.makeText(getContext(), getContext().getString(
                    R.string.edit_item_validate_set_item_name), Toast.LENGTH_SHORT).show();
            App.getInstance().sendUserActionLog("Account.Edit", "save",
                    "validate", "Не указано название");
        }
    }

    /**
     * Back first closes an open person panel; only a later press dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        if (editView.isPersonPanelOpen()) {
            editView.closePersonPanel();
            return;
        }

        super.onBackPressed();
    }

}
