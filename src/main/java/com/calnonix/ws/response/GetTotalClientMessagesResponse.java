/*
 * Result type carrying an OptIn and a boxed Integer totalMessages that may be null.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.OptIn;
import com.calnonix.ws.WsResponse;

public class GetTotalClientMessagesResponse extends WsResponse {
	public OptIn optin;
	public Integer totalMessages;
}
