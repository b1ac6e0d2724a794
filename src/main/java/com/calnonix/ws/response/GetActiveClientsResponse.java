/*
 * Result type holding a list of Client objects in the remitentes field.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Client;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetActiveClientsResponse extends WsResponse {
	public ArrayList<Client> remitentes;
}
