/*
 * Sends a chat message by posting origin, from, to and message to "chatmessages/getNewChatMessage"
 * through the parent's default-header POST, returning its reply typed as resultClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendChatMessageRequest extends WsRequest {
	private String accion = "chatmessages/getNewChatMessage";

	public SendChatMessageRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String origin, String from, String to, String message, 
			Class<T> resultClass) {

		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		// All four values are sent as given; none is checked here for null or empty text.
		param.add(new BasicNameValuePair("origin", origin));
		param.add(new BasicNameValuePair("from", from));
		param.add(new BasicNameValuePair("to", to));
		param.add(new BasicNameValuePair("message", message));
		
		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
