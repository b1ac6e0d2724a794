/*
 * POSTs to chatmessages/getChatMessagesAfter with messageId and clientId as form parameters rather
 * than path segments, decoding the reply into responseClass.
 */
package com.calnonix.ws.request;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetChatMessagesAfterRequest extends WsRequest {
	
	private String accion = "chatmessages/getChatMessagesAfter";

    public GetChatMessagesAfterRequest(CalnonixApplication context) {
    	super(context);
    }

    public <T> T execute(String clientId, Integer messageId, Class<T> responseClass){

        List<NameValuePair> param = new ArrayList<NameValuePair>(1);

        // String.valueOf turns a null messageId into the text "null" instead of throwing, unlike
        // the toString calls in the start/limit requests.
        param.add(new BasicNameValuePair("messageId", String.valueOf(messageId)));
		param.add(new BasicNameValuePair("clientId",clientId)) ;

        return super.executePostDefaultHeaders(accion, param, responseClass);

    }
   
}
