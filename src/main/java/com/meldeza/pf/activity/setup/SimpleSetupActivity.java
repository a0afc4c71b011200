/*
 * Runs a first-run setup wizard: an intro preview overlay, then a pager of setup fragments that
 * share a single toolbar, handed to whichever page's fragment is shown. Fragments post AppBus
 * events (currency set, budget selected and so on), and onEventReceive routes them to the step
 * handlers, which save the choice through the controller or settings module and move the pager.
 * Between onStart and onStop the activity is subscribed to the bus and bound to the background
 * service. A visible lock overlay, driven by the service's current task or by lock events, blocks
 * back navigation. When the controller reports base setup complete, and only while resumed, it
 * opens the main activity and finishes.
 */
package com.meldeza.pf.activity.setup;

import android.content.ComponentName;
import android.content.Context;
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
import com.meldeza.pf.fragments.setup.BudgetTypeFragment;
import com.meldeza.pf.fragments.setup.CurrencyFragment;
import com.meldeza.pf.fragments.setup.MonthIncomeFragment;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.widget.LockView;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;

public class SimpleSetupActivity extends FragmentActivityEx implements BaseSetupActivityInterface,
            View.OnClickListener, FragmentView.Listener, OnBusEventReceive {

    /**
     * Bundle key under which onSaveInstanceState stores the pager position; onCreate reads it
     * back, defaulting to page 0.
     */
    private static final String KET_CURRENT_PAGE = "keyCurrentPage";

    /**
     * Pager positions matched by PageAdapter.getItem; the step handlers jump to these positions
     * directly rather than stepping one page at a time.
     */
    private static final int PAGE_SET_CURRENCY = 0;
    private static final int PAGE_SET_BUDGET_TYPE = 1;
    private static final int PAGE_CFG_PERSONS = 2;
    private static final int PAGE_CFG_MONTH_INCOMES = 3;

    /**
     * Set to this in onCreate and used as the Context inside anonymous callbacks and lambdas.
     */
    private SimpleSetupActivity me;

    /**
     * Created in onStart and unsubscribed in onStop, so bus events are handled only while the
     * activity is started.
     */
    private Subscription appBusSubs;

    private FragmentPagerAdapter adapter;
    private BaseSetupPreview pagePreview;
    private Toolbar toolbar;
    /**
     * Created lazily by rxSubscribe with room for one entry; every stored subscription is
     * unsubscribed in onDestroy.
     */
    private Set<Subscription> subscriptions;
    protected void rxSubscribe(Subscription subscription){
        if (subscriptions == null)
            subscriptions = new HashSet<>(1);

        subscriptions.add(subscription);
    }

    private ViewPagerEx pager;
    private FrameLayout editFrame;
    private LockView lockView;
    private FragmentView editView;

    private ServiceConnection mainBackgroundServiceConn;
    private MainBackgroundService mainBackgroundService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; while it is false, lockActivityIfNeed does nothing.
     */
    private boolean mainBackgroundServiceBound = false;

    private FragmentManager fm;

    private MainContentController controller;
    private SettingsModule settingsModule;
    private ConfigBudgetPlugin configBudgetPlugin;

    /**
     * Set in onResume and cleared in onPause; complete() checks it, so the main activity is
     * launched only from a resumed activity.
     */
    private boolean running;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        me = this;

        App.getInstance().sendUserActionLog(
            "BaseSetupActivity", "onCreate", "", "");

        ActivityHelper.setWindowOrientation(this);
        setContentView(R.layout.activity_base_setup_slider);
        fm = getSupportFragmentManager();
        controller = App.getInstance().getController();

        // Both helpers wrap the shared controller; setBudgetCompleted reads and writes the budget
        // type and subtype through them.
        settingsModule = new SettingsModule(controller);
        configBudgetPlugin = new ConfigBudgetPlugin(controller);

        pagePreview = (BaseSetupPreview) findViewById(R.id.page1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lockView = (LockView) findViewById(R.id.lock_frame);
        pager = (ViewPagerEx) findViewById(R.id.pager);
        editFrame = (FrameLayout) findViewById(R.id.edit_frame);
        toolbar.setTypeface(App.getMediumTypeface());

        adapter = new PageAdapter(getSupportFragmentManager());
        // When a page is selected, its fragment is found by the adapter's tag and given the shared
        // toolbar, with the toolbar change animated over 300 ms; nothing happens if that fragment
        // has not been created yet.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                FragmentWithToolbar fragment = (FragmentWithToolbar)
                        fm.findFragmentByTag(adapter.getFragmentTag(position));
                if (Utils.notIsNull(fragment)) {
                    fragment.setToolbar(toolbar);
                    fragment.updToolbarByFragment(300L);
                }
            }
        });
        pager.setSmoothScrollDuration(300);
        // Swiping is off, so pages change only through setCurrentItem calls from the step
        // handlers, the back button or the next button.
        pager.setPagingEnabled(false);
        pager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps every page fragment alive, so
        // findFragmentByTag can reach pages that are not on screen.
        pager.setOffscreenPageLimit(adapter.getCount());

        if (savedInstanceState == null) {
            // первый вход

            setStatusBarColor(pagePreview.getStatusBarColor());
            pagePreview.setVisibility(View.VISIBLE);

            ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
            ToolbarImage image = new ToolbarImage(this);
            image.setImageResource(R.drawable.ic_personal_finance);
            config.setNavButton(image);

            config.addLeftElement(new ToolbarText(this,
                    getString(R.string.settings_simple_set_currency)));

            toolbar.config(config);
        } else {
            // возврат к предыдущему состоянию

            int currentPage = savedInstanceState.getInt(KET_CURRENT_PAGE, 0);
            // Page-change notification is turned off around the jump to the saved page and back on
            // afterward; the restored fragment then receives the toolbar directly, with no
            // animation duration.
            pager.setNotifyChangePage(false);
            pager.setCurrentItem(currentPage, false);
            pager.setNotifyChangePage(true);
            FragmentWithToolbar fragment = (FragmentWithToolbar)
                    fm.findFragmentByTag(adapter.getFragmentTag(currentPage));

            if (fragment != null) {
                fragment.setToolbar(toolbar);
                fragment.updToolbarByFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // running is set first because complete() requires it; if setup already counts as complete
        // on resume, the activity goes straight to the main activity.
        if (controller.isBaseSetupComplete())
            complete();
    }

    @Override
    protected void onPause() {
        running = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop unbinds and clears the flag, so each start normally requests a new binding, and
        // the lock state is refreshed once the connection arrives.
        if (!mainBackgroundServiceBound) {
            Intent intent = new Intent(me, MainBackgroundService.class);
            mainBackgroundServiceConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    MainBackgroundService.LocalBinder binder =
                            (MainBackgroundService.LocalBinder) service;
                    mainBackgroundService = binder.getService();
                    mainBackgroundServiceBound = true;
                    // On connection, the lock overlay is shown at once if the service is already
                    // running a background task.
                    lockActivityIfNeed();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mainBackgroundServiceBound = false;
                    mainBackgroundService = null;
                }
            };
            bindService(intent, mainBackgroundServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            lockActivityIfNeed();
        }

        appBusSubs = AppBus.subscribe(this::onEventReceive);
    }

    @Override
    protected void onStop() {
        // appBusSubs is always assigned in onStart, so it is non-null whenever onStop runs.
        appBusSubs.unsubscribe();

        if (mainBackgroundServiceConn != null) {
            // Unbinds whenever a binding was requested, even if not yet connected; the flag is
            // cleared here because onServiceDisconnected is not called for an explicit unbind.
            unbindService(mainBackgroundServiceConn);
            mainBackgroundServiceConn = null;
            mainBackgroundServiceBound = false;
        }
        super.onStop();
    }

    @Override
    public void onStartOpen(FragmentView view, long duration) {
        // ignore
    }

    @Override
    public void onEndOpen(FragmentView view) {
        // ignore
    }

    @Override
    public void onStartClose(FragmentView view, long duration) {
        // при закрытии переустановим тулбар основному фрагменту
        FragmentWithToolbar fragment = (FragmentWithToolbar)
            fm.findFragmentByTag(adapter.getFragmentTag(pager.getCurrentItem()));
        // The toolbar change uses the edit view's close duration, so both animations run together.
        if (fragment != null) {
            fragment.setToolbar(toolbar);
            fragment.updToolbarByFragment(duration);
        }
    }

    @Override
    public void onEndClose(FragmentView view) {
        // The keyboard is hidden using the closing view's window token before the view leaves the
        // frame; clearing editView stops onBackPressed from routing back presses to it.
        InputMethodManager imm = (InputMethodManager)
                me.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        editFrame.removeView(view);
        editView = null;
    }


    @Override
    public void onEventReceive(BusEvent event) {
        // Lock and unlock events change the view through runOnUiThread; setup step events call
        // their handlers directly, on whichever thread delivers the event.
        switch (event.getEvent()) {
            case "System.LockActivity":
                runOnUiThread(() -> {
                    if (lockView != null) {
                        // If the event carries no label, the overlay shows an empty string.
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
                // BusParam0 carries the chosen currency type; for a budget selection, BusParam0
                // and BusParam1 carry the type and the subtype.
                setCurrencyCompleted(event.getInt("BusParam0"));
                break;
            case "StartSetup.BudgetSelected":
                setBudgetCompleted(event.getInt("BusParam0"),
                            event.getInt("BusParam1"));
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
            case "StartSetup.CostConfigured":
                complete();
                break;
            case "StartSetup.ReqMonthIncome":
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The set exists only if rxSubscribe was called; null entries are skipped.
        if (subscriptions != null) {
            for (Subscription sb : subscriptions){
                if (sb != null)
                    sb.unsubscribe();
            }
        }

        App.getInstance().sendUserActionLog(
            "BaseSetupActivity", "onDestroy", "", "");

        super.onDestroy();
    }

/* ************************************************************************************************/
/* MARK: Слушатели действий фрагментов                                                            */
/* ************************************************************************************************/

    /**
     * Реакция на событие о завершении стартовой страницы
     */
    @Override
    public void pageStartComplete() {
        // Replaces the preview's status-bar color with the setup color and closes the preview,
        // which reveals the pager behind it.
        setStatusBarColor(getResources().getColor(R.color.setupStatusBarColor));
        pagePreview.close();

        App.getInstance().sendUserActionLog("BaseSetupActivity",
                "onClick", "btnStartSettings", "");
        App.SystemLog("btnStartSettings pressed");
    }

    /**
     * Реакция на событие о настройке основной валюты
     */
    @Override
    public void setCurrencyCompleted(int currencyType) {
        // The currency is stored before the animated move to the budget-type page.
        controller.setDefaultCurrency(currencyType);
        pager.setCurrentItem(PAGE_SET_BUDGET_TYPE, true);
    }

    /**
     * Реакция на событие о выборе типа бюджета
     */
    @Override
    public void setBudgetCompleted(int budgetType, int budgetSubType) {
        // The non-short-circuit | calls both getters. Example: stored type 1 and subtype 0,
        // selected 1 and 2, gives changed = true, so the settings are saved and the person list is
        // rebuilt for that budget without moving the pager; if both values match, the pager goes
        // straight to the persons page.
        boolean changed = (budgetType != settingsModule.getBudgetType())
                | (budgetSubType != settingsModule.getBudgetSubType());
        if (changed){
            settingsModule.setBudgetType(budgetType);
            settingsModule.setBudgetSubType(budgetSubType);
            configBudgetPlugin.cfgPersonListByBudget(budgetType,budgetSubType);
        } else {
            pager.setCurrentItem(PAGE_CFG_PERSONS, true);
        }
    }

    /**
     * реакция на событие о настройке участников бюджета
     */
    @Override
    public void cfgPersonsCompleted() {
        // Animates to the persons page.
        pager.setCurrentItem(PAGE_CFG_PERSONS, true);
    }

    /**
     * реакция на событие о настройке счетов и валют
     */
    @Override
    public void cfgAccountsCompleted() {
        // Animates to the monthly-income page.
        pager.setCurrentItem(PAGE_CFG_MONTH_INCOMES, true);
    }

    /**
     * реакция на событие о настройке единового дохода по месяцам
     */
    @Override
    public void cfgIncomesCompleted() { }

    /**
     * реакция на событие о окончании
     */
    @Override
    public void complete() {
        // While paused this does nothing; onResume calls it again if the controller reports setup
        // complete.
        if (running) {
            // The main activity fades in over an unanimated exit, and finish() takes the setup
            // activity off the back stack.
            startActivity(new Intent(me, MainActivity.class));
            overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
            App.getInstance().sendUserActionLog("BaseSetupActivity",
                    "Completed", "", "Окончание настройки");
            finish();
        }
    }

/* ************************************************************************************************/
/* Private methods                                                                                */
/* ************************************************************************************************/

    /**
     * Контролировать блокировку активити по фоновой задаче сервиса
     */
    private void lockActivityIfNeed() {
        // Runs only once the service is connected. If a background task is pending, its
        // description is shown on the lock overlay; with no task, the overlay is hidden.
        if (mainBackgroundServiceBound) {
            MainBackgroundService.BgTask bgTask = mainBackgroundService.getBgTask();

            if (!Utils.isNull(bgTask)) {
                lockView.setText(bgTask.getDescription());
                lockView.setVisibility(View.VISIBLE);
            } else {
                lockView.setVisibility(View.GONE);
            }
        }
    }

/* ************************************************************************************************/
/* Standard method                                                                                */
/* ************************************************************************************************/

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page for the restore branch in onCreate.
        outState.putInt(KET_CURRENT_PAGE, pager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {

        // Back is handled in priority order: a visible lock swallows it, then the open edit view,
        // then the current page's fragment, then the previous page. On page 0 an exit dialog
        // appears, and confirming it calls the default back handling.
        if (lockView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (editView != null && editView.goBack())
            return;

        FragmentWithToolbar fragment = (FragmentWithToolbar)
            fm.findFragmentByTag(adapter.getFragmentTag(pager.getCurrentItem()));
        if (fragment != null && fragment.goBack())
            return;

        // Example: on page 2, when no view or fragment consumes back, this gives 1 and the pager
        // steps back; on page 0 it gives -1, so the exit dialog is shown.
        int pagePos = pager.getCurrentItem() - 1;

        if (pagePos >= 0) pager.setCurrentItem(pagePos);
        else new ExitApplicationDialog(this, () -> super.onBackPressed()).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next: {
                // Advances one page only while the next index is below getCount(), so from the
                // last index the click does nothing.
                int pagePos = pager.getCurrentItem() + 1;
                if (pagePos < adapter.getCount())
                    pager.setCurrentItem(pagePos);
            } break;
        }
    }

/* ************************************************************************************************/
/* Adapter                                                                                        */
/* ************************************************************************************************/

    private final class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each known position gets a new fragment; any other position, including index 4 under
            // the count of 5, gets an EmptyFragment.
            switch (position) {

                case PAGE_SET_CURRENCY: return new CurrencyFragment();

                case PAGE_SET_BUDGET_TYPE: return new BudgetTypeFragment();

                case PAGE_CFG_PERSONS: {
                    PersonsFragment fragment = new PersonsFragment();
                    Bundle bundle = new Bundle();
                    // The persons fragment gets a setup-mode flag in its arguments.
                    bundle.putBoolean("keyIsSetupMode", true);
                    fragment.setArguments(bundle);
                    return fragment;
                }

                case PAGE_CFG_MONTH_INCOMES: return new MonthIncomeFragment();

                default: return new EmptyFragment();
            }
        }

        @Override
        public int getCount() {
            // This count also sets the pager's offscreen limit and bounds the next button.
            return 5;
        }
    }
}
