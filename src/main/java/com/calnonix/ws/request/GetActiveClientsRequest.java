/*
 * GETs clients/getActiveMatchs through the default-headers helper with start and limit parameters,
 * decoding the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetActiveClientsRequest extends WsRequest {
	
	private String accion = "clients/getActiveMatchs";
    
    public GetActiveClientsRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(Integer start, Integer limit, Class<T> responseClass){

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        // Both values must be non-null, since toString is called on them directly.
        param.add(new BasicNameValuePair("start", start.toString()));
        param.add(new BasicNameValuePair("limit", limit.toString()));

        return super.executeGetDefaultHeaders(accion, param, responseClass);

    }
   
}
