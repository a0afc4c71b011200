package com.meldeza.sws.server.exception;

/**
 * Фейл дешифровки
 */
public class DecryptRequestException extends Exception {
}
