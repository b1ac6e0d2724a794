/*
 * GETs messages/getLikeMessages with an empty parameter list, so only the endpoint and the
 * helper's default headers shape the request.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class GetLikeMessagesRequest extends WsRequest {
	
	private String accion = "messages/getLikeMessages";
    
    public GetLikeMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(Class<T> responseClass){

    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        return super.executeGetDefaultHeaders(accion, param, responseClass);

    }
   
}
