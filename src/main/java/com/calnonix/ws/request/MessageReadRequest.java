/*
 * Marks notifications as read by posting the pushes and types strings to "notifications/read"
 * through the parent's default-header POST, and returns what that call yields, typed as the
 * caller's result class.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageReadRequest extends WsRequest {
	private String accion = "notifications/read";

	public MessageReadRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String push, String type, Class<T> resultClass) {
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		param.add(new BasicNameValuePair("pushes", push));
		param.add(new BasicNameValuePair("types", type));

		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
