/*
 * Registers a phone for a device by posting country code, phone, device id and OS to
 * "login/phoneRegister"; unlike most requests here it calls the parent's plain executePost rather
 * than the default-header variant.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterUserPhoneRequest extends WsRequest {
	private String accion = "login/phoneRegister";

	public RegisterUserPhoneRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String country_code, String phoneNumber, String deviceId, String os, Class<T> resultClass) {
		List<NameValuePair> param = new ArrayList<NameValuePair>(2);
		param.add(new BasicNameValuePair("country_code", country_code));
		param.add(new BasicNameValuePair("phone", phoneNumber));
		param.add(new BasicNameValuePair("device_id", deviceId));
		param.add(new BasicNameValuePair("os", os));

		// Each argument is sent as given; here the caller chooses the OS string, whereas the login
		// call fixes it to Android.
		return super.executePost(accion, param, resultClass);
	}
}
