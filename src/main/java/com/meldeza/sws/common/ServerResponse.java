package com.meldeza.sws.common;

import org.json.JSONObject;

/**
 * DTO class for responses sent back to the client. For quick responses use the
 * default codes specified in this class.
 *
 */

public class ServerResponse {

	public static final int OK = 200, CREATE = 201,
		BAD_REQUEST = 400,
		SERVER_ERROR = 500;
	/**
	 * Status code for request execution errors.
	 */
	public static final int REQUEST_EXEC_ERROR = 700;
	private int code; // HTTP-like status code
	private String contentType, content;

	public ServerResponse(int code, String contentType, String content) {
		set(code, contentType, content);
	}


	private void set(int code, String contentType, String content) {
		this.code = code;
		this.content = content == null ? "" : content;
		this.contentType = contentType;
	}

	/**
	 * Get response status code
	 */

	public int getCode() {
		return code;
	}

	/**
	 * Get the response content
	 */

	public String getContent() {
		return content;
	}

	/**
	 * Get the response content type
	 */

	public String getContentType() {
		return contentType;
	}

	public JSONObject getJSON() throws Exception {
		if (contentType.equals(ContentType.JSON))
			return new JSONObject(content);
		else
			return new JSONObject();
	}

	public static final ServerResponse SUCCESS = new ServerResponse(OK, ContentType.TEXT,
		"Request has been completed successful");

	public static final ServerResponse ERROR = new ServerResponse(SERVER_ERROR, ContentType.TEXT, "Internal server error");

	/**
	 * Returns instance of {@code ServerResponse} carrying a human friendly error message
	 */

	public static ServerResponse reqExecutionError(String message) {
		return new ServerResponse(REQUEST_EXEC_ERROR, ContentType.TEXT, message);
	}

	/**
	 * Create {@code ServerResponse} from JSON success response message
	 */

	public static ServerResponse fromJSON(JSONObject json) {
		return new ServerResponse(OK, ContentType.JSON, json.toString());
	}

	/**
	 * Check if response equals success response status code - {@code OK}
	 */

	public boolean isSuccess() {
		return code == OK;
	}

	/**
	 * Opposite to {@code isSuccess} checks if the request is failed on any way
	 */

	public boolean isFailed() {
		return (code == SERVER_ERROR) | (code == REQUEST_EXEC_ERROR) | (code == BAD_REQUEST);
	}
}
