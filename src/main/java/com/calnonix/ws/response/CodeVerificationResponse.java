/*
 * Result type for code verification, carrying a token string and a User.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.User;
import com.calnonix.ws.WsResponse;

public class CodeVerificationResponse extends WsResponse {
	public String token;
	public User user;
}
