/*
 * Posts a push id and a client id to "messages/setFirstAppPushByClientAndUser" using the parent's
 * default-header POST and returns its result typed as resultClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageSetFirstAppIdPushClientRequest extends WsRequest {
	private String accion = "messages/setFirstAppPushByClientAndUser";

	public MessageSetFirstAppIdPushClientRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String clientId, Integer pushId, Class<T> resultClass) {
		List<NameValuePair> param = new ArrayList<NameValuePair>(1);
		
		// String.valueOf turns a null pushId into the text "null" rather than throwing.
		param.add(new BasicNameValuePair("pushId", String.valueOf(pushId)));
		param.add(new BasicNameValuePair("clientId", clientId));

		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
