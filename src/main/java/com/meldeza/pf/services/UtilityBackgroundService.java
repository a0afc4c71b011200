/*
 * Runs two background jobs each time the service is started. One asks the server whether the SMS
 * XML templates are newer than the local copy and, if so, downloads them. The other sends stored
 * user interview answers. onCreate takes the shared controller from App and builds an
 * SmsFinancePlugin on it, and both jobs, run on a cached thread pool, read those fields. Each job
 * records its progress in preferences or in the plugin, so a failed attempt is simply tried again
 * on a later start.
 */
package com.meldeza.pf.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.meldeza.pf.App;
import com.meldeza.pf.AppHelper;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.data.controller.plugins.SyncPlugin;
import com.meldeza.pf.data.repository.WrongDatabaseVersionException;
import com.meldeza.pf.pref.UserInterviewPref;
import com.meldeza.pf.pref.UtilityPreferences;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilityBackgroundService extends Service {

    private static final String TAG = "UtilityBackgroundService";

    /**
     * Holds this service so the background task can pass it as the Context to
     * AppHelper.downloadSmsXmlFile.
     */
    private UtilityBackgroundService me;
    private MainContentController controller;
    private SmsFinancePlugin smsFinancePlugin;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service works only as a started
        // service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        // The submitted jobs read these fields, and Android calls onCreate before onStartCommand,
        // so the fields are set before any job runs.
        controller = App.getInstance().getController();
        smsFinancePlugin = new SmsFinancePlugin(controller);
        App.SystemLog(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The jobs run concurrently on the pool, so neither waits for the other's network call,
        // and onStartCommand returns at once on the main thread.
        executorService.submit(this::tryUpdSmsXmlTemplate);
        executorService.submit(this::trySendUserInterview);
        App.SystemLog(TAG, "onStartCommand.startId: " + startId);
        // START_NOT_STICKY keeps the system from recreating a killed service, so the jobs run
        // again only on the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        App.SystemLog(TAG, "onDestroy");
        super.onDestroy();
    }

    private void tryUpdSmsXmlTemplate() {
        try {
            WebClient serverClient = App.getWebServerClient();
            Request request = new Request("getSmsXmlUpdate");
            request.addRequestParameter("uuid", controller.getUserUid());
            ServerResponse serverResponse = serverClient.sendRequestSafe(request);
            if (serverResponse.isSuccess()) {
                // The server's reply is text in the form yyyy/MM/dd HH:mm. Parsing it in the
                // Asia/Yekaterinburg zone turns it into an instant that can be compared with the
                // locally stored milliseconds.
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("Asia/Yekaterinburg"));
                Date remoteTimestamp = df.parse(serverResponse.getContent());
                Date localTimestamp = new Date(smsFinancePlugin.getSmsTemplateLastUpdate());
                App.SystemLog(TAG, "remoteTimestamp: " + remoteTimestamp.toString() + ", localTimestamp: " + localTimestamp.toString());
                if (remoteTimestamp.after(localTimestamp)) {
                    App.SystemLog(TAG, "Попытка обновления xml шаблонов");
                    if (AppHelper.downloadSmsXmlFile(me)) {
                        // Plugin state changes only after a successful download. Cached templates
                        // are dropped so the new file is loaded, and the stamp becomes the current
                        // time, so a failed download is retried on the next start.
                        smsFinancePlugin.resetLoadedTemplates();
                        smsFinancePlugin.setSmsTemplateLastUpdate(System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is reported and not rethrown, including a ParseException from an
            // unexpected reply.
            App.sendCrashReport(e, OnErrorAction.OnlyReport);
        }
    }

    private void tryToCollectUserInfo() {
        try {
            UtilityPreferences prefs = new UtilityPreferences(this);
            // While the stored version is below 2, the next date is reset to a fixed early date so
            // collection is due at once, and the version is raised so this reset happens only
            // once.
            if (prefs.getUserDataUpdVersion() < 2) {
                prefs.setUserDataCollectNextDate(com.meldeza.common.base.Date.create(2000, 1, 1));
                prefs.setUserDataUpdVersion(2);
            }
            boolean processingRequired = false;
            if (prefs.getUserDataCollectNextDate().beforeOrEqual(com.meldeza.common.base.Date.today())) processingRequired = true;
            if (processingRequired) {
                WebClient serverClient = App.getSyncServerClient();
                serverClient.setPublicKey(getString(R.string.sync_server_public_key));
                ServerResponse response = serverClient.sendRequestSafe(new SyncPlugin(controller).genUserDataCollectionRequest(), 60000);
                if (response.isSuccess()) {
                    // Only a successful response moves the next date to today.next(7). A failure
                    // leaves it due, so a later run tries again.
                    prefs.setUserDataCollectNextDate(com.meldeza.common.base.Date.today().next(7));
                }
            }
        } catch (WrongDatabaseVersionException ignore) {
        } catch (Exception e) {
            // WrongDatabaseVersionException is swallowed silently by the catch above, while any
            // other exception is reported without being rethrown.
            App.sendCrashReport(e, OnErrorAction.OnlyReport);
        }
    }

    private void trySendUserInterview() {
        UserInterviewPref prefs = new UserInterviewPref(this);
        int interviewId = prefs.getInterviewId();
        // The send happens only when an interview id above zero is stored and the send flag is
        // still set.
        if (interviewId > 0 && prefs.isNeedSendToServer()) {
            WebClient serverClient = App.getWebServerClient();
            Request request = new Request("userInterview");
            request.addRequestParameter("uuid", controller.getUserUid());
            request.addRequestParameter("interviewId", interviewId);
            request.addRequestParameter("success", "true");
            JSONObject jsonAnswers = new JSONObject();
            try {
                jsonAnswers.put("message", prefs.getUserComment());
                jsonAnswers.put("checkbox1", prefs.getBoolParameter("checkbox1"));
                jsonAnswers.put("checkbox2", prefs.getBoolParameter("checkbox2"));
                jsonAnswers.put("checkbox3", prefs.getBoolParameter("checkbox3"));
                jsonAnswers.put("checkbox4", prefs.getBoolParameter("checkbox4"));
                jsonAnswers.put("checkbox5", prefs.getBoolParameter("checkbox5"));
            } catch (JSONException e) {
                // A JSON error is reported but does not stop the send, and the request goes out
                // with whatever keys were already added.
                App.sendCrashReport(e, OnErrorAction.OnlyReport);
            }
            request.addRequestParameter("userAnswers", jsonAnswers);
            ServerResponse serverResponse = serverClient.sendRequestSafe(request);
            if (serverResponse.isSuccess()) {
                // Clearing the flag stops repeat sends. On failure it stays set, so the next start
                // retries.
                prefs.setNeedSendToServer(false);
            }
        }
    }
}
