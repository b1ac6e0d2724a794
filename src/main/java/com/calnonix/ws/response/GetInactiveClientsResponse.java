/*
 * Result type holding Client objects in remitentes, the same shape as the active-clients result.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Client;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetInactiveClientsResponse extends WsResponse {
	public ArrayList<Client> remitentes;
}
