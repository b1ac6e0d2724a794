/*
 * POSTs one message id to chatmessages/setDeliveredDateClient through WsRequest's default-headers
 * helper and decodes the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChatDeliveredDateRequest extends WsRequest {
	
	private String accion = "chatmessages/setDeliveredDateClient";
    
    public ChatDeliveredDateRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String id_message, Class<T> responseClass){

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        
        // The id travels as form parameter id_message, not as a path segment.
        param.add(new BasicNameValuePair("id_message", id_message));
        
        return super.executePostDefaultHeaders(accion, param, responseClass);

    }
    
    
}
