/*
 * Stand-in for the Android-Query (AQuery) request status: the HTTP code and message of a finished
 * request, or the error that stopped it.
 */
package com.external.androidquery.callback;

public class AjaxStatus {

	/** Code given when no HTTP answer arrived (connection refused, time-out, bad reply). */
	public static final int NETWORK_ERROR = -101;

	private final int code;
	private final String message;
	private final String error;

	public AjaxStatus(int code, String message) {
		this(code, message, null);
	}

	public AjaxStatus(int code, String message, String error) {
		this.code = code;
		this.message = message;
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}
}
