/*
 * Reacts to the two custom actions declared below and ignores broadcasts with no action or an
 * unknown one. For the cost reminder, a new thread checks whether any transaction lies between the
 * dates just before and just after the app's active date. Back on the main thread, it posts a
 * reminder notification only when none was found. The controller is fetched into a field on every
 * broadcast before the background lambda reads it.
 */
package com.meldeza.pf.recivers.alarms;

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

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.rx.SuccessSubscriber;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotifyReceiver extends BroadcastReceiver {

    /**
     * Senders must use exactly these strings as the intent action for the switch below to match
     * them.
     */
    public static final String REQ_INTERVIEW_2_DAY = "com.meldeza.REQ_INTERVIEW_2_DAY";
    public static final String REMEMBER_INSERT_COST = "com.meldeza.REMEMBER_INSERT_COST";

    /**
     * Refreshed from App at the start of each onReceive, before any background work uses it.
     */
    private MainContentController controller;
    private static final String channelId = "PersonalFinanceNotify";

    @Override
    public void onReceive(final Context context, Intent intent) {
        controller = App.getInstance().getController();
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so an intent without an action is
        // dropped here.
        if (action == null) {
            return;
        }
        switch (action) {
            case REQ_INTERVIEW_2_DAY:
                openInterviewActivity(context);
                break;
            case REMEMBER_INSERT_COST:
                // check whether any cost was entered around the active date
                Single.just(1).map(integer -> {
                    BaseModule baseModule = new BaseModule(controller);
                    TransactionModule transactionModule = new TransactionModule(controller);
                    // The search window is bounded by curr.prev() and curr.next(); the step
                    // between them is whatever Date defines.
                    Date curr = baseModule.getActiveAppDate();
                    // The Boolean returned here is the value onSuccess receives on the main
                    // thread.
                    return transactionModule.hasTransactionBetween(
                            curr.prev(), curr.next()
                    );
                }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<Boolean>(OnErrorAction.OnlyReport) {
                    @Override
                    public void onSuccess(Boolean hasTransaction) {
                        // When a transaction exists in the window, nothing is shown.
                        if (!hasTransaction) {
                            notifyRememberInsertCost(context);
                        }
                    }
                });
                break;
        }
    }

    private void openInterviewActivity(Context context) {

    }

    /**
     * Makes sure the channel exists, then posts a reminder that opens MainActivity when tapped and
     * dismisses itself on tap. DEFAULT_ALL requests sound, vibration and lights, unlike the
     * lights-only SMS notification.
     */
    private void notifyRememberInsertCost(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Request code 0 with FLAG_CANCEL_CURRENT swaps in a new content intent each time the
            // reminder is built.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notify_remember_insert_cost))
                    .setSmallIcon(R.drawable.ic_app_notify_icon_white_24px)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setChannelId(channelId)
                    .setAutoCancel(true);
            Notification notification;
            // build() is used above API 16; older versions use the deprecated getNotification.
            if (Build.VERSION.SDK_INT > 16) {
                notification = builder.build();
            } else {
                //noinspection deprecation
                notification = builder.getNotification();
            }
            // The fixed id 200 means repeated reminders replace one another rather than piling up.
            notificationManager.notify(200, notification);
        }
    }
}
