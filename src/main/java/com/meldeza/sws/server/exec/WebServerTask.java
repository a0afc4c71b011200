/*
 * Base for background jobs scheduled through WebServer: the server injects its Context and
 * listener, and run() passes the Context to the subclass's execute, reporting any exception to the
 * listener instead of letting it escape.
 */
package com.meldeza.sws.server.exec;

import com.meldeza.sws.server.Context;
import com.meldeza.sws.server.WebServerListener;

/**
 * Задача, которую можно добавлять на выполнение в веб сервер.
 */
public abstract class WebServerTask implements Runnable {
    private Context context;
    private WebServerListener webServerListener;

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebServerListener(WebServerListener webServerListener) {
        this.webServerListener = webServerListener;
    }

    @Override
    public void run() {
        // Catching here matters for repeating tasks, since a fixed-rate schedule stops after a run
        // throws.
        try {
            execute(context);
        } catch (Exception ex) {
            if (webServerListener != null) {
                webServerListener.onError(ex);
            }
        }
    }

    public abstract void execute(Context context) throws Exception;
}
