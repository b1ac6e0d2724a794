/*
 * Settings tab. A single click handler serves every entry view in the layout, and each entry does
 * one of three things. It swaps another fragment into the config tab, opens a web page in an
 * outside viewer, or asks to confirm account removal and then calls the server on a background
 * task. Listeners are attached in onActivityCreated and looked up through the activity, not the
 * fragment's own view. A successful removal opens registration and finishes the current activity.
 */
package com.calnonix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnonix.R;
import com.calnonix.util.Dialogs;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.RemoveAccountRequest;

public class Configuracion extends CalnonixFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.configuracion, container, false);
	}

	/**
	 * Marks this tab as the application's current fragment before the base attach runs.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_config);
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Looking these ids up on the activity works because by onActivityCreated this fragment's
		// layout is already in the activity's view tree; an id not found there gives null and a
		// NullPointerException on this call.
		getActivity().findViewById(R.id.profile).setOnClickListener(this);
		getActivity().findViewById(R.id.contact).setOnClickListener(this);
		getActivity().findViewById(R.id.help).setOnClickListener(this);
		getActivity().findViewById(R.id.version).setOnClickListener(this);
		getActivity().findViewById(R.id.privacy).setOnClickListener(this);
		getActivity().findViewById(R.id.terms).setOnClickListener(this);
		getActivity().findViewById(R.id.remove).setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		String url;
		Intent browserIntent;
		
		// An id not listed here falls through with no action.
		switch (v.getId())
		{
			// Loads the profile fragment inside the config tab, with no arguments.
			case R.id.profile:
				((CalnonixTabs) getActivity()).loadFragment(CalnonixTabs.TAB_CONFIG,R.id.tab_config,Perfil.class, null);
				break;
			case R.id.contact:
				url = "https://company.example/contact/";
				// ACTION_VIEW with a web Uri lets the system pick the app; startActivity throws
				// ActivityNotFoundException when none can open it.
				browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
				break;
			case R.id.help:
				url = "https://company.example/help-faq/";
				browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
				break;
			case R.id.version:
				((CalnonixTabs) getActivity()).loadFragment(CalnonixTabs.TAB_CONFIG,R.id.tab_config,Version.class, null);
				break;
			case R.id.privacy:
				url = "https://company.example/privacy-policy/";
				browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
				break;
			case R.id.terms:
				url = "https://company.example/privacy-and-terms/";
				browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
				break;
			case R.id.remove:
				// The progress dialog is built now but only shown after confirmation; it goes in
				// the inherited progressDialog field so the anonymous listener below can reach it.
				progressDialog = Dialogs.newProgressDialog(getActivity(), getResources().getString(R.string.en_progreso), getResources().getString(R.string.porfavor), false);
				final Dialog d = Dialogs.newConfirmDialog(getActivity(), getResources().getString(R.string.aviso),
						getResources().getString(R.string.borrar_cuenta_text), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Confirming closes the question, shows progress, and starts the
								// removal request off the main thread.
								dialog.cancel();
								progressDialog.show();
								new RemoveAccountTask().execute();
							}
						}, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Cancelling only closes the dialog; no request is sent.
								dialog.cancel();
							}
						});
				
				d.show();
				break;
		}
	}
	
	/**
	 * Sends the account-removal request in doInBackground and acts on the result on the main
	 * thread.
	 */
	private class RemoveAccountTask extends AsyncTask<Object, String, WsResponse>
	{
		@Override
		protected WsResponse doInBackground(Object... params)
		{
			RemoveAccountRequest request = new RemoveAccountRequest(CalnonixApplication.getInstance());
			return request.execute(WsResponse.class);
		}

		@Override
		protected void onPostExecute(final WsResponse response)
		{
			// Progress is hidden before the activity check, so it is dismissed even when the user
			// has already left settings.
			hideProgress();
			// Settings left meanwhile: there is no screen to answer on.
			if (getActivity() == null) {
				return;
			}
			// A null response and a failed one are handled alike: an error alert with an OK
			// button, and the user stays on settings.
			if(response == null || response.failed()){
				Dialogs.newAlertDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.imposible_realizar), getActivity().getString(android.R.string.ok)).show();
			}else{
				// Back to registration, clearing the back stack
				Intent iPasarIntro = new Intent(getActivity(), MovilRegistro.class);
				// CLEAR_TOP drops activities above an existing registration instance in the task,
				// and finish() closes this one too, so Back cannot return to screens of the
				// removed account.
				iPasarIntro.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(iPasarIntro);
				getActivity().finish();
			}
		}
	}
}
