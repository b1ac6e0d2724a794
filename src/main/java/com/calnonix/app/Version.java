package com.calnonix.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnonix.R;

/**
 * Version screen, opened from the version row of Configuracion in the config tab. It shows the
 * app's name and its version name, and its back control returns to Configuracion like the one of
 * Perfil.
 */
public class Version extends CalnonixFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.version, container, false);

		((TextView) view.findViewById(R.id.version_app_name)).setText(R.string.app_name);
		((TextView) view.findViewById(R.id.version_name)).setText(getVersionName());

		view.findViewById(R.id.version_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CalnonixTabs) getActivity()).loadFragment(CalnonixTabs.TAB_CONFIG, R.id.tab_config, Configuracion.class, null);
			}
		});

		return view;
	}

	/**
	 * Records the config tab as the current one before the fragment attaches, as Configuracion
	 * and Perfil do.
	 */
	@Override
	public void onAttach(Activity activity) {
		((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_config);
		super.onAttach(activity);
	}

	/**
	 * The versionName of the installed package, or an empty text when it has none.
	 */
	private String getVersionName() {
		try {
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
