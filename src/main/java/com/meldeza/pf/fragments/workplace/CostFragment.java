/*
 * Runs the workplace cost grid. On view creation it loads the grid model on a new thread and hands
 * it to the GeneralCostView on the main thread. It then registers four content observers, so later
 * person, cost group, cost and person-cost changes reach the view. Taps, long presses and drags
 * come back through GeneralCostViewCallback, which fetches the item off the main thread and opens
 * an edit, hide, restore, delete or action dialog, or starts a cost transaction. A transaction
 * goes through a subscription check, a hidden-status check and, if no person is given, a person
 * choice. onCreate must run before onViewCreated, which uses the controller, modules, observers
 * and callback built there; onDestroyView unregisters the observers and both bus subscriptions.
 */
package com.meldeza.pf.fragments.workplace;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.reports.transact.CostTranListActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.data.tokens.UpdCostPositionToken;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.HelpBusEvent;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.edit.CostGroupEditDialog;
import com.meldeza.pf.dialogs.edit.cost.CostEditDialog;
import com.meldeza.pf.dialogs.finance.CostActionDialog;
import com.meldeza.pf.dialogs.finance.CostGroupActionDialog;
import com.meldeza.pf.dialogs.finance.cost.ChoosePersonCostDialog;
import com.meldeza.pf.dialogs.help.CostPopupMenuHelpDialog;
import com.meldeza.pf.dialogs.manage.DeleteOrHideItemDialog;
import com.meldeza.pf.dialogs.manage.HideFinanceItemDialog;
import com.meldeza.pf.dialogs.manage.RestoreDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateCostDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateCostGroupOrCostDialog;
import com.meldeza.pf.fragments.RxFragment;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.costs.CostPanelController;
import com.meldeza.pf.ui.workplace.costs.GeneralCostView;
import com.meldeza.pf.ui.workplace.costs.GeneralCostViewCallback;

import java.util.List;
import java.util.UUID;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Also serves as the CostPanelController, whose level-2 and visibility methods all forward to
 * costView.
 */
public class CostFragment extends RxFragment implements CostPanelController {

    /**
     * Assigned in onViewCreated from R.id.grid, so it stays null until then; the observers,
     * callbacks and panel methods all dereference it.
     */
    private GeneralCostView costView;

    private MainContentController controller;

    private CostModule costModule;
    private BillingPlugin billingPlugin;
    private SettingsModule settingsModule;

    /**
     * Built in onCreate and passed to costView.setModel once the grid model loads; every gesture
     * on the grid arrives through it.
     */
    private GeneralCostViewCallback costViewCallback;

    /**
     * Both bus subscriptions are created in onViewCreated and unsubscribed in onDestroyView, so
     * they live exactly as long as the view.
     */
    private Subscription busSubscription;
    private Subscription helpBusSubs;
    /**
     * Captured in onAttach and used by the person chooser and the bottom alert dialog, while other
     * dialogs use getContext().
     */
    private Context mContext;

    /**
     * Each observer only forwards to costView; they are added to the controller pools after the
     * model loads and removed in onDestroyView.
     */
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<CostGroup> costGroupContentObserver;
    private ContentObserver<Cost> costContentObserver;
    private ContentObserver<PersonCost> personCostContentObserver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every module and plugin wraps the same controller taken from the App singleton, so the
        // controller calls in this class and the module calls all go to one shared controller.
        controller = App.getInstance().getController();
        costModule = new CostModule(controller);
        billingPlugin = new BillingPlugin(controller);
        settingsModule = new SettingsModule(controller);

       // The four observers below forward model changes to costView. Each update passes the updated
       // element to the view.
       personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person elem) {
                costView.addPerson(elem);
            }

            @Override
            public void onUpdate(Person elem, Person previous) {
                costView.updPerson(elem);
            }

            @Override
            public void onRemove(Person elem) {
                costView.delPerson(elem);
            }
        };

        costGroupContentObserver = new ContentObserver<CostGroup>() {
            @Override
            public void onInsert(CostGroup elem) {
                costView.addCostGroup(elem);
            }

            @Override
            public void onUpdate(CostGroup elem, CostGroup previous) {
                costView.updCostGroup(elem);
            }

            @Override
            public void onRemove(CostGroup elem) {
                costView.delCostGroup(elem);
            }
        };

        costContentObserver = new ContentObserver<Cost>() {
            @Override
            public void onInsert(Cost elem) {
                costView.addCost(elem);
            }

            @Override
            public void onUpdate(Cost elem, Cost previous) {
                costView.updCost(elem);
            }

            @Override
            public void onRemove(Cost elem) {
                costView.delCost(elem);
            }
        };


        personCostContentObserver = new ContentObserver<PersonCost>() {
            @Override
            public void onInsert(PersonCost elem) {
                costView.addPersonCost(elem);
            }

            @Override
            public void onUpdate(PersonCost elem, PersonCost previous) {
                costView.updPersonCost(elem);
            }

            @Override
            public void onRemove(PersonCost elem) {
                costView.delPersonCost(elem);
            }
        };


        // Every data request in these callbacks runs on a new thread, is observed on the main
        // thread before any dialog or view call, and hands its Subscription to rxSubscribe.
        costViewCallback = new GeneralCostViewCallback() {

            @Override
            public void onDragCostToPerson(final UUID costId, final UUID personId) {
                App.SystemLog("costViewCallback.onDragIconToIcon");
                reqCreateTransaction(costId, personId);
            }

            @Override
            public void onCostGroupIconPressed(final UUID costGroupId) {
                Subscription subs = costModule.getCostViewLevel2Model(costGroupId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<CostGridLevel2Model>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(CostGridLevel2Model val) {
                                costView.reqOpenLevel2(val);
                            }
                        });
                rxSubscribe(subs);
            }

            @Override
            public void onCostGroupIconLongPressed(final UUID costGroupId) {
                Subscription subs = controller.getCostGroup(costGroupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGroup val) {
                        final Context context = getContext();
                        CostGroupActionDialog dialog = new CostGroupActionDialog(context, controller, val, new CostGroupActionDialog.Callback() {

                            @Override
                            public void onAction(int actionId, UUID elementId) {
                                switch (actionId) {
                                    case 1:
                                        onEditCostGroupMenuPressed(elementId);
                                        break;
                                    case 2:
                                        onDeleteCostGroupMenuPressed(elementId);
                                        break;
                                    case 3:
                                        onHideCostGroupMenuPressed(elementId);
                                        break;
                                }
                            }

                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            @Override
            public void onCostIconPressed(final UUID costId) {
                Single<List<Person>> personListSingle =
                controller.getActivePersons().toList().toSingle();

                Subscription subs = personListSingle.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<Person>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<Person> list) {
                        Resources resources = getContext().getResources();
                        boolean useActionDialog = resources.getBoolean(R.bool.use_action_dialog);
                        // With exactly one person, or when the use_action_dialog resource is
                        // false, the tap acts directly; otherwise the action dialog opens. For
                        // example, 3 persons with the flag true give the dialog, while 1 person
                        // gives a direct action whatever the flag.
                        if (list.size() == 1 || !useActionDialog) {
                            costIconPressedImp(costId);
                        } else {
                            openCostActionDialog(costId);
                        }
                    }
                });

                rxSubscribe(subs);
            }

            private void costIconPressedImp(final UUID costId) {
                // When isEnableSaveTransactByMoveIcon is on, a plain tap opens the report.
                // Otherwise the tap requests a transaction with no person, which may lead to the
                // person chooser.
                if(settingsModule.isEnableSaveTransactByMoveIcon()){
                    openCostTransReport(costId);
                } else {
                    reqCreateTransaction(costId, null);
                }
            }


            @Override
            public void onCostIconDoublePressed(final UUID costId) {
                if(!settingsModule.isEnableSaveTransactByMoveIcon()){
                    openCostTransReport(costId);
                }
            }

            // Opens the cost action dialog. Ids 1 edit, 2 delete, 3 hide, 4 and 5 both restore, 6
            // opens the report; unknown ids do nothing.
            private void openCostActionDialog(final UUID costId) {
                Subscription subscr = controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Cost val) {
                        final Context context = getContext();
                        CostActionDialog dialog = new CostActionDialog(context, controller, val, new CostActionDialog.Callback() {

                            @Override
                            public void onAction(int actionId, UUID elementId) {
                                switch (actionId) {
                                    case 1:
                                        onEditCostMenuPressed(elementId);
                                        break;
                                    case 2:
                                        onDeleteCostMenuPressed(elementId);
                                        break;
                                    case 3:
                                        onHideCostMenuPressed(elementId);
                                        break;
                                    case 4:
                                    case 5:
                                        onRestoreCostMenuPressed(elementId);
                                        break;
                                    case 6:
                                        openCostTransReport(elementId);
                                        break;
                                }
                            }

                            @Override
                            public void onPersonSelect(Cost costItem, UUID personId) {
                                if (costItem.getHiddenStatus().equals("D")) {
                                    showCantCreateTransactionBottomDialog("");
                                } else {
                                    if(billingPlugin.hasActiveSubscription()) {
                                        controller.createCostTransaction(costItem.getId(), personId);
                                    } else {
                                        AppBus.send(BusEvent.obtain("BuySubscription"));
                                    }
                                }
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subscr);
            }

            @Override
            public void onDetailCostGroupMenuPressed(UUID costGroupId) {}

            // Loads the group before showing the editor so the dialog starts from current data;
            // the saved group is written with controller.updCostGroup and the view is not touched
            // here.
            @Override
            public void onEditCostGroupMenuPressed(UUID costGroupId) {
                App.getInstance().sendUserActionLog("MainFragment", "Edit", "CostGroup", "");

                Subscription subs = controller.getCostGroup(costGroupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGroup val) {
                        CostGroupEditDialog dialog = new CostGroupEditDialog(getContext(), val, new CostGroupEditDialog.DialogListener() {
                            @Override
                            public void onSave(CostGroup val) {
                                controller.updCostGroup(val);
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // Shows a confirmation whose text includes the group name; only a confirmed hide calls
            // setCostGroupHidden with the group id.
            @Override
            public void onHideCostGroupMenuPressed(UUID costGroupId) {
                App.getInstance().sendUserActionLog("MainFragment", "Hide", "CostGroup", "");

                Subscription subs = controller.getCostGroup(costGroupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGroup val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_hide_cost_group_string,
                        val.getName());
                        HideFinanceItemDialog<CostGroup> dialog = new HideFinanceItemDialog<CostGroup>(context, message, val,
                        new HideFinanceItemDialog.Listener<CostGroup>() {
                            @Override
                            public void onHide(CostGroup val) {
                                controller.setCostGroupHidden(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // Mirrors the hide flow: the confirmation text includes the group name, and confirming
            // calls setCostGroupUnhidden.
            @Override
            public void onRestoreCostGroupMenuPressed(UUID costGroupId) {
                App.getInstance().sendUserActionLog("MainFragment", "Restore", "CostGroup", "");

                Subscription subs = controller.getCostGroup(costGroupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGroup val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_restore_cost_group_string,
                        val.getName());
                        RestoreDialog<CostGroup> dialog = new RestoreDialog<CostGroup>(context, message, val,
                        new RestoreDialog.Listener<CostGroup>() {
                            @Override
                            public void onRestore(CostGroup val) {
                                controller.setCostGroupUnhidden(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }


            // The dialog offers two outcomes: its hide choice maps to delCostGroupSoft and its
            // delete choice to delCostGroupHard, both keyed by the group id.
            @Override
            public void onDeleteCostGroupMenuPressed(UUID costGroupId) {
                App.getInstance().sendUserActionLog("MainFragment", "Delete", "CostGroup", "");

                Subscription subs = controller.getCostGroup(costGroupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGroup val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_delete_finance_item_string,
                        val.getName());
                        DeleteOrHideItemDialog<CostGroup> dialog = new DeleteOrHideItemDialog<CostGroup>(context, message, val,
                        new DeleteOrHideItemDialog.Listener<CostGroup>() {
                            @Override
                            public void onHide(CostGroup val) {
                                controller.delCostGroupSoft(val.getId());
                            }

                            @Override
                            public void onDelete(CostGroup val) {
                                controller.delCostGroupHard(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // The loaded cost and the controller go straight to CostEditDialog, which gets no
            // listener here, so any saving happens inside that dialog.
            @Override
            public void onEditCostMenuPressed(UUID costId) {
                App.getInstance().sendUserActionLog("MainFragment", "Edit", "Cost", "");


                Subscription subs = controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Cost val) {
                        final Context context = getContext();
                        CostEditDialog dialog = new CostEditDialog(context, controller, val);
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // Same flow as hiding a group: the confirmation text includes the cost name, and
            // confirming calls setCostHidden.
            @Override
            public void onHideCostMenuPressed(UUID costId) {
                App.getInstance().sendUserActionLog("MainFragment", "Hide", "Cost", "");

                Subscription subs = controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Cost val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_hide_cost_string,
                        val.getName());
                        HideFinanceItemDialog<Cost> dialog = new HideFinanceItemDialog<Cost>(context, message, val,
                        new HideFinanceItemDialog.Listener<Cost>() {
                            @Override
                            public void onHide(Cost val) {
                                controller.setCostHidden(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // Used by the action dialog for both ids 4 and 5; confirming calls setCostUnhidden.
            @Override
            public void onRestoreCostMenuPressed(UUID costId) {
                App.getInstance().sendUserActionLog("MainFragment", "Restore", "Cost", "");

                Subscription subs = controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Cost val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_restore_cost_string,
                        val.getName());
                        RestoreDialog<Cost> dialog = new RestoreDialog<Cost>(context, message, val,
                        new RestoreDialog.Listener<Cost>() {
                            @Override
                            public void onRestore(Cost val) {
                                controller.setCostUnhidden(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            // The hide choice of the dialog soft-deletes with delCostSoft and the delete choice
            // hard-deletes with delCostHard.
            @Override
            public void onDeleteCostMenuPressed(UUID costId) {
                App.getInstance().sendUserActionLog("MainFragment", "Delete", "Cost", "");

                Subscription subs = controller.getCost(costId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Cost>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Cost val) {
                        final Context context = getContext();
                        final String message = context.getString(R.string.dialog_delete_finance_item_string,
                        val.getName());
                        DeleteOrHideItemDialog<Cost> dialog = new DeleteOrHideItemDialog<Cost>(context, message, val,
                        new DeleteOrHideItemDialog.Listener<Cost>() {
                            @Override
                            public void onHide(Cost val) {
                                controller.delCostSoft(val.getId());
                            }

                            @Override
                            public void onDelete(Cost val) {
                                controller.delCostHard(val.getId());
                            }
                        });
                        dialog.show();
                    }
                });
                rxSubscribe(subs);
            }

            @Override
            public void onDetailCostMenuPressed(UUID costId) {
                openCostTransReport(costId);
            }

            @Override
            public void onReqCreateCostOrCostGroup(CostGroup costGroup) {
                // A null group means the request did not come from inside a group, so the user
                // picks between a new group and a new cost; a non-null group opens a cost creator
                // bound to that group. The two cases log different item types.
                if (costGroup == null) {
                    CreateCostGroupOrCostDialog dialog = new CreateCostGroupOrCostDialog(getContext(), controller);
                    dialog.show();

                    App.getInstance().sendUserActionLog("WorkplaceView", "Click", "CostGroup", "");
                } else {
                    CreateCostDialog dialog = new CreateCostDialog(getContext(), controller, costGroup);
                    dialog.show();

                    App.getInstance().sendUserActionLog("WorkplaceView", "Click", "Cost", "");
                }
            }

            @Override
            public void onReqUpdCostPosition(UpdCostPositionToken result) {
                costModule.reqUpdCostPosition(result);
            }

        };
    }

    /**
     * The report activity receives the cost id as a string extra under "costId"; costId must be
     * non-null because toString is called on it.
     */
    private void openCostTransReport(UUID costId) {
        Intent intent = new Intent(getContext(), CostTranListActivity.class);
        intent.putExtra("costId", costId.toString());
        startActivity(intent);
        App.getInstance().sendUserActionLog("CostFragment", "openReport", "", "");
    }

    /**
     * Entry point for creating a transaction from a tap, drag or help script. A null
     * selectedPersonId means the person is chosen later in tryToCreateCostTransaction.
     */
    private void reqCreateTransaction(final UUID costId,
                                      final UUID selectedPersonId){
        // The subscription is checked before anything loads; without one, a "BuySubscription"
        // event goes on the app bus and nothing else happens.
        if(billingPlugin.hasActiveSubscription()) {

            final Single<Cost> costCacheSingle = controller.getCost(costId);
            final Single<UUID> personIdSingle = Single.just(selectedPersonId);

            // Zipping pairs the loaded cost with the person id, so both reach the main-thread
            // subscriber together; the person id is known up front and wrapped with Single.just
            // only to take part in the zip.
            Single<Pair<Cost, UUID>> combinedSingle =
                    Single.zip(costCacheSingle, personIdSingle, (cost, personId) -> new Pair<>(cost, personId));


            Subscription subs = combinedSingle.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<Pair<Cost, UUID>>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(Pair<Cost, UUID> pair) {
                            Cost costItem = pair.first;
                            UUID personId = pair.second;

                            // A cost whose hidden status is "D" gets a bottom alert instead of a
                            // transaction; this check needs the loaded cost, which is why it runs
                            // after the load and not before.
                            if (costItem.getHiddenStatus().equals("D")) {
                                showCantCreateTransactionBottomDialog("");
                            } else {
                                tryToCreateCostTransaction(costItem.getId(), personId);
                            }
                        }
                    });
            rxSubscribe(subs);

        } else {
            AppBus.send(BusEvent.obtain("BuySubscription"));
        }
    }

    /**
     * With a known person the transaction is created at once. Without one, the choose-person model
     * decides: exactly one person uses its person1 id, and any other count opens the chooser with
     * the model's person costs and persons.
     */
    private void tryToCreateCostTransaction(UUID costItemId, UUID personIdParam) {
        if (personIdParam != null) {
            controller.createCostTransaction(costItemId, personIdParam);
         } else {
            Subscription subs = costModule.getChoosePersonCostModel(costItemId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<CostModule.ChoosePersonCostModel>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(CostModule.ChoosePersonCostModel val) {
                            if (val.getPersonCount() == 1) {
                                controller.createCostTransaction(val.getCostId(), val.getPerson1Id());
                            } else {
                                new ChoosePersonCostDialog(mContext, controller, val.getCostId(), val.getPersonCosts(), val.getPersons(), new ChoosePersonCostDialog.Callback() {
                                    @Override
                                    public void onPersonCostSelect(UUID costId, UUID personId) {
                                        controller.createCostTransaction(costId, personId);
                                    }
                                }).show();
                            }
                        }
                    });
            rxSubscribe(subs);
        }
    }

    /**
     * Returns the inflated grid layout; the view lookups and data loading happen in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wp_costs,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden-cost visibility starts from the stored setting, before the model arrives; bus
        // events can change it later.
        final SettingsModule settingsModule = new SettingsModule(controller);

        costView = (GeneralCostView)view.findViewById(R.id.grid);
        costView.setHiddenCostsVisibility(settingsModule.isVisibleHiddenCostIcons());

        Subscription subs = costModule.getCostViewModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()) // returns main UI thread to a trailing code
                .subscribe(new SuccessSubscriber<CostGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGridModel val) {
                        // The model and callback go to the view before the observers are
                        // registered, so change notifications only arrive once the view holds a
                        // model to apply them to.
                        costView.setModel(val, costViewCallback);

                        controller.getCostGroupObserverPool().add(costGroupContentObserver);
                        controller.getCostObserverPool().add(costContentObserver);
                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getPersonCostObserverPool().add(personCostContentObserver);

                    }
                });
        rxSubscribe(subs);

        // Only events whose "BusParamItemType" is "Cost" change the hidden-cost visibility; the
        // same events for other item types are ignored here.
        busSubscription = AppBus.subscribe((BusEvent event) -> {

            if (event.getEvent().equals("SetVisibleHiddenItems") && event.getString("BusParamItemType").equals("Cost")) {
                setHiddenCostsVisibility(true);
            }

            if (event.getEvent().equals("SetInvisibleHiddenItems") && event.getString("BusParamItemType").equals("Cost")) {
                setHiddenCostsVisibility(false);
            }
        });


        // Scripts the help walkthrough on the real grid: the group step opens the first group's
        // level 2, and the cost steps request a transaction on the first level-1 or level-2 cost
        // with no person.
        helpBusSubs = HelpBus.subscribe((HelpBusEvent event) -> {
            UUID costId;
            switch (event.getEvent()) {
                case "Help.CostFragmentBntGroupPressed":
                    UUID costGroupId = costView.getFirstCostGroupId();

                    rxSubscribe(costModule.getCostViewLevel2Model(costGroupId)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<CostGridLevel2Model>(OnErrorAction.Abort) {
                                @Override
                                public void onSuccess(CostGridLevel2Model val){
                                    costView.reqOpenLevel2(val);
                                    // Announced only after the level 2 is open, so the help flow's
                                    // next step sees the expanded group.
                                    HelpBus.send(HelpBusEvent.obtain("Help.CostFragmentBntGroupExpanded"));
                                }
                            }));
                   break;
                case "Help.CostFragmentBntCostL1Pressed":
                    costId = costView.getFirstLevel1CostId();
                    reqCreateTransaction(costId, null);
                    break;
                case "Help.CostFragmentBntCostL2Pressed":
                    costId = costView.getFirstLevel2CostId();
                    reqCreateTransaction(costId, null);
                    break;
                case "Help.CostFragmentPopupMenu":
                    // The popup-menu help dialog opens after a delay of 300 passed to
                    // Utils.postDelayed, not at once.
                    Utils.postDelayed(()-> {
                                CostPopupMenuHelpDialog dialog = new CostPopupMenuHelpDialog(getContext());
                                dialog.show();
                            },
                            300);
                    break;
            }
        });
    }

    /**
     * Unregisters the observers first so the pools stop calling into costView as it goes away,
     * then ends both bus subscriptions, and only then lets the base class tear down.
     */
    @Override
     public void onDestroyView() {
        controller.getCostGroupObserverPool().remove(costGroupContentObserver);
        controller.getCostObserverPool().remove(costContentObserver);
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getPersonCostObserverPool().remove(personCostContentObserver);

        busSubscription.unsubscribe();
        helpBusSubs.unsubscribe();

        super.onDestroyView();
    }

    /**
     * Shows the fixed alert_cant_create_transaction text in a bottom dialog, built with the
     * context captured in onAttach.
     */
    private void showCantCreateTransactionBottomDialog(String message){
        BottomDialog bottomDialog = new BottomDialog(mContext);
        final InfoMessageView view = InfoMessageView.create(mContext, R.string.alert_cant_create_transaction);
        bottomDialog.setMsgView(view);
        bottomDialog.show();
    }


    /**
     * The panel methods below forward to costView and need onViewCreated to have run first.
     */
    @Override
    public boolean isOpenLevel2() {
        return costView.isOpenLevel2();
    }

    @Override
    public void reqCloseLevel2() {
        costView.reqCloseLevel2();
    }

    @Override
    public CostGroup getOpenedCostGroup(){
        return costView.getOpenedCostGroup();
    }

    @Override
    public void setHiddenCostsVisibility(boolean visibility) {
        costView.setHiddenCostsVisibility(visibility);
    }

    /**
     * Not part of CostPanelController; it forwards the first icon type straight from the grid
     * view.
     */
    public int getFirstIconType(){
        return costView.getFirstIconType();
    }

    @Override
    public void reqOpenLevel2(CostGridLevel2Model model) {
    }

}
