/*
 * Result type holding a list of ChatMessage objects under messages.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.ChatMessage;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetMessagesChatResponse extends WsResponse {
	public ArrayList<ChatMessage> messages;
}
