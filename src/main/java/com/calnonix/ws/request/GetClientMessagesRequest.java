/*
 * GETs a start/limit range from messages/getClientMessages for one client; the id goes in the
 * path, the range as parameters.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetClientMessagesRequest extends WsRequest {
	
	private String accion = "messages/getClientMessages";
    
    public GetClientMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(Integer start, Integer limit, String clientId, Class<T> responseClass){

		String path = accion + "/" + clientId;

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // Both values must be non-null for toString; clientId "5", start 0, limit 20 targets
        // "messages/getClientMessages/5".
        param.add(new BasicNameValuePair("start", start.toString()));
        param.add(new BasicNameValuePair("limit", limit.toString()));

        return super.executeGetDefaultHeaders(path, param, responseClass);

    }
    
   
}
