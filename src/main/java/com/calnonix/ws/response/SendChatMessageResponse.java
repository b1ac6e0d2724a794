/*
 * Result type carrying idmessage as a primitive int, which defaults to 0 when unset.
 */
package com.calnonix.ws.response;

import com.calnonix.ws.WsResponse;

public class SendChatMessageResponse extends WsResponse {
	public int idmessage;
}
