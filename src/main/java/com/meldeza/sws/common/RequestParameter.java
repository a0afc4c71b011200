/*
 * Holds one named value as text plus a type tag. The typed constructors turn their input into
 * text, and the typed getters check the tag and parse the text back. For example, ("n", 5) stores
 * tag "integer" and value "5", and getInt returns 5. String arrays are kept in array and leave
 * value null.
 */
package com.meldeza.sws.common;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Class that represents a request parameter that is used with {@code Request}.
 *
 */


public class RequestParameter implements Serializable {

	private static final long serialVersionUID = -2230901656206871549L;

	/**
	 * type is the tag that travels in the JSON "type" field; the three-argument constructor stores
	 * any tag unchecked.
	 */
	private String name, type;

	/**
	 * Exactly one of value or array is set, depending on whether the tag is string_array.
	 */
	private String value;
	private List<String> array;

	private static final String STRING = "string";
	private static final String STRING_ARRAY = "string_array";
	private static final String LONG = "long";
	private static final String JSON = "json";
	private static final String UUID = "uuid";
	private static final String BOOL = "bool";
	private static final String INTEGER = "integer";

	public RequestParameter(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public RequestParameter(String name, String value) {
		this(name, STRING, value);
	}

	public RequestParameter(String name, int value) {
		this(name, INTEGER, String.valueOf(value));
	}

	public RequestParameter(String name, long value) {
		this(name, LONG, String.valueOf(value));
	}

	public RequestParameter(String name, List<String> array) {
		this.name = name;
		this.type = STRING_ARRAY;
		this.array = array;
	}

	public RequestParameter(String name, UUID uuid) {
		// A null UUID is stored as the text "null", and getUUID turns that back into null.
		this(name, UUID, uuid == null ? "null" : uuid.toString());
	}

	public RequestParameter(String name, JSONObject json) {
		this(name, JSON, json.toString());
	}

	public RequestParameter(String name, boolean value) {
		this(name, BOOL, String.valueOf(value));
	}

	public String getValue() {
		return value;
	}

	public List<String> getArray() {
		return array;
	}

	boolean isArray() {
		return type.equals(STRING_ARRAY);
	}

	static boolean isArray(String type) {
		return type.equals(STRING_ARRAY);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns the raw text with no tag check; this is null for array parameters.
	 */
	public String getString() throws Exception {
		return value;
	}

	/**
	 * Only the "integer" tag passes, so a "long" parameter with text "5" is rejected even though
	 * it would fit.
	 */
	public int getInt() throws Exception {
		if(!type.equals(INTEGER))
			throw new ClassCastException("Parameter type is not Integer value parameter");

		return Integer.parseInt(value);
	}

	/**
	 * Integer text also parses as a long, so both tags are allowed here.
	 */
	public long getLong() throws Exception {
		if (!type.equals(LONG) & !type.equals(INTEGER))
			throw new ClassCastException("Parameter type is not Long or Integer value parameter");

		return Long.parseLong(value);
	}

	public List<String> getStringArray() throws Exception {
		if(!type.equals(STRING_ARRAY))
			throw new ClassCastException("Parameter type is not String_array value parameter");

		return array;
	}

	public UUID getUUID() throws Exception {
		if(!type.equals(UUID))
			throw new ClassCastException("Parameter type is not UUID value parameter");

		if(value.equals("null"))
			return null;
		return java.util.UUID.fromString(value);
	}

	/**
	 * Parses the stored text again on each call, so every call returns a new JSONObject.
	 */
	public JSONObject getJSONObj() throws Exception {
		if(!type.equals(JSON))
			throw new ClassCastException("Parameter type is not JSON value parameter");

		return new JSONObject(value);
	}
}
