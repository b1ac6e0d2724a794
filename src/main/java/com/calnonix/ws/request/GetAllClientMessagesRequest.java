/*
 * GETs messages/getAllClientMessages for one client, whose id is added as a path segment, decoding
 * the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAllClientMessagesRequest extends WsRequest {
	
	private String accion = "messages/getAllClientMessages";
    
    public GetAllClientMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, Class<T> responseClass){

		String path = accion + "/" + clientId;

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // start and limit are fixed at "0" instead of coming from the caller, the same pair
        // GetAllChatMessagesRequest sends.
        param.add(new BasicNameValuePair("start", "0"));
        param.add(new BasicNameValuePair("limit", "0"));

        return super.executeGetDefaultHeaders(path, param, responseClass);

    }
    
   
}
