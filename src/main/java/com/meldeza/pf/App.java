/*
 * Sets up process-wide state when the application starts and serves it to the rest of the app
 * through static helpers that read the singleton field `me`, so those helpers work only after
 * onCreate has run. onCreate stores the instance, copies resource values into BuildSettings and
 * Const, and starts crash reporting. It then prepares directories through AppHelper, initialises
 * the helpers and billing, and installs itself as the default uncaught exception handler, chaining
 * to the one it replaces. The main controller is built lazily from the paths AppHelper stores in
 * SystemParameters. Background work goes to a bound MainBackgroundService, and tasks submitted
 * while the bind is still pending are queued under bgMarker and run once the connection arrives.
 */
package com.meldeza.pf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.meldeza.common.Typefaces;
import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.app.exchanger.BaseExchanger;
import com.meldeza.pf.billing.InAppPurchase;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.repository.local.sqlite.SQLiteRepository;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.sws.WebClient;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

// tracepot
@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_TRACEPOT_ID", mode = ReportingInteractionMode.TOAST
    , resToastText = R.string.crash_toast_text)
public final class App extends Application implements Thread.UncaughtExceptionHandler {
    private static final String SYSTEM_LOG_TAG = "PF_SYSTEM_LOG";
    private static final String TAG_TRACE = "PF_TRACE_TAG";

    /**
     * Notification ids are kept distinct because posting a notification with an id already in use
     * replaces the earlier notification.
     */
    public static final int SERVICE_NOTIFY_ID = 120;

    public static final int REMEMBER_INSERT_COST_NOTIFY_ID = 200;
    public static final int FEED_MSG_NOTIFY_ID = 201;
    public static final int BANK_SMS_NOTIFY_ID = 202;

    public static final String DEBUG_TAG = "debug";

    /**
     * Assigned in onCreate; every static method here that touches `me` would dereference null if
     * called before that.
     */
    private static App me;
    private MainContentController controller;
    private String googleAccount;
    /**
     * Each marker guards its own piece of state, so the account lookup, the init-status preference
     * and the background binding never wait on each other.
     */
    private final Object getGoogleAccountMarker = new Object();
    private final Object initStatusMarker = new Object();
    private final Object bgMarker = new Object();
    /**
     * The handler that was the default before onCreate replaced it; uncaughtException forwards
     * every crash to it after writing its own crash data.
     */
    private Thread.UncaughtExceptionHandler mDfltExceptionHandler;
    private MainBackgroundService mainBackgroundService;
    /**
     * Together with the field below and bgMarker, this ensures only one bindService call is in
     * flight: bound means the service can be called directly, binding means a connection is still
     * pending.
     */
    private boolean mainBackgroundServiceBound = false;
    private boolean mainBackgroundServiceBinding = false;
    /**
     * Parallel lists: entry i of pendingTaskParams belongs to entry i of pendingTasks, so both are
     * always added to, and cleared, together under bgMarker.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final List<MainBackgroundService.TaskParams> pendingTaskParams = new ArrayList<>();

    public static void Trace(String message) {
        Log.i(TAG_TRACE, Utils.ifNull(message, "message is null string"));
    }

    public static void ThreadTrace(String message) {
        Log.i(TAG_TRACE, Thread.currentThread().getName() + ": " + Utils.ifNull(message, "message is null string"));
    }

    public static void SystemErr(String message) {
    }

    public static void SystemErr(String tag, String message) {
    }

    public static void SystemLog(String message) {
    }

    public static void SystemLog(String tag, String message) {
    }

    public static void ThreadLog(String message) {
    }

    public static void ThreadLog(String tag, String message) {
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createNotificationChannel(String CHANNEL_ID, String channelName) {
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager manager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return CHANNEL_ID;
    }

    /**
     * Returns true only when an active network reports itself connected; a missing service, no
     * active network, or any exception all yield false.
     */
    public static boolean isNetworkConnected() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    status = true;
                }
            }
        } catch (Exception e) {
        }
        return status;
    }

    public static void printStackTrace(Exception e) {
    }

    private static void showCrashToast() {
        Toast.makeText(App.getInstance()
                , "Application has crashed. See StackTrace", Toast.LENGTH_SHORT).show();
    }

    /**
     * OnlyReport sends the report silently and lets the app keep running; any other value reports
     * through ACRA's interactive path with endApplication set to true, which terminates the app
     * afterwards.
     */
    public static void sendCrashReport(Throwable e, OnErrorAction onErrorAction) {
        if (onErrorAction == OnErrorAction.OnlyReport) {
            ACRA.getErrorReporter().handleSilentException(e);
        } else {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Returns client for web server.
     *
     * @return WebClient object with host name and port of web server.
     */
    public static WebClient getWebServerClient() {
        // Host and port come from resources, so a new client is built on each call and nothing is
        // cached.
        Resources res = me.getResources();
        return new WebClient(res.getString(R.string.web_server_url), res.getInteger(R.integer.web_server_port));
    }

    /**
     * Returns client for sync server.
     *
     * @return WebClient object with host name and port of sync server.
     */
    public static WebClient getSyncServerClient() {
        Resources res = me.getResources();
        return new WebClient(res.getString(R.string.sync_server_host), res.getInteger(R.integer.sync_server_port));
    }

    /**
     * Returns google account name.
     */
    public String getGoogleAccount() {
        // The lookup runs only while the cache is null; it takes the first account of type
        // com.google, or an empty string when there is none, so after the first call the field is
        // never null and the lookup is not repeated.
        if (googleAccount == null) {
            synchronized (this.getGoogleAccountMarker) {
                final AccountManager manager = AccountManager.get(me);
                final Account[] accounts = manager.getAccountsByType("com.google");
                googleAccount = accounts.length > 0 ? accounts[0].name : "";
            }
        }
        return googleAccount;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes placed in secondary dex files
        // can be loaded by everything that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.Trace("application is created and started");
        App.SystemLog("application is created and started");
        // Set before any initialisation below, because the helpers and the static methods all
        // reach the application through `me`.
        me = this;
        // These static values must be filled before InAppPurchase.init, which receives
        // Const.APP_KEY and Const.MAIL read here.
        BuildSettings.COPY_TEST_FILE = getResources().getBoolean(R.bool.copy_test_database);
        BuildSettings.SEND_USER_ACTIVITY = getResources().getBoolean(R.bool.send_user_activity);
        Const.APP_KEY = getResources().getString(R.string.app_key);
        Const.MAIL = getResources().getString(R.string.mail);
        Const.ITEM_SORT1_MAX = getResources().getInteger(R.integer.item_sort1_max);

        // Initialize ACRA
        ACRA.init(App.me);
        // Retreive some initial data
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(App.me.getPackageName(), 0);
            String verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Creates the directories and fills the SystemParameters keys that initController and
        // uncaughtException read later.
        AppHelper.initDirsAndFiles(App.me);

        // Init image cache
        ImageCache.getInstance().init(App.me);

        Typefaces.init(this);

        AccountHelper.getInstance().init(App.me);
        IncomeHelper.getInstance().init(App.me);
        CostHelper.getInstance().init(App.me);
        CreditHelper.getInstance().init(App.me);

        // Init Google play Billing
        InAppPurchase.getInstance().init(App.me, Const.APP_KEY, Const.MAIL);

        // The current default is saved before being replaced so crashes can still be handed on to
        // it; it is read after ACRA.init, so it is whichever default handler was in place at that
        // point.
        mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Init facebook sdk
        FacebookSdk.setApplicationId(App.me.getString(R.string.facebook_app_id));
        // The application id is set from resources first so the SDK initialises with it.
        FacebookSdk.sdkInitialize(App.me);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Records today as the last crash date, replaces APP_PATH/crash.txt with the stack trace,
        // and then forwards the crash. If any step throws, the catch still forwards the original
        // throwable, so the previous handler runs either way; when there is none, the method
        // simply returns.
        try {
            App.Trace("Personal Finance: App.Аварийное завершение программы");
            AppPreferences prefs = new AppPreferences(App.me);
            prefs.setLastCrashedDate(Date.today());
            // APP_PATH is stored by AppHelper.initDirsAndFiles during onCreate.
            String appPath = SystemParameters.get().getString("APP_PATH");
            File file = new File(appPath + "/crash.txt");
            if (file.exists()) {
                file.delete();
            }
            PrintStream printStream = new PrintStream(file);
            e.printStackTrace(printStream);
            printStream.close();

            if (mDfltExceptionHandler != null) {
                mDfltExceptionHandler.uncaughtException(t, e);
            }
        } catch (Throwable ex) {
            if (mDfltExceptionHandler != null) {
                mDfltExceptionHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Returns status initialization console service.
     *
     * @return currently status initialization service.
     */
    public int getInitServiceStatus() {
        // A fresh AppPreferences is built on each call; the shared lock keeps a read from
        // interleaving with a write made through setInitServiceStatus.
        synchronized (initStatusMarker) {
            AppPreferences preferences = new AppPreferences(this);
            return preferences.getInitApplicationServiceStatus();
        }
    }

    /**
     * Sets new status initialization console service.
     */
    public void setInitServiceStatus(int status) {
        synchronized (initStatusMarker) {
            AppPreferences preferences = new AppPreferences(this);
            preferences.setInitApplicationServiceStatus(status);
        }
    }

    /* Gets regular typeface.
     * @return Regular typeface.
     */
    public static Typeface getRegularTypeface() {
        return Typefaces.getHelveticaRegular();
    }

    /* Gets Medium typeface.
     * @return Medium typeface.
     */
    public static Typeface getMediumTypeface() {
        return Typefaces.getHelveticaMedium();
    }

    /* Gets bold typeface.
     * @return bold typeface.
     */
    public static Typeface getBoldTypeface() {
        return Typefaces.getHelveticaBold();
    }

    /* Gets italic typeface.
     * @return italic typeface.
     */
    public static Typeface getItalicTypeface() {
        return Typefaces.getHelveticaItalic();
    }

    /* Gets the typeface class for currency font.
     * @return currency typeface.
     */
    public static Typeface getCurrencyTypeface() {
        return Typefaces.getCurrencyFont();
    }

    /**
     * Returns application instance.
     *
     * @return application instance.
     */
    public static App getInstance() {
        // Null until onCreate has run.
        return me;
    }

    /**
     * Returns application version name
     */
    public String getVersionName() {
        // Falls back to "unknown" when the package lookup fails.
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(App.me.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Synchronised on the App instance, like reset, so only one controller is ever created.
     * initController runs before the currency format is read, so the controller already has its
     * repository and exchanger when SettingsModule queries it; the result is registered with
     * FormatHelper under "BaseCurrencyFormat".
     */
    public synchronized MainContentController getController() {
        if (controller == null) {
            controller = new MainContentController(me);
            initController();
            FormatHelper.setFormat("BaseCurrencyFormat", new SettingsModule(controller).getBaseCurrencyFormat());
        }
        return controller;
    }

    /**
     * Depends on the keys stored by initDirsAndFiles; DATABASE_V271_PATH is an empty string when
     * no legacy database file was found.
     */
    private void initController() {
        SystemParameters systemParameters = SystemParameters.get();
        String folder = systemParameters.getString("DATABASE_FOLDER");
        String dbName = systemParameters.getString("DATABASE_FILE");
        String dbFileV271 = systemParameters.getString("DATABASE_V271_PATH");
        SQLiteRepository repository = new SQLiteRepository(me, folder, dbName);
        controller.setRepository(repository);
        BaseExchanger exchanger = new BaseExchanger(me, folder);
        controller.setExchanger(exchanger);
        controller.setDbFileV271(dbFileV271);
    }

    /**
     * Rebuilds the directories and replaces the repository and exchanger on the existing
     * controller. initController dereferences the field, so getController must already have run
     * once.
     */
    public synchronized void reset() {
        AppHelper.initDirsAndFiles(me);
        initController();
    }

    /**
     * Goes through getController, so calling this builds the controller if it does not exist yet.
     */
    public static int getDefaultCurrencyId() {
        return App.me.getController().getDefaultCurrency();
    }

    public void doInBackground(Runnable task) {
        doInBackground(task, null);
    }

    /**
     * Three cases under bgMarker: when already bound, the task runs at once; when a bind is
     * pending, it is queued; otherwise this call starts the bind and hands its own task to the
     * connection. Example: three calls before the connection arrives; the first binds, the second
     * and third are queued, and on connection the first runs, followed by the other two in order.
     */
    public void doInBackground(Runnable task, MainBackgroundService.TaskParams taskParams) {
        synchronized (bgMarker) {
            Intent bindIntent = new Intent(App.this, MainBackgroundService.class);
            // Called before binding so the service is also a started service and stays alive when
            // it is not bound.
            startService(bindIntent);
            if (!mainBackgroundServiceBound) {
                if (mainBackgroundServiceBinding) {
                    pendingTasks.add(task);
                    pendingTaskParams.add(taskParams);
                    return;
                }
                mainBackgroundServiceBinding = true;
                // The first task travels inside the connection object rather than the queue, so it
                // is executed ahead of the queued ones.
                bindService(bindIntent, new TaskServiceConnection(task, taskParams) {
                    @Override
                    void onServiceConnected(ComponentName componentName, IBinder iBinder, Runnable task, MainBackgroundService.TaskParams taskParams) {
                        App.SystemLog("doInBackground onServiceConnected: componentName: " + componentName);
                        MainBackgroundService.LocalBinder binder = (MainBackgroundService.LocalBinder) iBinder;
                        // Takes the same lock as doInBackground, so concurrent callers wait until
                        // the flush ends and then see the bound flag set, which sends their tasks
                        // straight to the service.
                        synchronized (bgMarker) {
                            mainBackgroundService = binder.getService();
                            mainBackgroundServiceBound = true;
                            mainBackgroundServiceBinding = false;
                            mainBackgroundService.execute(task, taskParams);
                            for (int i = 0; i < pendingTasks.size(); i++) {
                                mainBackgroundService.execute(pendingTasks.get(i), pendingTaskParams.get(i));
                            }
                            // Cleared only after every queued task has been handed over, so each
                            // runs once.
                            pendingTasks.clear();
                            pendingTaskParams.clear();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        App.SystemLog("doInBackground onServiceDisconnected: componentName: " + componentName);
                        // With both flags now false, the next doInBackground call starts a new
                        // bind.
                        mainBackgroundServiceBound = false;
                        mainBackgroundService = null;
                    }
                }, MainBackgroundService.BIND_AUTO_CREATE);
            } else {
                mainBackgroundService.execute(task, taskParams);
            }
        }
    }

    public void sendUserActionLog(String category, String action, String label, String value) {
    }

    /**
     * Captures the first task and its params when the bind starts and passes them to the
     * four-argument overload, so the anonymous subclass receives them without reading shared
     * fields.
     */
    private static abstract class TaskServiceConnection implements ServiceConnection {
        private Runnable task;
        private MainBackgroundService.TaskParams taskParams;

        TaskServiceConnection(Runnable task, MainBackgroundService.TaskParams taskParams) {
            this.task = task;
            this.taskParams = taskParams;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            onServiceConnected(componentName, iBinder, task, taskParams);
        }

        abstract void onServiceConnected(ComponentName componentName, IBinder iBinder
                , Runnable task, MainBackgroundService.TaskParams taskParams);
    }
}
