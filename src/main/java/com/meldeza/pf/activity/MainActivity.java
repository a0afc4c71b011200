/*
 * Runs the app's main screen. It hosts the main fragment, builds the side-drawer menu and sends
 * drawer clicks and app-bus events to other screens, dialogs and in-app purchase flows. Modules
 * and plugins are built in onCreate on the shared controller and then used by every handler.
 * Before showing anything, onCreate and onStart go back through InitializeActivity when setup is
 * unfinished, the calendar day has changed, or a password is needed after a long stop. While
 * started, the activity binds a background service to show a lock view during background tasks,
 * runs the billing checkout and listens on the app bus; onStop undoes all three. Results from
 * other activities are passed on to the checkout and to the Facebook share callback.
 */
package com.meldeza.pf.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.content.UpdateContentObserver;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.FragmentActivityEx;
import com.meldeza.pf.activity.app.PersonListActivity;
import com.meldeza.pf.activity.app.calendar.CalendarEventsListActivity;
import com.meldeza.pf.activity.finance.BillListActivity;
import com.meldeza.pf.activity.finance.SmsListActivity;
import com.meldeza.pf.activity.reports.bi.ComplexAnalyzeReportActivity;
import com.meldeza.pf.activity.reports.day.FinanceDayReportActivity;
import com.meldeza.pf.activity.reports.text.FinanceReportActivity;
import com.meldeza.pf.activity.reports.transact.TranListActivity;
import com.meldeza.pf.activity.utilities.BackupActivity;
import com.meldeza.pf.activity.utilities.CurrencyRateActivity;
import com.meldeza.pf.activity.utilities.DonateActivity;
import com.meldeza.pf.activity.utilities.SettingsActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.billing.InAppPurchase;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.controller.plugins.RateAppPlugin;
import com.meldeza.pf.data.controller.plugins.WidgetDataPlugin;
import com.meldeza.pf.data.models.main.MainActivityModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.HelpBusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.PurgeAllDataDialog;
import com.meldeza.pf.dialogs.feedback.EvaluateAppDialog;
import com.meldeza.pf.dialogs.help.MainFrameCostHelpDialog;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.payment.PaymentTrialDialog;
import com.meldeza.pf.dialogs.payment.PaymentTrialFBDialog;
import com.meldeza.pf.dialogs.reports.SendSimpleExcelReportDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.fragments.workplace.MainWithFeedFragment;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.recivers.alarms.NotifyReceiver;
import com.meldeza.pf.rx.CompleteSubscriber;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.pf.ui.menu.SectionLabelMenuItem;
import com.meldeza.pf.ui.menu.SimpleMenuItem;
import com.meldeza.pf.ui.widget.LockView;
import com.meldeza.sws.common.Request;

import java.text.Format;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles three kinds of input: drawer menu clicks through onClick, the buy or cancel choice from
 * the subscription dialog, and app-bus events through onEventReceive.
 */
public class MainActivity extends FragmentActivityEx implements View.OnClickListener, PaymentBuySubsDialog.Callback, OnBusEventReceive {

    /**
     * The same tag is used both when the fragment is added and when it is looked up after
     * recreation, so the two must stay equal or the lookup returns null.
     */
    private final String MAIN_FRAGMENT_TAG = "Fragment.MainFaragment";
    private MainContentController controller;
    /**
     * Registered with the controller's person pool in onCreate and removed in onDestroy, so the
     * pool does not keep a destroyed activity alive.
     */
    private ContentObserver<Person> personContentObserver;

    private FragmentManager fm;
    private FragmentWithToolbar mainFragment;
    /**
     * Holds the activity as a Context so anonymous listeners and lambdas can pass it without
     * writing MainActivity.this.
     */
    private MainActivity me;
    private AppPreferences appPref;

    private TextView budgetType;
    private SimpleMenuItem simpleExcelReportMenuItem;

    /**
     * Set in onStart from the time since the last onStop; reqPassword reads it right after.
     */
    private boolean isReqPwd = false;

    /**
     * Created lazily and only through rxSubscribe; every entry is unsubscribed in onDestroy.
     */
    private Set<Subscription> subscriptions;

    /**
     * Creates the set on first use with a small capacity. Because it is a set, adding the same
     * Subscription twice keeps one entry.
     */
    protected void rxSubscribe(Subscription s) {
        if (Utils.isNull(subscriptions)) {
            subscriptions = new HashSet<>(1);
        }
        subscriptions.add(s);
    }

    /**
     * Created in onCreate, started in onStart, stopped in onStop, and given activity results in
     * onActivityResult so purchase flows can finish.
     */
    private ActivityCheckout mCheckout;
    private DrawerLayout mainDrawerLayout;
    private LockView lockView;
    /**
     * Time of the last back press in milliseconds, 0 until the first press, so the first press
     * always shows the exit prompt instead of exiting.
     */
    private long back_pressed;

    /**
     * Not null only between bindService in onStart and unbindService in onStop; onStop uses the
     * null check to decide whether to unbind.
     */
    private ServiceConnection mainBackgroundServiceConn;
    /**
     * Turns true only in onServiceConnected, which arrives asynchronously after bindService, so a
     * freshly started activity can briefly be unbound while a connection exists.
     */
    private boolean isMainBackgroundServiceBound = false;
    private MainBackgroundService mainBackgroundService;

    private BaseModule baseModule;
    private SettingsModule settingsModule;
    private BillingPlugin billingPlugin;
    private WidgetDataPlugin widgetsData;
    private RateAppPlugin rateAppPlugin;
    private FeedMessagePlugin feedMessagePlugin;

    /**
     * Created anew for each Facebook share attempt and null until the first one; onActivityResult
     * hands results to it.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Bus subscription made on each onStart and cancelled in onStop, so bus events are handled
     * only while the activity is started.
     */
    private Subscription appBusSubs;

    /**
     * 3 × 60 × 1000 = 180000 ms; a stop longer than this calls for a password again.
     */
    private static final long DEFAULT_PWD_TIMEOUT = 3 * 60 * 1000; //3 минуты

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        appPref = new AppPreferences(me);

        ActivityHelper.setWindowOrientation(this);
        setContentView(R.layout.activity_main);

        controller = App.getInstance().getController();

        // Without a finished base setup the activity restarts through InitializeActivity and
        // returns before any module, view or observer is set up.
        if (!controller.isBaseSetupComplete()) {
            restart();
            return;
        }

        //инициализируем плагины
        baseModule = new BaseModule(controller);
        // All modules and plugins wrap the same controller, so they share its data and state.
        settingsModule = new SettingsModule(controller);
        widgetsData = new WidgetDataPlugin(controller);
        billingPlugin = new BillingPlugin(controller);
        rateAppPlugin = new RateAppPlugin(controller);
        feedMessagePlugin = new FeedMessagePlugin(controller);


        Toolbar toolbar = findViewById(R.id.toolbar);
        mainDrawerLayout = findViewById(R.id.drawer_layout);
        lockView = findViewById(R.id.lock_frame);
        budgetType = findViewById(R.id.ld_title2);

        toolbar.setWindow(getWindow());

        fm = getSupportFragmentManager();
        toolbar.setTypeface(App.getMediumTypeface());

        // On a fresh start a new fragment is added. After recreation the FragmentManager has
        // already restored it, so it is looked up by tag; adding again would create a second copy.
        if (savedInstanceState == null) {
            mainFragment = new MainWithFeedFragment();
            fm.beginTransaction()
                    .add(R.id.main_fragment, mainFragment, MAIN_FRAGMENT_TAG)
                    .commit();
        } else {
            mainFragment = (FragmentWithToolbar) fm.findFragmentByTag(MAIN_FRAGMENT_TAG);
        }

        // Runs on both paths so the restored or new fragment gets the toolbar of this new view
        // hierarchy.
        mainFragment.setToolbar(toolbar);
        mainFragment.updToolbarByFragment();

        mainDrawerLayout.setScrimColor(getResources().getColor(R.color.drawerScrimColor));

        initMainMenu();

        Typeface fntMedium = App.getMediumTypeface();
        ((TextView) findViewById(R.id.ld_title)).setTypeface(fntMedium);

        Typeface fntRegular = App.getRegularTypeface();
        budgetType.setTypeface(fntRegular);

        // Loads the model on a new thread and delivers it on the main thread so views can be
        // touched. The header is updated only when a head person exists. The subscription is kept
        // so onDestroy can cancel it.
        rxSubscribe(widgetsData.getMainActivityModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<MainActivityModel>(OnErrorAction.Abort) {

                    @Override
                    public void onSuccess(MainActivityModel widgetModel) {
                        Person headPerson = widgetModel.getHeadPerson();
                        if (headPerson != null) setBudgetAttrByHeadPerson(headPerson);
                    }
                }));

        mCheckout = Checkout.forActivity(this, InAppPurchase.getInstance().getBilling());

        // Fires with the new and previous person on each update. Only an update to the head person
        // changes the header photo and budget type.
        personContentObserver = new UpdateContentObserver<Person>() {
            @Override
            public void onUpdate(Person person, Person previous) {
                if (person.isHead()) setBudgetAttrByHeadPerson(person);
            }
        };
        controller.getPersonObserverPool().add(personContentObserver);

        tryEnableCostInsertNotification();
    }

    /**
     * Looks up the reminder broadcast with FLAG_NO_CREATE, which returns null when no matching
     * PendingIntent exists. The alarm is therefore scheduled only when none exists, and a running
     * one is not reset on each launch. The lookup matches on the same receiver, action and request
     * code 0, so these must stay equal in both getBroadcast calls.
     */
    private void tryEnableCostInsertNotification() {
        if (settingsModule.isEnableNotification()) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) {
                Intent intent = new Intent(me, NotifyReceiver.class);
                intent.setAction("com.meldeza.REMEMBER_INSERT_COST");
                PendingIntent pendingIntent;
                pendingIntent = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_NO_CREATE);
                App.SystemLog("REMEMBER_INSERT_COST is work: " + (pendingIntent != null));
                if (pendingIntent == null) {
                    App.getInstance().sendUserActionLog("NotifyReceiver", "REMEMBER_INSERT_COST", "enable", "");
                    pendingIntent = PendingIntent.getBroadcast(me, 0, intent, 0x10000000);
                    // RTC_WAKEUP fires even while the device sleeps. The first alarm is at the
                    // configured time in wall-clock milliseconds and it then repeats at the
                    // interval SettingsModule gives.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, SettingsModule.getNotifyCostInsertTime().getTimeInMillis(), SettingsModule.getNotifyCostInsertRepeat(), pendingIntent);
                }
            }
        }
    }

    /**
     * Shows at most one payment dialog on focus. A pending trial banner is shown once and its flag
     * cleared; otherwise users without a subscription see the buy dialog. Each path ends in
     * tryShowActivityHelp, directly or when the dialog is dismissed, so help never overlaps a
     * payment dialog.
     */
    @Override
    protected void onUserHasFocus() {
        if (billingPlugin.isShowTrialBanner()) {
            PaymentTrialDialog paymentTrialDialog = new PaymentTrialDialog(me);
            paymentTrialDialog.setOnDismissListener(dialog -> tryShowActivityHelp());
            paymentTrialDialog.show();
            billingPlugin.setTrialBannerShow(false);
        } else {
            if (billingPlugin.hasActiveSubscription()) {
                tryShowActivityHelp();
            } else {
                PaymentBuySubsDialog paymentBuySubsDialog = new PaymentBuySubsDialog(me, me);
                paymentBuySubsDialog.setOnDismissListener(dialog -> tryShowActivityHelp());
                paymentBuySubsDialog.show();
            }
        }
    }

    /**
     * Does nothing until the service is bound. When bound, the lock view shows the running task's
     * description, or is hidden when no task runs.
     */
    private void lockActivityIfNeed() {
        App.SystemLog("debug", "lockActivityIfNeed");
        if (isMainBackgroundServiceBound) {
            MainBackgroundService.BgTask bgTask = mainBackgroundService.getBgTask();
            if (!Utils.isNull(bgTask)) {
                App.SystemLog("debug", "lockView.VISIBLE");
                lockView.setText(bgTask.getDescription());
                lockView.setVisibility(View.VISIBLE);
            } else {
                lockView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the three paths of onUserHasFocus, after any payment dialog closes.
     */
    private void tryShowActivityHelp() {
        tryShowCostHelp();
        tryShowSetPhotoHelp();
    }

    private void tryShowSetPhotoHelp() {
    }


    /**
     * The cost help is shown once. The shown flag is saved right after show(), not on a button, so
     * it counts as shown even if the user closes it.
     */
    private void tryShowCostHelp() {
        HelpPreferences help = new HelpPreferences(me);
        if (!help.isMainScreenCostHelpShown()) {
            MainFrameCostHelpDialog dialog = new MainFrameCostHelpDialog(me, 1, new MainFrameCostHelpDialog.Callback() {

                @Override
                public void onOk() {
                    App.getInstance().sendUserActionLog("MainFragment.CostHelp", "onClick", "btnCost", "");
                    // The bus event goes out after 300 ms, so the help dialog can close first.
                    Utils.postDelayed(() -> HelpBus.send(HelpBusEvent.obtain("Help.MainFragmentBntCostPressed")), 300);
                }

                @Override
                public void onCancel() {
                    App.getInstance().sendUserActionLog("MainFragment.CostHelp", "onClose", "", "Пользователь закрыл справку");
                }
            });
            dialog.show();
            help.setMainScreenCostHelpShown(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the stored last-start date is not today, the activity restarts through
        // InitializeActivity instead of going on. This also catches an app left open past
        // midnight.
        if (!appPref.getLastDateStartApp().equals(Date.today())) {
            restart();
        } else {

            long lastTimeMainActivityOnStop = appPref.getMainActivityOnStop();
            // Despite its name this is the time elapsed since the last onStop. Example: stopped at
            // 1000000, now 1200000, elapsed 200000, which is more than 180000, so a password is
            // required.
            long currentTime = System.currentTimeMillis() - lastTimeMainActivityOnStop;

            // A stored value of 0 means no stop has been recorded, so a first launch never asks
            // for a password.
            isReqPwd = lastTimeMainActivityOnStop != 0 && currentTime > DEFAULT_PWD_TIMEOUT;

            reqPassword();

            // Binds only when not already bound; otherwise the lock view is refreshed from the
            // service that is already connected.
            if (!isMainBackgroundServiceBound) {
                Intent intent = new Intent(me, MainBackgroundService.class);
                mainBackgroundServiceConn = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        MainBackgroundService.LocalBinder binder = (MainBackgroundService.LocalBinder) service;
                        mainBackgroundService = binder.getService();
                        isMainBackgroundServiceBound = true;
                        // The lock state is checked here because the binder becomes available only
                        // now, after onStart has returned.
                        lockActivityIfNeed();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                        isMainBackgroundServiceBound = false;
                        mainBackgroundService = null;
                    }
                };
                bindService(intent, mainBackgroundServiceConn, Context.BIND_AUTO_CREATE);
            } else {
                lockActivityIfNeed();
            }
        }

        // Subscribed on each start, after the restart branches, and cancelled in onStop.
        appBusSubs = AppBus.subscribe(this::onEventReceive);

        mCheckout.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the main activity as running for other code that reads ActivityHelper, and clears
        // the mark in onPause.
        ActivityHelper.setMainActivityRunning(true);
        // Refreshed on each resume because a purchase made elsewhere can change the expiry shown
        // in the comment.
        updSimpleExcelReportMenuItemComment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.setMainActivityRunning(false);
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up. The stop time is saved last so the next onStart can measure
        // the password timeout from it.
        appBusSubs.unsubscribe();
        mCheckout.stop();
        if (mainBackgroundServiceConn != null) {
            unbindService(mainBackgroundServiceConn);
            isMainBackgroundServiceBound = false;
            mainBackgroundServiceConn = null;
        }
        appPref.setMainActivityOnStop(System.currentTimeMillis());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        controller.getPersonObserverPool().remove(personContentObserver);
        App.SystemLog("MainActivity: unsubscribe");
        // Cancels every Rx subscription collected through rxSubscribe; null entries are skipped.
        if (subscriptions != null) for (Subscription subscription : subscriptions) if (subscription != null) subscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Sets the round photo from the image cache and the budget label from the head person's role.
     * Role 1 gives the family label and roles 2 and 3 give the single label; any other role leaves
     * the previous text.
     */
    private void setBudgetAttrByHeadPerson(Person headPerson) {
        ImageView imgFamilyPhoto = findViewById(R.id.img_family_photo);

        ImageCache imgCache = ImageCache.getInstance();
        Bitmap picture = imgCache.getRoundBitmap(headPerson.getPhotoUri());
        imgFamilyPhoto.setImageBitmap(picture);

        switch (headPerson.getRoleId()) {
            case 1:
                budgetType.setText(getString(R.string.type_of_budget_family));
                break;
            case 3:
            case 2:
                budgetType.setText(getString(R.string.type_of_budget_single));
                break;
        }
    }

    /**
     * Restarts only when passwords are on in settings and onStart found the timeout passed; the
     * password step itself happens during the restart.
     */
    private void reqPassword() {
        if (settingsModule.isEnablePwd()) {
            if (isReqPwd) restart();
        }
    }

    /**
     * Fills the drawer in display order: section labels, then items. Each item uses this activity
     * as its click listener and onClick tells them apart by view id. Optional items depend on
     * build boolean resources, so new items need a matching case in onClick.
     */
    private void initMainMenu() {
        LinearLayout menuItemsContainer = findViewById(R.id.menu_items);
        SimpleMenuItem menuItem;

        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_base_info));

        menuItem = new SimpleMenuItem(me, R.id.menu_item_persons_list, R.string.menu_persons_list, R.drawable.ic_menu_persons);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_credits_list, R.string.menu_credits_list, R.drawable.ic_menu_credits);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        if (getResources().getBoolean(R.bool.inc_in_build_menu_plan)) {
            menuItem = new SimpleMenuItem(me, R.id.menu_item_budget_planning, R.string.menu_budget_planning, R.drawable.ic_menu_income_and_costs);
            menuItem.setOnClickListener(me);
            menuItemsContainer.addView(menuItem);
        }


        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_transactions));

        menuItem = new SimpleMenuItem(me, R.id.menu_item_finance_sms_list, R.string.menu_sms_journal, R.drawable.ic_menu_sms_journal);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_transactions, R.string.menu_transaction_list, R.drawable.ic_menu_operations);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_finance_documents, R.string.menu_finance_documents, R.drawable.ic_menu_finance_documents);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);


        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_reports));

        boolean incCalendar = (getResources().getBoolean(R.bool.inc_in_build_menu_calendar) | false);

        if (incCalendar) {
            menuItem = new SimpleMenuItem(me, R.id.menu_item_calendar_events, R.string.menu_calendar, R.drawable.ic_menu_calendar);
            menuItem.setComment(me.getString(R.string.beta_version));
            menuItem.setOnClickListener(me);
            menuItemsContainer.addView(menuItem);
        }

        menuItem = new SimpleMenuItem(me, R.id.menu_item_finance_report, R.string.menu_finance_text_report, R.drawable.ic_menu_finance_report);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_day_finance_report, R.string.menu_day_finance_report, R.drawable.ic_menu_day_finance_report);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_analyze_report, R.string.menu_complex_analyze_report, R.drawable.ic_menu_analyze_report);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        // Needs both the build flag and the user preference. The item is kept in a field so its
        // comment can be updated later; otherwise the field stays null and the updates are
        // skipped.
        if (getResources().getBoolean(R.bool.inc_in_build_menu_simple_excel_report) && appPref.incInMenuSimpleExcelReport()) {
            menuItem = new SimpleMenuItem(me, R.id.menu_item_get_simple_excel_report, R.string.menu_get_simple_excel_report, R.drawable.ic_menu_pdf_report);
            menuItem.setOnClickListener(me);
            menuItemsContainer.addView(menuItem);
            simpleExcelReportMenuItem = menuItem;
        }

        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_settings));
        menuItem = new SimpleMenuItem(me, R.id.menu_item_app_settings, R.string.menu_app_settings, R.drawable.ic_menu_app_settings);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_sprav));
        menuItem = new SimpleMenuItem(me, R.id.menu_item_currency_rates, R.string.menu_kursi_valut, R.drawable.ic_menu_currency_rates);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_system));
        menuItem = new SimpleMenuItem(me, R.id.menu_item_to_zip_archive, R.string.menu_backup_google_drive, R.drawable.ic_menu_archive);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_purge_all_data, R.string.menu_delete_all_data, R.drawable.ic_menu_restart);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);


        // Checked once when the menu is built, so the buy entry stays until the activity is
        // recreated, even after a subscription is bought.
        if (me.getResources().getBoolean(R.bool.need_app_subscription)) {
            if (!billingPlugin.hasActiveSubscription()) {

                menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_payments));

                menuItem = new SimpleMenuItem(me, R.id.menu_item_buy_subscription, R.string.menu_buy_subscription, R.drawable.ic_menu_buy_subscription);
                menuItem.setOnClickListener(me);
                menuItemsContainer.addView(menuItem);
            }
        }

        menuItemsContainer.addView(new SectionLabelMenuItem(me, R.string.menu_section_feedback));
        menuItem = new SimpleMenuItem(me, R.id.menu_item_feedback_send, R.string.menu_feedback_send, R.drawable.ic_menu_feedback_send);
        menuItem.setComment("support@mail.example");
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        menuItem = new SimpleMenuItem(me, R.id.menu_item_feedback_rate, R.string.menu_feedback_rate, R.drawable.ic_menu_feedback_rate);
        menuItem.setOnClickListener(me);
        menuItemsContainer.addView(menuItem);

        if (getResources().getBoolean(R.bool.inc_in_build_menu_donate)) {
            menuItem = new SimpleMenuItem(me, R.id.menu_item_donate, R.string.menu_donate, R.drawable.ic_menu_donate);
            menuItem.setOnClickListener(me);
            menuItemsContainer.addView(menuItem);
        }
    }

    /**
     * Sets the excel-report item's comment from the purchase expiry. A null date gives the
     * not-purchased text, Date.MAX_DATE gives an empty comment, and any other date is formatted
     * into the purchased-until text.
     */
    private void updSimpleExcelReportMenuItemComment() {
        if (simpleExcelReportMenuItem != null) {
            Date simpleExcelReportPurchasedBy = billingPlugin.getSimpleExcelReportPurchasedBy();
            if (simpleExcelReportPurchasedBy == null) {
                simpleExcelReportMenuItem.setComment(me.getString(R.string.menu_get_simple_excel_report_comment_not_purchased));
            } else {
                if (!simpleExcelReportPurchasedBy.equals(Date.MAX_DATE)) {
                    Format format = FormatHelper.get("SimpleDateFormat");
                    simpleExcelReportMenuItem.setComment(me.getString(R.string.menu_get_simple_excel_report_comment_purchased_by, format.format(simpleExcelReportPurchasedBy.toJavaDate())));
                } else {
                    simpleExcelReportMenuItem.setComment("");
                }
            }
        }
    }


    private void openPersonList() {
        Intent intent = new Intent(me, PersonListActivity.class);
        startActivity(intent);
    }

    /**
     * Not an activity: the event goes to the app-bus subscribers, which open the credits view.
     */
    private void openCreditsList() {
        AppBus.send(BusEvent.obtain("OpenCreditFragment"));
    }

    private void openTransactionListReport() {
        Intent intent = new Intent(me, TranListActivity.class);
        startActivity(intent);
    }

    private void openComplexAnalyzeReport() {
        Intent intent = new Intent(me, ComplexAnalyzeReportActivity.class);
        startActivity(intent);
    }

    private void openFinanceReport() {
        Intent intent = new Intent(me, FinanceReportActivity.class);
        startActivity(intent);
    }

    /**
     * The day goes in the extra "ReportDayKey" as Date.toString(), so the report screen must parse
     * that same format.
     */
    private void openDayFinanceReport(Date day) {
        Intent intent = new Intent(me, FinanceDayReportActivity.class);
        intent.putExtra("ReportDayKey", day.toString());
        startActivity(intent);
    }

    private void openBackup() {
        Intent intent = new Intent(me, BackupActivity.class);
        startActivity(intent);
    }

    private void openCurrencyRates() {
        Intent intent = new Intent(me, CurrencyRateActivity.class);
        startActivity(intent);
    }

    private void openDonate() {
        Intent intent = new Intent(me, DonateActivity.class);
        startActivity(intent);
    }

    private void openAppSettings() {
        Intent intent = new Intent(me, SettingsActivity.class);
        startActivity(intent);
    }

    private void openFinanceDocumentsList() {
        Intent intent = new Intent(me, BillListActivity.class);
        startActivity(intent);
    }

    private void openFinanceSmsList() {
        Intent intent = new Intent(me, SmsListActivity.class);
        startActivity(intent);
    }

    private void openCalendarEventsList() {
        Intent intent = new Intent(me, CalendarEventsListActivity.class);
        startActivity(intent);
    }

    /**
     * The purge runs only when the dialog invokes the callback, on a new thread. After it
     * completes, the activity finishes and InitializeActivity starts, so the app starts again with
     * no user data.
     */
    private void reqPurgeAllInfo() {
        PurgeAllDataDialog dialog = new PurgeAllDataDialog(me, () -> baseModule.purgeAllUserData()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompleteSubscriber<Void>(OnErrorAction.Abort) {
                    @Override
                    public void onCompleted() {
                        App.getInstance().sendUserActionLog("MainActivity", "Статистика", "Настройка", "Удаление данных");
                        me.finish();
                        Intent intent = new Intent(me, InitializeActivity.class);
                        startActivity(intent);
                    }
                }));

        dialog.show();
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while the lock view is visible, so the user cannot leave during a
        // background task.
        if (lockView.getVisibility() != View.VISIBLE) {

            // The non-short-circuit OR checks both drawers. If either is open, back only closes
            // drawers.
            if (mainDrawerLayout.isDrawerOpen(Gravity.LEFT) | mainDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mainDrawerLayout.closeDrawers();
                return;
            }

            // The fragment can use the press for its own navigation before exit handling.
            if (mainFragment.goBack()) {
                return;
            }

            // По нажатию кнопки "назад"
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.exit_application_prompt), Toast.LENGTH_SHORT).show();
            }
            // Updated on every press that gets this far, so each prompt starts a new two-second
            // window.
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Dispatches bus events by name; unknown names and "OpenFeedFragment" are ignored. Only the
     * lock and unlock cases switch to the UI thread, so the lock view is touched on the main
     * thread whatever thread sent the event. The other cases run on the delivering thread.
     */
    @Override
    public void onEventReceive(final BusEvent event) {
        switch (event.getEvent()) {
            case ("System.LockActivity"):
                runOnUiThread(() -> {
                    if (lockView != null) {
                        lockView.setText(event.getString("BusParamLabel"));
                        lockView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case ("System.UnLockActivity"):
                runOnUiThread(() -> {
                    if (lockView != null) lockView.setVisibility(View.GONE);
                });
                break;
            case ("SendInvite"):
                tryToShareWithFriends();
                break;
            case ("SendFeedback"):
                tryToSendFeedback();
                break;
            case ("OpenSettings"):
                openAppSettings();
                break;
            case ("BuySubscription"):
                tryToBuy();
                break;
            case ("RestartApplication"):
                restart();
                break;
            case ("OpenComplexAnalyzeReport"):
                openComplexAnalyzeReport();
                break;
            case ("OpenFinanceDayReport"):
                Date date = event.getDate("BusParamDate");
                openDayFinanceReport(date);
                break;
            case "RateInMarket":
                rateAppInMarket();
                break;
            case "SendEvaluateMessage":
                int rate = event.getInt("BusParam0");
                String message = event.getString("BusParamMessage");
                sendUserEvaluate(rate, message);
                break;
            case ("OpenMainMenu"):
                mainDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case ("OpenFeedFragment"):
                break;
            case ("OpenBackupFragment"):
                openBackup();
                break;
            case ("OpenPersonFragment"):
                openPersonList();
                break;
            case ("FacebookPost"):
                UUID uuid = event.getUUID("BusParamUuid");
                // Missing "days" defaults to 14 trial days.
                int days = event.getInt("days", 14);
                tryPromoFacebookPost(uuid, days);
                break;
            case ("MoneyDonate1"):
                UUID messageId = event.getUUID("BusParamUuid");
                // An empty product is replaced with the default donation product in donate;
                // "close_msg" is parsed from a string flag.
                String in_app = event.getString("in_app", "");
                boolean close_msg = Utils.strToBool(event.getString("close_msg", ""));
                String detail = event.getString("detail", "");
                donate(messageId, in_app, close_msg, detail);
                break;
            case ("ReqSimpleExcelReport"):
                // Without a parameter the report type defaults to 2, the type that needs no
                // purchase in tryReqSimpleExcelReport.
                int reportDataType = event.getInt("BusParamReportDataType", 2);
                tryReqSimpleExcelReport(reportDataType);
                break;
            case ("OpenUrl"):
                String url = event.getString("BusParamUrl");
                if (url != null) openUrl(url);
                break;
        }
    }

    /**
     * Turns the clicked id into a deferred action. Unknown ids return without closing the drawer;
     * known ones run only after the drawer has closed.
     */
    @Override
    public void onClick(View v) {
        Runnable action;
        switch (v.getId()) {
            case (R.id.menu_item_persons_list):
                action = () -> openPersonList();
                break;
            case (R.id.menu_item_credits_list):
                action = () -> openCreditsList();
                break;
            case (R.id.menu_item_transactions):
                action = () -> openTransactionListReport();
                break;
            case (R.id.menu_item_analyze_report):
                action = () -> openComplexAnalyzeReport();
                break;
            case (R.id.menu_item_finance_report):
                action = () -> openFinanceReport();
                break;
            case (R.id.menu_item_day_finance_report):
                action = () -> openDayFinanceReport(Date.today());
                break;
            case (R.id.menu_item_to_zip_archive):
                action = () -> openBackup();
                break;
            case (R.id.menu_item_currency_rates):
                action = () -> openCurrencyRates();
                break;
            case (R.id.menu_item_donate):
                action = () -> openDonate();
                break;
            case (R.id.menu_item_app_settings):
                action = () -> openAppSettings();
                break;
            case (R.id.menu_item_finance_documents):
                action = () -> openFinanceDocumentsList();
                break;
            case (R.id.menu_item_finance_sms_list):
                action = () -> openFinanceSmsList();
                break;

            case (R.id.menu_item_calendar_events):
                action = () -> openCalendarEventsList();
                break;
            case (R.id.menu_item_purge_all_data):
                action = () -> reqPurgeAllInfo();
                break;
            case (R.id.menu_item_feedback_send):
                action = () -> sendFeedback();
                break;
            case (R.id.menu_item_feedback_rate):
                action = () -> rateApp();
                break;
            case (R.id.menu_item_get_simple_excel_report):
                action = () -> tryReqSimpleExcelReport(1);
                break;
            case (R.id.menu_item_buy_subscription):
                action = () -> subscribe();
                break;
            default:
                return;
        }
        onMenuItemClick(action);
    }

    /**
     * Installs a one-shot close listener before closing the drawer, so the action runs after the
     * close animation. setDrawerListener replaces any earlier listener, so a second quick click
     * overrides the first action.
     */
    private void onMenuItemClick(Runnable action) {
        UI.btnClick(() -> {
            mainDrawerLayout.setDrawerListener(new OnDrawerClosedListener(mainDrawerLayout, action));
            mainDrawerLayout.closeDrawer(Gravity.LEFT);
        });
    }

    /**
     * Resets app state, finishes this activity and opens InitializeActivity with no transition
     * animation, so the restart is not visible. Used for setup, day change, password and
     * bus-requested restarts.
     */
    private void restart() {
        App.getInstance().reset();
        me.finish();
        startActivity(new Intent(me, InitializeActivity.class));
        overridePendingTransition(R.anim.default_no_anim, R.anim.default_no_anim);
    }

    /**
     * Runs its action once when the drawer closes and then removes itself, so later opens and
     * closes do not run the action again.
     */
    private static final class OnDrawerClosedListener implements DrawerLayout.DrawerListener {

        private DrawerLayout layout;
        private Runnable action;

        OnDrawerClosedListener(DrawerLayout layout, Runnable action) {
            this.layout = layout;
            this.action = action;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            action.run();
            layout.setDrawerListener(null);
        }

        @Override
        public void onDrawerSlide(View view, float v) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

    }

    /**
     * Starts the subscription purchase through the checkout. On success the active flag is stored
     * and, if the user has never rated, a rating prompt follows. Its results go back through the
     * app bus, so rating to the store or sending feedback runs in onEventReceive, which only works
     * while the activity is started.
     */
    private void subscribe() {
        mCheckout.startPurchaseFlow("subs", "sub_base_001_1usd", null, new RequestListener<Purchase>() {

            @Override
            public void onSuccess(@Nonnull Purchase purchase) {
                billingPlugin.setHasActiveSubscription(true);
                App.SystemLog("InAppPurchase", "Подписка выполнена успешно: " + purchase.toString());
                App.getInstance().sendUserActionLog("Подписка", "Завершение", "", "Ок");

                // Uses a new RateAppPlugin on the same controller rather than the field; both read
                // the rating date stored through the controller.
                RateAppPlugin rate  = new RateAppPlugin(controller);
                if (rate.getUserRatingDate()==null) {
                    EvaluateAppDialog dialog = new EvaluateAppDialog(me, true, "MainActivity.OnPurchase", new EvaluateAppDialog.ResultListener() {
                        @Override
                        public void onSuccessRate() {
                            AppBus.send(BusEvent.obtain("RateInMarket"));
                        }

                        @Override
                        public void onFailRate(int rate, String message) {
                            BusEvent event = new BusEvent("SendEvaluateMessage", "BusParam0", rate);
                            event.addArg("BusParamMessage", message);
                            AppBus.send(event);
                        }

                        @Override
                        public void onClose() {
                            // Closing the prompt delays the next reminder by 31 days; "remind
                            // later" below delays it by 5.
                            rate.setRemindRateDate(Date.today().next(31));
                        }

                        @Override
                        public void onRemindLater() {
                            rate.setRemindRateDate(Date.today().next(5));
                        }

                    });
                    dialog.show();
                }
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                // The message is replaced by an empty string when the exception has none, so the
                // log line never contains "null".
                App.SystemErr("InAppPurchase", "Подписка не выполнена: " + Utils.ifNull(e.getMessage(), ""));
                App.getInstance().sendUserActionLog("Подписка", "Завершение", "", "Ошибка: code=" + response);
            }
        });
    }

    /**
     * Keeps the purchase details as fields so the anonymous subclass in donate can read them in
     * its callbacks.
     */
    private abstract static class DonateRequestListener implements RequestListener<Purchase> {
        String inAppProduct;
        String detail;
        boolean closeMsg;
        UUID messageId;

        DonateRequestListener(String inAppProduct, String detail, boolean closeMsg, UUID messageId) {
            this.inAppProduct = inAppProduct;
            this.detail = detail;
            this.closeMsg = closeMsg;
            this.messageId = messageId;
        }
    }

    /**
     * Keeps the product id for the anonymous listener in buyExcelReport.
     */
    private abstract static class PurchaseSimpleExcelReportRequestListener implements RequestListener<Purchase> {
        String inAppProduct;

        PurchaseSimpleExcelReportRequestListener(String inAppProduct) {
            this.inAppProduct = inAppProduct;
        }
    }

    /**
     * Buys a one-time donation product, the default one when none is given. On success the
     * purchase is passed to BillingPlugin.consume with its token, the source feed message is
     * deleted when closeMsg is set, and the donated product is recorded.
     */
    private void donate(UUID messageId, String inAppProduct, boolean closeMsg, String detail) {
        if (inAppProduct.equals("")) inAppProduct = "in_app_donate_199rub";

        App.getInstance().sendUserActionLog("Donate", "Старт", inAppProduct, detail);

        mCheckout.startPurchaseFlow("inapp", inAppProduct, null, new DonateRequestListener(inAppProduct, detail, closeMsg, messageId) {
            @Override
            public void onSuccess(@Nonnull Purchase purchase) {
                BillingPlugin.consume(mCheckout, inAppProduct, purchase.token, detail);
                App.SystemLog("InAppPurchase", "Donate success: " + purchase.toString());
                App.getInstance().sendUserActionLog("Donate", "Завершение.Ok", inAppProduct, detail);

                if (closeMsg) feedMessagePlugin.delFeedMessage(messageId);
                billingPlugin.setDonatePurchased(inAppProduct);
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                App.SystemErr("InAppPurchase", "Donate error: " + e.getMessage());
                App.getInstance().sendUserActionLog("Donate", "Завершение. Ошибка: code=" + response, inAppProduct, detail);
            }
        });
    }


    /**
     * Gets the product id off the main thread; errors are only reported. After a successful
     * purchase, the report stays paid until today plus one month, the promo feed item closes, the
     * report dialog opens with type 1 and the menu comment shows the new expiry.
     */
    private void buyExcelReport() {
        billingPlugin.getSimpleExcelReportAppIn()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<String>(OnErrorAction.OnlyReport) {

                    @Override
                    public void onSuccess(String inAppProduct) {

                        App.getInstance().sendUserActionLog("SimpleExcelReport", "Покупка.Старт", "inApp", "");

                        mCheckout.startPurchaseFlow("inapp", inAppProduct, null, new PurchaseSimpleExcelReportRequestListener(inAppProduct) {
                            @Override
                            public void onSuccess(@Nonnull Purchase purchase) {
                                BillingPlugin.consume(mCheckout, inAppProduct, purchase.token, "");
                                App.SystemLog("InAppPurchase", "SimpleExcelReport.Покупка success: " + purchase.toString());
                                App.getInstance().sendUserActionLog("SimpleExcelReport", "Покупка.Ok", inAppProduct, "");

                                billingPlugin.setSimpleExcelReportPurchasedBy(Date.today().addMonth(1));

                                feedMessagePlugin.tryClosePromoSimpleExcelReportFeed();

                                reqSimpleExcelReport(1);
                                updSimpleExcelReportMenuItemComment();
                            }

                            @Override
                            public void onError(int response, @Nonnull Exception e) {
                                App.SystemErr("InAppPurchase", "SimpleExcelReport.Покупка error: " + Utils.ifNull(e.getMessage(), "empty"));
                                App.getInstance().sendUserActionLog("SimpleExcelReport", "Покупка.Ошибка: code=" + response, inAppProduct, "");
                            }
                        });
                    }
                });
    }

    /**
     * The first call shows the Facebook trial offer and saves that it was shown; later calls show
     * the buy dialog. The offer dialog supplies the trial days to the share flow.
     */
    private void tryToBuy() {
        if (!billingPlugin.isShowPromoFbPostBanner()) {
            billingPlugin.setShowPromoFbPostBanner(true);
            PaymentTrialFBDialog paymentTrialFBDialog = new PaymentTrialFBDialog(MainActivity.this, days -> tryPromoFacebookPost(UUID.fromString("00000000-0000-0000-0000-000000000003"), days));
            paymentTrialFBDialog.show();
        } else {
            PaymentBuySubsDialog paymentBuySubsDialog = new PaymentBuySubsDialog(MainActivity.this, MainActivity.this);
            paymentBuySubsDialog.show();
        }
    }

    /**
     * Called by PaymentBuySubsDialog when the user chooses to buy; starts the same flow as the
     * drawer's buy item.
     */
    @Override
    public void onBuy() {
        subscribe();
    }

    @Override
    public void onBuyCancel() {
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
    }

    /**
     * Uses ACTION_SENDTO with a mailto URI so only mail apps match. The resolveActivity check
     * skips startActivity when no app can handle it, which would otherwise throw
     * ActivityNotFoundException. The subject includes the app version.
     */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject) + " v. " + App.getInstance().getVersionName());
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.email_send_chooser)));
        }
    }

    /**
     * The menu's rating dialog. Unlike the prompt after purchase, closing or postponing it stores
     * no reminder date.
     */
    private void rateApp() {
        EvaluateAppDialog dialog = new EvaluateAppDialog(me, false, "MainActivity", new EvaluateAppDialog.ResultListener() {
            @Override
            public void onSuccessRate() {
                rateAppInMarket();
            }

            @Override
            public void onFailRate(int rate, String message) {
                sendUserEvaluate(rate, message);
            }

            @Override
            public void onClose() {
                //ничего не делаем.
            }

            @Override
            public void onRemindLater() {
                //ничего не делаем.
            }
        });
        dialog.show();
    }

    /**
     * Opens the app's store page and records today as the rating date. That date stops the rating
     * prompt in subscribe from appearing.
     */
    private void rateAppInMarket() {
        String url = "https://play.google.com/store/apps/details?id=" + me.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);

        rateAppPlugin.setUserRatingDate(Date.today());
    }

    /**
     * Sends the rating and message with the user's id. Errors are only reported, and the rating
     * date is stored at once, whether or not the request succeeds.
     */
    private void sendUserEvaluate(int rate, String message) {
        Request request = new Request("ratingMessage");
        request.addRequestParameter("uuid", controller.getUserUid());
        request.addRequestParameter("rate", rate);
        request.addRequestParameter("message", message);
        App.getWebServerClient().rxSendRequest(request)
                .subscribe(SuccessSubscriber.empty(OnErrorAction.OnlyReport));
        rateAppPlugin.setUserRatingDate(Date.today());
    }

    /**
     * Shares the store link as plain text through a chooser, only when some app can receive it.
     * The usage log is sent in either case.
     */
    private void shareWithFriends() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + me.getPackageName());
        intent.setType("text/plain");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.share_send_chooser)));
        }
        App.getInstance().sendUserActionLog("MainActivity", "Поделиться", "", "");
    }

    private void reqSimpleExcelReport(int reportType) {
        new SendSimpleExcelReportDialog(me, controller, reportType, null).show();
    }

    private void tryToSendFeedback() {
        sendFeedback();
    }

    private void tryToShareWithFriends() {
        shareWithFriends();
    }

    /**
     * Type 1 needs a purchase and starts buyExcelReport when none exists; type 2 opens directly;
     * other values do nothing.
     */
    private void tryReqSimpleExcelReport(int reportDataType) {
        switch (reportDataType) {
            case 1:
                if (billingPlugin.isSimpleExcelReportPurchased()) {
                    reqSimpleExcelReport(1);
                } else {
                    buyExcelReport();
                }
                break;
            case 2:
                reqSimpleExcelReport(2);
                break;
        }
    }

    /**
     * Each call replaces fbCallbackManager, so only the latest share dialog gets its result
     * through onActivityResult. A successful share adds the given trial days and deletes the feed
     * message when an id was passed; cancel and error only log.
     */
    private void tryPromoFacebookPost(UUID messageId, int days) {
        fbCallbackManager = CallbackManager.Factory.create();

        ShareHashtag shareHashtag = new ShareHashtag.Builder()
                .setHashtag("#ExpenseTracker")
                .build();

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(me.getString(R.string.fb_repost_url)))
                .setShareHashtag(shareHashtag)
                .build();


        App.getInstance().sendUserActionLog("Facebook", "Promo1", "Init", "");

        ShareDialog shareDialog = new ShareDialog(me);

        shareDialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                App.SystemLog("ShareDialog.onSuccess");
                App.getInstance().sendUserActionLog("Facebook", "Promo1", "Success", "days: " + days);

                billingPlugin.addTrial(days);

                if (messageId != null) feedMessagePlugin.delFeedMessage(messageId);
            }

            @Override
            public void onCancel() {
                App.SystemLog("ShareDialog.onCancel");
                App.getInstance().sendUserActionLog("Facebook", "Promo1", "Cancel", "days: " + days);
            }

            @Override
            public void onError(FacebookException error) {
                App.SystemLog("ShareDialog.onError");
            }
        });

        shareDialog.show(content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both targets are null-checked: mCheckout stays null when onCreate returned early, and
        // fbCallbackManager stays null until a share has started.
        if (mCheckout != null) {
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }

        if (fbCallbackManager != null) fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
