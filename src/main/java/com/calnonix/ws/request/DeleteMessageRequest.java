/*
 * POSTs to messages/deleteMessage with a push id appended to the path and no form parameters,
 * decoding the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DeleteMessageRequest extends WsRequest {
	
	private String accion = "messages/deleteMessage";
    
    public DeleteMessageRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String pushId, Class<T> responseClass){
    	
    	//Se setea la pushId del mensaje a borrar
        String path = accion + "/" + pushId;
            
        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // The id travels only in the path; the empty list is passed because the helper's signature
        // requires one.
        return super.executePostDefaultHeaders(path, param, responseClass);

    }
   
}
