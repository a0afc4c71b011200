/*
 * Builds the main screen, which holds a message feed in a RecyclerView, a finance dashboard and a
 * workplace panel that opens on a chosen page. Helpers are created in onFragmentCreate and the
 * views are wired in onCreateView. onViewCreated then loads the first feed and dashboard data,
 * subscribes to the help, app and create-item buses, and registers content observers with the
 * controller; onDestroyView undoes those registrations. The observers keep the dashboard and the
 * feed adapter in step with changes to accounts, incomes, person costs, credits and feed messages,
 * and every finance change also refreshes the main cost feed message. The toolbar shows a default
 * layout (menu, title, settings) unless the workplace is open, in which case the workplace
 * configures it.
 */
package com.meldeza.pf.fragments.workplace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.UI;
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
import com.meldeza.pf.activity.finance.SmsListActivity;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.controller.plugins.WidgetDataPlugin;
import com.meldeza.pf.data.models.main.MainDashboardModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.CreateItemBus;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.create.CreateCreditDialog;
import com.meldeza.pf.dialogs.edit.credit.CreditEditDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateAccountDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateIncomeDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.fragments.feed.FeedMessageAdapter;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.dashboards.FinanceInfoDashboardView;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.workplace.WorkplaceView;
import com.meldeza.pf.ui.workplace.WorkplaceViewCallback;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks from the dashboard and the four shortcut buttons, and events from the app bus. It
 * also receives the workplace view's close notice through onStartClose.
 */
public class MainWithFeedFragment extends FragmentWithToolbar implements View.OnClickListener, OnBusEventReceive {

    /**
     * Action key of the settings button; the toolbar listener's switch matches on this exact
     * string, so both places must use the same value.
     */
    private final String TOOLBAR_ACTION_SETTINGS = "Toolbar.Action.Settings";
    /**
     * Saved in onAttach so it is already set when onFragmentCreate builds toolbar elements and
     * when onCreateView needs a context for the layout manager and month name.
     */
    private Context mContext;
    private MainContentController controller;
    /**
     * baseModule supplies the active app date; the two plugins supply feed messages and dashboard
     * data. All three wrap the same shared controller.
     */
    private BaseModule baseModule;
    private FeedMessagePlugin feedMessagePlugin;
    private WidgetDataPlugin widgetsData;
    /**
     * The three views below are assigned in onCreateView. The finance observers write to
     * financeInfoDashboardView, so they are registered only in onViewCreated, after these fields
     * are set.
     */
    private FinanceInfoDashboardView financeInfoDashboardView;
    private RecyclerView feedList;
    private WorkplaceView workplaceView;
    private WorkplaceViewCallback workplaceViewCallback;
    /**
     * Built once in onFragmentCreate and reapplied whenever the workplace is closed or not open.
     */
    private ToolbarConfig toolbarConfigDefault;
    /**
     * Created before any view exists, so it lives across view recreation and is reattached to the
     * new RecyclerView in each onCreateView.
     */
    private FeedMessageAdapter messageAdapter;
    /**
     * Observers are kept as fields so the very same instances that were added to the controller's
     * pools can be removed in onDestroyView.
     */
    private ContentObserver<Account> accountContentObserver;
    private ContentObserver<Income> incomeContentObserver;
    private ContentObserver<PersonCost> personCostContentObserver;
    private ContentObserver<Credit> creditContentObserver;
    private ContentObserver<FeedMessage> feedMessageContentObserver;
    /**
     * Bus subscriptions are held so onDestroyView can end them; they are created in onViewCreated,
     * which must therefore run before onDestroyView.
     */
    private Subscription helpBusSubs, appBusSubs, createItemBus;

    /**
     * Passes control of the toolbar to the workplace view while it is open; otherwise applies the
     * default config with the same animation duration.
     */
    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {
        if (workplaceView != null && workplaceView.isOpen())
            workplaceView.updToolbarByView(toolbar, duration);
        else
            toolbar.config(toolbarConfigDefault, duration);
    }

    @Override
    protected String getFragmentName() {
        return "MainWithFeedFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Creates the non-view state: helpers, the default toolbar, the feed adapter, the content
     * observers and the workplace callback. None of it touches views, so it can run before
     * onCreateView.
     */
    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);

        controller = App.getInstance().getController();
        baseModule = new BaseModule(controller);
        feedMessagePlugin = new FeedMessagePlugin(controller);
        widgetsData = new WidgetDataPlugin(controller);

        // toolbar config
        ToolbarListener toolbarListener = btn -> {
            // Stays null for any action not listed below, and then no bus event is sent.
            String app_event = null;

            switch (btn.getAction()) {
                case "Public.ToolbarAction.Menu":
                    app_event = "OpenMainMenu";
                    break;
                case TOOLBAR_ACTION_SETTINGS:
                    app_event = "OpenSettings";
                    break;
            }

            // Turns a toolbar tap into an app-wide bus event instead of acting locally.
            if (app_event != null) AppBus.send(BusEvent.obtain(app_event));
        };
        // default toolbar
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        // The nav button's action string is the one the listener maps to "OpenMainMenu".
        toolbarConfigDefault.setNavButton(new ToolbarImageButton(mContext, "Public.ToolbarAction.Menu", R.drawable.__cm_ic_btn_menu_regular));
        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.app_name)));
        toolbarConfigDefault.addRightElement(new ToolbarImageButton(mContext, TOOLBAR_ACTION_SETTINGS, R.drawable.ic_btn_settings_regular));
        toolbarConfigDefault.setToolbarListener(toolbarListener);

        // messages on main feed
        messageAdapter = new FeedMessageAdapter();

        // content changes refresh the main cost feed message and the dashboard
        accountContentObserver = new ContentObserver<Account>() {
            // Each finance observer follows one pattern: it first recomputes the main cost feed
            // message and then passes the changed item to the matching dashboard method for
            // insert, update or remove.
            @Override
            public void onInsert(Account addedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.insAccount(addedItem);
            }

            @Override
            public void onUpdate(Account updatedItem, Account previous) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.updAccount(updatedItem);
            }

            @Override
            public void onRemove(Account removedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.delAccount(removedItem);
            }
        };
        // Same pattern for incomes.
        incomeContentObserver = new ContentObserver<Income>() {
            @Override
            public void onInsert(Income addedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.insIncome(addedItem);
            }

            @Override
            public void onUpdate(Income updatedItem, Income previous) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.updIncome(updatedItem);
            }

            @Override
            public void onRemove(Income removedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.delIncome(removedItem);
            }
        };
        // Same pattern for person costs.
        personCostContentObserver = new ContentObserver<PersonCost>() {
            @Override
            public void onInsert(PersonCost addedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.insPersonCost(addedItem);
            }

            @Override
            public void onUpdate(PersonCost updatedItem, PersonCost previous) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.updPersonCost(updatedItem);
            }

            @Override
            public void onRemove(PersonCost removedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.delPersonCost(removedItem);
            }
        };
        // Same pattern for credits.
        creditContentObserver = new ContentObserver<Credit>() {
            @Override
            public void onInsert(Credit addedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.insCredit(addedItem);
            }

            @Override
            public void onUpdate(Credit updatedItem, Credit previous) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.updCredit(updatedItem);
            }

            @Override
            public void onRemove(Credit removedItem) {
                feedMessagePlugin.updMainCostFeedMessage();
                financeInfoDashboardView.delCredit(removedItem);
            }
        };
        // Feed message changes go only to the adapter and leave the dashboard untouched; removal
        // matches by id rather than by object.
        feedMessageContentObserver = new ContentObserver<FeedMessage>() {
            @Override
            public void onInsert(FeedMessage addedItem) {
                messageAdapter.addFeedMessage(addedItem);
            }

            @Override
            public void onUpdate(FeedMessage updatedItem, FeedMessage previous) {
                messageAdapter.updFeedMessage(updatedItem);
            }

            @Override
            public void onRemove(FeedMessage removedItem) {
                messageAdapter.delFeedMessageById(removedItem.getId());
            }
        };

        // callback from WorkplaceView to Fragment
        workplaceViewCallback = new WorkplaceViewCallback() {
            @Override
            public void reqCreateCostGroup() {
            }

            @Override
            public void reqCreateCost() {
            }

            // The credit dialog can report either a chosen credit type or a name with a pay day.
            // Either path creates the credit on a new thread, then opens the edit dialog for the
            // created credit on the main thread.
            @Override
            public void reqCreateCredit() {
                CreateCreditDialog dialog = new CreateCreditDialog(getContext(), controller);
                dialog.setCallback(new CreateCreditDialog.Callback() {

                    @Override
                    public void onCreate(CreditType creditType) {
                        Subscription creditSub = controller.createCredit(creditType)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                                    @Override
                                    public void onSuccess(Credit value) {
                                        editCredit(value);
                                    }
                                });
                        // The subscription is passed to rxSubscribe from the base fragment rather
                        // than stored in a field here.
                        rxSubscribe(creditSub);
                    }

                    @Override
                    public void onCreate(String name, int payDay) {
                        Subscription creditSub = controller.createCredit(name, payDay)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SuccessSubscriber<Credit>(OnErrorAction.Abort) {
                                    @Override
                                    public void onSuccess(Credit value) {
                                        editCredit(value);
                                    }
                                });
                        rxSubscribe(creditSub);
                    }
                });
                dialog.show();
            }

            @Override
            public void reqCreateAccount() {
                new CreateAccountDialog(getContext(), controller).show();
            }

            @Override
            public void reqCreateIncome() {
                new CreateIncomeDialog(getContext(), controller).show();
            }

        };
    }

    /**
     * Opened right after a credit is created, so the user can finish filling in its details.
     */
    private void editCredit(Credit credit) {
        CreditEditDialog editDialog = new CreditEditDialog(getContext(), controller, credit);
        editDialog.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout_ attributes are not
        // applied; the fragment framework attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_main_feed, null);

        // message feed
        feedList = (RecyclerView) v.findViewById(R.id.feed);
        // Reattaching the adapter kept from onFragmentCreate keeps any messages it already holds.
        feedList.setLayoutManager(new LinearLayoutManager(mContext));
        feedList.setAdapter(messageAdapter);

        // workplace
        workplaceView = (WorkplaceView) v.findViewById(R.id.workplace);
        // Initialized with the fragment manager and controller before the listener and callback
        // are set, so callbacks only arrive once it is ready.
        workplaceView.init(getFragmentManager(), controller);
        workplaceView.setListener(this);
        workplaceView.setCallback(workplaceViewCallback);

        // period, summary, diagram
        financeInfoDashboardView = (FinanceInfoDashboardView) v.findViewById(R.id.finance_dashboard);
        // A dashboard click is handled in onClick, where it opens the complex analysis report.
        financeInfoDashboardView.setOnClickListener(this);

        v.findViewById(R.id.btn_incomes).setOnClickListener(this);
        v.findViewById(R.id.btn_accounts).setOnClickListener(this);
        v.findViewById(R.id.btn_costs).setOnClickListener(this);
        v.findViewById(R.id.btn_sms).setOnClickListener(this);

        TextView appDateView = (TextView) v.findViewById(R.id.app_date);
        // Shows the active app date as "<month name>, <year>"; the month name comes from Utils and
        // the year is formatted with the device locale.
        Date appDate = baseModule.getActiveAppDate();
        String monthName = Utils.getMonthName(mContext, appDate.getMonth());
        String d = String.format(Locale.getDefault(), "%s, %d", monthName, appDate.getYear());
        appDateView.setText(d);
        appDateView.setTypeface(App.getMediumTypeface());

        Typeface btnRegularTypeface = App.getRegularTypeface();
        Utils.setTypeface(v, R.id.btn_incomes_label, btnRegularTypeface);
        Utils.setTypeface(v, R.id.btn_accounts_label, btnRegularTypeface);
        Utils.setTypeface(v, R.id.btn_costs_label, btnRegularTypeface);
        Utils.setTypeface(v, R.id.btn_sms_label, btnRegularTypeface);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Starts the asynchronous first loads, subscribes to the buses and registers the content
        // observers, in that order.
        super.onViewCreated(view, savedInstanceState);

        // generate UI for main feed from Feed Messages
        Subscription feedMessagesSubscription = feedMessagePlugin.getFeedMessages()
                .sorted((d1, d2) -> FeedMessage.defaultFeedOrder.compare(d1, d2))
                .toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<FeedMessage>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<FeedMessage> feedMessages) {
                        // The adapter is filled inside the fade-in callback, so the list content
                        // changes as part of the animation.
                        AnimationHelper.fadeInContent(feedList, () -> {
                            messageAdapter.setFeedMessages(feedMessages);
                        });
                    }
                });
        rxSubscribe(feedMessagesSubscription);

        // No schedulers are set here, so which thread this runs on depends on the observable that
        // getMainDashboardModel returns.
        Subscription infoDashboardSubscription = widgetsData.getMainDashboardModel()
                .subscribe(new SuccessSubscriber<MainDashboardModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(MainDashboardModel dashboardModel) {
                        financeInfoDashboardView.setMainDashboardModel(dashboardModel);
                        // The workplace is told the size of the model's persons list; with no
                        // persons it gets zero.
                        workplaceView.setPersonCount(dashboardModel.getPersons().size());
                    }
                });
        rxSubscribe(infoDashboardSubscription);

        // A help-flow cost-button event opens the workplace on page 2, the same page the costs
        // button opens.
        helpBusSubs = HelpBus.subscribe(event -> {
            if (event.getEvent().equals("Help.MainFragmentBntCostPressed")) {
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(2);
            }
        });

        appBusSubs = AppBus.subscribe(this::onEventReceive);
        // Only item type 6 is handled; any other item type is ignored.
        createItemBus = CreateItemBus.subscribe(event -> {
            switch (event.getItemType()) {
                case 6: // transaction
                    workplaceView.openTranForEdit(controller, event.getTransaction());
                    break;
            }
        });

        // Registering here rather than in onFragmentCreate means the finance observers only run
        // while financeInfoDashboardView exists.
        controller.getAccountObserverPool().add(accountContentObserver);
        controller.getIncomeObserverPool().add(incomeContentObserver);
        controller.getPersonCostObserverPool().add(personCostContentObserver);
        controller.getCreditObserverPool().add(creditContentObserver);
        controller.getFeedMessageObserverPool().add(feedMessageContentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The advert is refreshed on every resume; it is released in onDestroyView.
        feedMessagePlugin.refreshGoogleAdvert(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the same observer instances that onViewCreated added, so the controller stops
        // calling into views that are being torn down.
        controller.getAccountObserverPool().remove(accountContentObserver);
        controller.getIncomeObserverPool().remove(incomeContentObserver);
        controller.getPersonCostObserverPool().remove(personCostContentObserver);
        controller.getCreditObserverPool().remove(creditContentObserver);
        controller.getFeedMessageObserverPool().remove(feedMessageContentObserver);
        // unsubscribe
        helpBusSubs.unsubscribe();
        // Ending the bus subscriptions stops bus events from reaching workplaceView after its view
        // is gone.
        appBusSubs.unsubscribe();
        createItemBus.unsubscribe();

        feedMessagePlugin.releaseGoogleAdvert();
    }

    //
    // OnClickListener implementation callback
    //
    @Override
    public void onClick(View v) {
        // Only the four shortcut buttons set an action. The dashboard case and unknown ids return
        // early, so UI.btnClick never receives null.
        Runnable action = null;

        switch (v.getId()) {
            // The dashboard opens the report and logs the click right away, without going through
            // UI.btnClick.
            case R.id.finance_dashboard:
                AppBus.send(BusEvent.obtain("OpenComplexAnalyzeReport"));
                App.getInstance().sendUserActionLog("MainFragment", "onClick", "costDiagram", "open_complex_report");
                return;
            case R.id.btn_incomes:
                // Workplace pages used by this fragment: 0 incomes, 1 accounts, 2 costs, and 3
                // credits (from the bus event). Each button first hands the toolbar to the
                // workplace and then opens the page.
                action = () -> {
                    workplaceView.setToolbar(getToolbar());
                    workplaceView.setPageAndOpen(0);
                    App.getInstance().sendUserActionLog("MainFragment", "onClick", "btnIncome", "");
                };
                break;
            case R.id.btn_accounts:
                action = () -> {
                    workplaceView.setToolbar(getToolbar());
                    workplaceView.setPageAndOpen(1);
                    App.getInstance().sendUserActionLog("MainFragment", "onClick", "btnAccount", "");
                };
                break;
            case R.id.btn_costs:
                action = () -> {
                    workplaceView.setToolbar(getToolbar());
                    workplaceView.setPageAndOpen(2);
                    App.getInstance().sendUserActionLog("MainFragment", "onClick", "btnCost", "");
                };
                break;
            case R.id.btn_sms:
                // The SMS button leaves this screen and starts a separate activity instead of
                // opening a workplace page.
                action = () -> {
                    Intent intent = new Intent(mContext, SmsListActivity.class);
                    startActivity(intent);
                };
                break;
            default:
                return;
        }

        UI.btnClick(action);
    }

    //
    // OnBusEventReceive implementation callback
    //
    @Override
    public void onEventReceive(BusEvent event) {
        // Handles two app bus events; all other events are ignored.
        switch (event.getEvent()) {
            case "FeedMessageClosed":
                // The feed message is deleted even if the UUID parameter is missing; the null
                // check only guards the toString call used to compare against one fixed id, which
                // triggers an extra action log.
                UUID uuid = event.getUUID("BusParamUuid");
                feedMessagePlugin.delFeedMessage(uuid);
                if (uuid != null && uuid.toString().equals("00000000-0000-0000-0000-000000000003")) {
                    App.getInstance().sendUserActionLog("Facebook", "Promo1", "Closed", "");
                }
                break;
            case "OpenCreditFragment":
                // As with the shortcut buttons, the toolbar is handed over before the page opens.
                workplaceView.setToolbar(getToolbar());
                workplaceView.setPageAndOpen(3);
                break;
        }
    }

    @Override
    public void onStartClose(FragmentView fragmentView, long duration) {
        // Compares by reference, so only the closing of this fragment's own workplace view
        // restores the default toolbar.
        if (fragmentView == workplaceView) {
            Toolbar toolbar = getToolbar();
            toolbar.config(toolbarConfigDefault, duration);
        }
    }

    /**
     * Adds no handling of its own, so the result is whatever the workplace view reports for the
     * back request.
     */
    @Override
    public boolean goBack() {
        // back request is handed over to the workplace view
        return workplaceView.goBack();
    }
}
