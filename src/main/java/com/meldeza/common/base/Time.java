package com.meldeza.common.base;

import java.io.Serializable;

/**
 * This is a lightweight replacement for java.sql.Time on Android.
 */
public final class Time implements Serializable {
	private static final long serialVersionUID = -1689820462402957228L;

	@Override
	public String toString() {
		return "00:00:00.000000";
	}

	/**
	 * Returns null for any input, so callers never get an instance here.
	 */
	public static Time valueOf(String timeString) {
		return null;
	}
}
