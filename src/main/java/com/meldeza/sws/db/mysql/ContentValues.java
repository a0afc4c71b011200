/*
 * Collects column-to-value pairs and renders them as MySQL statement fragments. insertStm gives
 * "(a,b) values ('x', 5)" and updateStm gives "set a='x',b=5". Strings are quoted and escaped,
 * numbers are written bare, and null becomes the keyword null. Both methods walk the same HashMap,
 * so column order follows the map's iteration order.
 */
package com.meldeza.sws.db.mysql;

import java.util.HashMap;
import java.util.Map;

public class ContentValues {
	/**
	 * Putting a key that is already present replaces its value.
	 */
	private final Map<String, Object> valueMap;

	public ContentValues() {
		valueMap = new HashMap<>();
	}

	public void clear() {valueMap.clear();}

	public void put(String key, String value) {
		valueMap.put(key, value);
	}

	public void put(String key, Integer value) {
		valueMap.put(key, value);
	}

	public void put(String key, Long value) {
		valueMap.put(key, value);
	}

	/// Wrap escape characters for usage with MySqlDB as JDBC connection
	private String wrapEscape(String str) {
		// Doubles each backslash and puts a backslash before each single quote, so O'B\x becomes
		// O\'B\\x.
		final char[] chars = str.toCharArray();
		final int length = chars.length;
		final StringBuilder sb = new StringBuilder();
		String append;
		for (int i = 0; i < length; i++) {
			char ch = chars[i];

			switch (ch) {
				case '\\':
					append = "\\\\";
					break;
				case '\'':
					append = "\\'";
					break;
				default:
					sb.append(ch);
					continue;
			}
			sb.append(append);
		}
		return sb.toString();
	}

	public String insertStm() {
		String[] fields = new String[valueMap.size()];
		String[] values = new String[valueMap.size()];

		int idx = 0;
		// Column and value for each entry go in at the same index, which keeps the two joined
		// lists aligned.
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			fields[idx] = entry.getKey();

			Object object = entry.getValue();
			if (object != null) {
				if (object instanceof String) {
					values[idx] = String.format("'%s'", wrapEscape((String) object));
				}
				if (object instanceof Integer) {
					values[idx] = String.format("%d", object);
				}
				if (object instanceof Long) {
					values[idx] = String.format("%d", object);
				}
			} else {
				values[idx] = "null";
			}
			idx++;
		}

		return "(" + String.join(",", fields) + ") values (" + String.join(", ", values) + ")";
	}

	/**
	 * Keys are written as given; only String values pass through wrapEscape.
	 */
	public String updateStm() {
		String[] values = new String[valueMap.size()];

		int idx = 0;
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			final String key = entry.getKey();
			Object object = entry.getValue();
			if (object != null) {
				if (object instanceof String) {
					values[idx] = String.format("%s='%s'", key, wrapEscape((String) object));
				}
				if (object instanceof Integer) {
					values[idx] = String.format(" %s=%d", key, object);
				}
				if (object instanceof Long) {
					values[idx] = String.format("%s=%d", key, object);
				}
			} else {
				values[idx] = String.format("%s=null", key);
			}
			idx++;
		}

		return "set " + String.join(",", values);
	}
}
