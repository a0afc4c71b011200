/*
 * Receives WebServer start and stop events and errors from connections and tasks.
 */
package com.meldeza.sws.server;

public interface WebServerListener {
    void onStart();
    void onStop();
    void onError(Throwable err);
}
