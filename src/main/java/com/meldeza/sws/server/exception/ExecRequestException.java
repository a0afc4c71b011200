package com.meldeza.sws.server.exception;

/**
 * Исключение, которое пробрасывается когда вылетела ошибка при выполнении запроса на сервере
 */
public class ExecRequestException extends Exception {
    public ExecRequestException(Throwable tr) {
        super(tr);
    }
}
