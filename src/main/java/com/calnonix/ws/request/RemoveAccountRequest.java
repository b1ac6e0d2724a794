/*
 * Asks the server to remove the account by posting to "user/removeAccount" with an empty parameter
 * list, so nothing goes out beyond the path and whatever the parent's default-header POST adds.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class RemoveAccountRequest extends WsRequest {
	private String accion = "user/removeAccount";

	public RemoveAccountRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(Class<T> resultClass) {
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
