/*
 * Shows a company's invitation from a Client passed in the launching intent under the key
 * "Cliente". From there the user can open a chat with the company or agree to receive its
 * notifications. onCreate binds the views and reads the client, and onResume refills the colors,
 * texts and images each time the screen returns. Accepting goes through a confirmation dialog,
 * then a progress dialog while CreateMatchTask runs, and on success a second dialog that closes
 * the screen. The two dialog fields are shared with onStop, which dismisses whichever is showing.
 */
package com.calnonix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calnonix.R;
import com.calnonix.beans.Client;
import com.calnonix.constants.AppConstants;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.CreateMatchRequest;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class InvitacionEmpresa extends CalnonixActivity {

    @Bind(R.id.companyTitle)
    TextView tvTitle;

    @Bind(R.id.companyText)
    TextView tvText;

    @Bind(R.id.companyImage)
    ImageView ivBackImage;

    @Bind(R.id.companyAvatar)
    ImageView ivAvatar;

    /**
     * Precondition for every later method: the launching intent must carry a Client. loadData,
     * openChat and receiveNotifications all read its fields without a null check.
     */
    private Client client;
    /**
     * Progress dialog shown while CreateMatchTask runs; onPostExecute and onStop dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Holds the latest confirm dialog, first the accept prompt and then the success notice, so
     * onStop can dismiss whichever one is showing.
     */
    private Dialog mConfirmationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitacion_empresa);
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            client = (Client) bundle.getSerializable("Cliente");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadData();
    }

    public void loadData() {

        // Both text views get the same color: the value Utils.parseTipografyColor returns for
        // client.tipografy when it is non-empty, otherwise white. Color.parseColor throws
        // IllegalArgumentException on a string it cannot read as a color.
        tvTitle.setTextColor(!Text.isEmpty(client.tipografy) ? Color.parseColor(Utils.parseTipografyColor(client.tipografy)) : Color.parseColor("#FFFFFF"));
        tvText.setTextColor(!Text.isEmpty(client.tipografy) ? Color.parseColor(Utils.parseTipografyColor(client.tipografy)) : Color.parseColor("#FFFFFF"));

        tvTitle.setText(client.company_name);
        tvText.setText(client.about);

        // A missing avatar hides the view with INVISIBLE, so it still keeps its layout space. A
        // URL that fails to load falls back to default_avatar.
        if (!Text.isEmpty(client.avatar)) {
            Picasso.with(ivAvatar.getContext()).load(client.avatar).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(ivAvatar);
        } else {
            ivAvatar.setVisibility(View.INVISIBLE);
        }


        // A blank or whitespace-only back_image loads the bundled default_back_invitation.
        // Otherwise the URL loads with that same drawable as placeholder and error fallback.
        if (StringUtils.isBlank(client.back_image)) {
            Picasso.with(ivBackImage.getContext()).load(R.drawable.default_back_invitation).placeholder(R.drawable.default_back_invitation).error(R.drawable.default_back_invitation).into(ivBackImage);
        } else {
            Picasso.with(ivBackImage.getContext()).load(client.back_image).placeholder(R.drawable.default_back_invitation).error(R.drawable.default_back_invitation).into(ivBackImage);

        }


    }

    /**
     * Reports RESULT_CANCELED to the caller before the default back handling closes the screen.
     */
    public void onClickBack(View v) {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @OnClick(R.id.btn_chat)
    public void openChat() {
        Intent intent = new Intent(this, Chat.class);
        // Chat receives only the client's id, under CLIENT_BUNDLE_CLIENT_ID.
        intent.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, client.id_client);
        startActivity(intent);
    }

    @OnClick(R.id.btn_notifications)
    public void receiveNotifications() {
        // The negative button only dismisses. The positive one replaces the prompt with a progress
        // dialog and starts the match request for this client.
        mConfirmationDialog = Dialogs.newConfirmDialog(this, getString(android.R.string.dialog_alert_title), getString(R.string.confirmacion_invitacion_empresas, client.company_name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mAlertDialog = Dialogs.newProgressDialog(InvitacionEmpresa.this, getString(R.string.en_progreso), getString(R.string.porfavor), false);
                mAlertDialog.show();
                new CreateMatchTask().execute(client);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        mConfirmationDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both dialogs are dismissed when the screen stops. The match task is not cancelled, so
        // its onPostExecute can still run afterwards and show the success dialog.
        if (mConfirmationDialog != null && mConfirmationDialog.isShowing()) {
            mConfirmationDialog.dismiss();
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Sends the match request off the main thread for the Client passed to execute, then handles
     * the reply on the main thread.
     */
    private class CreateMatchTask extends AsyncTask<Object, String, WsResponse> {
        /**
         * Shadows the activity's client field. It is set from params[0] so onPostExecute names the
         * company that was actually sent.
         */
        Client client;

        @Override
        protected WsResponse doInBackground(Object... params) {
            client = (Client) params[0];

            CreateMatchRequest request = new CreateMatchRequest((CalnonixApplication) getApplicationContext());
            // The request takes the client id as a string and maps the reply to WsResponse.
            return request.execute(client.id_client.toString(), WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {

            // The progress dialog is closed whatever the outcome. A null or failed response ends
            // there with no message to the user.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }

            if (response != null && !response.failed()) {
                Log.i("InvitacionEmpresa", "Match creado correctamente");
                // On success, pressing OK dismisses the notice and finishes the activity.
                mConfirmationDialog = Dialogs.newConfirmDialog(InvitacionEmpresa.this, getString(android.R.string.dialog_alert_title), getString(R.string.match_creado_empresas, client.company_name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                mConfirmationDialog.show();
            }
        }
    }
}
