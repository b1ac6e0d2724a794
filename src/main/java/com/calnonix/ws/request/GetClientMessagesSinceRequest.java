/*
 * GETs messages/getClientMessagesSince for one client, whose id goes in the path, decoding the
 * reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetClientMessagesSinceRequest extends WsRequest {
	
	private String accion = "messages/getClientMessagesSince";
    
    public GetClientMessagesSinceRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, String dateFrom, Class<T> responseClass){
    	
		String path = accion + "/" + clientId;

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // dateFrom is sent as given, with no parsing or reformatting, so its format rests entirely
        // with the caller.
        param.add(new BasicNameValuePair("date_from", dateFrom));

        return super.executeGetDefaultHeaders(path, param, responseClass);

    }
    
  
}
