/*
 * Sends the login call as a POST to the "login" action with its own headers: the number, device id
 * and token always go as header pairs, an Id-user header is added when a current user exists, and
 * the installed app version and the fixed OS name "Android" go as body parameters; the method
 * returns whatever the parent's execute yields for resultClass.
 */
package com.calnonix.ws.request;

import android.content.pm.PackageManager;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends WsRequest {
	private String accion = "login";

	public LoginRequest(CalnonixApplication context) {
		super(context);
	}

	public <T> T execute(String complete_number, String device_id,
			String regId, Class<T> resultClass) {

		List<NameValuePair> header = new ArrayList<NameValuePair>(2);
		header.add(new BasicNameValuePair("Number", complete_number));
		header.add(new BasicNameValuePair("Device", device_id));
		header.add(new BasicNameValuePair("Token", regId));
		if (((CalnonixApplication) context.getApplicationContext()).getCurrentUser() != null) {
			header.add(new BasicNameValuePair("Id-user",
					((CalnonixApplication) context.getApplicationContext()).getCurrentUser().id_user.toString()));
		}

		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		String version = "";
		try {
			// If the package lookup fails, the stack trace is printed and the initial version
			// value is sent unchanged.
			version = manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        param.add(new BasicNameValuePair("app_version", version));
        param.add(new BasicNameValuePair("os", "Android"));

		return super.execute(accion, param, resultClass,
				POST, header);
	}
}
