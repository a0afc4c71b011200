/*
 * Runs the startup screen: it brings up application initialization, then sends the user to setup,
 * the password screen or the main screen. On create it may reset the app-wide init status, starts
 * InitApplicationService and starts a Checkout billing instance tied to this activity. On each
 * resume it reads that status and acts on it. Status 9 shows error mode with support and unlock
 * buttons. Status 1 or 2 binds the service and follows its tryInitApp progress stream until
 * completion calls startApplication. Status 3 starts at once. onPause drops the subscription and
 * the binding, and isActivityRunning keeps a completion that arrives while paused from opening any
 * screen.
 */
package com.meldeza.pf.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.billing.InAppPurchase;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.dialogs.feedback.SendSupportDialog;
import com.meldeza.pf.dialogs.utils.EnterUnlockCodeDialog;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.services.InitApplicationService;
import com.meldeza.pf.services.UtilityBackgroundService;
import com.meldeza.pf.utils.ZipManager;

import java.io.FileOutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.annotation.Nonnull;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;

import rx.Single;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InitializeActivity extends Activity implements ServiceConnection {

    /**
     * Assigned only in startApplication, so start() and anything it calls must run after it.
     */
    private MainContentController controller;
    /**
     * Reference to this activity, used as the Context inside lambdas and anonymous classes.
     */
    private InitializeActivity me;
    private AppPreferences appPref;
    /**
     * Created in onCreate, stopped in onDestroy, and handed to BillingPlugin.validatePurchases
     * when the app starts.
     */
    private Checkout mCheckout;

    /**
     * True only between onResume and onPause; read by the init stream's completion callback.
     */
    private boolean isActivityRunning;
    /**
     * Set from bindService's result and again on connect; onPause unbinds only while it is true.
     */
    private boolean initApplicationServiceBound;
    /**
     * Subscription to the service's init stream, cancelled in onPause so progress updates stop
     * reaching this screen's views.
     */
    private Subscription initTaskSubs;
    private TextView progress_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        appPref = new AppPreferences(me);

        // The reset is skipped while the status is 9, so error mode survives a restart. The
        // preference is cleared afterwards, so the reset happens once per request.
        if (appPref.isNeedResetStartState() &&  App.getInstance().getInitServiceStatus()!= 9) {
            App.getInstance().setInitServiceStatus(1);
            appPref.setNeedResetStartState(false);
        }

        appPref.setLastDateStartApp(Date.today());

        ActivityHelper.setWindowOrientation(this);
        setContentView(R.layout.activity_init);

        progress_text = (TextView) findViewById(R.id.progress_text);
        Typeface face = App.getRegularTypeface();
        progress_text.setTypeface(face);
        Utils.setTypeface(this, R.id.error, face);

        // Starting the service, not only binding it, keeps it alive after onPause unbinds.
        startService(new Intent(this, InitApplicationService.class));

        // инициализируем биллинг
        mCheckout = Checkout.forActivity(this, InAppPurchase.getInstance().getBilling());
        // The listener only logs, per product, whether billing is supported; purchases are
        // validated later in startApplication.
        mCheckout.start(new Checkout.Listener() {

            @Override
            public void onReady(@Nonnull BillingRequests requests) {

            }

            @Override
            public void onReady(@Nonnull BillingRequests requests, @Nonnull String productId, boolean billingSupported) {
                App.SystemLog("InAppPurchase", "product: " + productId + ", supported: " + billingSupported);
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with mCheckout.start in onCreate.
        mCheckout.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;

        // A status of 0 is handled like 1, so the first launch binds the service. Values not
        // listed in the switch do nothing.
        int status = App.getInstance().getInitServiceStatus();

        if (status == 0) {
            status = 1;
        }

        switch (status) {
            case 9:
                enableErrorMode();
                break;

            case 1:
            case 2:
                {
                    // bindService calls back into onServiceConnected once the service binds. Each
                    // resume binds again and so subscribes to tryInitApp again.
                    initApplicationServiceBound = bindService(new Intent(this, InitApplicationService.class), this, BIND_AUTO_CREATE);
                }
                break;

            case 3:
                startApplication();
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Without this, onNext would keep writing to progress_text while the screen is paused.
        if (initTaskSubs != null && !initTaskSubs.isUnsubscribed()) {
            initTaskSubs.unsubscribe();
        }

        // unbindService throws when the connection is not registered, so it runs only after
        // bindService has set the flag.
        if (initApplicationServiceBound){
            unbindService(this);
            initApplicationServiceBound = false;
        }

        isActivityRunning = false;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Also set here so that a connection after a failed flag still gets unbound in onPause.
        initApplicationServiceBound = true;

        InitApplicationService initService = ((InitApplicationService.LocalBinder) iBinder).getService();
        // Each String emitted is a progress message shown on screen. Completion means
        // initialization finished.
        initTaskSubs = initService.tryInitApp()
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // If the screen is paused when completion arrives, nothing is launched.
                        // The next onResume decides again from the status.
                        if (isActivityRunning) {
                            startApplication();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An initialization failure is passed to the crash reporter with the Abort
                        // action and is not shown here.
                        App.sendCrashReport(throwable, OnErrorAction.Abort);
                    }

                    @Override
                    public void onNext(String progressMsg) {
                        progress_text.setText(progressMsg);
                    }
                });
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the flag makes onPause skip unbindService for a connection that is already
        // gone.
        initApplicationServiceBound = false;
    }

    /**
     * Error mode reuses the init layout. It reveals the support button, which asks for an email
     * and mails a log archive, and the unlock button, which asks for a code.
     */
    private void enableErrorMode() {
        App.SystemLog("enableErrorMode");
        App.getInstance().sendUserActionLog(InitializeActivity.class.getSimpleName(), "OnError", "", "Ошибка во время работы с приложением");
        Button send_support = (Button) findViewById(R.id.btn_send_support);
        send_support.setTypeface(App.getRegularTypeface());
        send_support.setVisibility(View.VISIBLE);
        send_support.setOnClickListener(v -> new SendSupportDialog(me, email -> sendArchiveToSupport(email)).show());

        ImageButton unlock = (ImageButton) findViewById(R.id.btn_unlock);
        unlock.setVisibility(View.VISIBLE);
        // The unlock click goes through UI.btnClick before opening the code dialog.
        unlock.setOnClickListener(v -> UI.btnClick(this::enterUnlockCode));
    }

    /**
     * A matching code sets the status to 1, then finishes and relaunches this activity with no
     * animation. The new instance's onResume then binds the service and retries initialization.
     * Any other code is ignored.
     */
    private void enterUnlockCode(){
        new EnterUnlockCodeDialog(me, unlockCode -> {

            if (unlockCode.equals("skm478ab")){

                App.getInstance().setInitServiceStatus(1);

                InitializeActivity.this.finish();
                startActivity(new Intent(InitializeActivity.this, InitializeActivity.class));
                overridePendingTransition(R.anim.default_no_anim, R.anim.default_no_anim);
            }

        }).show();
    }

    /**
     * Work runs on a new thread. The app folder is zipped into support.zip in the temp folder and
     * mailed over authenticated SMTP with STARTTLS. The body holds the user uid and the email the
     * user entered. The result is handled on the main thread.
     */
    private void sendArchiveToSupport(String email) {
        Single
                .just(email)
                .map(emailInRx -> {

                    SystemParameters sp = SystemParameters.get();
                    String appPath = sp.getString("APP_PATH");
                    String tempDir = sp.getString("TEMP_FOLDER");

                    try {

                        // FileOutputStream truncates, so each send replaces the previous archive.
                        String targetAchive = tempDir + "/support.zip";
                        FileOutputStream fout = new FileOutputStream(targetAchive);
                        ZipManager.toZipSync(appPath, fout);

                        final String from = "bot@mailer.example", pwd = "<SMTP_PASSWORD>";
                        String to = "support@mailer.example";
                        // Needs the controller from App; nothing in this activity sets it up
                        // before error mode.
                        String userId = App.getInstance().getController().getUserUid();

                        Properties props = new Properties();
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.smtp.starttls.enable", "true");
                        props.put("mail.smtp.host", BuildSettings.SMTP_HOST);
                        props.put("mail.smtp.port", BuildSettings.SMTP_PORT);

                        Session mailSession = Session.getInstance(props,
                                new Authenticator() {
                                    @Override
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(from, pwd);
                                    }
                                });

                        MimeMessage message = new MimeMessage(mailSession);
                        message.setFrom(new InternetAddress(from));
                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
                        message.setSubject("Ошибка запуска приложения");

                        BodyPart text = new MimeBodyPart();
                        text.setText("Пользователь: " + userId + "\n" +
                                "email: " + email);

                        Multipart multipart = new MimeMultipart();
                        multipart.addBodyPart(text);

                        BodyPart archive = new MimeBodyPart();
                        FileDataSource source = new FileDataSource(targetAchive);
                        archive.setDataHandler(new DataHandler(source));
                        archive.setFileName("archive.zip");
                        multipart.addBodyPart(archive);

                        message.setContent(multipart);
                        message.setContent(multipart);

                        Transport.send(message);
                    }
                    catch (Exception e) {
                        // The map lambda cannot throw checked exceptions, so wrapping turns any
                        // zip or mail failure into an error of the Single.
                        throw new RuntimeException(e);
                    }

                    return "complete";
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    View errorMsg = findViewById(R.id.error);
                    errorMsg.setVisibility(View.VISIBLE);
                    Utils.postDelayed(() -> errorMsg.setVisibility(View.GONE), 3000);
                })
                .subscribe(new SuccessSubscriber<String>(OnErrorAction.OnlyReport) {
                    @Override
                    public void onSuccess(String s) {
                        // Reached only after Transport.send returns without throwing.
                        Toast.makeText(me, me.getString(R.string.send_to_support_completed), Toast.LENGTH_SHORT).show();
                    }
                });

    }




    /**
     * Sets the status back to 1 and takes the shared controller. It applies a one-time reset of
     * the subscription check date if the preference asks for it, then validates purchases through
     * the Checkout started in onCreate before routing.
     */
    private void startApplication() {
        App.getInstance().setInitServiceStatus(1);
        App.SystemLog("APPLICATION READY TO START");

        controller = App.getInstance().getController();

        BillingPlugin billingPlugin = new BillingPlugin(controller);

        if (appPref.isNeedResetSubsCheckDate()) {
            billingPlugin.resetNextDateCheckSubscription();
            appPref.setNeedResetSubsCheckDate(false);
        }

        billingPlugin.validatePurchases(this.mCheckout);

        start();
    }

    /**
     * Logs the start, then routes. A finished base setup schedules the background alarm and opens
     * either the password screen or MainActivity. An unfinished one opens SimpleSetupActivity.
     */
    private void start(){
        App.SystemLog("APPLICATION START");
        App.getInstance().sendUserActionLog(InitializeActivity.class.getSimpleName(), "Старт", "", "");

        SettingsModule settings = new SettingsModule(controller);

        switch (0) {
            case 1:
                Toast.makeText(this, "Старт приложения", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(me, SimpleSetupActivity.class));
                overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
                break;

            case 2:
                enableErrorMode();
                break;

            default:

                appPref.isNeedRefreshFirebaseToken();

                if (controller.isBaseSetupComplete()) {
                    tryStartByScheduleUtilityBackgroundService();

                    if (settings.isEnablePwd()) {
                        startActivity(new Intent(me, PasswordActivity.class));
                        overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
                    }
                    else {
                        Intent intent = new Intent(me, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task
                        // and removes this activity from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
                    }
                }
                else {
                    startActivity(new Intent(me, SimpleSetupActivity.class));
                    overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
                }

                break;
        }

    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is set only
     * if none is scheduled yet. Both lookups use request code 0 and the same Intent, so they
     * match, and repeated starts do not stack alarms.
     */
    private void tryStartByScheduleUtilityBackgroundService() {

        AlarmManager manager = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // alarm for UtilityBackgroundService
            Intent intent = new Intent(me,  UtilityBackgroundService.class);
            PendingIntent pi1 = PendingIntent.getService(me, 0, intent, PendingIntent.FLAG_NO_CREATE);

            boolean activated = (pi1 != null);
            if (!activated){
                // first run in 5 seconds, then every hour
                PendingIntent pi2 = PendingIntent.getService(me, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 5 * 1000,
                        AlarmManager.INTERVAL_HOUR,
                        pi2);
            }
        }
    }


}
