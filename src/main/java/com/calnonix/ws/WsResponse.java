package com.calnonix.ws;

/**
 * Base of every reply: a failed call carries an error with its code and description.
 */
public class WsResponse {

	public Error error;

	public boolean failed() {
		return error != null;
	}

	public Error getError() {
		return error;
	}

	public static class Error {
		public int code;
		public String description;
	}
}
