/*
 * Result type carrying lastIdPush as a boxed Integer, so it can be null.
 */
package com.calnonix.ws.response;

import com.calnonix.ws.WsResponse;

public class GetLastIdPushResponse extends WsResponse {
	public Integer lastIdPush;
}
