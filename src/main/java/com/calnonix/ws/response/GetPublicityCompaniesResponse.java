/*
 * Result type holding a list of Client objects in its clients field.
 */
package com.calnonix.ws.response;

import com.calnonix.beans.Client;
import com.calnonix.ws.WsResponse;

import java.util.ArrayList;

public class GetPublicityCompaniesResponse extends WsResponse {
	public ArrayList<Client> clients;
}
