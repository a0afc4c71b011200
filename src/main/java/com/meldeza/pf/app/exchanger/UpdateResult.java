package com.meldeza.pf.app.exchanger;

/**
 * Outcome of a currency rate update: success, or failure with the message to log.
 */
public final class UpdateResult {

    private final boolean success;
    private final String message;

    private UpdateResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static UpdateResult SUCCESS() {
        return new UpdateResult(true, null);
    }

    public static UpdateResult FAILED(String message) {
        return new UpdateResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Null for a successful update.
     */
    public String getMessage() {
        return message;
    }
}
