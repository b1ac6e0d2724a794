/*
 * GETs messages/getNewClientMessages for one client, whose id goes in the path, decoding the reply
 * into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetNewClientMessagesRequest extends WsRequest {
	
	private String accion = "messages/getNewClientMessages";
    
    public GetNewClientMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, String lastIdPush, Class<T> responseClass){
    	
    	String path = accion + "/" + clientId;
    	
        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // lastIdPush is sent unchanged as last_id_push, with no check for null or empty.
        param.add(new BasicNameValuePair("last_id_push", lastIdPush));

        return super.executeGetDefaultHeaders(path, param, responseClass);

    }
    
  
}
