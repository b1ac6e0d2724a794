package com.calnonix.util;

/**
 * Screen measures shared by the views.
 */
public class AndroidUtilities {

	/**
	 * Height of the status bar in pixels, set by the screen that measures it (Chat); 0 until then.
	 */
	public static int statusBarHeight = 0;

}
