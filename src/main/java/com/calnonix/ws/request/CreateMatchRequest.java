/*
 * POSTs to clients/createMatch with the client id as the last path segment and no form parameters,
 * decoding the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CreateMatchRequest extends WsRequest {
	
	private String accion = "clients/createMatch";
    
    public CreateMatchRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, Class<T> responseClass){

    	// clientId "7" gives "clients/createMatch/7"; a null id becomes the text "null".
    	String path = accion + "/" + clientId;
    	
    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);

        return super.executePostDefaultHeaders(path, param, responseClass);

    }
   
}
