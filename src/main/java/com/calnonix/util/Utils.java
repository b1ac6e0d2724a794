/*
 * Static Android helpers: hiding the soft keyboard, reading network state from
 * ConnectivityManager, turning two millisecond timestamps into a localized relative-time label
 * built from string resources, normalizing hex color strings, and getting the default time zone's
 * current offset from GMT. Apart from the three connection-type codes, the methods share no state
 * and can be called in any order.
 */
package com.calnonix.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnonix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	/**
	 * App-level codes returned by getConnectivityStatus, separate from ConnectivityManager's
	 * constants of the same names; 0 covers both no network and any network type other than Wi-Fi
	 * or mobile.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
	/**
	 * Uses the window token of whichever view has focus; with no focused view, getCurrentFocus
	 * returns null and nothing happens.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    if (view != null) {
	    	inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	    }
	}
	
	/**
	 * Only the active network's type is checked, not whether it is connected; Ethernet or any
	 * other type falls through to TYPE_NOT_CONNECTED.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    
		if (activeNetwork != null) {
		    
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
		        return TYPE_WIFI;
		    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
		    	return TYPE_MOBILE;
		    }
		    
		} 
		
		return TYPE_NOT_CONNECTED;
	}	
	
	/**
	 * Returns true only when the manager exists, an active network is reported, and that network
	 * is both connected and available.
	 */
	public static boolean checkInternetConnection(Context ctx)
	{
	   // get Connectivity Manager object to check connection
	   ConnectivityManager conMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	   // Check for network connections
	   if ( conMgr != null  )
	   {
	        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	         if (activeNetwork != null) {
	          if (!activeNetwork.isConnected() || !activeNetwork.isAvailable()) {
	                return false;
	          }
	         } else {
	          return false;
	         }
	   }
	   else 
	   {
	      return false;
	   }
	 
	   return true;	
	 
	}
	
	/**
	 * Picks the largest whole unit that is at least one, each computed by integer division of the
	 * same difference, so 90,000 ms gives 1 minute. Gaps of a week or more show milis1 as a
	 * dd/MM/yyyy date. Returns null under one second, including when milis2 precedes milis1.
	 */
	@Nullable
	public static String DiferenciaEntreFechas(Context context, long milis1,long milis2) {
	      long diff = milis2 - milis1;
	      long diffSeconds = diff / 1000;
	      long diffMinutes = diff / (60 * 1000);
	      long diffHours = diff / (60 * 60 * 1000);
	      long diffDays = diff / (24 * 60 * 60 * 1000);
	      long diffWeeks = diff/ (7 * 24 * 60 * 60 * 1000);
	      String s = null;
	      Resources r = context.getResources();
	      
          if(diffWeeks >= 1){
         	 Date d = new Date(milis1);
        	 SimpleDateFormat formateo = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        	 s = formateo.format(d);
          }else{
        	  if(diffDays >= 1){
        		  // Spanish puts the hace resource before the count, other languages after it; the
        		  // singular resource is used only when the count is exactly 1.
        		  if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
        			  s = r.getString(R.string.hace) + " " + diffDays + (diffDays == 1 ? " " + r.getString(R.string.dia) : " " + r.getString(R.string.dias));
        		  else
        			  s = diffDays + (diffDays == 1 ? " " + r.getString(R.string.dia) : " " + r.getString(R.string.dias)) + " " + r.getString(R.string.hace);
        	  }else{
        		  if(diffHours >= 1){
        			  if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
        				  s = r.getString(R.string.hace) + " " + diffHours + (diffHours == 1 ? " " + r.getString(R.string.hora) : " " + r.getString(R.string.horas));
        			  else
        				  s = diffHours + (diffHours == 1 ? " " + r.getString(R.string.hora) : " " + r.getString(R.string.horas)) + " " + r.getString(R.string.hace);
   	  	      	  }else{
   	  	      		  if(diffMinutes >= 1){
   	  	      			  if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
   	  	      				  s = r.getString(R.string.hace) + " " + diffMinutes + (diffMinutes == 1 ? " " + r.getString(R.string.minuto) : " " + r.getString(R.string.minutos));
   	  	      			  else
   	  	      				  s = diffMinutes + (diffMinutes == 1 ? " " + r.getString(R.string.minuto) : " " + r.getString(R.string.minutos)) + " " + r.getString(R.string.hace);
  	  	  	      	  }else{
  	  	  	      		  if(diffSeconds >= 1){
  	  	  	      			  if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
  	  	  	      				  s = r.getString(R.string.hace) + " " + diffSeconds + (diffSeconds == 1 ? " " + r.getString(R.string.segundo) : " " + r.getString(R.string.segundos));
  	  	  	      			  else
  	  	  	      				  s = diffSeconds + (diffSeconds == 1 ? " " + r.getString(R.string.segundo) : " " + r.getString(R.string.segundos)) + " " + r.getString(R.string.hace);
  	  	  	  	      	  } 
  	  	  	      	  }
   	  	      	  }
        		  
        	  }    	  	  
          }
	     
	      return s;
	}
	
	/**
	 * "#FF0000" and "FF0000" both give "#EEFF0000"; when '#' appears anywhere, the first character
	 * is removed. A null color throws at contains.
	 */
	public static String parseBackColor(String color){
		String color_return = "";
		if(color.contains("#")){
			color_return = "#EE" + color.substring(1);
		}else{
			color_return = "#EE" + color;
		}
		return color_return;
	}
	
	/**
	 * "00FF00" becomes "#00FF00"; input already containing '#' is returned unchanged.
	 */
	public static String parseTipografyColor(String color){
		String color_return = "";
		if(color.contains("#")){
			color_return = color;
		}else{
			color_return = "#" + color;
		}
		return color_return;
	}

	/**
	 * SimpleDateFormat formats in the default zone, so pattern Z yields that zone's offset now,
	 * daylight saving included (for example "+0100"). The GMT calendar only supplies the instant.
	 */
	public static Long getDiffTime(){
		Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()); 
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		String difZone = sdf.format(gmtCalendar.getTime());
		String sign = difZone.substring(0, 1);
		String hours = difZone.substring(1, 3);
		String minutes = difZone.substring(3, 5);
		// "-0330" gives -(3 × 3,600,000 + 30 × 60,000) = -12,600,000; "+0100" gives 3,600,000.
		return sign.equals("+") ? Long.parseLong(hours) * 60 * 60 * 1000 + Long.parseLong(minutes) * 60 * 1000 : - (Long.parseLong(hours) * 60 * 60 * 1000 + Long.parseLong(minutes) * 60 * 1000);
	}
}
