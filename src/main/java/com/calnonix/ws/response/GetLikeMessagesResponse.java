/*
 * Result type holding a list of Bellspush objects in its messages field.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Bellspush;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetLikeMessagesResponse extends WsResponse {
	public ArrayList<Bellspush> messages;
}
