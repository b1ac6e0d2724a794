/*
 * A plain record of one shown screen: its activity class, tab id, placeholder, fragment and the
 * extras needed to rebuild it.
 */
package com.calnonix.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class CalnonixPantalla {

	public CalnonixPantalla(Class<? extends Activity> activityClass, String tabId, int placeHolder, Fragment fragment, Bundle extras) {
		this.activityClass = activityClass;
		this.tabId = tabId;
		this.placeHolder = placeHolder;
		this.extras = extras;
		this.fragment = fragment;
	}	
	
	/**
	 * The activity comes from the live fragment, so it is null when the fragment is detached.
	 */
	public Activity getActivity() {
		if (fragment != null) {
			return fragment.getActivity();
		} else {
			return null;
		}
	}
	
	public Class<? extends Activity> activityClass;
	public String tabId;
	public int placeHolder;
	public Bundle extras;
	public Fragment fragment;
}
