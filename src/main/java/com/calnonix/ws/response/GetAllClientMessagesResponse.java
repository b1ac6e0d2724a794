/*
 * Result type with one Client, its list of Bellspush messages and an OptIn; reference fields start
 * as null.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Bellspush;
import com.calnonix.beans.Client;
import com.calnonix.beans.OptIn;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetAllClientMessagesResponse extends WsResponse {
	public Client client;
	public ArrayList<Bellspush> messages;
	public OptIn optin;
}
