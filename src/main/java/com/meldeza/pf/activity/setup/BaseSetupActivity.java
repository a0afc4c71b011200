/*
 * Runs the first-run budget setup. A start preview view covers a five-page pager that cannot be
 * swiped, with pages for currency, budget type, persons, accounts and incomes. Each page reports
 * its result as a named AppBus event, and onEventReceive passes it to the
 * BaseSetupActivityInterface methods, which move the pager forward or finish the flow. Between
 * onStart and onStop the activity is bound to MainBackgroundService, and a LockView covers the
 * screen while the service reports a background task or a lock event arrives. The current page is
 * kept in the saved instance state, so it survives the activity being recreated.
 */
package com.meldeza.pf.activity.setup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImage;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.ActivityHelper;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.abs.FragmentActivityEx;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.ExitApplicationDialog;
import com.meldeza.pf.fragments.EmptyFragment;
import com.meldeza.pf.fragments.FragmentPagerAdapter;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.fragments.person.PersonsFragment;
import com.meldeza.pf.fragments.setup.AccountFragment;
import com.meldeza.pf.fragments.setup.BudgetTypeFragment;
import com.meldeza.pf.fragments.setup.CurrencyFragment;
import com.meldeza.pf.fragments.setup.IncomeFragment;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.widget.LockView;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;

/**
 * Настройка бюджета
 *
 * @deprecated Устаревшая настройка
 */

@Deprecated
public class BaseSetupActivity extends FragmentActivityEx implements BaseSetupActivityInterface, View.OnClickListener, FragmentView.Listener, OnBusEventReceive {

    /**
     * Страница выбора дефолтной валюты
     */
    private static final int PAGE_SET_CURRENCY = 0;

    /**
     * Страница настройки типа бюджета
     */
    private static final int PAGE_SET_BUDGET_TYPE = 1;

    /**
     * Страница настройки персон
     */
    private static final int PAGE_CFG_PERSONS = 2;


    /**
     * Страница настроек счетов
     */
    private static final int PAGE_CFG_ACCOUNTS = 3;

    /**
     * Страница настройки доходов
     */
    private static final int PAGE_CFG_INCOMES = 4;

    // ключ сохранения текущей страницы
    private static final String KET_CURRENT_PAGE = "keyCurrentPage";

    /**
     * Alias of this activity, used inside the anonymous callbacks: as the Intent context when
     * binding the service and for getSystemService in onEndClose.
     */
    private BaseSetupActivity me;

    // Получения данных и прочее
    private MainContentController controller;

    // Настройки бюджета
    private SettingsModule settingsModule;
    /**
     * Used only in setBudgetCompleted, to rebuild the person list when the chosen budget type or
     * subtype differs from the stored one.
     */
    private ConfigBudgetPlugin configBudgetPlugin;

    // Для отображения фрагментов
    private FragmentManager fm;

    // Активити находится на переднем плане
    private boolean running;

    // Для возможности просмотра фрагментов
    private ViewPagerEx pager;
    /**
     * Creates one page for each position from 0 to 4. Its getFragmentTag(position) is how the
     * activity finds the live fragment of a page, to hand it the toolbar or offer it the back
     * press.
     */
    private FragmentPagerAdapter adapter;

    // Для блокирования изменения экрана
    private LockView lockView;

    private Toolbar toolbar;

    /**
     * Start view made visible over the content on a fresh start. pageStartComplete closes it when
     * the StartSetup.Run event arrives.
     */
    private BaseSetupPreview pagePreview;

    // очередь подписок на сообщения
    private Set<Subscription> subscriptions;
    /**
     * Created in onStart and released in onStop, so bus events are handled only while the activity
     * is started.
     */
    private Subscription appBusSubs;

    private FrameLayout editFrame;
    /**
     * Edit overlay inside editFrame. onBackPressed offers it the back press first, and onEndClose
     * detaches it and clears this field.
     */
    private FragmentView editView;

    private ServiceConnection mainBackgroundServiceConn;
    private MainBackgroundService mainBackgroundService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * lockActivityIfNeed reads mainBackgroundService only while this is true.
     */
    private boolean mainBackgroundServiceBound = false;


    /**
     * Очередь подписок на сообщения
     *
     * @param subscription подписка
     */
    protected void rxSubscribe(Subscription subscription) {
        // The set is created on first use. Because it is a HashSet, the same subscription added
        // twice is stored only once, and onDestroy unsubscribes each stored entry.
        if (subscriptions == null) {
            subscriptions = new HashSet<>(1);
        }
        subscriptions.add(subscription);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;

        App.getInstance().sendUserActionLog("BaseSetupActivity", "onCreate", "", "");

        // зафиксируем ориентацию
        ActivityHelper.setWindowOrientation(this);

        setContentView(R.layout.activity_base_setup_1page);
        fm = getSupportFragmentManager();

        controller = App.getInstance().getController();

        // Both helpers wrap the same controller. setBudgetCompleted reads the stored budget from
        // settingsModule and reconfigures persons through configBudgetPlugin.
        settingsModule = new SettingsModule(controller);
        configBudgetPlugin = new ConfigBudgetPlugin(controller);

        pagePreview = (BaseSetupPreview) findViewById(R.id.page1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lockView = (LockView) findViewById(R.id.lock_frame);
        pager = (ViewPagerEx) findViewById(R.id.pager);
        editFrame = (FrameLayout) findViewById(R.id.edit_frame);

        toolbar.setTypeface(App.getMediumTypeface());

        // инициализируем скроллинг страниц
        adapter = new PageAdapter(getSupportFragmentManager());
        // Whenever a page is selected, its fragment takes over the shared toolbar and animates the
        // change over 300 ms. The null check covers a fragment the pager has not created yet.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                FragmentWithToolbar f = (FragmentWithToolbar) fm.findFragmentByTag(adapter.getFragmentTag(position));
                if (f != null) {
                    f.setToolbar(toolbar);
                    f.updToolbarByFragment(300L);
                }
            }
        });
        pager.setSmoothScrollDuration(300);
        // Swiping is off, so pages change only through onClick, the completion callbacks and
        // onBackPressed.
        pager.setPagingEnabled(false);
        pager.setAdapter(adapter);
        // The off-screen limit equals the page count, so all five fragments stay alive, can be
        // found by tag and keep their state while the user moves between steps.
        pager.setOffscreenPageLimit(adapter.getCount());

        // On a fresh start, the preview is shown with its status bar colour and a toolbar holding
        // the app icon and the currency title. When the activity is recreated, the saved page is
        // restored instead.
        if (savedInstanceState == null) {
            setStatusBarColor(getResources().getColor(R.color.setupPage1StatusBarColor));
            pagePreview.setVisibility(View.VISIBLE);

            // первый фрагмент
            final ToolbarConfig conf = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
            final ToolbarImage navBtn = new ToolbarImage(this);
            navBtn.setImageResource(R.drawable.ic_personal_finance);
            conf.setNavButton(navBtn);
            conf.addLeftElement(new ToolbarText(this, getString(R.string.settings_set_currency)));
            toolbar.config(conf);
        } else {
            // Falls back to the currency page when no page was saved.
            int pageToScroll = savedInstanceState.getInt(KET_CURRENT_PAGE, PAGE_SET_CURRENCY);
            // The jump is made with change notification turned off, then turned back on. The
            // restored page's fragment then receives the toolbar directly below, without a
            // duration argument.
            pager.setNotifyChangePage(false);
            pager.setCurrentItem(pageToScroll, false);
            pager.setNotifyChangePage(true);

            FragmentWithToolbar f = (FragmentWithToolbar) fm.findFragmentByTag(adapter.getFragmentTag(pageToScroll));
            if (f != null) {
                f.setToolbar(toolbar);
                f.updToolbarByFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;

        // complete() acts only while running is true, so this check must follow the assignment
        // above. It sends the user to the main screen whenever the controller already reports the
        // base setup as complete.
        if (controller.isBaseSetupComplete()) {
            complete();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new binding is made only when none is active. Otherwise the lock overlay is just
        // refreshed from the bound service.
        if (!mainBackgroundServiceBound) {
            Intent mainBackgroundServiceIntent = new Intent(me, MainBackgroundService.class);
            mainBackgroundServiceConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MainBackgroundService.LocalBinder binder = (MainBackgroundService.LocalBinder) service;
                    mainBackgroundService = binder.getService();
                    mainBackgroundServiceBound = true;

                    // Once connected, the lock overlay is synced with any background task the
                    // service reports.
                    lockActivityIfNeed();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mainBackgroundServiceBound = false;
                    mainBackgroundService = null;
                }
            };
            // BIND_AUTO_CREATE creates the service if needed. The connection is kept in
            // mainBackgroundServiceConn so that onStop can unbind it.
            bindService(mainBackgroundServiceIntent, mainBackgroundServiceConn, BIND_AUTO_CREATE);
        } else {
            lockActivityIfNeed();
        }

        // Pairs with the unsubscribe in onStop. Each onStart replaces appBusSubs with a new
        // subscription.
        appBusSubs = AppBus.subscribe(this::onEventReceive);
    }

    @Override
    protected void onStop() {
        appBusSubs.unsubscribe();
        running = false;
        // The null check and the reset fields keep unbindService from being called twice, and they
        // make the next onStart bind again.
        if (mainBackgroundServiceConn != null) {
            unbindService(mainBackgroundServiceConn);
            mainBackgroundServiceConn = null;
            mainBackgroundServiceBound = false;
        }
        super.onStop();
    }

    // View.OnClickListener

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Moves one page forward, for example from 3 (accounts) to 4 (incomes). On page 4,
                // nextPage would be 5, so nothing happens. The limit 5 matches
                // PageAdapter.getCount().
                int nextPage = pager.getCurrentItem() + 1;
                if (nextPage < 5) { // todo вынести все страницы в интерфейс
                    pager.setCurrentItem(nextPage);
                }
                break;
        }
    }

    // FragmentView.Listener
    @Override
    public void onStartOpen(FragmentView view, long duration) {
    }

    @Override
    public void onEndOpen(FragmentView view) {
    }

    @Override
    public void onStartClose(FragmentView view, long duration) {
        // When the edit overlay starts closing, the current page's fragment takes the toolbar
        // back, animating over the same duration as the close.
        FragmentWithToolbar f = (FragmentWithToolbar) fm.findFragmentByTag(adapter.getFragmentTag(pager.getCurrentItem()));
        if (f != null) {
            f.setToolbar(toolbar);
            f.updToolbarByFragment(duration);
        }
    }

    @Override
    public void onEndClose(FragmentView view) {
        // Hides the soft keyboard that may still be open for the closing view's window, before the
        // view is detached.
        final InputMethodManager inputMethodManager =
                (InputMethodManager) me.getSystemService(
                        INPUT_METHOD_SERVICE);
        if (inputMethodManager !=
                null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // With the view detached and editView null, the next back press goes straight to the page
        // fragment.
        editFrame.removeView(view);
        editView = null;
    }

    @Override
    public void onEventReceive(BusEvent event) {
        // Event names are matched as plain strings. StartSetup.ReqMonthIncome and unknown names
        // are ignored. Lock and unlock change the view through runOnUiThread, while the setup
        // events call the interface methods directly.
        switch (event.getEvent()) {
            case "System.LockActivity":
                runOnUiThread(() -> {
                    if (lockView != null) {
                        // The label comes from BusParamLabel, or an empty string when it is
                        // absent.
                        lockView.setText(event.getString("BusParamLabel", ""));
                        lockView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "System.UnLockActivity":
                runOnUiThread(() -> {
                    if (lockView != null) {
                        lockView.setVisibility(View.GONE);
                    }
                });
                break;
            case "StartSetup.Run":
                pageStartComplete();
                break;
            case "StartSetup.SetCurrency":
                setCurrencyCompleted(event.getInt("BusParam0"));
                break;
            case "StartSetup.BudgetSelected":
                // BusParam0 and BusParam1 are passed on as the budget type and subtype.
                setBudgetCompleted(event.getInt("BusParam0"), event.getInt("BusParam1"));
                break;
            case "StartSetup.PersonConfigured":
                cfgPersonsCompleted();
                break;
            case "StartSetup.AccountConfigured":
                cfgAccountsCompleted();
                break;
            case "StartSetup.IncomeConfigured":
                cfgIncomesCompleted();
                break;
            case "StartSetup.ReqMonthIncome":
                break;
            case "StartSetup.CostConfigured":
                // The cost event ends the whole setup through complete().
                complete();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Only subscriptions added through rxSubscribe are released here. appBusSubs was already
        // released in onStop.
        if (subscriptions != null) {
            for (Subscription s : subscriptions) {
                if (s != null) {
                    s.unsubscribe();
                }
            }
        }

        App.getInstance().sendUserActionLog("BaseSetupActivity", "onDestroy", "", "");

        super.onDestroy();
    }

    @Override
    public void pageStartComplete() {
        // Закрываем стартовую страницу

        setStatusBarColor(getResources().getColor(R.color.setupStatusBarColor));
        // The status bar colour is switched to the normal setup colour first. close() then fades
        // the preview out through BaseSetupPreview.beforeClose.
        pagePreview.close();

        App.getInstance().sendUserActionLog("BaseSetupActivity", "onClick", "btnStartSettings", "");
        App.SystemLog("btnStartSettings pressed");

    }

    @Override
    public void setCurrencyCompleted(int currency) {
        // The chosen currency is stored through the controller before the budget-type page is
        // shown.
        controller.setDefaultCurrency(currency);
        pager.setCurrentItem(PAGE_SET_BUDGET_TYPE, true);
    }

    @Override
    public void setBudgetCompleted(int budgetType, int budgetSubType) {
        // Дошли до страницы с выбором бюджета:
        // выбираем желаемый бюджет

        //noinspection ResourceType
        boolean needAutoconf = (budgetType != settingsModule.getBudgetType() |
                budgetSubType != settingsModule.getBudgetSubType());
        // The bitwise | evaluates both comparisons and is true when either the type or the subtype
        // differs from the stored value. Example: stored 1/0 and chosen 1/2 gives false | true,
        // which is true. When something changed, the settings are saved, the person list is
        // rebuilt and the pager stays put. When nothing changed, the persons page opens at once.
        if (needAutoconf) {
            settingsModule.setBudgetType(budgetType);
            settingsModule.setBudgetSubType(budgetSubType);
            configBudgetPlugin.cfgPersonListByBudget(budgetType, budgetSubType);
        } else {
            pager.setCurrentItem(PAGE_CFG_PERSONS, true);
        }
    }

    @Override
    public void cfgPersonsCompleted() {
        // персоны настроены, показываем страницу персон
        pager.setCurrentItem(PAGE_CFG_PERSONS, true);
    }

    @Override
    public void cfgAccountsCompleted() {
        // счета настроены, показываем страницу счетов
        pager.setCurrentItem(PAGE_CFG_ACCOUNTS, true);
    }

    @Override
    public void cfgIncomesCompleted() {
        // доходы настроены, показываем страницу доходов
        pager.setCurrentItem(PAGE_CFG_INCOMES, true);
    }

    /**
     * Works only while the activity is resumed, so a call made at any other time is dropped.
     * onResume calls this again whenever the controller reports the base setup as complete.
     */
    @Override
    public void complete() {
        // настрока завершена

        // уходим на мейн
        if (running) {
            startActivity(new Intent(this, MainActivity.class));
            // Fades MainActivity in with no exit animation, then finish() removes this setup
            // screen.
            overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
            App.getInstance().sendUserActionLog("BaseSetupActivity", "Completed", "",
                    "Окончание настройки");
            finish();
        }
    }

    /**
     * Shows the lock overlay with the task description while the bound service reports a
     * background task, and hides it otherwise. When the service is not bound, the overlay is left
     * as it is.
     */
    private void lockActivityIfNeed() {
        if (mainBackgroundServiceBound) {
            final MainBackgroundService.BgTask bgTask = mainBackgroundService.getBgTask();
            if (!Utils.isNull(bgTask)) {
                lockView.setText(bgTask.getDescription());
                lockView.setVisibility(View.VISIBLE);
            } else {
                lockView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * сохраним текущую страницу
     **/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key to reopen the page.
        outState.putInt(KET_CURRENT_PAGE, pager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the lock overlay is visible. Otherwise it is offered in turn to
        // the edit overlay, then to the current page's fragment, and then moves one page back, for
        // example from 2 to 1. On page 0, an exit dialog opens, and only its callback performs the
        // default back action.
        if (lockView.getVisibility() != View.VISIBLE) {
            // сначала проверим редактирование
            if (editView == null || !editView.goBack()) {
                FragmentWithToolbar f = (FragmentWithToolbar) fm.findFragmentByTag(adapter.getFragmentTag(pager.getCurrentItem()));
                if (f == null || !f.goBack()) {
                    int previousPage = pager.getCurrentItem() - 1;
                    if (previousPage >= 0) {
                        pager.setCurrentItem(previousPage);
                    } else {
                        ExitApplicationDialog exitDlg = new ExitApplicationDialog(BaseSetupActivity.this,
                                () -> BaseSetupActivity.super.onBackPressed());
                        exitDlg.show();
                    }
                }
            }
        }
    }

    /**
     * Each page is created from its position. The persons page gets a keyIsSetupMode=true
     * argument, and any position outside 0 to 4 yields an EmptyFragment.
     */
    private final class PageAdapter extends FragmentPagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_SET_CURRENCY:
                    return new CurrencyFragment();
                case PAGE_SET_BUDGET_TYPE:
                    return new BudgetTypeFragment();
                case PAGE_CFG_PERSONS:
                    PersonsFragment f = new PersonsFragment();
                    Bundle b = new Bundle();
                    b.putBoolean("keyIsSetupMode", true);
                    f.setArguments(b);
                    return f;
                case PAGE_CFG_ACCOUNTS:
                    return new AccountFragment();
                case PAGE_CFG_INCOMES:
                    return new IncomeFragment();
                default:
                    return new EmptyFragment();
            }
        }

        @Override
        public int getCount() {
            // Must match the five page constants and the limit of 5 in onClick.
            return 5;
        }
    }

}
