/*
 * Sends a new registration id to "login/updateRegId" as the single body parameter regId, through
 * the parent's default-header POST, and returns the reply typed as resultClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateRegIdRequest extends WsRequest {
	private String accion = "login/updateRegId";

	public UpdateRegIdRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String complete_number, String device_id,
			String regId, Class<T> resultClass) {
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		// A null regId is still added as a pair; no check happens here.
		param.add(new BasicNameValuePair("regId", regId));
		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
