/*
 * Runs the main dashboard screen: a toolbar, four summary buttons showing totals for accounts,
 * incomes, costs and credits, a cost diagram, a person filter panel and a workplace view that
 * opens over them. onFragmentCreate gets the shared controller, builds the plugins, the default
 * toolbar config and the content observers. onCreateView inflates the layout and builds the
 * buttons. onViewCreated registers the observers and bus subscriptions and loads the first data,
 * and onDestroyView undoes the registrations. Observer callbacks push row changes into the
 * matching button, which recomputes its total, and they redraw the diagram for the selected
 * person, so they must not be registered before onCreateView has set the views.
 */
package com.meldeza.pf.fragments.workplace;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.widgets.scrolls.HorizontalParallaxScroll;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.controller.plugins.WidgetDataPlugin;
import com.meldeza.pf.data.models.main.MainDashboardModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.CreateItemBus;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.widget.diagrams.costs.CircleCostDiagram;
import com.meldeza.pf.ui.widget.diagrams.costs.CircleCostDiagramData;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;
import com.meldeza.pf.ui.workplace.WorkplaceView;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as click listener for the buttons and the diagram, as callback of the person panel, as
 * listener of the workplace view and as receiver of app bus events.
 */
final public class MainFragment extends FragmentWithToolbar implements View.OnClickListener,
        PersonFilterPanel.Callback, OnBusEventReceive {
    private CostModule costModule;
    private MainContentController controller;
    /**
     * Kept so the feed icon can be switched between its attention and regular images after the
     * toolbar is built.
     */
    private ToolbarImageButton feedInfoBtn;

    private PersonFilterPanel personPanel;
    private WorkplaceView workplaceView;
    /**
     * Each button holds the list of rows it totals. The positions passed to their constructors (0
     * to 3, and 99 for debtors) become their order ids.
     */
    private MainButton<Account> btnAccounts;
    private MainButton<Income> btnIncomes;
    private MainButton<PersonCost> btnCosts;
    private MainButton<Credit> btnCredits;
    private MainButton<Debtor> btnDebtors;

    private CircleCostDiagram costDiagram;
    private WidgetDataPlugin widgetsData;
    private ReportsPlugin reportsPlugin;
    private FeedMessagePlugin feedMessagePlugin;

    /**
     * Held only so onDestroyView can unsubscribe them.
     */
    private Subscription helpBusSubs;
    private Subscription appBusSubs;
    private Subscription createItemBus;

    /**
     * Applied whenever the workplace view is not open, both from cfgToolbarByFragment and when the
     * workplace view starts closing.
     */
    private ToolbarConfig toolbarConfigDefault;

    /**
     * Created in onFragmentCreate, added to the controller's pools in onViewCreated and removed in
     * onDestroyView.
     */
    private ContentObserver<Person> personContentObserver;
    private ContentObserver<Account> accountContentObserver;
    private ContentObserver<Income> incomeContentObserver;
    private ContentObserver<PersonCost> personCostContentObserver;
    private ContentObserver<Credit> creditContentObserver;

    /**
     * Set in onAttach, which runs before onFragmentCreate, where the toolbar elements are built
     * with it.
     */
    private Context mContext;

    @Override
    protected String getFragmentName() {
        return "MainFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);
        // The controller comes first because the cost module and all three plugins are built from
        // it.
        controller = App.getInstance().getController();
        costModule = new CostModule(controller);
        widgetsData = new WidgetDataPlugin(controller);
        reportsPlugin = new ReportsPlugin(controller);
        feedMessagePlugin = new FeedMessagePlugin(controller);
        // Dispatches on the action string given to each toolbar button. The Info action opens the
        // feed, puts back the regular icon and marks messages as seen in the feed plugin, which
        // undoes what onEventReceive does when a message arrives.
        ToolbarListener toolbarListener = button -> {
            switch (button.getAction()) {
                case "Public.ToolbarAction.Menu":
                    AppBus.send(BusEvent.obtain("OpenMainMenu"));
                    break;
                case "Public.ToolbarAction.Info":
                    AppBus.send(BusEvent.obtain("OpenFeedFragment"));
                    feedInfoBtn.setImageResource(R.drawable.ic_btn_info_regular);
                    feedMessagePlugin.setHasNotMessages();
                    break;
            }
        };
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        toolbarConfigDefault.setNavButton(new ToolbarImageButton(mContext, "Public.ToolbarAction.Menu",
                R.drawable.__cm_ic_btn_menu_regular));

        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.app_name)));
        // The first icon depends on whether the feed plugin already holds a new message at
        // creation time.
        feedInfoBtn = new ToolbarImageButton(mContext, "Public.ToolbarAction.Info",
                feedMessagePlugin.hasNewMessage() ? R.drawable.ic_btn_info_attantion_regular :
                        R.drawable.ic_btn_info_regular);
        toolbarConfigDefault.addRightElement(feedInfoBtn);
        toolbarConfigDefault.setToolbarListener(toolbarListener);

        // Keeps the filter panel and the workplace person count in step with inserted, updated and
        // removed persons; an update changes the panel but not the count.
        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person row) {
                personPanel.addPerson(row);
                workplaceView.incPersonCount();
            }

            @Override
            public void onUpdate(Person row, Person previous) {
                personPanel.updPerson(row);
            }

            @Override
            public void onRemove(Person row) {
                personPanel.delPerson(row);
                workplaceView.decPersonCount();
            }
        };
        accountContentObserver = new ContentObserver<Account>() {
            @Override
            public void onInsert(Account row) {
                btnAccounts.addFinanceItem(row);
            }

            @Override
            public void onUpdate(Account row, Account previous) {
                btnAccounts.updFinanceItem(row);
            }

            @Override
            public void onRemove(Account row) {
                btnAccounts.delFinanceItem(row);
            }
        };
        // After the button is updated, the diagram is rebuilt only when no person is selected
        // (null means all persons) or when the row belongs to the selected person. For example,
        // with person A selected, a change to an income owned by B leaves the diagram as it is.
        incomeContentObserver = new ContentObserver<Income>() {
            @Override
            public void onInsert(Income row) {
                btnIncomes.addFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }

            @Override
            public void onUpdate(Income row, Income previous) {
                btnIncomes.updFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }

            @Override
            public void onRemove(Income row) {
                btnIncomes.delFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }
        };
        // Same rule as for incomes: update the costs button, then redraw the diagram only for all
        // persons or for the owner of the row.
        personCostContentObserver = new ContentObserver<PersonCost>() {
            @Override
            public void onInsert(PersonCost row) {
                btnCosts.addFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId())) {
                    updCostGroupDiagram(curPerson);
                }
            }

            @Override
            public void onUpdate(PersonCost row, PersonCost previous) {
                btnCosts.updFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId())) {
                    updCostGroupDiagram(curPerson);
                }
            }

            @Override
            public void onRemove(PersonCost row) {
                btnCosts.delFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId())) {
                    updCostGroupDiagram(curPerson);
                }
            }
        };
        // Same rule again for credits, using the credits button.
        creditContentObserver = new ContentObserver<Credit>() {
            @Override
            public void onInsert(Credit row) {
                btnCredits.addFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }

            @Override
            public void onUpdate(Credit row, Credit previous) {
                btnCredits.updFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }

            @Override
            public void onRemove(Credit row) {
                btnCredits.delFinanceItem(row);
                Person curPerson = personPanel.getCurPerson();
                if (curPerson == null || curPerson.getId().equals(row.getOwnerId()))
                    updCostGroupDiagram(curPerson);
            }
        };
    }

    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {
        // While the workplace view is open, it sets the toolbar itself; otherwise the default
        // config is applied with the given animation duration.
        if (workplaceView != null && workplaceView.isOpen()) {
            workplaceView.updToolbarByView(toolbar, duration);
        } else {
            toolbar.config(toolbarConfigDefault, duration);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so layout params declared on the root of the XML are not
        // applied. Attaching the view is left to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_main, null);
        costDiagram = (CircleCostDiagram) view.findViewById(R.id.cost_diagram);
        // Sets the diagram's catch-all slice with an empty label, a fixed colour and its own icon.
        costDiagram.setOtherItem("", Color.parseColor("#ce93d8"), R.drawable.icon_cost_group_indefinite_unpressed);
        costDiagram.setOnClickListener(this);
        workplaceView = (WorkplaceView) view.findViewById(R.id.workplace);
        // The workplace view gets the fragment manager and the same controller, so the pages it
        // opens share data with the dashboard.
        workplaceView.init(getFragmentManager(), controller);
        workplaceView.setListener(this);
        // Incomes button at order 0. Its total is the sum of each income's fact amount taken
        // through getValue(1), always shown in the regular text colour.
        btnIncomes = new MainButton<Income>(mContext, 0, getString(R.string.incomes),
                R.drawable.button_incomes) {
            @Override
            protected ListHelper<Income> cfgListHelper() {
                return new ListHelper<Income>() {
                    @Override
                    public boolean match(Income a, Income b) {
                        return a.getId().equals(b.getId());
                    }

                    @Override
                    public void update(Income a, Income b) {
                        a.setFactAmount(b.getFactAmount());
                        a.setPlanAmounts(b.getMonthPlanAmount(), b.getCurPlanAmount());
                    }
                };
            }

            @Override
            void update() {
                // The sum starts at zero, so an empty list shows a zero amount.
                BigDecimal amount = BigDecimal.ZERO;
                for (Income item : items) {
                    amount = amount.add(item.getFactAmount().getValue(1));
                }
                setAmount(amount, MainFragment.this.mContext.getResources().getColor(R.color.regularTextColor));
            }
        };
        btnIncomes.setId(R.id.dashboard_btn_incomes);
        btnIncomes.setOnClickListener(this);
        // Accounts button at order 1. Its list helper matches by id and copies the balances and
        // the include flag.
        btnAccounts = new MainButton<Account>(mContext, 1, getString(R.string.accounts),
                R.drawable.button_accounts) {
            @Override
            protected ListHelper<Account> cfgListHelper() {
                return new ListHelper<Account>() {
                    @Override
                    public boolean match(Account a, Account b) {
                        return a.getId().equals(b.getId());
                    }

                    @Override
                    public void update(Account a, Account b) {
                        a.setBegBalance(b.getBegBalance());
                        a.setCurBalance(b.getCurBalance());
                        a.setCurBalanceWithCredit(b.getCurBalanceWithCredit());
                        a.setIncludeToBalance(b.isIncludeToBalance());
                    }
                };
            }

            @Override
            void update() {
                // Only accounts flagged as included in the balance are summed. For example,
                // included balances of 100 and −150 plus an excluded account of 500 give −50,
                // which is drawn in the negative colour; a sum of exactly zero keeps the regular
                // colour.
                BigDecimal amount = BigDecimal.ZERO;
                for (Account item : items) {
                    if (item.isIncludeToBalance())
                        amount = amount.add(item.getCurBalance().getValue(1));
                }
                setAmount(amount, amount.compareTo(BigDecimal.ZERO) >= 0 ?
                        MainFragment.this.mContext.getResources().getColor(R.color.regularTextColor) :
                        MainFragment.this.mContext.getResources().getColor(R.color.negativeValueTextColor));
            }
        };
        btnAccounts.setId(R.id.dashboard_btn_accounts);
        btnAccounts.setOnClickListener(this);
        // Costs button at order 2: sums fact amounts like incomes but keeps the current text
        // colour, and logs the list size on every recompute.
        btnCosts = new MainButton<PersonCost>(mContext, 2, getString(R.string.costs),
                R.drawable.button_costs) {
            @Override
            protected ListHelper<PersonCost> cfgListHelper() {
                return new ListHelper<PersonCost>() {
                    @Override
                    public boolean match(PersonCost a, PersonCost b) {
                        return a.getId().equals(b.getId());
                    }

                    @Override
                    public void update(PersonCost a, PersonCost b) {
                        a.setFactAmount(b.getFactAmount());
                        a.setPlanAmounts(b.getMonthPlanAmount(), b.getCurPlanAmount());
                    }
                };
            }

            @Override
            void update() {
                BigDecimal amount = BigDecimal.ZERO;
                for (PersonCost item : items) {
                    amount = amount.add(item.getFactAmount().getValue(1));
                }
                setAmount(amount);
                App.SystemLog("MainButton<PersonCost> items.size() " + items.size());
            }
        };
        btnCosts.setId(R.id.dashboard_btn_costs);
        btnCosts.setOnClickListener(this);
        // Credits button at order 3: the total is the sum of each credit's actual monthly payment,
        // and updates copy only that field.
        btnCredits = new MainButton<Credit>(mContext, 3, getString(R.string.credits),
                R.drawable.button_credits) {
            @Override
            protected ListHelper<Credit> cfgListHelper() {
                return new ListHelper<Credit>() {
                    @Override
                    public boolean match(Credit a, Credit b) {
                        return a.getId().equals(b.getId());
                    }

                    @Override
                    public void update(Credit a, Credit b) {
                        a.setMthPayAmountFact(b.getMthPayAmountFact());
                    }
                };
            }

            @Override
            void update() {
                BigDecimal amount = BigDecimal.ZERO;
                for (Credit item : items) {
                    amount = amount.add(item.getMthPayAmountFact().getValue(1));
                }
                setAmount(amount);
            }
        };
        btnCredits.setId(R.id.dashboard_btn_credits);
        btnCredits.setOnClickListener(this);
        // Debtors button at order 99 has no list helper and an empty update, so it shows only its
        // header and image and never an amount.
        btnDebtors = new MainButton<Debtor>(mContext, 99, getString(R.string.debtors),
                R.drawable.button_debtors) {
            @Override
            protected ListHelper<Debtor> cfgListHelper() {
                return null;
            }

            @Override
            void update() {
            }
        };
        btnDebtors.setId(R.id.dashboard_btn_debtors);
        btnDebtors.setOnClickListener(this);

        // The horizontal scroll panel gets four buttons in this order; the debtors button is not
        // added to it here.
        HorizontalParallaxScroll mainPanel = (HorizontalParallaxScroll) view.findViewById(R.id.main_buttons_panel);
        mainPanel.addView(btnAccounts);
        mainPanel.addView(btnIncomes);
        mainPanel.addView(btnCosts);
        mainPanel.addView(btnCredits);

        // The panel reports selection changes back through onFilter.
        personPanel = (PersonFilterPanel) view.findViewById(R.id.persons_panel);
        personPanel.setCallback(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Done here, not in onFragmentCreate, because every observer callback touches the panel,
        // the workplace view or a button, and those are set only in onCreateView.
        controller.getPersonObserverPool().add(personContentObserver);
        controller.getAccountObserverPool().add(accountContentObserver);
        controller.getIncomeObserverPool().add(incomeContentObserver);
        controller.getPersonCostObserverPool().add(personCostContentObserver);
        controller.getCreditObserverPool().add(creditContentObserver);

        // The help event opens the costs page (index 2), the same page as a click on the costs
        // button.
        helpBusSubs = HelpBus.subscribe(helpBusEvent -> {
            String event = helpBusEvent.getEvent();

            switch (event) {
                case "Help.MainFragmentBntCostPressed":
                    workplaceView.setToolbar(getToolbar());
                    workplaceView.setPageAndOpen(2);
                    break;
            }
        });
        // App bus events go to onEventReceive, which reacts only to the feed message event.
        appBusSubs = AppBus.subscribe(busEvent -> onEventReceive(busEvent));
        // Only item type 6 is handled, by opening the given transaction in the workplace view for
        // editing; every other type is ignored.
        createItemBus = CreateItemBus.subscribe(createItemBusEvent -> {
            switch (createItemBusEvent.getItemType()) {
                // 6: transaction
                case 6:
                    workplaceView.openTranForEdit(controller, createItemBusEvent.getTransaction());
                    break;
                default:
                    break;
            }

        });
        // Loads the first dashboard model. It fills the person panel, the four buttons and the
        // person count. Later changes arrive through the observers, which start from these lists.
        rxSubscribe(widgetsData.getMainDashboardModel()
                .subscribe(new SuccessSubscriber<MainDashboardModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(MainDashboardModel dsbModel) {
                        personPanel.setPersons(dsbModel.getPersons());
                        btnAccounts.setFinanceItems(dsbModel.getAccounts());
                        btnIncomes.setFinanceItems(dsbModel.getIncomes());
                        btnCosts.setFinanceItems(dsbModel.getPersonCosts());
                        btnCredits.setFinanceItems(dsbModel.getCredits());
                        workplaceView.setPersonCount(dsbModel.getPersons().size());
                    }
                }));
        // The first diagram uses a null person id, the same value the observers and onFilter use
        // when no person is selected. Unlike those paths, this call sets no schedulers and passes
        // no animation duration.
        rxSubscribe(reportsPlugin.getCostDiagramModel(null)
                .subscribe(new SuccessSubscriber<CircleCostDiagramData>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CircleCostDiagramData data) {
                        costDiagram.updDiagram(data);
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made in onViewCreated, so callbacks no longer reach views that
        // are being destroyed, and stops the three bus subscriptions before the parent class tears
        // down the view.
        controller.getPersonObserverPool().remove(personContentObserver);
        controller.getAccountObserverPool().remove(accountContentObserver);
        controller.getIncomeObserverPool().remove(incomeContentObserver);
        controller.getPersonCostObserverPool().remove(personCostContentObserver);
        controller.getCreditObserverPool().remove(creditContentObserver);

        helpBusSubs.unsubscribe();
        appBusSubs.unsubscribe();
        createItemBus.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onEventReceive(BusEvent event) {
        // A newly received feed message switches the toolbar icon to its attention image until the
        // Info button is pressed.
        switch (event.getEvent()) {
            case "FeedMessageReceiveMessage":
                feedInfoBtn.setImageResource(R.drawable.ic_btn_info_attantion_regular);
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        // Each handled case sets app and item before the log call. The default case returns, so
        // clicks on other views, the debtors button among them, open nothing and log nothing.
        App app;
        String item, participant = "";
        switch (view.getId()) {
            case R.id.dashboard_btn_costs:
                // Page indexes follow the button orders: incomes 0, accounts 1, costs 2, credits
                // 3. The toolbar is handed to the workplace view before it opens so it can set it
                // up for the page.
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(2);
                app = App.getInstance();
                item = "btnCost";
                break;
            case R.id.dashboard_btn_credits:
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(3);
                app = App.getInstance();
                item = "btnCredit";
                break;
            case R.id.dashboard_btn_incomes:
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(0);
                app = App.getInstance();
                item = "btnIncome";
                break;
            case R.id.dashboard_btn_accounts:
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(1);
                app = App.getInstance();
                item = "btnAccount";
                break;
            // The diagram opens the complex report through the app bus instead of the workplace
            // view, and is the only case that logs a participant value.
            case R.id.cost_diagram:
                AppBus.send(BusEvent.obtain("OpenComplexAnalyzeReport"));
                app = App.getInstance();
                item = "costDiagram";
                participant = "open_complex_report";
                break;
            default:
                return;
        }

        // Every opening path logs the fragment name, the action and the item label.
        app.sendUserActionLog("MainFragment", "onClick", item, participant);
    }

    @Override
    public void onStartClose(FragmentView fragmentView, long duration) {
        // Only the closing of the workplace view puts back the default toolbar, which matches
        // cfgToolbarByFragment choosing the default config when the workplace is not open.
        if (fragmentView == workplaceView) {
            getToolbar().config(toolbarConfigDefault, duration);
        }
    }

    @Override
    public void onFilter(Person person) {
        // The log holds no person data, only the fact that the filter was used.
        App.getInstance().sendUserActionLog("MainFragment", "PersonFilter", "", "");

        // A null person, meaning no filter, gives a null id, which asks for the diagram over all
        // persons.
        UUID personId = person != null ? person.getId() : null;
        // The model is built on a new thread and delivered on the main thread, where the diagram
        // redraws with a duration of 250.
        rxSubscribe(reportsPlugin.getCostDiagramModel(personId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CircleCostDiagramData>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CircleCostDiagramData data) {
                        costDiagram.updDiagram(data, 250);
                    }
                }));
    }

    /**
     * Same pipeline as onFilter without the log call. The observers call it with the selected
     * person, or null, after a change that affects the current view.
     */
    private void updCostGroupDiagram(Person person) {
        UUID personId = person != null ? person.getId() : null;
        rxSubscribe(reportsPlugin.getCostDiagramModel(personId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CircleCostDiagramData>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CircleCostDiagramData data) {
                        costDiagram.updDiagram(data, 250);
                    }
                }));
    }

    /**
     * A dashboard cell that holds the rows of one finance type. Every change to its list ends in
     * update(), which each subclass overrides to recompute and show its own total.
     */
    private abstract static class MainButton<I extends FinanceItem> extends ParallaxScroll.Cell {
        private int position = 0;
        private TextView header, amount;
        private ImageView image;

        /**
         * The amount text uses the shared base currency format from FormatHelper.
         */
        private Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        protected ListHelper<I> itemListHelper;
        protected List<I> items;

        /**
         * The layout is inflated into this cell before the header, amount and image views are
         * looked up. cfgListHelper is called here, before subclass fields are initialised, so
         * implementations must not depend on subclass state; the ones in this file only build a
         * new helper.
         */
        MainButton(Context context, int position, String text, int mRes) {
            super(context);
            inflate(context, R.layout.cell_finance_button, this);
            this.position = position;
            header = (TextView) findViewById(R.id.text1);
            amount = (TextView) findViewById(R.id.amount1);
            image = (ImageView) findViewById(R.id.image1);
            image.setImageResource(mRes);
            header.setText(text);
            header.setTypeface(App.getMediumTypeface());
            amount.setTypeface(App.getRegularTypeface());

            itemListHelper = cfgListHelper();
        }

        @Override
        public int getOrderId() {
            return position;
        }

        /**
         * Stores the given list object itself in place of the current one, then recomputes the
         * total.
         */
        void setFinanceItems(List<I> items) {
            this.items = items;
            update();
        }

        /**
         * The list is created on the first insert if no model has loaded yet. Duplicates are not
         * checked, so inserting the same row twice counts it twice.
         */
        void addFinanceItem(I item) {
            if (items == null) items = new ArrayList<>();
            items.add(item);
            update();
        }

        /**
         * Delegates to the subclass's list helper, whose match and update above compare ids and
         * copy fields onto the held row, then recomputes the total.
         */
        void updFinanceItem(I item) {
            itemListHelper.updObjInList(items, item);
            update();
        }

        /**
         * Removal also goes through the helper's id match before the total is recomputed.
         */
        void delFinanceItem(I item) {
            itemListHelper.delObjFromList(items, item);
            update();
        }

        protected abstract ListHelper<I> cfgListHelper();

        abstract void update();

        /**
         * Formats the total without changing the text colour, as the costs and credits buttons do.
         */
        protected void setAmount(BigDecimal amountValue) {
            amount.setText(amountFormat.format(amountValue));
        }

        /**
         * Formats the total and also sets its colour, as the incomes and accounts buttons do.
         */
        protected void setAmount(BigDecimal amountValue, int color) {
            amount.setText(amountFormat.format(amountValue));
            amount.setTextColor(color);
        }
    }

    @Override
    public boolean goBack() {
        return workplaceView.goBack();
    }
}
