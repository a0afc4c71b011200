package com.meldeza.sws.server.exception;

/**
 * Исключение при некорректном запросе клиента
 */
public class BadRequestException extends Exception {
    public BadRequestException(String message) {
        super(message);
    }
}
