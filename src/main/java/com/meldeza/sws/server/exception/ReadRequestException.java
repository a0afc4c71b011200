package com.meldeza.sws.server.exception;

/**
 * Исключение при ошибке чтения запроса с сокета
 */
public class ReadRequestException extends Exception {
    public ReadRequestException(Throwable cause) {
        super(cause);
    }
}
