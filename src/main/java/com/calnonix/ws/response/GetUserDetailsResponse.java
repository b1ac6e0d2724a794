/*
 * Result type carrying a single User in the user field.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.User;
import com.calnonix.ws.WsResponse;

public class GetUserDetailsResponse extends WsResponse {
	public User user;
}
