package com.meldeza.common.content;

/**
 * Thrown when observer tries to get/set data not from main thread
 */
public final class ContentWrongThreadException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown without being declared.
	 */
	public ContentWrongThreadException() {
		super("Observers can run only in main thread!!!");
	}
}
