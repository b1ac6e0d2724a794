/*
 * Counterpart of the like request: posts an empty body to "messages/unlikeMessage/" followed by
 * the push id, for example "messages/unlikeMessage/15", through the parent's default-header POST.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SetUnlikeMessageRequest extends WsRequest {
	private String accion = "messages/unlikeMessage";

	public SetUnlikeMessageRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String push, Class<T> resultClass) {
		String path = accion + "/" + push;
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);

		return super.executePostDefaultHeaders(path, param, resultClass);
	}
}
