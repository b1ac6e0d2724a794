/*
 * Entry screen that animates the logo, then logs in again with the session saved from the last run
 * or sends the user to phone registration. If it isn't the root of its task, it closes at once.
 * Otherwise a Handler runnable swaps the logo nine times, then reads the last AppLog. LoginTask
 * sends the log's device number, device id and session token; on success it stores the new user
 * and token and opens CalnonixTabs, handing over any client id and notification type from the
 * launch extras. onDestroy drops logo ticks still pending.
 */
package com.calnonix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.calnonix.R;
import com.calnonix.beans.AppLog;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.CalnonixData;
import com.calnonix.util.Database;
import com.calnonix.util.Dialogs;
import com.calnonix.ws.request.LoginRequest;
import com.calnonix.ws.response.LoginResponse;
import com.google.analytics.tracking.android.EasyTracker;
import com.splunk.mint.Mint;

import org.apache.commons.lang3.StringUtils;

public class Splash extends CalnonixActivity {

	private ImageView splash;
	/**
	 * The two logo frames, shown alternately.
	 */
	int[] imageArray = { R.drawable.logo_on, R.drawable.logo_off };
    /**
     * Client id from the launch extras; -1 means none and leaves CalnonixTabs.id_client as it was.
     */
    private Integer id_client = -1;
    private String notification_type = null;
    /**
     * Kept in a field so onDestroy can drop pending ticks; it stays null when the activity closed
     * at once.
     */
    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        EasyTracker.getInstance(this).activityStart(this);

        // When other activities sit below this one in its task, the screen closes without showing
        // anything.
        if (!isTaskRoot()) {
            finish();
        }else {

            setContentView(R.layout.splash);

            splash = (ImageView) findViewById(R.id.logo_splash);

            Bundle extras = getIntent().getExtras();

            if(extras!=null){
                // A missing key gives -1, the same as having no extras.
                id_client = extras.getInt(AppConstants.CLIENT_BUNDLE_CLIENT_ID,-1);
                notification_type = extras.getString(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE);
                Log.i("Splash", "notification type " + notification_type);
            }

            handler = new Handler();
            Runnable timer = new Runnable() {

                // i indexes imageArray and wraps to 0; j counts frames shown and never wraps.
                int i = 0;
                int j = 0;

                @Override
                public void run() {

                    splash.setImageResource(imageArray[i]);

                    i++;
                    j++;

                    // With two frames i runs 0,1,0,1,…, so the ninth frame uses index 0, logo_on.
                    if (i > imageArray.length - 1) {
                        i = 0;
                    }

                    // After nine frames the animation ends: the first comes 500 ms after onCreate
                    // and eight delays of 100 to 699 ms follow, so it lasts about 1.3 to 6.1
                    // seconds.
                    if (j == 9) {

                        AppLog log = CalnonixData.getLastLog(getCalnoNixContext());

                        if (log != null) {
                            // Passed in the order LoginTask reads them: device number, device id,
                            // session token.
                            new LoginTask().execute(log.device_number, log.device_id, log.session_token);
                        } else {
                            // Without a stored log there is nothing to log in with, so the
                            // registration screen opens and this one closes.
                            Intent i = new Intent(Splash.this, MovilRegistro.class);
                            startActivity(i);
                            finish();
                        }

                    } else {
                        // The cast truncates, so the next frame comes after 100 to 699 ms.
                        handler.postDelayed(this, (long) (Math.random() * 600 + 100));
                    }
                }
            };

            handler.postDelayed(timer, 500);
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the animation ended: its timer opens nothing more.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private class LoginTask extends AsyncTask<Object, String, LoginResponse> {

        @Override
        protected LoginResponse doInBackground(Object... params) {

            LoginRequest loginRequest = new LoginRequest(getCalnoNixContext());
            // Each parameter is cast to String; a value of another type would throw
            // ClassCastException on the worker thread.
            return loginRequest.execute((String) params[0], (String) params[1] , (String) params[2], LoginResponse.class);
        }

        @Override
        protected void onPostExecute(LoginResponse response) {

            hideProgress();

            // Success needs a token as well as no failure.
            if(response!=null && !response.failed() && response.token != null){

                // The country from the response is copied onto the user before it is stored.
                response.user.country_name = response.country_user;
                getCalnoNixContext().setUser(response.user);
                getCalnoNixContext().setSessionToken(response.token);

                // The stored log gets the new token, so the next start logs in with it.
                AppLog log = CalnonixData.getLastLog(getCalnoNixContext());
                if (log != null) {
                    log.setSession_token(response.token);
                    Database.saveData(getCalnoNixContext().getDbWritable(), log);
                }

                // The tabs open one second after a successful login, through a new Handler.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Intent i = new Intent(Splash.this, CalnonixTabs.class);
                        // These static fields must be set before startActivity so CalnonixTabs
                        // can read them. -1 and a blank type leave them untouched.
                        if(id_client != -1){
                            CalnonixTabs.id_client = id_client;
                        }
                        if(StringUtils.isNotBlank(notification_type)){
                            CalnonixTabs.notification_type = notification_type;
                        }
                        startActivity(i);
                        finish();
                    }

                }, 1000);

            }else if(response!= null && response.failed()){

                // Error 1002 offers a store update; the dialog's cancel button ends the process
                // with System.exit(-1).
                if(response.getError().code == 1002){

                    // The dialog is shown only while the activity is not finishing; otherwise
                    // nothing happens and this screen stays.
                    if(Splash.this!=null && !Splash.this.isFinishing()){
                        Dialogs.newConfirmDialog(Splash.this, getString(R.string.version_title), getString(R.string.version_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the app's store page, leaving this screen behind it.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.calnonix"));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                System.exit(-1);
                            }
                        }, getString(R.string.ir_store), getString(android.R.string.cancel)).show();
                    }
                }
                else{
                    // Any other server error sends the user to registration.
                    Intent i  = new Intent(Splash.this, MovilRegistro.class);
                    startActivity(i);
                    finish();
                }
            }
            else{
                // No answer, or a success without a token (no session): the phone registers again.
                Intent i  = new Intent(Splash.this, MovilRegistro.class);
                startActivity(i);
                finish();
            }

        }
    }

}
