package com.meldeza.pf.recivers.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.utils.backup.RemoteBackupHelper;

/**
 * Auto backup: the repeating alarm set by BackupActivity (and again by BootReceiver after a boot)
 * sends "com.meldeza.BACKUP_START". The backup is uploaded as auto-created for the Google account
 * last signed in on the backup screen. Nothing is done while auto backup is off or no account has
 * signed in.
 */
public class BackupAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "BackupAlarmReceiver";
    public static final String BACKUP_START = "com.meldeza.BACKUP_START";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BACKUP_START.equals(intent.getAction())) {
            return;
        }
        App.SystemLog(TAG, "onReceive: " + BACKUP_START);

        MainContentController controller = App.getInstance().getController();
        if (!new SettingsModule(controller).isAutoBackupEnabled()) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || account.getEmail() == null) {
            App.SystemLog(TAG, "no signed-in account, backup skipped");
            return;
        }

        new RemoteBackupHelper(account.getEmail())
                .backup(true)
                .subscribe(new SuccessSubscriber<Boolean>(OnErrorAction.OnlyReport) {
                    @Override
                    public void onSuccess(Boolean result) {
                        App.SystemLog(TAG, "auto backup uploaded: " + result);
                    }
                });
    }
}
