/*
 * Result type whose messages field is a list of OptIn objects.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.OptIn;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetMessagesResponse extends WsResponse {
	public ArrayList<OptIn> messages;
}
