package com.meldeza.sws.server.exception;

/**
 * Исключение при ошибке отправки ответа в сокет
 */
public class SendRequestException extends Exception {
    public SendRequestException(Throwable cause) {
        super(cause);
    }
}
