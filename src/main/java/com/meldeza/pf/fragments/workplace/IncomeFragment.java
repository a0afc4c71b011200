/*
 * Shows a grid of incomes with their owners and turns taps, drags and menu picks on it into
 * dialogs, new income transactions or a transaction report screen. onCreate builds two content
 * observers and the view callback, and onViewCreated uses them: it loads the grid model on a new
 * thread, hands the model and callback to the view on the main thread, and only then registers the
 * observers with the controller's pools. After that, person and income changes go straight into
 * the view. Each action that needs an income first reloads it with controller.getIncome off the
 * main thread and passes the Subscription to rxSubscribe. onDestroyView removes the observers and
 * the bus subscription.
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
import com.meldeza.pf.activity.reports.transact.IncomeTranListActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.edit.income.IncomeEditDialog;
import com.meldeza.pf.dialogs.finance.IncomeActionDialog;
import com.meldeza.pf.dialogs.manage.DeleteOrHideItemDialog;
import com.meldeza.pf.dialogs.manage.HideFinanceItemDialog;
import com.meldeza.pf.dialogs.manage.RestoreDialog;
import com.meldeza.pf.fragments.RxFragment;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.incomes.GeneralIncomeView;
import com.meldeza.pf.ui.workplace.incomes.GeneralIncomeViewCallback;

import java.util.UUID;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeFragment extends RxFragment {

    private AppPreferences appPref;
    /**
     * Set in onAttach and used by the two bottom-dialog helpers at the end, which take this
     * context rather than calling getContext().
     */
    private Context mContext;

    private GeneralIncomeView incomeView;
    private IncomeModule incomeModule;

    private MainContentController controller;

    /**
     * Assigned only in onViewCreated and unsubscribed in onDestroyView, so that teardown relies on
     * onViewCreated having run first.
     */
    private Subscription busSubscription;

    /**
     * Both observers write into incomeView, which is only assigned in onViewCreated, so they are
     * added to the controller pools only after the grid model has been set.
     */
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Income> incomeContentObserver;
    private GeneralIncomeViewCallback incomeViewCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on single and double icon presses to decide whether a press opens the report or
        // creates a transaction.
        appPref = new AppPreferences(getContext());
        controller = App.getInstance().getController();
        incomeModule = new IncomeModule(controller);

        // Mirrors person inserts, updates and removals into the grid; the previous value passed to
        // onUpdate is not used.
        this.personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person person) {
                incomeView.addPerson(person);
            }

            @Override
            public void onUpdate(Person person, Person previous) {
                incomeView.updPerson(person);
            }

            @Override
            public void onRemove(Person person) {
                incomeView.delPerson(person);
            }
        };

        // Does the same for incomes, so the grid follows data changes made by the dialogs below
        // without reloading the whole model.
        this.incomeContentObserver = new ContentObserver<Income>() {
            @Override
            public void onInsert(Income income) {
                incomeView.addIncome(income);
            }

            @Override
            public void onUpdate(Income income, Income previous) {
                incomeView.updIncome(income);
            }

            @Override
            public void onRemove(Income income) {
                incomeView.delIncome(income);
            }
        };

        // Passed to incomeView.setModel together with the model and routes every gesture and menu
        // item of the grid to the private helpers of the fragment.
        this.incomeViewCallback = new GeneralIncomeViewCallback() {
            @Override
            public void onIncomeIconPressed(UUID iId) {
                // A boolean resource decides whether a single tap opens the action dialog or acts
                // at once.
                boolean useActionDialog = getContext().getResources().getBoolean(R.bool.use_action_dialog);
                useActionDialog |= false;

                if (useActionDialog) {
                    // The income is loaded on a new thread and the dialog is built in onSuccess on
                    // the main thread, because the dialog needs the full Income and not just its
                    // id.
                    Subscription sub = controller.getIncome(iId)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                                @Override
                                public void onSuccess(Income income) {
                                    IncomeActionDialog dlg = new IncomeActionDialog(getContext(), controller, income,
                                            new IncomeActionDialog.Callback() {
                                                @Override
                                                public void onAction(int itemAction, UUID iId) {
                                                    // Action codes map to the same handlers as the menu
                                                    // items. Codes 5 and 6 both fall through to restore,
                                                    // and any code outside 1 to 7 does nothing.
                                                    switch (itemAction) {
                                                        case 1:
                                                            // This is Edit Btn pressed
                                                            onEditItemMenuPressed(iId);
                                                            break;

                                                        case 2:
                                                            // This is Detail Btn pressed
                                                            IncomeFragment.this.openItemTransReport(iId);
                                                            break;

                                                        case 3:
                                                            // This is Delete Btn pressed
                                                            onDeleteItemMenuPressed(iId);
                                                            break;

                                                        case 4:
                                                            // This is Hide Btn pressed
                                                            onHideItemMenuPressed(iId);
                                                            break;



                                                        case 5:
                                                            // This is Restore Btn pressed
                                                        case 6:
                                                            // This is Unhide Btn pressed
                                                            onRestoreItemMenuPressed(iId);
                                                            break;

                                                        case 7:
                                                            // This is Save Transaction - Create
                                                            IncomeFragment.this.reqCreateTransaction(iId);
                                                            break;
                                                    }
                                                }
                                            });
                                    dlg.show();
                                }
                            });
                    // Handed to rxSubscribe like every other load in this fragment.
                    IncomeFragment.this.rxSubscribe(sub);
                } else {
                    // With the move-icon setting on, a tap opens the report. With it off, a tap
                    // creates a transaction. onIncomeIconDoublePressed does the reverse, so each
                    // setting leaves exactly one gesture for each of the two outcomes.
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        openItemTransReport(iId);
                    } else {
                        IncomeFragment.this.reqCreateTransaction(iId);
                    }
                }
            }

            @Override
            public void onIconDragToAccountPanel(UUID incomeId) {
                // Dragging an icon onto the account panel requests a transaction whatever the
                // preference says; the hidden-status check still applies inside
                // reqCreateTransaction.
                IncomeFragment.this.reqCreateTransaction(incomeId);
            }

            @Override
            public void onIncomeIconDoublePressed(UUID iId) {
                // Acts only when the setting is off. With the setting on, the single tap already
                // opens the report, so a double press does nothing.
                if (!appPref.isEnableSaveTransactByMoveIcon()) openItemTransReport(iId);
            }

            @Override
            public void onEditItemMenuPressed(UUID itemId) {
                App.getInstance().sendUserActionLog("MainFragment", "Edit", "Account", "");

                // The income is reloaded by id so that the edit dialog gets the current stored
                // record.
                Subscription sub = controller.getIncome(itemId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                Context context = getContext();
                                IncomeEditDialog dlg = new IncomeEditDialog(context, controller, income);
                                dlg.show();
                            }
                        });
                IncomeFragment.this.rxSubscribe(sub);
            }

            @Override
            public void onDeleteItemMenuPressed(UUID itemId) {
                App.getInstance().sendUserActionLog("MainFragment", "Delete", "Income", "");

                // The confirmation text is built from the loaded income's name, so the dialog can
                // only open after the load succeeds.
                Subscription sub = controller.getIncome(itemId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                Context context = getContext();
                                String msg = context.getString(R.string.dialog_delete_finance_item_string, income.getName());


                                // The dialog offers two outcomes: onDelete calls the controller's
                                // hard delete and onHide calls its soft delete. Both pass only the
                                // income id.
                                DeleteOrHideItemDialog<Income> dlg = new DeleteOrHideItemDialog<>(context, msg, income, new DeleteOrHideItemDialog.Listener<Income>() {
                                    @Override
                                    public void onDelete(Income data) {
                                        controller.delIncomeHard(data.getId());
                                    }

                                    @Override
                                    public void onHide(Income data) {
                                        controller.delIncomeSoft(data.getId());
                                    }
                                });
                                dlg.show();
                            }
                        });
                IncomeFragment.this.rxSubscribe(sub);
            }

            @Override
            public void onHideItemMenuPressed(UUID itemId) {
                App.getInstance().sendUserActionLog("MainFragment", "Hide", "Income", "");

                Subscription subscription = controller.getIncome(itemId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                Context context = getContext();
                                String msg = context.getString(R.string.dialog_hide_income_string, income.getName());
                                // This menu path hides the income through setIncomeHidden, a
                                // different controller call from the soft delete offered in the
                                // delete dialog.
                                HideFinanceItemDialog<Income> dlg = new HideFinanceItemDialog<>(context, msg, income, new HideFinanceItemDialog.Listener<Income>() {
                                    @Override
                                    public void onHide(Income data) {
                                        controller.setIncomeHidden(data.getId());
                                    }
                                });
                                dlg.show();
                            }
                        });
                IncomeFragment.this.rxSubscribe(subscription);
            }

            @Override
            public void onRestoreItemMenuPressed(UUID itemId) {
                App.getInstance().sendUserActionLog("MainFragment", "Restore", "Income", "");

                // flatMap pairs the income with its owner, loaded through getOwnerId, so onSuccess
                // gets both at once as a Pair. The owner lookup starts only after the income has
                // arrived.
                Subscription sub = controller.getIncome(itemId)
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(income -> Single.just(income)
                                .zipWith(controller.getPerson(income.getOwnerId()),
                                        (i, p) -> new Pair<Income, Person>(i, p)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Pair<Income, Person>>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Pair<Income, Person> incomePersonPair) {
                                Person owner = incomePersonPair.second;
                                // An income whose owner is hidden cannot be restored here, and a
                                // bottom message is shown instead of the restore dialog.
                                if (owner.isHidden()) {
                                    showCantRestoreIncome("");
                                } else {
                                    Income income = incomePersonPair.first;
                                    Context context = getContext();
                                    String msg = context.getString(R.string.dialog_restore_income_string, income.getName());
                                    RestoreDialog<Income> dlg = new RestoreDialog<>(context, msg, income, new RestoreDialog.Listener<Income>() {
                                        @Override
                                        public void onRestore(Income data) {
                                            // Restoring calls setIncomeUnhidden; the income
                                            // observer then updates the grid through onUpdate if
                                            // the controller reports the change.
                                            controller.setIncomeUnhidden(data.getId());
                                        }
                                    });
                                    dlg.show();
                                }
                            }
                        });
                IncomeFragment.this.rxSubscribe(sub);
            }

            @Override
            public void onDetailItemMenuPressed(UUID iId) {
                // Same destination as action code 2 and the double press.
                openItemTransReport(iId);
            }
        };
    }

    /**
     * Reloads the income by id, then either shows the bottom message or asks the controller to
     * create the transaction. This runs on the main thread inside onSuccess.
     */
    private void reqCreateTransaction(UUID incomeId) {
        // Like the menu actions, this load is passed to rxSubscribe.
        Subscription sub = controller.getIncome(incomeId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Income personIncome) {
                        // The hidden status is compared as a string, and a null status would throw
                        // here rather than fall through to creation.
                        if (personIncome.getHiddenStatus().equals("D"))
                            // No transaction can be created for an income with hidden status "D"
                            showCantCreateTransactionBottomDialog("");
                        else
                            controller.createIncomeTransaction(personIncome.getId());
                    }
                });
        rxSubscribe(sub);
    }

    /**
     * Starts IncomeTranListActivity and passes the income id as a string extra under the key "id".
     * The log entry is sent after startActivity returns.
     */
    private void openItemTransReport(UUID iId) {
        Intent intent;
        intent = new Intent(getContext(), IncomeTranListActivity.class);

        intent.putExtra("id", iId.toString());

        startActivity(intent);

        App.getInstance().sendUserActionLog("IncomeFragment", "openReport", "", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent; the fragment framework attaches the returned view to its
        // container.
        return inflater.inflate(R.layout.fragment_wp_incomes, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Hidden-icon visibility is read from settings once when the view is created. Later
        // changes arrive as bus events below.
        SettingsModule settingsModule = new SettingsModule(controller);

        incomeView = (GeneralIncomeView) view.findViewById(R.id.grid);
        incomeView.setHiddenItemsVisibility(settingsModule.isVisibleHiddenIncomeIcons());

        // The grid model is built off the main thread. Setting it and registering the observers
        // both happen in onSuccess, so change events never reach a view without a model. If the
        // load fails, the observers are never added.
        Subscription sub = incomeModule.getIncomeViewModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<IncomeGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(IncomeGridModel model) {
                        incomeView.setModel(model, incomeViewCallback);

                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getIncomeObserverPool().add(incomeContentObserver);
                    }
                });
        rxSubscribe(sub);

        // Reacts to three bus events. UserChangeSaveTranType only asks the grid to lay out again.
        // The two hidden-items events change visibility only when their BusParamItemType is
        // "Income", so the same events sent for other item types are ignored here.
        this.busSubscription = AppBus.subscribe(busEvent -> {
            App.SystemLog("IncomeFragment: BusEvent");
            if (busEvent.getEvent().equals("UserChangeSaveTranType")) {
                incomeView.requestLayout();
            }

            if (busEvent.getEvent().equals("SetVisibleHiddenItems")) {
                if (busEvent.getString("BusParamItemType").equals("Income"))
                    incomeView.setHiddenItemsVisibility(true);
            }

            if (busEvent.getEvent().equals("SetInvisibleHiddenItems")) {
                if (busEvent.getString("BusParamItemType").equals("Income"))
                    incomeView.setHiddenItemsVisibility(false);
            }
        });
    }

    /**
     * Observers and the bus subscription are dropped before super.onDestroyView, so no later data
     * or bus event writes into a grid that is being torn down.
     */
    @Override
    public void onDestroyView() {
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getIncomeObserverPool().remove(incomeContentObserver);
        this.busSubscription.unsubscribe();
        super.onDestroyView();
    }

    private void showCantRestoreIncome(String info) {
        // Uses the context saved in onAttach. The info argument is not read; the message always
        // comes from the string resource.
        BottomDialog dlg = new BottomDialog(mContext);
        dlg.setMsgView(InfoMessageView.create(mContext, R.string.alert_cant_restore_income));
        dlg.show();
    }

    private void showCantCreateTransactionBottomDialog(String info) {
        // Shown from reqCreateTransaction when the loaded income has hidden status "D". Like
        // showCantRestoreIncome, it ignores its argument.
        BottomDialog dlg = new BottomDialog(mContext);
        dlg.setMsgView(InfoMessageView.create(mContext, R.string.alert_cant_create_transaction));
        dlg.show();
    }
}
