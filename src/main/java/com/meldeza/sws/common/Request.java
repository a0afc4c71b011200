/*
 * Holds a method name and named parameters, and converts them to and from JSON of the form
 * {"method":..., "parameters":[{"name","type","value" or "values"}]}. fromJSONStr parses that form
 * and toJSON writes it. Setting a public key turns on encryption: it creates a fresh AES key,
 * getRequestContent encrypts the JSON with it, and getEncryptedSecretKey gives that AES key
 * encrypted with the public key. The two outputs only pair up if no setPublicKey call comes
 * between them.
 */
package com.meldeza.sws.common;

import com.meldeza.sws.Encryption;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request DTO class. Provides JSON request conversion support and some parameter manipulation methods
 *
 */

public class Request {
	/**
	 * fromJSONStr starts each request with this placeholder method and then overwrites it with the
	 * parsed one.
	 */
	public static final String UNKNOWN_METHOD = "Unknown method";
	public static final Request UNKNOWN = new Request(UNKNOWN_METHOD);
	public static final String KEY_METHOD = "method";
	public static final String KEY_PARAMETERS = "parameters";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_ARRAY_VALUES = "values";

	public static final String TEST_NETWORK = "TestNetworkRequest";

	private String method;
	/**
	 * Keyed by parameter name, so a second parameter with the same name replaces the first.
	 */
	private Map<String, RequestParameter> parameters;

	private PublicKey publicKey;
	/**
	 * Stays null until setPublicKey runs; the encrypting methods depend on it.
	 */
	private SecretKey secretKey;

	public Request(String method) {
		this.method = method;
		parameters = new HashMap<>();
	}

	public void setPublicKey(String publicKey) throws Exception {
		setPublicKey(Encryption.obtainPublicKey(publicKey));
	}


	/**
	 * Each call makes a new 128-bit AES key, so content encrypted before the call cannot be
	 * decrypted with the key returned after it.
	 */
	public void setPublicKey(PublicKey publicKey) throws Exception {
		this.publicKey = publicKey;

		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128, new SecureRandom());

		secretKey = generator.generateKey();
	}

	/**
	 * Encryption is on exactly when a public key has been set; secretKey is set in the same call.
	 */
	public boolean isEncrypted() {
		return publicKey != null;
	}

	public String getEncryptedSecretKey() throws Exception {
		// Hex text of the raw AES key bytes after Encryption.encrypt with the public key; it needs
		// setPublicKey to have run first.
		return Encryption.byte2Hex(Encryption.encrypt(secretKey.getEncoded(), publicKey));
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Stored under the parameter's own name, so it overwrites any earlier parameter with that
	 * name.
	 */
	public void addRequestParameter(RequestParameter parameter) {
		parameters.put(parameter.getName(), parameter);
	}

	public void addRequestParameter(String name, String value) {
		parameters.put(name, new RequestParameter(name, value));
	}

	public void addRequestParameter(String name, int value) {
		parameters.put(name, new RequestParameter(name, value));
	}

	public void addRequestParameter(String name, long value) {
		parameters.put(name, new RequestParameter(name, value));
	}

	public void addRequestParameter(String name, UUID uuid) {
		parameters.put(name, new RequestParameter(name, uuid));
	}

	public void addRequestParameter(String name, JSONObject json) {
		parameters.put(name, new RequestParameter(name, json));
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Without a public key this returns plain JSON; with one it returns the JSON bytes in the
	 * platform default charset, AES-encrypted with the per-request key and hex-encoded.
	 */
	public String getRequestContent() throws Exception {
		String json = toJSON().toString();
		if (publicKey == null) {
			return json;
		} else {
			SecretKeySpec spec = new SecretKeySpec(secretKey.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, spec);

			byte[] encrypted = cipher.doFinal(json.getBytes());
			return Encryption.byte2Hex(encrypted);
		}
	}

	/**
	 * An array type reads "values" and turns each item into a string, so [1,"a"] becomes
	 * ["1","a"]; any other type reads "value" as text and keeps its type tag as given.
	 */
	private RequestParameter reqParamFromJSON(JSONObject obj) throws JSONException {
		String name = obj.getString(PARAM_NAME);
		String type = obj.getString(PARAM_TYPE);
		if (RequestParameter.isArray(type)) {
			JSONArray arr = obj.getJSONArray(PARAM_ARRAY_VALUES);
			List<String> li = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				Object item = arr.get(i);
				li.add(item.toString());
			}
			return new RequestParameter(name, li);
		} else {
			String value = obj.getString(PARAM_VALUE);
			return new RequestParameter(name, type, value);
		}
	}

	/**
	 * getString and getJSONArray throw JSONException when "method" or "parameters" is missing.
	 * Each parsed parameter goes through addRequestParameter, so a repeated name keeps the last
	 * entry.
	 */
	public static Request fromJSONStr(String json) throws JSONException {
		Request request = new Request(UNKNOWN_METHOD);
		JSONObject obj = new JSONObject(json);

		request.method = obj.getString(KEY_METHOD);
		JSONArray arr = obj.getJSONArray(KEY_PARAMETERS);
		if (arr != null) {
			int length = arr.length();
			for (int i = 0; i < length; i++) {
				JSONObject o = arr.getJSONObject(i);
				RequestParameter p = request.reqParamFromJSON(o);
				request.addRequestParameter(p);
			}
		}

		return request;
	}

	/**
	 * A copy of the map's values in a HashSet, so the order of parameters in the written JSON is
	 * not fixed.
	 */
	private Set<RequestParameter> getParameters() {
		Set<RequestParameter> set = new HashSet<>();
		set.addAll(parameters.values());
		return set;
	}

	/**
	 * Array parameters are written under "values" and all others under "value", which matches what
	 * reqParamFromJSON reads back.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		Set<RequestParameter> parameters = getParameters();
		for (RequestParameter p : parameters) {
			JSONObject o = new JSONObject();
			o.put(PARAM_NAME, p.getName());
			o.put(PARAM_TYPE, p.getType());
			if (p.isArray()) {
				o.put(PARAM_ARRAY_VALUES, new JSONArray(p.getArray()));
			} else
				o.put(PARAM_VALUE, p.getValue());
			arr.put(o);
		}
		obj.put(KEY_METHOD, method);
		obj.put(KEY_PARAMETERS, arr);
		return obj;
	}

	/**
	 * Returns the stored text whatever the type tag is, for example "5" for an integer parameter.
	 * The default is used only when the name is absent.
	 */
	public String getString(String name, String defaultValue) throws Exception {
		RequestParameter rp = parameters.get(name);
		if (rp == null)
			return defaultValue;
		return rp.getString();
	}

	public String getString(String name) throws Exception {
		return getString(name, "");
	}

	public int getInt(String name) throws Exception {
		return parameters.get(name).getInt();
	}

	/**
	 * Falls back to the default both when the name is missing and when getInt throws, for example
	 * for a "long" tag or text that will not parse.
	 */
	public int getInt(String name, int defaultValue) {
		RequestParameter rp = parameters.get(name);
		int result = defaultValue;
		if (rp == null) {
			result = defaultValue;
		} else
			try {
				result = rp.getInt();
			} catch (Exception e) {
			}
		return result;
	}

	/**
	 * Accepts both "long" and "integer" tags, because RequestParameter.getLong allows either.
	 */
	public long getLong(String name) throws Exception {
		return parameters.get(name).getLong();
	}

	/**
	 * Same fallback rule as getInt with a default: a missing name or a throwing getLong both yield
	 * defaultValue.
	 */
	public long getLong(String name, long defaultValue) {
		RequestParameter rp = parameters.get(name);
		long result = defaultValue;

		if (rp == null) {
			result = defaultValue;
		} else
			try {
				result = rp.getLong();
			} catch (Exception e) {
			}
		return result;
	}

	/**
	 * A name that is not tagged string_array makes getStringArray throw ClassCastException.
	 */
	public List<String> getStringArray(String name) throws Exception {
		return parameters.get(name).getStringArray();
	}

	public UUID getUuid(String name) throws Exception {
		return parameters.get(name).getUUID();
	}

	public JSONObject getJSONObj(String name) throws Exception {
		return parameters.get(name).getJSONObj();
	}
}
