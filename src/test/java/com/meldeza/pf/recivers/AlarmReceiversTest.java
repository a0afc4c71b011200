/*
 * Checks what the app schedules with AlarmManager and what its receivers do when those alarms or a
 * boot broadcast arrive. Both are read through Robolectric's shadow AlarmManager and
 * NotificationManager. alarm() finds a scheduled alarm by the receiver class its PendingIntent
 * targets. reminder() asserts the reminder's schedule before handing the alarm back, so a wrongly
 * set reminder fails the test before the alarm is fired. The host fires those PendingIntents or
 * broadcasts intents, and WorkplaceDriver waits for the app's background work.
 */
package com.meldeza.pf.recivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Book;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.recivers.alarms.BackupAlarmReceiver;
import com.meldeza.pf.recivers.alarms.NotifyReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms and what they run: the daily "enter your costs" reminder MainActivity sets (NotifyReceiver
 * and its notification 200), and BootReceiver after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmReceiversTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
    }

    /** The scheduled alarm whose operation goes to the given receiver, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Returns the first alarm whose wrapped intent names the receiver's class; intents without
        // an explicit component are skipped, so their null component is never dereferenced.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // Null when no scheduled alarm targets the receiver.
        return null;
    }

    /** The reminder alarm as MainActivity set it: daily, from tomorrow 19:00. */
    private ShadowAlarmManager.ScheduledAlarm reminder() {
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(NotifyReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Both calendars roll over the same way, so the day-of-year check holds across a year end:
        // a run on 31 December expects day 1, and a run at 10:00 on day 140 expects day 141 at
        // 19:00.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Repeats once a day (86,400,000 ms); RTC_WAKEUP means the trigger is wall-clock time and
        // wakes the device.
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.getType());
        assertEquals(NotifyReceiver.REMEMBER_INSERT_COST, shadowOf(reminder.operation).getSavedIntent().getAction());
        return reminder;
    }

    @Test
    public void reminderOnADayWithNothingRecordedPostsNotification200ThatOpensTheMainScreen() throws Exception {
        host.fire(reminder().operation);
        // The check waits up to 10 s for the notification instead of reading it at once.
        wp.until(() -> shadowOf(notifications).getNotification(200) != null, 10000);
        Notification notification = shadowOf(notifications).getNotification(200);
        assertEquals(context.getString(R.string.notify_remember_insert_cost),
                shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderOnADayWithATransactionPostsNothing() throws Exception {
        Book.cost(Date.today(), "250");
        // Waits until exactly one transaction falls between yesterday and tomorrow, so the cost is
        // recorded before the reminder fires.
        wp.until(() -> Book.count(Date.today().prev(), Date.today().next()) == 1, 10000);
        host.fire(reminder().operation);
        // Two seconds give the receiver time to act; checking at once could pass only because it
        // had not run yet.
        wp.pass(2000);
        assertNull(shadowOf(notifications).getNotification(200));
    }

    @Test
    public void bootRearmsTheBackupAlarmOnlyWhileAutoBackupIsOn() throws Exception {
        SettingsModule settings = new SettingsModule(controller);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // A reboot clears every alarm.
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Cancelling every alarm first means that whatever is scheduled after the broadcast came
        // from the boot handling; before auto backup is enabled, the next check expects nothing.
        set.forEach(a -> alarms.cancel(a.operation));
        host.broadcast(boot);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Switches auto backup on with the module's default time and repeat interval.
        settings.setAutoBackupEnable(SettingsModule.getAutoBackupTime().getTimeInMillis(), SettingsModule.getAutoBackupRepeat());
        host.broadcast(boot);
        ShadowAlarmManager.ScheduledAlarm backup = alarm(BackupAlarmReceiver.class);
        assertEquals("com.meldeza.BACKUP_START", shadowOf(backup.operation).getSavedIntent().getAction());
        assertEquals(SettingsModule.getAutoBackupRepeat(), backup.getIntervalMs());
        // A single alarm means the boot added nothing beside the backup alarm, neither a second
        // copy nor the reminder.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
