/*
 * Handles incoming broadcasts by scanning for new bank SMS and alerting the user about them.
 * onReceive makes sure the notification channel exists, then continues only if the SMS parser is
 * enabled and base setup is complete. After a 5-second delay on a new thread,
 * SmsFinancePlugin.update emits bank SMS entries, and each entry is turned into a BankSmsRow. Back
 * on the main thread, rows with a positive total raise a notification that opens the SMS list. The
 * NotificationManager is stored in a field by onReceive and read by notifyReceiveBankSms, so that
 * method depends on onReceive having run first.
 */
package com.meldeza.pf.recivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.finance.SmsListActivity;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.data.models.banksms.BankSmsRow;
import com.meldeza.pf.rx.SimpleSubscriber;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";
    /**
     * The channel is created and the builder is tagged with this same id; changing it makes
     * Android create a separate channel.
     */
    private static final String channelId = "PersonalFinanceSms";
    /**
     * Assigned in onReceive, then read later from the main-thread callback when a notification is
     * posted.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        App.SystemLog("SmsReceiver.onReceive");
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from Android O on; calling createNotificationChannel again with
            // the same id does not add a duplicate channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            MainContentController controller = App.getInstance().getController();
            SettingsModule module = new SettingsModule(controller);
            // Both conditions must hold; otherwise the broadcast only ensures that the channel
            // exists.
            if (module.isSmsParserEnable() && controller.isBaseSetupComplete()) {
                // The chain starts from the placeholder value 1, which is passed to plugin.update
                // after the delay; each entry that update emits is resolved to a row by
                // getBankSmsRow before delivery.
                SmsFinancePlugin plugin = new SmsFinancePlugin(controller);
                // Wait a few seconds before reading the new bank sms
                Single.just(1).subscribeOn(Schedulers.newThread())
                        .delay(5, TimeUnit.SECONDS)
                        .flatMapObservable(integer -> plugin.update(integer))
                        .flatMapSingle(bankSmsEntry -> plugin.getBankSmsRow(bankSmsEntry))
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleSubscriber<BankSmsRow>(OnErrorAction.OnlyReport) {
                    @Override
                    public void onNext(BankSmsRow bankSmsRow) {
                        App.SystemLog(TAG + ".onNext: " + bankSmsRow.getSmsEntry().getText());
                        // Only a strictly positive total notifies; a total such as 0.00 compares
                        // equal to ZERO (compareTo ignores scale), so that row is only logged.
                        if (bankSmsRow.getTotal().compareTo(BigDecimal.ZERO) > 0) {
                            notifyReceiveBankSms(context, bankSmsRow);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        App.SystemLog(TAG + ".onComplete");
                    }
                });
            }
        }
    }

    /**
     * Tapping the notification opens SmsListActivity; CLEAR_TOP together with SINGLE_TOP reuses an
     * instance already on top of the stack instead of stacking another one.
     */
    private void notifyReceiveBankSms(Context context, BankSmsRow row) {
        Intent resultIntent = new Intent(context, SmsListActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous content intent whenever a
        // new notification is built.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // toPlainString keeps the amount out of exponent form, so 1E+3 is shown as 1000. Only
        // lights are requested as defaults, so there is no sound or vibration.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.sms_notify_receive_bank_sms_title))
                        .setContentText(context.getString(R.string.sms_notify_receive_bank_sms_text, row.getTotal().toPlainString()))
                        .setSmallIcon(R.drawable.ic_app_notify_icon_white_24px)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setChannelId(channelId)
                        .setAutoCancel(true);
        Notification notification;
        // build() is used above API 16; older versions fall back to the deprecated
        // getNotification.
        if (Build.VERSION.SDK_INT > 16) {
            notification = mBuilder.build();
        } else {
            //noinspection deprecation
            notification = mBuilder.getNotification();
        }
        // The fixed id 202 makes each new bank SMS notification replace the previous one instead
        // of adding another.
        notificationManager.notify(202, notification);
    }
}
