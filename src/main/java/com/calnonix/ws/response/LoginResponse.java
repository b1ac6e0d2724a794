/*
 * Result type for login: country_user string, token string and a User.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.User;
import com.calnonix.ws.WsResponse;

public class LoginResponse extends WsResponse {
	public String country_user;
	public String token;
	public User user;
}
