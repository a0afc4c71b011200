/*
 * Runs the income step of setup: it loads persons and their incomes, shows one container per
 * person holding that person's income rows, and keeps the containers in step with later changes
 * through two content observers. fill loads an IncomeGridModel on a new thread, builds the
 * containers on the main thread and only then registers the observers. onDestroyView and the
 * "StartSetup.IncomePurge" bus event remove the observers again. Row clicks reload the income to
 * open the edit or delete dialog, and the buttons open the create dialog or finish the step.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImage;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.create.CreateIncomeDialog;
import com.meldeza.pf.dialogs.edit.income.IncomeEditDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeFragment extends FragmentWithToolbar
        implements View.OnClickListener, AbsItemContainer.ContainerCallback<Income>, OnBusEventReceive {

    /**
     * Stored in onAttach and used by onFragmentCreate and the dialogs, so it must be set before
     * either runs.
     */
    private Context mContext;

    private MainContentController controller;
    private IncomeModule incomeModule;

    /**
     * Bus subscription made in onViewCreated and cancelled in onDestroyView.
     */
    private Subscription appBusSubs;
    private ToolbarConfig toolbarConfigDefault;

    private LinearLayout containers;
    /**
     * Maps each person's id string to that person's container. Every lookup uses the same string
     * form, taking the owner id for incomes. Recreated on every fill.
     */
    private Map<String, IncomeContainer> incomeContainerMap;

    /**
     * Set by the first press of the next button and never cleared here, so the finishing work runs
     * at most once per fragment instance.
     */
    private boolean btnNextLock;

    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Income> incomeContentObserver;


    @Override
    protected String getFragmentName() {
        return "Setup.IncomeFragment";
    }

    public IncomeFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);

        controller = App.getInstance().getController();
        incomeModule = new IncomeModule(controller);


        // Person changes add, refresh or remove a whole container, while income changes go through
        // addIncome, updIncome and delIncome. Both observers are registered in fill's success
        // callback, not here.
        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person item) {
                addIncomeContainer(item);
            }

            @Override
            public void onUpdate(Person item, Person previous) {
                updPerson(item);
            }

            @Override
            public void onRemove(Person item) {
                delPerson(item);
            }
        };

        incomeContentObserver = new ContentObserver<Income>() {
            @Override
            public void onInsert(Income item) {
                addIncome(item);
            }

            @Override
            public void onUpdate(Income item, Income previous) {
                updIncome(item);
            }

            @Override
            public void onRemove(Income item) {
                delIncome(item);
            }
        };

        // default config
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);

        ToolbarImage navIcon2 = new ToolbarImage(mContext);
        navIcon2.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfigDefault.setNavButton(navIcon2);

        String title = mContext.getString(R.string.settings_cfg_incomes);
        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, title));


    }


    @Override
    protected void cfgToolbarByFragment(Toolbar widget, long duration) {
        widget.config(toolbarConfigDefault, duration);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_finance_item_lists, null);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        containers = view.findViewById(R.id.containers);

        Button btnNext = view.findViewById(R.id.next);
        btnNext.setText(getString(R.string.complete2));
        btnNext.setOnClickListener(this);

        view.findViewById(R.id.add_item).setOnClickListener(this);

        // fill needs containers to be assigned first, because it clears that layout before
        // loading.
        fill();


        btnNext.setTypeface(App.getRegularTypeface());

        // Subscribed after fill has started, so bus events sent before this line are not received
        // by this fragment.
        appBusSubs = AppBus.subscribe(this::onEventReceive);

    }


    @Override
    public void onEventReceive(BusEvent e) {
        switch (e.getEvent()) {
            // Detaches both observers and clears the views while a view exists, then empties the
            // map, so a purge leaves the screen empty until "StartSetup.IncomeConfigured" triggers
            // a new fill.
            case "StartSetup.IncomePurge":
                if (getView() != null) {
                    controller.getPersonObserverPool().remove(personContentObserver);
                    controller.getIncomeObserverPool().remove(incomeContentObserver);

                    containers.removeAllViews();
                }

                incomeContainerMap.clear();
                break;
            case "StartSetup.IncomeConfigured":
                if (getView() != null &&
                        e.getInt("BusParam0") == 1) fill();
                break;
        }
    }


    @Override
    public void onDestroyView() {
        // Stops bus delivery and removes both observers, so no callback reaches views that are
        // being destroyed.
        appBusSubs.unsubscribe();

        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getIncomeObserverPool().remove(incomeContentObserver);

        super.onDestroyView();
    }


    private void fill() {

        // Clears old views and replaces the map before the asynchronous load, so repeated fills do
        // not stack containers.
        containers.removeAllViews();
        incomeContainerMap = new HashMap<>();

        rxSubscribe(incomeModule.getIncomeViewModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<IncomeGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(IncomeGridModel data) {

                        // Persons are sorted with Person.orderBySort1 before their containers are
                        // added, which fixes the on-screen order; incomes are placed afterwards,
                        // so each owner's container already exists.
                        Collections.sort(data.getPersons(), Person.orderBySort1);

                        for (Person item : data.getPersons()) addIncomeContainer(item);

                        for (Income item : data.getIncomes()) addIncome(item);

                        // Registering only after the snapshot is in place means live inserts,
                        // updates and removals apply to containers that already hold the loaded
                        // data.
                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getIncomeObserverPool().add(incomeContentObserver);
                    }

                })
        );
    }


    private void addIncomeContainer(Person person) {
        // New containers start hidden (GONE) and are appended at the end of the layout, so a
        // person inserted later appears after the sorted ones.
        IncomeContainer incomeContainer = new IncomeContainer(getContext(), this);
        incomeContainer.setPerson(person);
        incomeContainer.setVisibility(View.GONE);
        containers.addView(incomeContainer);
        incomeContainerMap.put(person.getId().toString(), incomeContainer);
    }

    private void updPerson(Person person) {
        IncomeContainer container = incomeContainerMap.get(person.getId().toString());
        if (container != null) container.setPerson(person);
    }

    private void delPerson(Person person) {
        // A person with no container is ignored; the view and the map entry are removed together,
        // which keeps the two in step.
        IncomeContainer container = incomeContainerMap.get(person.getId().toString());

        if (container != null) {
            containers.removeView(container);
            incomeContainerMap.remove(person.getId().toString());
        }
    }

    private void addIncome(Income income) {
        // An income whose owner has no container is dropped silently.
        IncomeContainer container = incomeContainerMap.get(income.getOwnerId().toString());
        if (container != null) container.addItem(income);
    }

    private void updIncome(Income income) {
        // Every container is searched for a row with the income's id, because the updated income
        // may carry a new owner id.
        for (IncomeContainer container : incomeContainerMap.values()) {
            AbsItemContainerRow<Income> row = container.getItemRow(income.getId());

            if (row != null) {

                // Example: an income moves from person A to person B. Its row is found in A's
                // container, the owner ids differ, so it is deleted from A and addIncome places it
                // in B's container, or nowhere if B has none.
                if (row.getItem().getOwnerId().equals(income.getOwnerId())) {
                    row.setItem(income);
                } else {
                    // owner changed: move the row to the new owner's container
                    container.delItem(income);
                    addIncome(income);
                }

                // Stops at the first container holding the row; if no container has it, the update
                // is ignored.
                break;
            }
        }
    }

    private void delIncome(Income income) {
        // Finds the container through the income's owner id; with no matching container nothing is
        // removed.
        IncomeContainer container = incomeContainerMap.get(income.getOwnerId().toString());
        if (container != null) container.delItem(income);
    }


    @Override
    public void onRowClick(Income item) {

        // The income is fetched again by id off the main thread, and the edit dialog opens on the
        // main thread with that result rather than with the row's item.
        rxSubscribe(
                controller.getIncome(item.getId())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                Context context = getContext();
                                IncomeEditDialog incomeEditDialog = new IncomeEditDialog(context, controller, income);
                                incomeEditDialog.show();
                            }
                        })
        );

    }

    @Override
    public void onRowLongClick(Income item) {

        // Same reload as onRowClick, then a confirmation dialog titled with the income's name;
        // confirming calls delIncomeWhenSetup with the id, and this method itself does not remove
        // the row, which is left to the income observer's onRemove.
        rxSubscribe(
                controller.getIncome(item.getId())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<Income>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(Income income) {
                                (new DeleteDialog<Income>(mContext, getString(R.string.dialog_delete_income_string, income.getName()), income, new DeleteDialog.Listener<Income>() {
                                    @Override
                                    public void onDelete(Income income) {
                                        controller.delIncomeWhenSetup(income.getId());
                                    }
                                })).show();
                            }
                        })
        );
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.next:
                // The lock turns later presses into no-ops, so the budget configuration runs once.
                if (!btnNextLock) {
                    btnNextLock = true;

                    ConfigBudgetPlugin configBudgetPlugin = new ConfigBudgetPlugin(controller);

                    // The income plan total is only logged, errors are only reported
                    // (OnErrorAction.OnlyReport), and unlike the other subscriptions this one is
                    // not passed to rxSubscribe.
                    configBudgetPlugin.getIncomePlanAmount()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<BigDecimal>(OnErrorAction.OnlyReport) {
                                @Override
                                public void onSuccess(BigDecimal data) {
                                    App.getInstance().sendUserActionLog("SetupIncomeFragment", "onClick", "next", "Окончание настройки. Доходы: " + data.toPlainString());
                                }
                            });
                    // cfgPersonCosts is called right away, without waiting for the logging request
                    // above to finish.
                    configBudgetPlugin.cfgPersonCosts();


                }
                break;

            case R.id.add_item:
                // Nothing here adds a row; new incomes appear on screen through the income
                // observer's onInsert.
                new CreateIncomeDialog(mContext, this.controller).show();
                App.getInstance().sendUserActionLog("SetupIncomeFragment", "onClick", "Create", "Попытка создать доход");
                break;

        }
    }


}
