/*
 * Accepts a match with a client by posting an empty parameter list to "clients/acceptMatch/" plus
 * the client id, so client "9" gives "clients/acceptMatch/9"; the parent's default-header POST
 * makes the call.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SetMatchAcceptedRequest extends WsRequest {
	private String accion = "clients/acceptMatch";

	public SetMatchAcceptedRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String id_client, Class<T> resultClass) {
		String path = accion + "/" + id_client;

		List<NameValuePair> param = new ArrayList<NameValuePair>(2);

		return super.executePostDefaultHeaders(path, param, resultClass);
	}
}
