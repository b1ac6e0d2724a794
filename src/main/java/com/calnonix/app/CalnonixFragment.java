package com.calnonix.app;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.calnonix.R;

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
	 * Records this fragment as the current screen of the back history. The tab id and placeholder
	 * come from the screen that CalnonixTabsFragment.updateTab prepared for this fragment; a
	 * fragment shown another way is recorded with the tab container it was placed in.
	 * CalnonixApplication.savePantalla ignores a fragment of the same class as the last screen,
	 * so resuming the same screen again adds nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() == null) {
			return;
		}

		String tabId = null;
		int placeHolder = 0;

		CalnonixApplication application = (CalnonixApplication) getActivity().getApplicationContext();
		CalnonixPantalla pantalla = application.pantallaToLoad;
		if (pantalla != null && pantalla.fragment == this) {
			tabId = pantalla.tabId;
			placeHolder = pantalla.placeHolder;
		} else {
			placeHolder = getId();
			tabId = getTabId(placeHolder);
		}

		// Only a fragment placed in one of the tab containers belongs to the history.
		if (placeHolder != 0 && tabId != null) {
			CalnonixApplication.savePantalla(getActivity().getClass(), tabId, placeHolder, this);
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

	/**
	 * Tab id (CalnonixTabs.TAB_*) of a tab container id, or null for any other id.
	 */
	private static String getTabId(int placeHolder) {
		switch (placeHolder) {
		case R.id.tab_inicio: return CalnonixTabs.TAB_INICIO;
		case R.id.tab_timeline: return CalnonixTabs.TAB_TIMELINE;
		case R.id.tab_favoritos: return CalnonixTabs.TAB_FAVORITOS;
		case R.id.tab_empresas: return CalnonixTabs.TAB_EMPRESAS;
		case R.id.tab_config: return CalnonixTabs.TAB_CONFIG;
		default: return null;
		}
	}
}
