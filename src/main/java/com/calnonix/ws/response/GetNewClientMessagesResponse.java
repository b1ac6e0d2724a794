/*
 * Result type whose messages field is a List of Bellspush, not tied to ArrayList.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Bellspush;
import com.calnonix.ws.WsResponse;

import java.util.List;

public class GetNewClientMessagesResponse extends WsResponse {
	public List<Bellspush> messages;
}
