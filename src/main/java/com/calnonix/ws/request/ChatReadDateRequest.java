/*
 * POSTs to chatmessages/setReadDateClient for one client and decodes the reply into responseClass;
 * no form parameters are sent.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ChatReadDateRequest extends WsRequest {
	
	private String accion = "chatmessages/setReadDateClient";
    
    public ChatReadDateRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, Class<T> responseClass){

    	// clientId "42" gives "chatmessages/setReadDateClient/42".
    	String path = accion + "/" + clientId;
    	
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        
        return super.executePostDefaultHeaders(path, param, responseClass);

    }
    
    
}
