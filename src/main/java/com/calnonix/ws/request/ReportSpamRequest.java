/*
 * Reports a message as spam: the push id is appended to "messages/reportSpam", so push 7 posts to
 * "messages/reportSpam/7", and the complaint and message text go as body parameters through the
 * parent's default-header POST.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReportSpamRequest extends WsRequest {
	private String accion = "messages/reportSpam";

	public ReportSpamRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String client, String user, String push, String complaint,
			String message, Class<T> resultClass) {
		String path = accion + "/" + push;
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		param.add(new BasicNameValuePair("complaint", complaint));
		param.add(new BasicNameValuePair("message", message));

		return super.executePostDefaultHeaders(path, param, resultClass);
	}
}
