/*
 * Shows and edits the signed-in user's nickname, name, surname and email. Each time the fragment
 * resumes, a loading dialog opens and GetUserDetailsTask fetches the details from the web service
 * and fills the four fields, replacing anything typed. The save button opens a second dialog and
 * runs UpdateUser, which sends the four field values. On success, UpdateUser copies those values
 * into the cached User and hands it back to the application. The fields and user are set in
 * onActivityCreated, and both tasks rely on that having run first.
 */
package com.calnonix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calnonix.R;
import com.calnonix.beans.User;
import com.calnonix.util.Dialogs;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.GetUserDetailsRequest;
import com.calnonix.ws.request.UpdateUserRequest;
import com.calnonix.ws.response.GetUserDetailsResponse;

public class Perfil extends CalnonixFragment{

    /**
     * Looked up from the activity's view tree, not from the view returned by onCreateView; both
     * background tasks read or write them.
     */
    private EditText nickname;
    private EditText name;
    private EditText surname;
    private EditText email;

    /**
     * The application's current user, fetched in onActivityCreated; UpdateUser writes the saved
     * values into this same object.
     */
    private User user;

    /**
     * Dialog of the save under way; each click on save replaces it with a new one.
     */
    private AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container adds the view itself.
        return inflater.inflate(R.layout.perfil, container, false);
    }

    /**
     * Records the settings tab as the application's current fragment before the framework attaches
     * this one.
     */
    @Override
    public void onAttach(Activity activity) {
        ((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_config);
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nickname = (EditText) getActivity().findViewById(R.id.alias);
        name = (EditText) getActivity().findViewById(R.id.name);
        surname = (EditText) getActivity().findViewById(R.id.surname);
        email = (EditText) getActivity().findViewById(R.id.email);

        // Called only after the activity's views exist, since setListeners looks both buttons up
        // from the activity.
        setListeners();

        // Read once per activity creation; a successful save updates it in place and stores it
        // back.
        user = ((CalnonixApplication) getActivity().getApplicationContext()).getCurrentUser();
    }

    public void setListeners() {

        Button btnSave = (Button) getActivity().findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened before the request starts and cancelled first thing in
                // UpdateUser.onPostExecute.
                alertDialog = Dialogs.newProgressDialog(getActivity(), getActivity().getString(R.string.guardando), getActivity().getString(R.string.porfavor), false);
                alertDialog.show();
                // Each click starts a separate task, which reads the four fields itself when it
                // runs.
                new UpdateUser().execute();
            }
        });

        ImageView btnBack = (ImageView) getActivity().findViewById(R.id.btnBack);
        // Back swaps Configuracion into the config tab, with no arguments.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CalnonixTabs) getActivity()).loadFragment(CalnonixTabs.TAB_CONFIG, R.id.tab_config, Configuracion.class, null);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen reloads the details and overwrites
        // edits that were not saved.
        progressDialog = Dialogs.newProgressDialog(getActivity(), getResources().getString(R.string.cargando), getResources().getString(R.string.porfavor), false);
        progressDialog.show();
        new GetUserDetailsTask().execute();
    }

    private class UpdateUser extends AsyncTask<Object, String, WsResponse> {

        @Override
        protected WsResponse doInBackground(Object... params) {
            // Runs off the main thread; the field texts sent are the ones present at this moment.
            UpdateUserRequest request = new UpdateUserRequest(CalnonixApplication.getInstance());
            // Arguments go as name, surname, nickname, email, an order unlike the field
            // declarations.
            return request.execute(name.getText().toString(), surname.getText().toString(), nickname.getText().toString(), email.getText().toString(), WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {

            // Cancelled before the activity check, so the dialog closes even when the fragment has
            // left.
            alertDialog.cancel();

            // The profile left meanwhile: there is no screen to answer on.
            if (getActivity() == null) {
                return;
            }

            // The fields are read again here, so the cached user receives what is on screen when
            // the answer arrives.
            if(response!=null && !response.failed()){
                user.name = name.getText().toString();
                user.last_name = surname.getText().toString();
                user.nickname = nickname.getText().toString();
                user.email = email.getText().toString();
                ((CalnonixApplication)getActivity().getApplicationContext()).setUser(user);
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), getActivity().getResources().getString(R.string.datos_guardados), true);
            }else if(response!= null && response.failed() && response.getError().code == 4005){
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.alias_duplicated_title),getActivity().getResources().getString(R.string.alias_duplicated_text), true);
            }else if(response!= null && response.failed() && response.getError().code == 4009){
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.email_duplicated_title),getActivity().getResources().getString(R.string.email_duplicated_text), true);
            }else if(response!= null && response.failed()){
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), response.getError().description, true);
            }else{
                // Reached only for a null response, since every non-null response matched a branch
                // above.
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.unexpected_error), getActivity().getResources().getString(R.string.sehaproducidoerror), true);
            }
        }

    }


    private class GetUserDetailsTask extends AsyncTask<Object, String, GetUserDetailsResponse> {

        @Override
        protected GetUserDetailsResponse doInBackground(Object... params) {
            GetUserDetailsRequest request = new GetUserDetailsRequest(CalnonixApplication.getInstance());
            // Takes no user arguments; the request is built from the application instance alone.
            return request.execute(GetUserDetailsResponse.class);
        }

        @Override
        protected void onPostExecute(GetUserDetailsResponse response) {

            // Called before the activity check, so it runs even when the fragment has gone.
            hideProgress();

            if (getActivity() == null) {
                return;
            }

            if(response!=null && !response.failed()){
                // Each null field from the server is shown as an empty string.
                nickname.setText(response.user.nickname != null ? response.user.nickname : "");
                name.setText(response.user.name != null ? response.user.name : "");
                surname.setText(response.user.last_name != null ? response.user.last_name : "");
                email.setText(response.user.email != null ? response.user.email : "");
            }else if(response!= null && response.failed()){
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), response.getError().description, true);
            }else{
                // Reached only when the request returned null.
                Dialogs.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.unexpected_error), getActivity().getResources().getString(R.string.sehaproducidoerror), true);
            }

        }

    }


}
