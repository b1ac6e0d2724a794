/*
 * POSTs a verification code with phone, device and app details to login/codeVerification and
 * decodes the reply into responseClass. It builds nine parameters from the arguments plus a fixed
 * os value. It then adds the installed app's version name from PackageManager. It calls
 * executePost rather than the default-headers variant the other request classes use.
 */
package com.calnonix.ws.request;

import android.content.pm.PackageManager;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.ws.WsRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CodeVerificationRequest extends WsRequest {
	
	private String accion = "login/codeVerification";
    
    public CodeVerificationRequest(CalnonixApplication context) {
    	super(context);
    }
    
    public <T> T execute(String id_user,
						String device_id,
						String country_code,
						String phone, 
						String code, 
						Integer screen_type, 
						String vendor, 
						String model,
						String version,
						Class<T> responseClass){

        List<NameValuePair> param = new ArrayList<NameValuePair>(2);
        
        param.add(new BasicNameValuePair("id_user", id_user));
        param.add(new BasicNameValuePair("country_code", country_code));
        param.add(new BasicNameValuePair("phone", phone));
        param.add(new BasicNameValuePair("device_id", device_id));
        param.add(new BasicNameValuePair("code", code));
        param.add(new BasicNameValuePair("vendor", vendor));
        param.add(new BasicNameValuePair("model", model));
        param.add(new BasicNameValuePair("version", version));
        param.add(new BasicNameValuePair("os", "Android"));
        // screen_type must be non-null, since toString on a null Integer throws
        // NullPointerException.
        param.add(new BasicNameValuePair("screen_type", screen_type.toString()));
        
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String app_version = "";

        // If the package lookup fails, app_version stays empty and the request is still sent.
        try {
            app_version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        param.add(new BasicNameValuePair("app_version", app_version));

        return super.executePost(accion, param, responseClass);

    }
    
   
}
