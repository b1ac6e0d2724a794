/*
 * Shows one opt-in invitation: the OptIn comes from the "optIn" extra, and the sender is loaded
 * from ClientCtrl by the "Cliente" id. loadData fills in the title, text, images, status and
 * elapsed time. If the invitation has no read confirmation yet, it also sends a read receipt in
 * the background. Accepting sends an accepted request and, on success, finishes with RESULT_OK.
 * Blocking asks for confirmation, then runs BlockMatchTask and finishes with RESULT_CANCELED; back
 * also returns RESULT_CANCELED.
 */
package com.calnonix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.beans.OptIn;
import com.calnonix.beans.enums.EnumMessagesStatus;
import com.calnonix.component.BadgeUtils;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.model.Client;
import com.calnonix.task.BlockMatchTask;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.MessageReadRequest;
import com.calnonix.ws.request.SetMatchAcceptedRequest;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class Invitacion extends CalnonixActivity {

	/**
	 * Read from the extras in onCreate and used without a null check throughout loadData.
	 */
	private OptIn optIn;
	/**
	 * Loaded from local storage by the sender id. onClickCancel uses its company_name in the
	 * prompt and its id_client for blocking.
	 */
	private Client client;
	private TextView tvStatus;
	private TextView tvTime;
	private TextView tvTitle;
	private TextView tvText;
	private ImageView ivBackImage;
	private ImageView ivAvatar;

	/**
	 * Kept in a field so the dialog's own button listeners can cancel it.
	 */
	private Dialog confirmDialog;

	// all instances start with this created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Sets the layout
		setContentView(R.layout.invitacion);

		//HEADER
		tvStatus = (TextView) findViewById(R.id.status);
		tvTime = (TextView) findViewById(R.id.time);
		
		//CONTENT
		tvTitle = (TextView) findViewById(R.id.optinTitle);
		tvText = (TextView) findViewById(R.id.optinText);
		ivBackImage = (ImageView) findViewById(R.id.optinImage);
		ivAvatar = (ImageView) findViewById(R.id.optinAvatar);
		
		//Retrieves the formal parameters
		Bundle b = getIntent().getExtras();
		
		if (b != null) {
			optIn = (OptIn) b.getSerializable("optIn");
			// The sender id is stored in the extras as a serializable Integer.
			Integer remitentId = (Integer) b.getSerializable("Cliente");

			client = new ClientCtrl().getById(remitentId);
		}
		
		// Shown by onClickOK and hidden by hideProgress when acceptedTask finishes.
		progressDialog = Dialogs.newProgressDialog(this, getResources().getString(R.string.procesando), getResources().getString(R.string.porfavor), false);
		
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	// Sets the OptIn data to the layout, and sets reading receipt
	public void loadData() {

		// Title
		tvTitle.setTextColor(!Text.isEmpty(optIn.optin_tipografy) ? Color.parseColor(Utils.parseTipografyColor(optIn.optin_tipografy)) : Color.parseColor("#FFFFFF"));
		// Title and body share one colour, taken from optin_tipografy through Utils, or white when
		// that value is empty.
		tvText.setTextColor(!Text.isEmpty(optIn.optin_tipografy) ? Color.parseColor(Utils.parseTipografyColor(optIn.optin_tipografy)) : Color.parseColor("#FFFFFF"));
		tvTitle.setText(optIn.optin_title);
		tvText.setText(optIn.optin_text);

		//AVATAR
		if (!Text.isEmpty(optIn.avatar)) {
			UrlImageViewHelper.setUrlDrawable(ivAvatar, optIn.avatar, R.drawable.default_avatar);
		} else {
			// With no avatar URL, the avatar is made invisible rather than gone, so it still takes
			// its space.
			ivAvatar.setVisibility(View.INVISIBLE);	
		}
		
		//IMAGE
		UrlImageViewHelper.setUrlDrawable(ivBackImage, optIn.optin_image, R.drawable.default_back_invitation);
		
		//STATUS
		if (optIn.status==EnumMessagesStatus.status.Waiting) {
			// Any status other than these three leaves the status text as set in the layout.
			tvStatus.setText(getString(R.string.pendiente_respuesta));
		} else if (optIn.status==EnumMessagesStatus.status.Blocked) {
			tvStatus.setText(getString(R.string.bloqueado));
		} else if (optIn.status==EnumMessagesStatus.status.Accepted) {
			tvStatus.setText(getString(R.string.aceptado));
		}
		
		//TIME OF OPTIN
		if (!Text.isEmpty(optIn.received)) {
			Date currentTime = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DATE_FORMAT);
			Date dateClient = null;
			try {
				// The date is parsed with AppConstants.DATE_FORMAT. If parsing fails, dateClient
				// stays null and the time text is left as set in the layout.
				dateClient = sdf.parse(optIn.received);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (dateClient != null) {
				// The offset from Utils.getDiffTime is added to the received time before it is
				// compared with the current time.
				Long diffTime = Utils.getDiffTime();
				tvTime.setText(Utils.DiferenciaEntreFechas(getApplicationContext(), dateClient.getTime() + diffTime, currentTime.getTime()));
			}
		}
		
		if (Text.isEmpty(optIn.read_confirmed)) {
			// The receipt is sent only once per invitation, because SetReadTask fills
			// read_confirmed afterwards.
			new Invitacion.SetReadTask().execute(optIn);
		}
	}
	
	/**
	 * Keeps the OptIn it was given, which is the activity's own optIn, so that onPostExecute can
	 * mark that same object as read. The request sends the id together with the tag "o".
	 */
	private class SetReadTask extends AsyncTask<Object, String, WsResponse> {
		
		OptIn optin;
		
		@Override
		protected WsResponse doInBackground(Object... params) {
			optin = ((OptIn) params [0]);
			
			// CALLS SERVICE
			MessageReadRequest request = new MessageReadRequest((CalnonixApplication) getApplicationContext());
			return request.execute(optin.id_optin.toString(), "o", WsResponse.class);
		}

		@Override
		protected void onPostExecute(WsResponse response) {
			// ACTUALIZA LOS BADGES
			BadgeUtils.notifRead(Invitacion.this);
			
			optin.read_confirmed = new Date(System.currentTimeMillis()).toString();
		}
	}
	
	// ACCION DE ACEPTAR
	public void onClickOK(View v) {
		// Shown before the request, and hidden in acceptedTask's onPostExecute on both success and
		// failure.
		progressDialog.show();
		new acceptedTask().execute();
	}

	// ACCION DE CANCEL
	public void onClickCancel(View v) {

		// A separate progress dialog used only while blocking.
		final AlertDialog alertDialog = Dialogs.newProgressDialog(Invitacion.this, getResources().getString(R.string.en_progreso), getResources().getString(R.string.porfavor), false);

		 confirmDialog = Dialogs.newConfirmDialog(Invitacion.this, 
			getResources().getString(R.string.aviso),
			getResources().getString(R.string.bloquear_noti, client.company_name),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					confirmDialog.cancel();
					alertDialog.show();
					// When called, the callable closes the progress dialog and finishes with
					// RESULT_CANCELED, the same result that back returns.
					new BlockMatchTask(Invitacion.this, client.id_client.toString(), new Callable<Object>() {

						@Override
						public Object call() throws Exception {
							alertDialog.cancel();
							setResult(RESULT_CANCELED);
							finish();
							return null;
						}
					});
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmDialog.cancel();
				}
			}
		);

		confirmDialog.show();
	}

	// Actions back
	public void onClickBack(View v) {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	// Calls service for an accepted match
	private class acceptedTask extends AsyncTask<Object, String, WsResponse> {
		@Override
		protected WsResponse doInBackground(Object... params) {
			// CALLS SERVICE
			SetMatchAcceptedRequest request = new SetMatchAcceptedRequest((CalnonixApplication) getApplicationContext());
			// Sends the id_client stored on the OptIn, not the id of the client loaded in
			// onCreate.
			return request.execute(optIn.id_client.toString(), WsResponse.class);
		}

		@Override
		protected void onPostExecute(WsResponse response) {


			hideProgress();
			// On failure the activity stays open and shows an error alert, so the user can try
			// again.
			if (response != null && !response.failed()) {
				
				setResult(RESULT_OK);
				finish();
			} else {
				Dialogs.newAlertDialog(Invitacion.this, getString(R.string.error), getString(R.string.imposible_realizar), getString(android.R.string.ok)).show();
			}
		}
	}
}
