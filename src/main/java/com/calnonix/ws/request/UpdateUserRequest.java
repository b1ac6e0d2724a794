/*
 * Saves the user's profile by posting name, last name, nickname and email to "user/saveUser"
 * through the parent's default-header POST, returning its reply typed as resultClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserRequest extends WsRequest {

	private String accion = "user/saveUser";

	public UpdateUserRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String name, String last_name, String nickname,
			String email, Class<T> resultClass) {
		
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		
		// All four values are sent on each call, with no check for null or empty input here.
		param.add(new BasicNameValuePair("name", name));
		param.add(new BasicNameValuePair("last_name", last_name));
		param.add(new BasicNameValuePair("nickname", nickname));
		param.add(new BasicNameValuePair("email", email));

		return super.executePostDefaultHeaders(accion, param, resultClass);
	}
}
