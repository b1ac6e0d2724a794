package com.calnonix.app;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens outside the tabs. It gives them the application object and one
 * progress dialog that the subclasses build and show, and that hideProgress closes.
 */
public class CalnonixActivity extends FragmentActivity {

	/**
	 * Progress dialog of the screen, built by the subclass with Dialogs.newProgressDialog. Null
	 * until a subclass assigns it.
	 */
	protected AlertDialog progressDialog;

	/**
	 * Returns the application object of the app.
	 * 
	 * @return
	 */
	public CalnonixApplication getCalnoNixContext() {
		return (CalnonixApplication) getApplication();
	}

	/**
	 * Closes {@link #progressDialog} when it is showing. Does nothing when it was never built or
	 * is already closed.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
