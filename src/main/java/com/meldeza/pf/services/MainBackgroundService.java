/*
 * Runs submitted work on one of three executors: a cached pool, a single database thread, or a
 * dedicated thread that locks the UI through AppBus when the work takes longer than one second. It
 * also queues calendar event inserts and deletes and drains them one at a time on an AsyncTask.
 * All of these share countTasks. A timer reads it every ten seconds and leaves the foreground
 * state when it reaches zero. While alive, the service is the process's default uncaught exception
 * handler.
 */
package com.meldeza.pf.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Сервис для выполнения длительных работ. Умеет еще показывать Progress Dialog в Activity.
 * Сервис содержит в себе три исполнительных поток:
 *      один для выполнения любых task, не связанных с databace
 *      второй для работы с database
 *      третий для выполнения ui task, с отображением Progress Dialog
 */
public final class MainBackgroundService extends Service
        implements Thread.UncaughtExceptionHandler {
    /**
     * Captured when the object is built, before onCreate installs this service as the default
     * handler, so it holds the previous handler. onDestroy restores it, and uncaughtException
     * delegates to it.
     */
    private final Thread.UncaughtExceptionHandler mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    private MainBackgroundService me;

    /**
     * Counts accepted tasks and queue drains still in progress. It goes up when a task is accepted
     * and down when its wrapper or drain finishes.
     */
    private AtomicInteger countTasks = new AtomicInteger(0);

    private final Timer releaseTimer = new Timer();
    private UpdateTask updateTask;

    private final LocalBinder mBinder = new LocalBinder();
    /**
     * A single thread, so database tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();
    private final ExecutorService mainExecutorService = Executors.newCachedThreadPool();

    /**
     * Calendar operations waiting for UpdateTask; it is safe for concurrent producers.
     */
    private ConcurrentLinkedQueue<UpdateToken> queue;


    /**
     * Rendering body notification for foreground state of service
     */
    private Notification getNotification(){
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = App.createNotificationChannel("BackgroundService", "BackgroundService");
        }
        return new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setTicker(getString(R.string.system_update_calendar_events))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.system_update_data_in_database))
                .setSmallIcon(R.drawable.ic_sync_white_24dp)
                .setWhen(System.currentTimeMillis()).build();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        me = this;

        App.SystemLog("MainBackgroundService.onCreate");
        Thread.setDefaultUncaughtExceptionHandler(this);
        // First check after 10 s, then every 10 s. For example, a task that ends at 3 s drops the
        // count to 0, and the notification is removed at the 10 s check.
        releaseTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (countTasks.intValue() <= 0) {
                    stopForeground(true);
                }
            }
        }, 10000, 10000);

        queue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void onDestroy() {
        App.SystemLog("MainBackgroundService.onDestroy");
        releaseTimer.cancel();
        // shutdownNow drops queued database tasks and interrupts the one that is running.
        dbExecutorService.shutdownNow();

        Thread.setDefaultUncaughtExceptionHandler(mDfltExceptionHandler);
        super.onDestroy();
    }

    /**
     * Дожидается завершения database операций, снимает foreground-режим
     * и передает ошибку стандартному обработчику.
     */
    public void uncaughtException(Thread thread, Throwable exception) {
        // Lifts the count well above zero so the release timer stops treating the service as idle
        // while the crash is handled.
        countTasks.addAndGet(100);
        App.Trace(
                "Personal Finance: MainBackgroundService." +
                "Аварийное завершение программы"
        );
        // shutdown accepts no new database tasks but lets queued ones finish; the wait is capped
        // at one day, and an interruption ends it early.
        dbExecutorService.shutdown();
        try {
            dbExecutorService.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ignore) {
        }
        stopForeground(true);

        // A null previous handler means nothing else receives the error.
        if (mDfltExceptionHandler != null) {

            mDfltExceptionHandler.uncaughtException(thread, exception);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public class LocalBinder extends Binder {
        public MainBackgroundService getService() {
            return MainBackgroundService.this;
        }
    }


    /*   +++++++++++++++++++++    Main Api   ++++++++++++++++++++++++++++++++++++++++++++++++++    */


    /**
     * Выполняет таск на общем (не database) тред пуле. Без режима блокировки UI
     */
    public void execute(Runnable runnable) {
        execute(runnable, TaskParams.defaultParams());
    }

    /**
     * Выполняет таск на общем, или database пуле.
     * Если нужно блокировать UI, то выполняет на своем потоке.
     * @param runnable - Runnable для выполнения
     * @param params - параметры запуска
     */
    public void execute(Runnable runnable, TaskParams params) {
        // A null params falls back to SEPARATE_THREAD with the name "Unnamed task".
        params = Utils.isNull(params) ?
                TaskParams.defaultParams() : params;

        // A null runnable is ignored.
        if ((runnable != null)) {
            switch (params.execType) {
                case TaskParams.SEPARATE_THREAD :
                    countTasks.incrementAndGet();
                    mainExecutorService.execute(new RunnableWrapper(runnable, params.taskName));
                    break;
                case TaskParams.DATABASE_THREAD :
                    countTasks.incrementAndGet();
                    dbExecutorService.execute(new RunnableWrapper(runnable, params.taskName));
                    break;
                case TaskParams.LOCK_UI_TASK :
                    // Only one UI-locking task runs at a time. While bgTask is set, further
                    // LOCK_UI_TASK requests return without running their runnable.
                    if (Utils.isNull(bgTask)) {
                        bgTask = new BgTask();
                        bgTask.description = params.uiTaskLabel;
                        countTasks.incrementAndGet();

                        // params is reassigned above and so is not effectively final; the
                        // anonymous class needs this final copy.
                        final TaskParams params1 = params;

                        // The waiting happens on this extra thread, so execute returns at once to
                        // its caller.
                        new Thread() {
                            @Override
                            public void run() {

                                // run this task in separate thread, and create a Future to let us know when it's complete
                                FutureTask<Boolean> future = new FutureTask<>(new RunnableWrapper(runnable, params1.taskName) {
                                    @Override
                                    public void run() {
                                        super.run();
                                        // Clearing bgTask here lets the next lock request be
                                        // accepted. The unlock event is sent whether or not a lock
                                        // event went out.
                                        bgTask = null;
                                        AppBus.send(BusEvent.obtain("System.UnLockActivity"));
                                    }
                                }, Boolean.TRUE);
                                // The work runs on its own thread while this thread only watches
                                // the time.
                                new Thread(future).start();

                                try {
                                    // wait for 1 seconds to see if the database work complete on time
                                    future.get(1, TimeUnit.SECONDS);
                                    // it's done! the work got completed in 1 second
                                } catch (TimeoutException e) {
                                    // the work took longer than 1 second.
                                    // So first send out a Progress lock message

                                    AppBus.send(new BusEvent("System.LockActivity", "BusParamLabel", params1.uiTaskLabel));
                                    // and then wait until it's complete
                                    if (future.isDone()) {
                                        AppBus.send(BusEvent.obtain("System.UnLockActivity"));
                                    } else {
                                        try {
                                            future.get();
                                        } catch (Exception e1) {
                                            // A failure in the task is rethrown on this waiting
                                            // thread and reaches the default uncaught handler,
                                            // which is this service while it is alive.
                                            throw new RuntimeException(e1);
                                        }
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }.start();
                    }
                // LOCK_UI_TASK also ends here, and an unknown execType does nothing.
                default:
                    return;
            }
        }
    }



    /**
     * Puts the service in the foreground before running the work and lowers countTasks afterwards.
     * Because it always uses notification id 120, repeated starts update one notification.
     */
    private class RunnableWrapper implements Runnable {
        private final static String TAG = "BG_TASK";

        private long timeStamp = 0;
        private String taskName = "";
        private Runnable innerRun;

        RunnableWrapper(Runnable run, String taskName) {
            innerRun = run;
            this.taskName = taskName;
        }

        @Override
        public void run() {
            startForeground(120, getNotification());

            innerRun.run();

            countTasks.decrementAndGet();
        }
    }


    /**
     * Volatile, because the worker thread writes it while getBgTask may read it from other
     * threads.
     */
    private volatile BgTask bgTask;

    /**
     * Returns the UI-locking task in progress, or null when none is running.
     */
    public BgTask getBgTask() {
        return bgTask;
    }

    /**
     * Параметры запускаемого процесса.
     * - чем придется выполняться
     *      SEPARATE_THREAD - в своем потоке
     *      DATABASE_THREAD - в потоке для database операций
     *      LOCK_UI_TASK - в потоке для ui операций
     * <code>
     * При использовании этих констант важно помнить, что тред LOCK_UI_TASK
     * может находится в режиме ожидания подолгу, блокируя все операции.
     * </code>
     * - информация, которая будет отображаться при блокировке
     * - уникальное имя таска
     */
     public static class TaskParams {
        public static final int DATABASE_THREAD = 2;
        public static final int SEPARATE_THREAD = 1;
        public static final int LOCK_UI_TASK = 3;

        /**
         * The defaults describe an unnamed SEPARATE_THREAD task with no UI label.
         */
        private String taskName = "Unnamed task";
        private int execType = SEPARATE_THREAD;
        private String uiTaskLabel = "";

        static TaskParams defaultParams() {
            return new TaskParams();
        }

        /**
         * Every database task gets the same name, "database".
         */
        public static TaskParams dbTaskParams() {
            TaskParams instance = new TaskParams();
            instance.taskName = "database";
            instance.execType = DATABASE_THREAD;
            return instance;
        }

        public static TaskParams singleTaskParams(String taskName) {
            TaskParams instance = new TaskParams();
            instance.taskName = taskName;
            instance.execType = SEPARATE_THREAD;
            return instance;
        }

        public static TaskParams uiLockTaskParams(String taskName, String uiLabel) {
            TaskParams instance = new TaskParams();
            instance.taskName = taskName;
            instance.execType = LOCK_UI_TASK;
            instance.uiTaskLabel = uiLabel;
            return instance;
        }

        /**
         * With source retention, these annotations only guide lint checks; nothing is checked at
         * run time.
         */
        @IntDef({DATABASE_THREAD, SEPARATE_THREAD, LOCK_UI_TASK})
        @Retention(RetentionPolicy.SOURCE)
        public @interface ExecutionType {}

    }

    /**
     * Описание задачи
     */
    public static class BgTask {
        /**
         * Copied from the uiTaskLabel of the request that created this task.
         */
        private String description;

        public String getDescription() {
            return description;
        }
    }






    /*   +++++++++++++++++++++    Calendar operations   +++++++++++++++++++++++++++++++++++++++    */

    private static final int CALENDAR_OPERATION_INSERT_LIST = 1;
    private static final int CALENDAR_OPERATION_DELETE_AFTER = 2;
    private static final int CALENDAR_OPERATION_DELETE_LIST = 3;

    /**
     * A queued calendar operation. List operations set events and leave day null;
     * CALENDAR_OPERATION_DELETE_AFTER sets day and leaves events null.
     */
    private static class UpdateToken {
        private int operation;
        private Calendar calendar;
        private Date day;
        private List<Event> events;

        UpdateToken (int operation, Calendar calendar, List<Event> events) {
            this.operation = operation;
            this.calendar = calendar;
            this.events = events;
        }

        UpdateToken (int operation, Calendar calendar, Date day) {
            this.operation = operation;
            this.calendar = calendar;
            this.day = day;
        }
    }


    /**
     * Добавляет события в очередь
     */
    public void addEvents(Calendar c, List<Event> data) {
        queue.add(new UpdateToken(CALENDAR_OPERATION_INSERT_LIST, c, data));

        tryToStartTask();
    }

    public void delEvents(Calendar c, List<Event> data) {
        queue.add(new UpdateToken(CALENDAR_OPERATION_DELETE_LIST, c, data));

        tryToStartTask();
    }

    public void delEvents(Calendar c, Date d) {
        queue.add(new UpdateToken(CALENDAR_OPERATION_DELETE_AFTER, c, d));

        tryToStartTask();
    }

    /**
     * An AsyncTask can execute only once, so a new instance is made when none exists or the last
     * one has finished. Otherwise the running drain picks up the new token in its loop.
     */
    private void tryToStartTask() {
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateTask = new UpdateTask();
            updateTask.execute();
        }
    }


    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        private CalendarModule calendarModule;

        @Override
        protected final Void doInBackground(Void... params) {
            // Tokens run in FIFO order. Only one drain runs at a time, so only one thread polls
            // the queue.
            while (!queue.isEmpty()) {
                UpdateToken token = queue.poll();

                // An unknown operation code is skipped. calendar is read only for
                // CALENDAR_OPERATION_DELETE_AFTER.
                switch (token.operation) {
                    case CALENDAR_OPERATION_INSERT_LIST:
                        calendarModule.addAllEvents(token.events);
                        break;
                    case CALENDAR_OPERATION_DELETE_AFTER:
                        calendarModule.delCalendarEventsAfter(token.calendar.getId(), token.day);
                        break;
                    case CALENDAR_OPERATION_DELETE_LIST:
                        calendarModule.delAllEvents(token.events);
                        break;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; each drain builds its own
            // CalendarModule.
            calendarModule = new CalendarModule(App.getInstance().getController());

            startForeground(120, getNotification());
            // Counting the drain keeps the release timer from leaving the foreground state while
            // it works.
            countTasks.incrementAndGet();
        }

        @Override
        protected void onPostExecute(Void result) {
            countTasks.decrementAndGet();
            // A token queued after the loop ended but before this task finished found it still
            // running and started none: drain it now.
            if (!queue.isEmpty()) {
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        }
    }

}
