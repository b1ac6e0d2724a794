/*
 * Likes a message by posting an empty body to "messages/likeMessage/" followed by the push id, for
 * example "messages/likeMessage/15", through the parent's default-header POST.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SetLikeMessageRequest extends WsRequest {
	private String accion = "messages/likeMessage";

	public SetLikeMessageRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String push, Class<T> resultClass) {
		String path = accion + "/" + push;
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);

		return super.executePostDefaultHeaders(path, param, resultClass);
	}
}
