/*
 * Setup screen that lists accounts grouped by owner, with one container per person, and lets the
 * user add, edit or delete them before moving on. fill loads a snapshot off the main thread,
 * builds hidden person containers in sort order and routes each account into its owner's
 * container. Only then does it register person and account observers, which apply later inserts,
 * updates and removes one at a time. Bus events can purge the screen or trigger a rebuild.
 * onDestroyView drops the bus subscription and both observers.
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
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.create.CreateAccountDialog;
import com.meldeza.pf.dialogs.edit.account.AccountEditDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountFragment extends FragmentWithToolbar
        implements View.OnClickListener, AbsItemContainer.ContainerCallback<Account>, OnBusEventReceive {

    /**
     * Set in onAttach and used for the toolbar elements and the dialogs.
     */
    private Context mContext;

    private MainContentController controller;
    private AccountModule accountModule;
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Account> accountContentObserver;
    private ToolbarConfig toolbarConfigDefault;

    private LinearLayout containers;
    /**
     * Person containers keyed by the person id as a string; accounts find their container by the
     * same string form of their owner id.
     */
    private Map<String, AccountContainer> accountContainerMap;
    private Subscription appBusSubs;

    @Override
    protected String getFragmentName() {
        return "Setup.AccountFragment";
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
        accountModule = new AccountModule(controller);

        // Person changes add, refresh or remove whole containers.
        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person object) {
                addAccountContainer(object);
            }

            @Override
            public void onUpdate(Person object, Person previous) {
                updPerson(object);
            }

            @Override
            public void onRemove(Person object) {
                delPerson(object);
            }
        };

        // Account changes add, move or remove rows inside the owner's container.
        accountContentObserver = new ContentObserver<Account>() {
            @Override
            public void onInsert(Account object) {
                addAccount(object);
            }

            @Override
            public void onUpdate(Account object, Account previous) {
                updAccount(object);
            }

            @Override
            public void onRemove(Account object) {
                delAccount(object);
            }
        };

        // Default toolbar: the app icon as navigation button and the accounts settings title on
        // the left. cfgToolbarByFragment applies it.
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);

        ToolbarImage navButton = new ToolbarImage(mContext);
        navButton.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfigDefault.setNavButton(navButton);

        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.settings_cfg_accounts)));
    }

    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {
        toolbar.config(toolbarConfigDefault, duration);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_finance_item_lists, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        containers = (LinearLayout) view.findViewById(R.id.containers);

        Button next = (Button) view.findViewById(R.id.next);
        next.setOnClickListener(this);
        view.findViewById(R.id.add_item).setOnClickListener(this);

        // fill runs before the bus subscription, so events only arrive once the initial load has
        // been started.
        fill();

        next.setTypeface(App.getRegularTypeface());

        appBusSubs = AppBus.subscribe(busEvent -> onEventReceive(busEvent));
    }

    @Override
    public void onEventReceive(BusEvent busEvent) {
        switch (busEvent.getEvent()) {
            // Purge detaches both observers and clears the views only while the view exists, but
            // empties the container map in every case.
            case "StartSetup.AccountPurge":
                if (getView() != null) {
                    controller.getPersonObserverPool().remove(personContentObserver);
                    controller.getAccountObserverPool().remove(accountContentObserver);
                    containers.removeAllViews();
                }
                accountContainerMap.clear();
                break;
            case "StartSetup.AccountConfigured":
                // A rebuild happens only when a view exists and the event's BusParam0 integer is
                // 1.
                if (getView() != null)
                    if (busEvent.getInt("BusParam0") == 1)
                        fill();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the observers here stops model changes from reaching a fragment whose views are
        // gone.
        appBusSubs.unsubscribe();
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getAccountObserverPool().remove(accountContentObserver);
        super.onDestroyView();
    }

    private void fill() {
        // A fresh map replaces the old one, so containers from a previous fill can no longer be
        // found by id.
        containers.removeAllViews();
        accountContainerMap = new HashMap<>();
        rxSubscribe(accountModule.getAccountViewModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<AccountGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(AccountGridModel model) {
                        // Persons are sorted in place with orderBySort1 so the containers appear
                        // in that order. Every container exists before any account is routed,
                        // because addAccount drops accounts whose owner has no container.
                        Collections.sort(model.getPersons(), Person.orderBySort1);
                        for (Person person : model.getPersons())
                            addAccountContainer(person);
                        for (Account account : model.getAccounts())
                            addAccount(account);
                        // Observers are registered only after the snapshot is applied, so changes
                        // reported from then on update the containers built from it.
                        controller.getPersonObserverPool().add(personContentObserver);
                        controller.getAccountObserverPool().add(accountContentObserver);
                    }
                }));
    }

    private void addAccountContainer(Person person) {
        AccountContainer accountContainer = new AccountContainer(getContext(), this);
        accountContainer.setPerson(person);
        // New containers start hidden; AbsItemContainer.addItem shows a container once it receives
        // an account.
        accountContainer.setVisibility(View.GONE);
        containers.addView(accountContainer);
        accountContainerMap.put(person.getId().toString(), accountContainer);
    }

    private void updPerson(Person person) {
        AccountContainer accountContainer = accountContainerMap.get(person.getId().toString());
        // Updates for persons without a container are ignored.
        if (accountContainer != null)
            accountContainer.setPerson(person);
    }

    private void delPerson(Person person) {
        AccountContainer accountContainer = accountContainerMap.get(person.getId().toString());
        if (accountContainer != null) {
            containers.removeView(accountContainer);
            accountContainerMap.remove(person.getId().toString());
        }
    }

    private void addAccount(Account account) {
        AccountContainer accountContainer = accountContainerMap.get(account.getOwnerId().toString());
        // An account whose owner has no container is not shown.
        if (accountContainer != null) {
            accountContainer.addItem(account);
        }
    }

    /**
     * Searches every container for a row with this account id, since the owner may have changed.
     * With the same owner, the row is refreshed in place. Otherwise the row is removed from the
     * old container, which hides itself if emptied, and the account is added to its new owner's
     * container. The loop stops at the first match, and an account with no row is ignored.
     */
    private void updAccount(Account account) {
        for (AccountContainer accountContainer : accountContainerMap.values()) {
            AbsItemContainerRow<Account> row = accountContainer.getItemRow(account.getId());
            if (row != null) {
                if (row.getItem().getOwnerId().equals(account.getOwnerId()))
                    row.setItem(account);
                else {
                    accountContainer.delItem(account);
                    addAccount(account);
                }
                break;
            }
        }
    }

    private void delAccount(Account account) {
        AccountContainer accountContainer = accountContainerMap.get(account.getOwnerId().toString());
        // Looks up the container by the removed account's owner id, so rows in other containers
        // are left alone.
        if (accountContainer != null)
            accountContainer.delItem(account);
    }

    @Override
    public void onRowClick(Account account) {
        // Loads the current account by id on a new thread and opens the edit dialog with it on the
        // main thread, instead of editing the copy held by the row.
        rxSubscribe(controller.getAccount(account.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Account account) {
                        Context context = getContext();
                        new AccountEditDialog(context, controller, account).show();
                    }
                }));
    }

    @Override
    public void onRowLongClick(Account account) {
        // Does the same fresh load as onRowClick, then shows a delete dialog that names the
        // account. Confirming calls delAccountWhenSetup with its id. The row is not removed here;
        // that happens when the account observer receives onRemove.
        rxSubscribe(controller.getAccount(account.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Account>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(Account account) {
                        new DeleteDialog<>(mContext,
                                getString(R.string.dialog_delete_account_string, account.getName()),
                                account,
                                new DeleteDialog.Listener<Account>() {
                                    @Override
                                    public void onDelete(Account object) {
                                        controller.delAccountWhenSetup(object.getId());
                                    }
                                }).show();
                    }
                }));
    }

    @Override
    public void onClick(View view) {
        App app;
        String element;
        String event;

        // Both buttons act first and then log the tap with a screen name, a handler name and
        // labels for that button. Other ids return without logging.
        switch (view.getId()) {
            case R.id.add_item:
                new CreateAccountDialog(mContext, controller).show();
                app = App.getInstance();
                element = "Добавить";
                event = "Попытка добавить новый счет";
                break;
            case R.id.next:
                // Hands control to ConfigBudgetPlugin.cfgPersonIncomes to continue setup.
                new ConfigBudgetPlugin(controller).cfgPersonIncomes();
                app = App.getInstance();
                element = "next";
                event = "Переход в доходы";
                break;
            default:
                return;
        }

        app.sendUserActionLog("SetupAccountFragment", "onClick", element, event);
    }
}
