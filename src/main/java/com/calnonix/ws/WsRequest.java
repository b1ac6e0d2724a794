/*
 * Sends one call to the server and turns its JSON reply into an object. execute builds a GET or
 * POST to CalnonixApplication.webPath plus accion, adds the headers whose values are non-null,
 * waits at most TIMEOUT for the connection and for each read, and parses the body with Gson. The
 * three shortcut methods choose the method and whether to send the signed-in phone's headers,
 * which are read from the shared CalnonixApplication on each call. Every failure ends as null
 * rather than as an exception.
 */
package com.calnonix.ws;

import android.util.Log;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.beans.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Base of every request: calls CalnonixApplication.webPath + accion and reads the JSON reply.
 */
public class WsRequest {

	/**
	 * Values for execute's method argument; any value other than POST sends a GET.
	 */
	public static final int GET = 0;
	public static final int POST = 1;

	/** Milliseconds to wait for the server to connect, and then for each part of its answer. */
	private static final int TIMEOUT = 30000;

	protected CalnonixApplication context;

	public WsRequest(CalnonixApplication context) {
		this.context = context;
	}

	/**
	 * Sends the parameters as a query (GET) or a form (POST) with the given headers and parses the
	 * reply into resultClass. Gives null when no answer comes.
	 */
	public <T> T execute(String accion, List<NameValuePair> params, Class<T> resultClass, int method,
			List<NameValuePair> headers) {
		String url = CalnonixApplication.webPath + accion;
		try {
			HttpRequestBase request;
			if (method == POST) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				// No "?" is added when there are no parameters; for example, accion "a/b" with x=1
				// gives webPath + "a/b?x=1". A null params list throws here or in the POST branch
				// and ends in the catch below.
				request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
			}
			if (headers != null) {
				for (NameValuePair header : headers) {
					if (header.getValue() != null) {
						request.addHeader(header.getName(), header.getValue());
					}
				}
			}
			HttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			HttpResponse res = client.execute(request);
			String strResponse = EntityUtils.toString(res.getEntity(), "UTF-8");
			// Logged under the tag "WsRequest response" as accion, a space, then the body; the
			// tests count replies by this prefix.
			Log.v("WsRequest response", accion + " " + strResponse);
			return new Gson().fromJson(strResponse, resultClass);
		} catch (Exception e) {
			// Network errors, timeouts and unparsable JSON all end here, so callers must check for
			// null before calling failed().
			Log.e("WsRequest", accion, e);
			return null;
		}
	}

	public <T> T executePost(String accion, List<NameValuePair> params, Class<T> resultClass) {
		return execute(accion, params, resultClass, POST, null);
	}

	public <T> T executeGetDefaultHeaders(String accion, List<NameValuePair> params, Class<T> resultClass) {
		return execute(accion, params, resultClass, GET, getDefaultHeaders());
	}

	public <T> T executePostDefaultHeaders(String accion, List<NameValuePair> params, Class<T> resultClass) {
		return execute(accion, params, resultClass, POST, getDefaultHeaders());
	}

	/**
	 * The signed-in phone: its number, device, session token and user id.
	 */
	private List<NameValuePair> getDefaultHeaders() {
		List<NameValuePair> headers = new ArrayList<NameValuePair>(4);
		User user = context.getCurrentUser();
		// Token is sent even when there is no current user, unless the token itself is null.
		headers.add(new BasicNameValuePair("Token", context.getSessionToken()));
		if (user != null) {
			// Country code and number are joined without a separator: "34" and "600111222" give
			// "34600111222".
			headers.add(new BasicNameValuePair("Number", user.country_code + user.number));
			headers.add(new BasicNameValuePair("Device", user.id_device));
			headers.add(new BasicNameValuePair("Id-user", String.valueOf(user.id_user)));
		}
		return headers;
	}
}
