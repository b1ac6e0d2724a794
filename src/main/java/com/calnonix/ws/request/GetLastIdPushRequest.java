/*
 * GETs messages/getLastIdPush with the client id as the last path segment and no parameters,
 * decoding the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class GetLastIdPushRequest extends WsRequest {
	
	private String accion = "messages/getLastIdPush";
    
    public GetLastIdPushRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, Class<T> responseClass){
    	
    	// clientId "9" gives "messages/getLastIdPush/9".
    	String path = accion + "/" + clientId; 

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        return super.executeGetDefaultHeaders(path, param, responseClass);

    }
   
}
