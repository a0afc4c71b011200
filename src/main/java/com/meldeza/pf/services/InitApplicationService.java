/*
 * A bound service that runs the application's start-up work from InitAppPlugin once, shows a
 * foreground notification while it runs, and publishes its progress through
 * App.setInitServiceStatus. A client binds, gets the service from LocalBinder, then calls
 * tryInitApp and subscribes. The stream's completion or error handler records the final status,
 * leaves the foreground state and stops the service.
 */
package com.meldeza.pf.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.InitAppPlugin;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class InitApplicationService extends Service {

    /**
     * Status codes passed to App.setInitServiceStatus: WORK when a run starts, COMPLETE or ERROR
     * when it ends.
     */
    public static final int SERVICE_STATUS_INDEFINITE = -1;
    public static final int SERVICE_STATUS_READY = 1;
    public static final int SERVICE_STATUS_WORK = 2;
    public static final int SERVICE_STATUS_COMPLETE = 3;
    public static final int SERVICE_STATUS_ERROR = 9;

    private MainContentController controller;
    private Observable<String> initTaskObs;


    private int SERVICE_NOTIFY_ID = 100;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = App.getInstance().getController();
    }

    /**
     * Records the final status before stopping, then removes the notification along with the
     * foreground state.
     */
    private void stopService(int status) {
        App.getInstance().setInitServiceStatus(status);
        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public InitApplicationService getService() {
            return InitApplicationService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // interrupted run is not restarted on its own.
        return Service.START_NOT_STICKY;
    }

    private Notification getNotification() {
        String channelId = "";
        // A notification channel is needed only from Android O; below that, the builder ignores
        // the empty channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = App.createNotificationChannel("BackgroundService", "BackgroundService");
        }
        return new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setTicker(getString(R.string.system_application_config))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.system_application_config))
                .setSmallIcon(R.drawable.ic_app_notify_icon_white_24px)
                .setWhen(System.currentTimeMillis())
                .build();
    }


    public Observable<String> tryInitApp() {
        App.SystemLog("Init", "initTaskObs: " + (initTaskObs == null));
        // While a run is in flight, repeated calls return the same observable and start no second
        // foreground or WORK status.
        if(initTaskObs == null) {
            InitAppPlugin plugin = new InitAppPlugin(controller);

            startForeground(SERVICE_NOTIFY_ID, getNotification());
            App.getInstance().setInitServiceStatus(SERVICE_STATUS_WORK);
            // Nothing runs until the caller subscribes. cache() lets later subscribers share the
            // first run's emissions instead of calling init again. The work runs on a new thread
            // and results arrive on the main thread.
            initTaskObs = plugin.init()
                    .cache()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                        stopService(SERVICE_STATUS_COMPLETE);
                        // Clearing the field lets the next call build a fresh run.
                        initTaskObs = null;
                    })
                    .doOnError(e -> {
                        stopService(SERVICE_STATUS_ERROR);
                        initTaskObs = null;
                    });
        }
        return initTaskObs;
    }
}
