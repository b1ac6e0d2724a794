/*
 * Reports a notification as received: the push id is appended to the path, so id 42 posts to
 * "notifications/received/42", with the type as the only body parameter, sent through the parent's
 * default-header POST.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageReceivedRequest extends WsRequest {
	private String accion = "notifications/received";

	public MessageReceivedRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String id_push, String type, Class<T> resultClass) {
		String path = accion + "/" + id_push;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("type", type));

		return super.executePostDefaultHeaders(path, param, resultClass);
	}
}
