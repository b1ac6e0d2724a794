/*
 * GETs messages/getTimeline with an empty parameter list; GetTimelineRequest calls the same
 * endpoint but also sends start and limit.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class GetMessagesRequest extends WsRequest {
	
	private String accion = "messages/getTimeline";
    
    public GetMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(Class<T> responseClass){

    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        return super.executeGetDefaultHeaders(accion, param, responseClass);

    }
    
  
}
