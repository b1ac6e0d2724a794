/*
 * GETs messages/getTotalClientMessages and decodes the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetTotalClientMessagesRequest extends WsRequest {
	
	private String accion = "messages/getTotalClientMessages";
    
    public GetTotalClientMessagesRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String clientId, Class<T> responseClass){


        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        // clientId goes as a parameter, unlike the requests that append it to the path.
        param.add(new BasicNameValuePair("clientId", clientId));

        return super.executeGetDefaultHeaders(accion, param, responseClass);

    }
   
	
}
