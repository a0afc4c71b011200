/*
 * Tests the app's background services on an install launched against a web server that
 * SetUpInstall.startWeb serves from fresh temporary data and inbox folders. Work passed to
 * App.doInBackground is checked through MainBackgroundService's foreground notification, a UI-lock
 * task through the main screen's lock frame, and calendar events through the repository. The last
 * test finds the hourly UtilityBackgroundService alarm among the scheduled alarms and fires it by
 * hand. It then checks the downloaded template file and the request line the server wrote to its
 * inbox. start() must run before each test, and end() restores the template URL and shuts down the
 * host and server.
 */
package com.meldeza.pf.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.feedback.FeedbackInterviewActivity;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.pref.UserInterviewPref;
import com.meldeza.stub.web.WebStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's background services on a set-up install: MainBackgroundService runs the app's queued
 * work and calendar queue in the foreground; UtilityBackgroundService, run by the hourly alarm
 * the start sets, fetches a newer bank SMS template file and sends the interview answers to the
 * web server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundServicesTest {
    /**
     * The exact text served as banksmspatterns.xml; the hourly test compares the app's downloaded
     * file with it as a string.
     */
    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<banks version=\"2\"/>\n";
    /**
     * Captured at construction so end() can write it back, which keeps any change made to this
     * static during a test from leaking into the next test.
     */
    private final String defaultTemplateUrl = BuildSettings.BANK_SMS_XML_DOWNLOAD_URL;
    private File data;
    private File inbox;
    private WebStub web;
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    /** The web stand-in, with a bank SMS template file newer than the app's, and the set-up install. */
    @Before
    public void start() throws Exception {
        // Each test gets new temporary folders, so files the server received in an earlier test
        // cannot satisfy a later test's checks.
        data = Files.createTempDirectory("web-data").toFile();
        // The source path resolves against the working directory, so the stubs folder must be
        // reachable from where the tests run.
        Files.copy(new File("stubs/data/currency-rates.csv").toPath(), new File(data, "currency-rates.csv").toPath());
        Files.write(new File(data, "banksmspatterns.xml").toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        inbox = Files.createTempDirectory("web-inbox").toFile();
        // The server is started before the app launches, so it is already up when the app first
        // runs.
        web = SetUpInstall.startWeb(data, inbox);
        host = SetUpInstall.launch();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
    }

    @After
    public void end() throws Exception {
        BuildSettings.BANK_SMS_XML_DOWNLOAD_URL = defaultTemplateUrl;
        // Both are null-checked because start() can fail part way; an exception here would hide
        // the original failure.
        if (host != null) {
            host.close();
        }
        if (web != null) {
            web.stop();
        }
    }

    /**
     * Returns null instead of throwing when the file is missing or unreadable, so it can sit
     * inside a polled condition that stays false until the file exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void queuedWorkRunsOnTheMainBackgroundServiceInTheForeground() throws Exception {
        // The service instance is taken first so that its shadow can be asked for the foreground
        // notification after the task runs.
        MainBackgroundService service = host.service(MainBackgroundService.class);
        AtomicBoolean ran = new AtomicBoolean();
        // The task only sets a flag, so the wait ends as soon as the service has executed it.
        App.getInstance().doInBackground(() -> ran.set(true), MainBackgroundService.TaskParams.dbTaskParams());
        wp.until(ran::get, 10000);
        // The service must have gone to the foreground with notification id 120 and the
        // database-update text for tasks with these parameters.
        assertEquals(120, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.system_update_data_in_database),
                shadowOf(notification).getContentText().toString());
    }

    @Test
    public void aLongUiLockTaskLocksTheMainScreenWithItsLabelUntilItEnds() throws Exception {
        // The latch keeps the task running until the test releases it, so the lock frame can be
        // observed while the lock is held.
        CountDownLatch release = new CountDownLatch(1);
        App.getInstance().doInBackground(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, so the worker thread can
                // still see the interruption.
                Thread.currentThread().interrupt();
            }
        }, MainBackgroundService.TaskParams.uiLockTaskParams("test", "Updating balances"));
        View lock = host.current().findViewById(R.id.lock_frame);
        wp.until(() -> lock.getVisibility() == View.VISIBLE, 10000);
        List<TextView> texts = new java.util.ArrayList<>();
        // Every TextView under the lock frame is gathered and none is looked up by id; the check
        // passes if any of them shows the label.
        WorkplaceDriver.collect(lock, TextView.class, texts);
        assertTrue(texts.stream().anyMatch(t -> "Updating balances".contentEquals(t.getText())));
        release.countDown();
        // After the release the task ends, and the frame has to reach GONE rather than just
        // becoming invisible.
        wp.until(() -> lock.getVisibility() == View.GONE, 10000);
    }

    @Test
    public void calendarEventsBeyondThisMonthAreStoredThroughTheServiceQueue() throws Exception {
        // The set-up's monthly income plans a year of events; only this month's are stored at once.
        Date nextMonth = Date.today().firstDayOfMonth().addMonth(1);
        // The window runs from the day before next month's first day to six months later, and the
        // 20 s wait leaves time for the service queue to store events in the background.
        wp.until(() -> new AbsPlugin(controller) {
            boolean any() {
                return !mContentControllerParams.getRepository()
                        .getAllEventsBetween(nextMonth.prev(), nextMonth.addMonth(6)).isEmpty();
            }
        }.any(), 20000);
    }

    @Test
    public void hourlyAlarmFetchesANewerSmsTemplateAndSendsTheInterviewAnswers() throws Exception {
        // The interview screen keeps the answers for the next run.
        ActivityController<FeedbackInterviewActivity> interview =
                Robolectric.buildActivity(FeedbackInterviewActivity.class).setup();
        // checkbox2 is ticked and checkbox1 left alone; the sent JSON must show exactly that pair.
        interview.get().findViewById(R.id.checkbox2).performClick();
        ((TextView) interview.get().findViewById(R.id.message)).setText("More reports, please");
        interview.get().findViewById(R.id.btn_send).performClick();
        // The activity is taken through pause, stop and destroy, so anything it does on leaving is
        // finished before the alarm fires.
        interview.pause().stop().destroy();

        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Keeps service PendingIntents whose saved intent targets UtilityBackgroundService;
        // orElseThrow turns a missing alarm into a clear assertion failure.
        ShadowAlarmManager.ScheduledAlarm hourly = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).isService()
                        && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(UtilityBackgroundService.class.getName()))
                .findFirst().orElseThrow(() -> new AssertionError("no alarm for UtilityBackgroundService"));
        // The alarm must repeat every hour and use the wall clock with wake-up.
        assertEquals(AlarmManager.INTERVAL_HOUR, hourly.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, hourly.getType());

        // Firing the PendingIntent starts the service as the alarm itself would.
        host.fire(hourly.operation);
        File template = new File(app.getFilesDir(), "banksmspatterns.xml");
        File sent = new File(inbox, "userInterview.jsonl");
        // Both results are awaited together because the download and the upload happen in the
        // background in no fixed order.
        wp.until(() -> sent.isFile() && TEMPLATE.equals(read(template)), 20000);
        assertTrue(new SmsFinancePlugin(controller).getSmsTemplateLastUpdate() > 0);
        // The first inbox line holds the request; its parameters array carries the answers as a
        // JSON string under the entry named userAnswers, which is parsed a second time below.
        JSONObject request = new JSONObject(Files.readAllLines(sent.toPath()).get(0));
        JSONObject answers = null;
        for (int i = 0; i < request.getJSONArray("parameters").length(); i++) {
            JSONObject parameter = request.getJSONArray("parameters").getJSONObject(i);
            if (parameter.getString("name").equals("userAnswers")) {
                answers = new JSONObject(parameter.getString("value"));
            }
        }
        assertEquals("More reports, please", answers.getString("message"));
        assertTrue(answers.getBoolean("checkbox2"));
        assertFalse(answers.getBoolean("checkbox1"));
        // Once the answers are sent, the preference no longer asks for a send, and the next run
        // depends on that.
        wp.until(() -> !new UserInterviewPref(app).isNeedSendToServer(), 10000);

        // The next hour: the template is not newer than the app's, so it is not fetched again.
        template.setLastModified(0);
        host.fire(hourly.operation);
        wp.pass(3000);
        // A modification time still at 0 shows the file was not rewritten, and a single inbox line
        // shows the answers were not posted twice.
        assertEquals(0, template.lastModified());
        assertEquals(1, Files.readAllLines(sent.toPath()).size());
    }
}
