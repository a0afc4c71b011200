/*
 * Drives the credit panel of the workplace screen: it loads a grid model into a GeneralCreditView
 * and acts as that view's callback, turning icon presses, drags and menu picks into dialogs,
 * transaction requests or the credit transaction report. Each action first fetches the credit from
 * the shared MainContentController on a new thread and shows its dialog on the main thread. The
 * dialog's listener then writes back through the same controller. After the model loads, two
 * content observers mirror person and credit inserts, updates and removals into the view, and an
 * AppBus subscription reacts to layout and hidden-item events. onDestroyView detaches both.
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

import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.reports.transact.CreditTranListActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.models.main.CreditGridModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.edit.credit.CreditEditDialog;
import com.meldeza.pf.dialogs.finance.CreditAction1Dialog;
import com.meldeza.pf.dialogs.finance.CreditAction2Dialog;
import com.meldeza.pf.dialogs.manage.DeleteOrHideItemDialog;
import com.meldeza.pf.dialogs.manage.HideFinanceItemDialog;
import com.meldeza.pf.dialogs.manage.RestoreDialog;
import com.meldeza.pf.fragments.RxFragment;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.credits.GeneralCreditView;
import com.meldeza.pf.ui.workplace.credits.GeneralCreditViewCallback;

import java.util.UUID;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreditFragment extends RxFragment implements GeneralCreditViewCallback {
    /**
     * Context from onAttach, used by the bottom dialogs and CreditAction1Dialog instead of
     * getContext().
     */
    private Context mContext;
    private GeneralCreditView creditView;
    /**
     * Holds this fragment so the anonymous subscriber in onViewCreated can pass it to setModel as
     * the view's callback.
     */
    private CreditFragment me;
    private AppPreferences appPref;
    private MainContentController controller;
    private CreditModule creditModule;
    /**
     * Opened in onViewCreated and closed in onDestroyView.
     */
    private Subscription busSubscription;
    /**
     * Built in onCreate but registered with the controller's pools only after the grid model has
     * loaded; each callback forwards the change straight to creditView, so they depend on
     * onViewCreated having assigned it.
     */
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Credit>  creditContentObserver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        appPref = new AppPreferences(getContext());
        controller = App.getInstance().getController();
        // Wraps the same controller; onViewCreated reads the grid model from it.
        creditModule = new CreditModule(controller);

        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person item) {
                creditView.addPerson(item);
            }
            @Override
            public void onUpdate(Person item, Person previous) {
                creditView.updPerson(item);
            }
            @Override
            public void onRemove(Person item) {
                creditView.delPerson(item);
            }
        };

        creditContentObserver = new ContentObserver<Credit>() {
            @Override
            public void onInsert(Credit item) {
                creditView.addCredit(item);
            }
            @Override
            public void onUpdate(Credit item, Credit previous) {
                creditView.updCredit(item);
            }
            @Override
            public void onRemove(Credit item) {
                creditView.delCredit(item);
            }
        };
    }

    @Override
    public void onIconDragToAccountPanel(UUID itemId) {
        reqCreateTransaction(itemId);
    }

    @Override
    public void onCreditIconPressed(UUID itemId) {
        boolean useActionDialog = false;
        // The flag starts false, so after the OR it equals the use_action_dialog resource boolean.
        useActionDialog |= getContext().getResources().getBoolean(R.bool.use_action_dialog);
        // With the action dialog, a press fetches the credit and shows CreditAction2Dialog.
        // Without it, the preference decides: enabled opens the report, disabled asks for a
        // transaction, and a double press then opens the report.
        if (useActionDialog) {
            rxSubscribe(controller.getCredit(itemId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(Credit credit) {
                            new CreditAction2Dialog(getContext(), controller, credit, new CreditAction2Dialog.Callback() {
                                @Override
                                public void onAction(int action, UUID creditId) {
                                    // Codes 1 to 4 go to edit, report, delete and hide; 5 and 6
                                    // both go to restore; any other code does nothing.
                                    switch (action) {
                                        case 1: onEditItemMenuPressed(creditId);
                                            break;
                                        case 2: openCreditTransReport(creditId);
                                            break;
                                        case 3: onDeleteItemMenuPressed(creditId);
                                            break;
                                        case 4: onHideItemMenuPressed(creditId);
                                            break;
                                        case 5:
                                        case 6: onRestoreItemMenuPressed(creditId);
                                            break;
                                    }
                                }

                                @Override
                                public void onReqCreateTran(Credit credit, int tranActionType) {
                                    // Same guard as in reqCreateTransaction: a credit whose hidden
                                    // status is "D" gets an info dialog and no transaction;
                                    // otherwise the dialog's action type is passed on unchanged.
                                    if (credit.getHiddenStatus().equals("D")) {
                                        showCantCreateTransactionBottomDialog("");
                                    } else {
                                        controller.createCreditTransaction(credit.getId(), tranActionType);
                                    }
                                }
                            }).show();
                        }
                    }));
        } else {
            if (appPref.isEnableSaveTransactByMoveIcon()) {
                openCreditTransReport(itemId);
            } else reqCreateTransaction(itemId);
        }
    }

    @Override
    public void onCreditIconDoublePressed(UUID itemId) {
        // Acts only when the preference is off; with it on, a single press already opens the
        // report, so a double press does nothing.
        if (!appPref.isEnableSaveTransactByMoveIcon()) {
            openCreditTransReport(itemId);
        }
    }

    @Override
    public void onEditItemMenuPressed(UUID itemId) {
        App.getInstance().sendUserActionLog("MainFragment", "Edit", "Account", "");
        rxSubscribe(controller.getCredit(itemId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Credit credit) {
                        // The context is read when the result arrives on the main thread, not at
                        // the time of the press.
                        Context context = CreditFragment.this.getContext();
                        new CreditEditDialog(context, controller, credit).show();
                    }
                }));
    }

    @Override
    public void onHideItemMenuPressed(UUID itemId) {
        App.getInstance().sendUserActionLog("MainFragment", "Hide", "Credit", "");
        rxSubscribe(controller.getCredit(itemId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Credit credit) {
                        Context context = CreditFragment.this.getContext();
                        String message = context.getString(R.string.dialog_hide_credit_string, credit.getName());
                        // The listener's onHide marks the credit hidden in the controller by its
                        // id.
                        new HideFinanceItemDialog<>(context, message, credit, new HideFinanceItemDialog.Listener<Credit>() {
                            @Override
                            public void onHide(Credit credit) {
                                controller.setCreditHidden(credit.getId());
                            }
                        }).show();
                    }
                }));
    }

    @Override
    public void onRestoreItemMenuPressed(UUID itemId) {

        App.getInstance().sendUserActionLog("MainFragment", "Restore", "Credit", "");
        // The credit is zipped with its owner, fetched by getOwnerId, so the main-thread step
        // receives both in one Pair and both loads run off the main thread.
        rxSubscribe(controller.getCredit(itemId)
                .subscribeOn(Schedulers.newThread())
                .flatMap(credit -> Single.just(credit).zipWith(controller.getPerson(credit.getOwnerId()),
                            (zippedCredit, person) -> new Pair<Credit, Person>(zippedCredit, person)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Pair<Credit, Person>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Pair<Credit, Person> creditPersonPair) {
                        // A credit whose owner is hidden cannot be restored, so only the info
                        // dialog appears; otherwise the restore dialog calls setCreditUnhidden.
                        if (creditPersonPair.second.isHidden()) {
                            showCantRestoreCredit("");
                        } else {
                            Credit credit = creditPersonPair.first;

                            Context context = CreditFragment.this.getContext();
                            String message = context.getString(R.string.dialog_restore_credit_string, credit.getName());
                            new RestoreDialog<>(context, message, credit, new RestoreDialog.Listener<Credit>() {
                                @Override
                                public void onRestore(Credit credit) {
                                    controller.setCreditUnhidden(credit.getId());
                                }
                            }).show();
                        }
                    }
                }));
    }

    @Override
    public void onDeleteItemMenuPressed(UUID itemId) {
        App.getInstance().sendUserActionLog("MainFragment", "Delete", "Credit", "");
        rxSubscribe(controller.getCredit(itemId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Credit credit) {
                        Context context = CreditFragment.this.getContext();
                        String message = context.getString(R.string.dialog_delete_finance_item_string, credit.getName());
                        // The dialog offers two outcomes for the same credit: onDelete calls
                        // delCreditHard, while onHide calls delCreditSoft instead of
                        // setCreditHidden.
                        new DeleteOrHideItemDialog<>(context, message, credit, new DeleteOrHideItemDialog.Listener<Credit>() {
                            @Override
                            public void onDelete(Credit credit) {
                                controller.delCreditHard(credit.getId());
                            }

                            @Override
                            public void onHide(Credit credit) {
                                controller.delCreditSoft(credit.getId());
                            }
                        }).show();
                    }
                }));
    }

    @Override
    public void onDetailItemMenuPressed(UUID itemId) {
        openCreditTransReport(itemId);
    }

    /**
     * Used by the drag and, with the preference off, by a single press. It fetches the credit and
     * applies the "D" guard. Otherwise it shows CreditAction1Dialog, whose selected action int
     * becomes the transaction type passed to createCreditTransaction.
     */
    private void reqCreateTransaction(UUID creditId) {
        rxSubscribe(controller.getCredit(creditId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Credit credit) {
                        if (credit.getHiddenStatus().equals("D")) {
                            showCantCreateTransactionBottomDialog("");
                        } else {
                            new CreditAction1Dialog(mContext, credit.getId(), new CreditAction1Dialog.Callback() {
                                @Override
                                public void onSelectAction(int action, UUID itemId) {
                                    controller.createCreditTransaction(itemId, action);
                                }
                            }).show();
                        }
                    }
                }));
    }

    private void openCreditTransReport(UUID creditId) {
        Intent intent = new Intent(getContext(), CreditTranListActivity.class);
        // The report activity receives the credit id as a string under the "id" extra, so the key
        // must match what CreditTranListActivity reads.
        intent.putExtra("id", creditId.toString());
        startActivity(intent);
        // Logged after startActivity, so the log entry is sent even though the report has not
        // opened yet.
        App.getInstance().sendUserActionLog("CreditFragment", "openReport", "", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wp_credits, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The initial visibility of hidden icons comes from settings; later bus events switch it
        // on or off.
        SettingsModule settingsModule = new SettingsModule(controller);
        creditView = (GeneralCreditView) view.findViewById(R.id.grid);
        creditView.setHiddenItemsVisibility(settingsModule.isVisibleHiddenCreditIcons());
        // The observers are added inside onSuccess, after setModel, so change callbacks only reach
        // a view that already holds its model.
        rxSubscribe(creditModule.getCreditViewModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CreditGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CreditGridModel iconGridModel) {
                        creditView.setModel(iconGridModel, me);
                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getCreditObserverPool().add(creditContentObserver);
                    }
                }));

        // Events are matched by name; the two hidden-item events apply only when their
        // BusParamItemType is "Credit".
        busSubscription = AppBus.subscribe(event -> {
            if (event.getEvent().equals("UserChangeSaveTranType")) {
                // A change of the save-transaction type only relayouts the grid.
                creditView.requestLayout();
            }

            if (event.getEvent().equals("SetVisibleHiddenItems") &&
                    event.getString("BusParamItemType").equals("Credit")) {
                creditView.setHiddenItemsVisibility(true);
            }

            if (event.getEvent().equals("SetInvisibleHiddenItems") &&
                    event.getString("BusParamItemType").equals("Credit")) {
                creditView.setHiddenItemsVisibility(false);
            }
        });
    }


    @Override
    public void onDestroyView() {
        // The observers and the bus are detached before super so that later changes no longer
        // touch the discarded view. busSubscription is assigned in onViewCreated, so that method
        // must have run.
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getCreditObserverPool().remove(creditContentObserver);
        busSubscription.unsubscribe();
        super.onDestroyView();
    }

    private void showCantRestoreCredit(String additionalMessage) {
        // Shows a bottom dialog built on the attached context, with a fixed message taken from
        // resources.
        BottomDialog dialog = new BottomDialog(mContext);
        dialog.setMsgView(InfoMessageView.create(mContext, R.string.alert_cant_restore_credit));
        dialog.show();
    }

    private void showCantCreateTransactionBottomDialog(String additionalMessage) {
        // Same layout as showCantRestoreCredit, but with the cannot-create-transaction message; it
        // is shown whenever a credit's hidden status is "D".
        BottomDialog dialog = new BottomDialog(mContext);
        dialog.setMsgView(InfoMessageView.create(mContext, R.string.alert_cant_create_transaction));
        dialog.show();
    }
}
