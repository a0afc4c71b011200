/*
 * Runs a blocking accept loop on the port from the Context and hands each accepted socket to a new
 * instance of the configured AbsSocketProcessor subclass, run on a cached thread pool so the loop
 * can take the next client at once. start() blocks its caller until stop(), called from another
 * thread, clears the run flag and closes the server socket. Each background WebServerTask gets its
 * own single-thread scheduler, remembered so stop() can shut it down. Errors from binding,
 * accepting, processors and tasks all go to the optional WebServerListener.
 */
package com.meldeza.sws.server;

import com.meldeza.sws.server.exec.AbsSocketProcessor;
import com.meldeza.sws.server.exec.WebServerTask;
import com.meldeza.sws.server.log.ServerLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Вэб сервер. Основной класс для управления сервером. Класс слушает порт и передает объект Socket классу
 * AbsSocketProcessor, который в свою очередь отвечает за обработку текущего подключения. Все с экземпляр AbsSocketProcessor выполняется в отдельном потоке,
 * поэтому сервер мы управляем параллелно.
 */
public class WebServer {
    private volatile ServerSocket serverSocket;
    private Class<? extends AbsSocketProcessor> socketProcessorClass;
    private Context context;
    /**
     * Loop flag for start(); volatile so the write made in stop() is seen by the thread blocked in
     * accept().
     */
    private volatile boolean mRun = false;
    private WebServerListener webServerListener;
    /**
     * One AbsSocketProcessor runs per connection; a cached pool makes threads as needed, so
     * concurrent connections are not capped here.
     */
    private final ExecutorService mainExecutorService = Executors.newCachedThreadPool();
    /**
     * Schedulers from addScheduledTask and addRepeatedTask; guarded by its own monitor because
     * tasks may be added while stop() walks it.
     */
    private final Set<ScheduledExecutorService> scheduledTasks = new HashSet<ScheduledExecutorService>();

    public WebServer(Context context, Class<? extends AbsSocketProcessor> socketProcessorClass) {
        this.context = context;
        this.socketProcessorClass = socketProcessorClass;
        try {
            // Checks once for a public (Socket) constructor, since onConnect builds every
            // processor through exactly that constructor; a class without it fails here instead of
            // on the first client.
            socketProcessorClass.getConstructor(Socket.class);
        } catch (Exception e) {
            throw new RuntimeException(socketProcessorClass.getName() + ": не имеет конструктора с параметром Socket");
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Задаем слушателя для списка обработчика событий
     */
    public void setWebServerListener(WebServerListener webServerListener) {
        this.webServerListener = webServerListener;
    }

    /**
     * Метод запускает вебсервер. Открываем серверный сокет, который слушает сконфигурированный порт.
     */
    public final void start() {
        if (context == null) {
            throw new RuntimeException("Ошибка запуска сервера. Не настрона конфигурация");
        }
        try {
            // The port is 80 unless set on the Context; a bind failure goes to onError and start()
            // returns without calling onStart or onStop.
            serverSocket = new ServerSocket(context.getPort());
        } catch (Exception e) {
            onError(e);
            return;
        }
        mRun = true;
        ServerLog.i("Север: " + context.getServerName() + " запущен");
        if (webServerListener != null) {
            webServerListener.onStart();
        }
        while (mRun) {
            try {
                // When stop() closes the socket this throws, the exception goes to onError, and
                // the loop then ends because mRun is already false.
                Socket socket = serverSocket.accept();
                onConnect(socket);
            } catch (IOException e) {
                onError(e);
            }
        }
        if (webServerListener != null) {
            webServerListener.onStop();
        }
    }

    /**
     * Останавливаем сервер. Мы выполняем shutdown нашего thread pool, за счет этого не будет останавливаться обработка завершенных подключений
     */
    public final void stop() {
        ServerLog.i("Север: " + context.getServerName() + " потготовка к остановке");
        // Cleared before the socket is closed so the accept loop treats the resulting exception as
        // the end of the run.
        mRun = false;
        ServerSocket currentServerSocket = serverSocket;
        if (currentServerSocket != null) {
            try {
                currentServerSocket.close();
            } catch (IOException e) {
                onError(e);
            }
        }
        synchronized (scheduledTasks) {
            for (ScheduledExecutorService scheduledExecutorService : scheduledTasks) {
                // With ScheduledThreadPoolExecutor defaults, one-shot tasks not yet due still run
                // after shutdown(), while repeating tasks stop.
                scheduledExecutorService.shutdown();
            }
            scheduledTasks.clear();
        }
        // Accepts no new processors but lets running ones finish; stop() then waits up to one hour
        // for them.
        mainExecutorService.shutdown();
        try {
            mainExecutorService.awaitTermination(1, TimeUnit.HOURS);
        } catch (Throwable tr) {
            onError(new RuntimeException(tr));
        }
        ServerLog.i("Север: " + context.getServerName() + " остановлен");
        if (mRun) {
            mRun = false;
        }
    }

    private void onError(Throwable tr) {
        if (webServerListener != null) {
            webServerListener.onError(tr);
        }
    }

    /**
     * Когда к серверу пришло новое соединение, то передаем сразу управление соответствующему классу AbsSocketProcessor
     * и у себя в работе не блокируем. Сокет принимает сразу следующих клиентов и обрабатывает их в отдельном потоке
     */
    private void onConnect(final Socket socket) {
        try {
            // A fresh processor per connection, since each holds its own socket and streams; any
            // failure here, including one thrown by the constructor, is reported and the socket
            // closed so the client is not left hanging.
            AbsSocketProcessor socketProcessor = socketProcessorClass.getConstructor(Socket.class).newInstance(socket);
            socketProcessor.setContext(context);
            socketProcessor.setServerName(context.getServerName());
            // Only onFail does real work, routing processor failures to the same listener as
            // server errors; progress goes to standard output.
            socketProcessor.setCallback(new AbsSocketProcessor.Callback() {
                @Override
                public void onStartProcessor() {

                }

                @Override
                public void onProgress(String message) {
                    System.out.println(message);
                }

                @Override
                public void onFail(Throwable tr) {
                    onError(tr);
                }

                @Override
                public void onStopProcessor() {

                }
            });
            // Handed off without waiting; the processor closes its own socket when it finishes.
            mainExecutorService.submit(socketProcessor);
        } catch (Throwable tr) {
            onError(tr);
            try {
                socket.close();
            } catch (IOException e) {
                onError(e);
            }
        }
    }

    /**
     * Добавляем отложенную задачу.
     *
     * @param task
     * @param delay
     * @param timeUnit
     */
    public void addScheduledTask(WebServerTask task, long delay, TimeUnit timeUnit) {
        task.setContext(context);
        // The listener is copied into the task now, so setWebServerListener must be called before
        // adding tasks for them to report errors.
        task.setWebServerListener(webServerListener);
        // A dedicated scheduler per task keeps a slow task from delaying the others.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.schedule(task, delay, timeUnit);
        synchronized (scheduledTasks) {
            scheduledTasks.add(scheduledExecutorService);
        }
    }

    /**
     * Добавляем повторяющуюся задачу.
     *
     */
    public void addRepeatedTask(WebServerTask webServerTask, long initialDelay, long period, TimeUnit timeUnit) {
        webServerTask.setContext(context);
        webServerTask.setWebServerListener(webServerListener);
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // WebServerTask.run catches exceptions, which keeps one failing run from cancelling the
        // later fixed-rate runs.
        scheduledExecutorService.scheduleAtFixedRate(webServerTask, initialDelay, period, timeUnit);
        synchronized (scheduledTasks) {
            scheduledTasks.add(scheduledExecutorService);
        }
    }
}
