/*
 * Read-only pair of port and server name; the 8080 field default is always overwritten by the
 * constructor's port argument.
 */
package com.meldeza.sws.server;

public class WebServerConfig {
    public static final int DEFAULT_PORT = 8080;
    private int port = DEFAULT_PORT;
    private String serverName;

    public WebServerConfig(int port, String serverName) {
        this.port = port;
        this.serverName = serverName;
    }

    public int getPort() {
        return port;
    }

    public String getServerName() {
        return serverName;
    }
}
