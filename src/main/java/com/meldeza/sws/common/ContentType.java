/*
 * String constants naming the content types that a response body can carry.
 */
package com.meldeza.sws.common;

public final class ContentType {
	public static final String TEXT = "text/plain";
	public static final String JSON = "application/json";
	public static final String HTML = "text/html";
	public static final String IMAGE = "image";
	public static final String RAW = "raw";
}
