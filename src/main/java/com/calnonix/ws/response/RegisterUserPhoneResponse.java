/*
 * Result type carrying id_user as a String rather than a number.
 */
package com.calnonix.ws.response;

import com.calnonix.ws.WsResponse;

public class RegisterUserPhoneResponse extends WsResponse {
	public String id_user;
}
