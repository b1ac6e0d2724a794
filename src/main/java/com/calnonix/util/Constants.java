/*
 * Holds shared constants that other classes read by name: string keys for outside services,
 * integer codes and a notification id. Static final strings and primitives are compiled into the
 * classes that use them.
 */
package com.calnonix.util;

public class Constants {


	public static final String GOOGLE_ANALYTICS = "";
	public static final String MINTKEY = "YOUR_MINT_KEY";
	public static final String FLURRYKEY = "YOUR_FLURRY_KEY";
	public static final String TWITTER_APIKEY = "YOUR_TWITTER_API_KEY";
	public static final String TWITTER_API_SECRET = "YOUR_TWITTER_API_SECRET";

	
	
	public static final int NOT_DEFAULT_DEVICE = 4015;
	public static final int DEVICE_MAXIMUM_SMS = 4017;
	public static final int DEVICE_NOT_LOGGED_IN = 4020;
	public static final int NOTIFICATION_ID = 100;

	
	
	
	
	

}
