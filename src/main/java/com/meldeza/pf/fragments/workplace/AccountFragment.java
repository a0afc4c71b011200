/*
 * Shows a grid of persons and accounts and turns gestures on that grid into controller actions,
 * dialogs and report screens. onCreate builds two content observers that mirror person and account
 * inserts, updates and removals into the grid, plus a callback that maps taps, double taps, drags
 * and menu items to handlers. onViewCreated loads the grid model off the main thread and registers
 * the observers only after the model is set; it also subscribes to AppBus events that relayout the
 * grid or toggle hidden items. onDestroyView unregisters the observers and the bus subscription.
 * Each account lookup runs on a new thread, delivers its result on the main thread and is passed
 * to rxSubscribe.
 */
package com.meldeza.pf.fragments.workplace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.reports.transact.AccountTranListActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.edit.account.AccountEditDialog;
import com.meldeza.pf.dialogs.finance.AccountActionDialog;
import com.meldeza.pf.dialogs.manage.DeleteOrHideItemDialog;
import com.meldeza.pf.dialogs.manage.HideFinanceItemDialog;
import com.meldeza.pf.dialogs.manage.RestoreDialog;
import com.meldeza.pf.fragments.RxFragment;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.accounts.GeneralAccountView;
import com.meldeza.pf.ui.workplace.accounts.GeneralAccountViewCallback;

import java.util.UUID;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountFragment extends RxFragment {

    private GeneralAccountView accountView;
    private GeneralAccountViewCallback accountViewCallback;
    private AccountModule accountModule;
    private MainContentController controller;
    /**
     * Like accountContentObserver, this observer writes straight into accountView, so it is
     * registered only after the grid has its model and is removed in onDestroyView.
     */
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Account> accountContentObserver;
    /**
     * Created in onViewCreated and cancelled by hand in onDestroyView, since it is not passed to
     * rxSubscribe like the controller lookups.
     */
    private Subscription busSubscription;
    private Context mContext;
    /**
     * Read by the tap and double-tap handlers to decide which of the two gestures opens the
     * report.
     */
    private AppPreferences appPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPref = new AppPreferences(getContext());
        controller = App.getInstance().getController();

        accountModule = new AccountModule(controller);
        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person item) {
                accountView.addPerson(item);
            }

            @Override
            public void onUpdate(Person item, Person previous) {
                // Only the updated item is passed on; previous is ignored here and in the account
                // observer.
                accountView.updPerson(item);
            }

            @Override
            public void onRemove(Person item) {
                accountView.delPerson(item);
            }
        };
        accountContentObserver = new ContentObserver<Account>() {
            @Override
            public void onInsert(Account item) {
                accountView.addAccount(item);
            }

            @Override
            public void onUpdate(Account item, Account previous) {
                accountView.updAccount(item);
            }

            @Override
            public void onRemove(Account item) {
                accountView.delAccount(item);
            }
        };
        accountViewCallback = new GeneralAccountViewCallback() {

            @Override
            public void onDragIconToIcon(UUID fromAccountId, UUID toAccountId) {
                // Dropping an icon onto itself creates nothing; for two distinct ids, the dragged
                // account becomes the source and the drop target becomes the destination.
                if (!fromAccountId.equals(toAccountId)) {
                    reqCreateTransaction(fromAccountId, toAccountId);
                }
            }

            @Override
            public void onAccountIconPressed(UUID accountId) {
                boolean useActionDialog = false;
                // OR-ing into false leaves exactly the resource value, so the boolean resource
                // alone picks which branch a tap takes.
                useActionDialog |= getContext().getResources().getBoolean(R.bool.use_action_dialog);
                if (useActionDialog) {
                    // The dialog path loads the account, then calls cfgAccountBalanceOnDate for
                    // today inside doOnSuccess; because that step comes before observeOn, it runs
                    // on the background thread before the dialog is built on the main thread.
                    Subscription s = controller.getAccount(accountId).subscribeOn(Schedulers.newThread())
                            .doOnSuccess(account -> {
                                new FinancePlugin(controller).cfgAccountBalanceOnDate(account, Date.today());
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                                @Override
                                public void onSuccess(Account account) {

                                    new AccountActionDialog(getContext(), controller, account, new AccountActionDialog.Callback() {
                                        @Override
                                        public void onAction(int action, UUID itemId) {
                                            // Codes are routed to the handlers of this same
                                            // callback, so dialog actions and grid menu items
                                            // share one code path; 5 and 6 both lead to restore, 7
                                            // starts a transaction with no source account, and any
                                            // code not listed does nothing.
                                            switch (action) {
                                                case 2:
                                                    openItemTransReport(itemId);
                                                    return;
                                                case 1:
                                                    onEditItemMenuPressed(itemId);
                                                    return;
                                                case 7:
                                                    reqCreateTransaction(null, itemId);
                                                    return;
                                                case 3:
                                                    onDeleteItemMenuPressed(itemId);
                                                    return;
                                                case 5:
                                                case 6:
                                                    onRestoreItemMenuPressed(itemId);
                                                    return;
                                                case 4:
                                                    onHideItemMenuPressed(itemId);
                                            }
                                        }
                                    }).show();
                                }
                            });
                    rxSubscribe(s);
                } else {
                    // With the move-icon setting on, a tap opens the report and a double tap does
                    // nothing; with it off, a tap starts a transaction with only a destination and
                    // a double tap opens the report.
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        openItemTransReport(accountId);
                    } else {
                        reqCreateTransaction(null, accountId);
                    }
                }
            }

            @Override
            public void onAccountIconDoublePressed(UUID accountId) {
                if (!appPref.isEnableSaveTransactByMoveIcon()) {
                    openItemTransReport(accountId);
                }
            }

            @Override
            public void onEditItemMenuPressed(UUID accountId) {
                App.getInstance().sendUserActionLog("MainFragment", "Edit", "Account", "");
                // The account is fetched off the main thread, and the edit dialog is built in
                // onSuccess on the main thread with the fragment's current context.
                Subscription s = controller.getAccount(accountId).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Account account) {
                                Context context = getContext();
                                new AccountEditDialog(context, controller, account).show();
                            }
                        });
                rxSubscribe(s);
            }

            @Override
            public void onHideItemMenuPressed(UUID accountId) {
                App.getInstance().sendUserActionLog("MainFragment", "Hide", "Account", "");
                Subscription s = controller.getAccount(accountId).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Account account) {
                                Context context = getContext();
                                String msg = context.getString(R.string.dialog_hide_account_string, account.getName());
                                new HideFinanceItemDialog<>(context, msg, account,
                                        new HideFinanceItemDialog.Listener<Account>() {
                                            @Override
                                            public void onHide(Account account) {
                                                // The hide menu path calls setAccountHidden, while
                                                // the hide choice in the delete dialog further down
                                                // calls delAccountSoft.
                                                controller.setAccountHidden(account.getId());
                                            }
                                        }).show();
                            }
                        });
                rxSubscribe(s);
            }

            @Override
            public void onRestoreItemMenuPressed(UUID accountId) {
                App.getInstance().sendUserActionLog("MainFragment", "Restore", "Account", "");
                Subscription s = controller.getAccount(accountId).subscribeOn(Schedulers.newThread())
                        .flatMap(account -> Single.just(account)
                                .zipWith(controller.getPerson(account.getOwnerId()),
                                        (account2, person) -> new Pair<>(account2, person))
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Pair<Account, Person>>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Pair<Account, Person> resp) {
                                // Restoring is refused while the owning person is hidden, and a
                                // fixed notice is shown instead; only a visible owner leads to the
                                // restore dialog.
                                if (resp.second.isHidden()) {
                                    showCantRestoreAccount("");
                                } else {
                                    Account account = resp.first;
                                    Context context = getContext();
                                    String msg = context.getString(R.string.dialog_restore_account_string, account.getName());
                                    new RestoreDialog<>(context, msg, account,
                                            new RestoreDialog.Listener<Account>() {
                                                @Override
                                                public void onRestore(Account account) {
                                                    controller.setAccountUnhidden(account.getId());
                                                }
                                            }).show();
                                }
                            }
                        });
                rxSubscribe(s);
            }

            @Override
            public void onDeleteItemMenuPressed(UUID accountId) {
                App.getInstance().sendUserActionLog("MainFragment", "Delete", "Account", "");
                Subscription s = controller.getAccount(accountId).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Account account) {
                                Context context = getContext();
                                String s = context.getString(R.string.dialog_delete_finance_item_string, account.getName());
                                new DeleteOrHideItemDialog<>(context, s, account,
                                        new DeleteOrHideItemDialog.Listener<Account>() {

                                            // The dialog offers two outcomes: delete maps to
                                            // delAccountHard and hide maps to delAccountSoft, both
                                            // keyed by the account id.
                                            @Override
                                            public void onDelete(Account account) {
                                                controller.delAccountHard(account.getId());
                                            }

                                            @Override
                                            public void onHide(Account account) {
                                                controller.delAccountSoft(account.getId());
                                            }
                                        }).show();
                            }
                        });
                rxSubscribe(s);
            }

            @Override
            public void onDetailItemMenuPressed(UUID accountId) {
                openItemTransReport(accountId);
            }

        };
    }

    private void reqCreateTransaction(UUID fromAccountId, UUID toAccountId) {
        // Callers pass null for fromAccountId when there is no source (a plain tap, or action 7);
        // zip waits for both lookups and emits them as one pair, whose first element the handler
        // below may find null.
        Subscription s = Single.zip(controller.getAccount(fromAccountId), controller.getAccount(toAccountId),
                (first, second) -> new Pair<Account, Account>(first, second))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Pair<Account, Account>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Pair<Account, Account> resp) {
                        Account fromAccount = resp.first;
                        Account toAccount = resp.second;

                        // A null account counts as not hidden. For example, source null and
                        // destination with status "D" gives false and true, so the notice is shown
                        // and no transaction is created.
                        boolean isFromAccountHidden = fromAccount != null && fromAccount.getHiddenStatus().equals("D");
                        boolean isToAccountHidden = toAccount != null && toAccount.getHiddenStatus().equals("D");
                        // Both flags are already computed, so the non-short-circuit OR gives the
                        // same result here as the logical one.
                        if (isFromAccountHidden | isToAccountHidden) {
                            showCantCreateTransactionBottomDialog("");
                        } else {
                            // When there is no source account, null is passed as the source id,
                            // and the destination id always comes from the loaded destination
                            // account.
                            controller.createAccountToAccountTransaction(Utils.isNull(fromAccount)?null:fromAccount.getId(), toAccount.getId());
                        }
                    }
                });
        rxSubscribe(s);
    }

    private void openItemTransReport(UUID accountId) {
        Intent intent = new Intent(getContext(), AccountTranListActivity.class);
        // The report activity receives the account id as a string under the "id" extra, not as a
        // UUID.
        intent.putExtra("id", accountId.toString());
        startActivity(intent);
        App.getInstance().sendUserActionLog("AccountFragment", "openReport", "", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wp_accounts, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        SettingsModule settingsModule = new SettingsModule(controller);
        accountView = (GeneralAccountView) view.findViewById(R.id.grid);
        // The initial hidden-icon visibility comes from settings; the bus events below can switch
        // it later while the view exists.
        accountView.setHiddenItemsVisibility(settingsModule.isVisibleHiddenAccountIcons());

        rxSubscribe(accountModule.getAccountViewModel().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<AccountGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(AccountGridModel item) {
                        accountView.setModel(item, accountViewCallback);
                        // Observers are added only after setModel, so no change notification
                        // reaches the grid before it has a model to update.
                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getAccountObserverPool().add(accountContentObserver);
                    }
                }));

        busSubscription = AppBus.subscribe((BusEvent busEvent) -> {
            // Each check runs independently. The item-type parameter is read only for the two
            // visibility events, and only an "Account" type toggles hidden icons in this grid.
            if (busEvent.getEvent().equals("UserChangeSaveTranType")) {
                accountView.requestLayout();
            }
            if (busEvent.getEvent().equals("SetVisibleHiddenItems") &&
                    busEvent.getString("BusParamItemType").equals("Account")) {
                accountView.setHiddenItemsVisibility(true);
            }
            if (busEvent.getEvent().equals("SetInvisibleHiddenItems") &&
                    busEvent.getString("BusParamItemType").equals("Account")) {
                accountView.setHiddenItemsVisibility(false);
            }

        });
    }

    @Override
    public void onDestroyView() {
        // This undoes the registrations made in onViewCreated, so observer callbacks stop touching
        // accountView once the view is being destroyed.
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getAccountObserverPool().remove(accountContentObserver);
        // busSubscription is assigned in onViewCreated, so this call expects that method to have
        // run for the current view.
        busSubscription.unsubscribe();
        super.onDestroyView();
    }

    private void showCantRestoreAccount(String reason) {
        // Uses the context stored in onAttach and shows a fixed message resource; the reason
        // argument does not affect the text.
        BottomDialog dlg = new BottomDialog(mContext);
        InfoMessageView msg_view = InfoMessageView.create(mContext, R.string.alert_cant_restore_account);
        dlg.setMsgView(msg_view);
        dlg.show();
    }

    private void showCantCreateTransactionBottomDialog(String reason) {
        // Built the same way as the restore notice, with a fixed message about not being able to
        // create the transaction.
        BottomDialog dlg = new BottomDialog(mContext);
        InfoMessageView msg_view = InfoMessageView.create(mContext, R.string.alert_cant_create_transaction);
        dlg.setMsgView(msg_view);
        dlg.show();
    }

}
