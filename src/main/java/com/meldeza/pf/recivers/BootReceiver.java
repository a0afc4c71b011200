/*
 * Runs on each broadcast it receives (the boot broadcast, per the class comment) and, when auto
 * backup is enabled in settings, registers a repeating wake-up alarm that sends the backup-start
 * action to BackupAlarmReceiver. When auto backup is off, or no AlarmManager is available, nothing
 * is scheduled.
 */
package com.meldeza.pf.recivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldeza.pf.App;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.recivers.alarms.BackupAlarmReceiver;

/**
 * Receive boot broadcast and restore the auto backup alarm.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        App.SystemLog(TAG, "BootReceiver.onReceive");
        MainContentController controller = App.getInstance().getController();
        SettingsModule settingsModule = new SettingsModule(controller);
        // Alarms set through AlarmManager are cleared when the device reboots, so the backup
        // schedule has to be registered again here.
        if (settingsModule.isAutoBackupEnabled()) {
            // reset backup alarm.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent1 = new Intent(context, BackupAlarmReceiver.class);
                intent1.setAction("com.meldeza.BACKUP_START");
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier
                // PendingIntent, so the alarm gets a fresh target each time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                // RTC_WAKEUP fires at the wall-clock time from getAutoBackupTime and wakes the
                // device; getAutoBackupRepeat is the repeat interval in milliseconds.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        SettingsModule.getAutoBackupTime().getTimeInMillis(),
                        SettingsModule.getAutoBackupRepeat(), pendingIntent);

            }
        }
    }
}
