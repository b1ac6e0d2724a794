/*
 * GETs a start/limit range from messages/getTimeline, the endpoint GetMessagesRequest calls
 * without parameters.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetTimelineRequest extends WsRequest {
	
	private String accion = "messages/getTimeline";
    
    public GetTimelineRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(Integer start, Integer limit, Class<T> responseClass){

    	List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        param.add(new BasicNameValuePair("start", start.toString()));
        // Both values must be non-null, since toString is called on them directly.
        param.add(new BasicNameValuePair("limit", limit.toString()));

        return super.executeGetDefaultHeaders(accion, param, responseClass);

    }
    
  
}
