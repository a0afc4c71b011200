package com.meldeza.sws.server.exception;

/**
 * Исключение при занятом сервере
 */
public class ServerBusyException extends Exception {
    public ServerBusyException(String message) {
        super(message);
    }
}
