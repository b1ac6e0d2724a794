package com.calnonix.app;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import java.util.Iterator;

/**
 * Base of the fragments shown inside the tabs of CalnonixTabs. It gives them one progress dialog
 * that hideProgress closes, and records each shown fragment in the back history that
 * CalnonixApplication.goBack walks. CalnonixTabs hands its onActivityResult calls to the fragment
 * of the current tab through the inherited public Fragment.onActivityResult.
 */
public class CalnonixFragment extends Fragment {

	/**
	 * Progress dialog of the fragment, built by the subclass with Dialogs.newProgressDialog. Null
	 * until a subclass assigns it.
	 */
	protected AlertDialog progressDialog;

	/**
	 * Closes {@link #progressDialog} when it is showing. Does nothing when it was never built or
	 * is already closed.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Records this fragment, as CalnonixTabsFragment.updateTab prepared it, as the current screen
	 * of the back history. CalnonixApplication.savePantalla ignores a fragment of the same class as
	 * the last screen, so resuming the same screen again adds nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		CalnonixPantalla pantalla = ((CalnonixApplication) getActivity().getApplicationContext()).pantallaToLoad;
		if (pantalla != null && pantalla.fragment == this) {
			CalnonixApplication.savePantalla(pantalla.activityClass, pantalla.tabId, pantalla.placeHolder, this);
		}
	}

	/**
	 * Takes this fragment out of the back history: once destroyed (its activity finished or was
	 * recreated) it has no activity to go back to, and CalnonixTabsFragment.updateTab must not
	 * remove it from another activity's fragments.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Iterator<CalnonixPantalla> pantallas = CalnonixApplication.pantallas.iterator();
		while (pantallas.hasNext()) {
			if (pantallas.next().fragment == this) {
				pantallas.remove();
			}
		}
	}
}
