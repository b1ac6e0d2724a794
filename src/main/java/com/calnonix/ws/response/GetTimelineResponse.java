/*
 * Result type holding a list of Bellspush objects under messages.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Bellspush;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetTimelineResponse extends WsResponse {
	public ArrayList<Bellspush> messages;
}
