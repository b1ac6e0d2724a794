/*
 * Registers the user's phone number in two steps on one screen. In the first step the country
 * prefix and number are sent to the server with the device id. In the second, the code sent by SMS
 * is verified. The current step is kept in enterPin and mirrored, along with the prefix and
 * number, in the MisPreferencias preferences, so a relaunch resumes at the code step. The OK
 * button runs RegisterUserPhoneTask or CodeVerificationTask according to that flag, and the user
 * id stored by the first is sent back by the second. Entering the code step starts a three-minute
 * countdown whose end asks a call service to phone the user, and a verified code opens Bienvenida.
 */
package com.calnonix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.beans.AppLog;
import com.calnonix.beans.User;
import com.calnonix.util.Constants;
import com.calnonix.util.CountryCode;
import com.calnonix.util.Database;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.ws.request.CodeVerificationRequest;
import com.calnonix.ws.request.RegisterUserPhoneRequest;
import com.calnonix.ws.response.CodeVerificationResponse;
import com.calnonix.ws.response.RegisterUserPhoneResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Pantalla registrar móvil
 */
public class MovilRegistro extends CalnonixActivity {

    private EditText txtMobile;
    private EditText txtCode;
    private EditText txtPrefijo;
    private ImageView btnOk;
    private TextView introduce;
    private TextView introduceCodigo;
    private TextView txtTime;
    /**
     * Countdown for the code step. Each newCount replaces it, and loadStatus sets it to null when
     * it shows phone entry.
     */
    private CountDownTimer count;
    /**
     * Thread started when the countdown ends; it is kept only so stopCountdown can interrupt it.
     */
    Thread callRequestThread;
    private LinearLayout layoutMovil;
    /**
     * Which step is showing: false is phone entry, true is code entry. The OK button and back
     * handling read it, and every write to it goes with a write of the enterPin preference.
     */
    private boolean enterPin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_movil);

        txtPrefijo = (EditText) findViewById(R.id.prefijo);
        introduce = (TextView) findViewById(R.id.introduce);
        txtMobile = (EditText) findViewById(R.id.movil);
        introduceCodigo = (TextView) findViewById(R.id.introduceCodigo);
        btnOk = (ImageView) findViewById(R.id.btn_ok);
        txtCode = (EditText) findViewById(R.id.sms);
        txtTime = (TextView) findViewById(R.id.textTime);
        layoutMovil = (LinearLayout) findViewById(R.id.layout_movil);

        setListeners();

        // The prefix field starts from CountryCode's value for this device. That value is also the
        // default when no prefix was stored.
        String countryCode = CountryCode.getPhone(this);
        txtPrefijo.setText(countryCode);

        enterPin = getSharedPreferences("MisPreferencias",
                Context.MODE_PRIVATE).getBoolean("enterPin", false);

        // The code step resumes with the number that its code was sent to.
        if (enterPin) {
            txtPrefijo.setText(getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("prefijo", countryCode));
            txtMobile.setText(getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("movil", ""));
        }

        // If both fields are empty when read here, the stored flag is cleared both in preferences
        // and in memory, so the screen starts at phone entry.
        if (Text.isEmpty(txtCode.getText().toString()) && Text.isEmpty(txtMobile.getText().toString())) {
            SharedPreferences.Editor prefsEditor = getSharedPreferences(
                    "MisPreferencias", Context.MODE_PRIVATE)
                    .edit();
            prefsEditor.putBoolean("enterPin", false);
            prefsEditor.apply();
            enterPin = false;
        }
        // Runs last so the views match the flag after the empty-field check above may have cleared
        // it.
        loadStatus();
    }

    /**
     * Shows the views of the current step. Entering the code step starts a fresh countdown.
     * Showing phone entry only drops the countdown reference, so callers leaving the code step
     * cancel the timer first through stopCountdown.
     */
    public void loadStatus() {
        if (enterPin) {
            txtCode.setVisibility(View.VISIBLE);
            introduceCodigo.setVisibility(View.VISIBLE);
            layoutMovil.setVisibility(View.GONE);
            introduce.setVisibility(View.GONE);
            txtCode.requestFocus();
            txtTime.setVisibility(View.VISIBLE);
            newCount();
        } else {
            txtCode.setVisibility(View.GONE);
            introduceCodigo.setVisibility(View.GONE);
            layoutMovil.setVisibility(View.VISIBLE);
            introduce.setVisibility(View.VISIBLE);
            txtTime.setVisibility(View.INVISIBLE);
            count = null;
        }
    }

    /**
     * Listener botón de ok
     */
    public void setListeners() {
        // One button serves both steps, and the branch follows enterPin. In phone entry the prefix
        // is checked before the number, so an empty prefix is the only thing reported even when
        // both fields are empty.
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!enterPin) {
                    if (Text.isEmpty(txtPrefijo.getText().toString())) {
                        Dialogs.showAlertDialog(MovilRegistro.this, getResources().getString(R.string.app_name), getResources().getString(
                                R.string.introducirpref), true);
                    } else if (Text.isEmpty(txtMobile.getText().toString())) {
                        Dialogs.showAlertDialog(MovilRegistro.this, getResources().getString(R.string.app_name), getResources().getString(
                                R.string.introduce_movil), true);
                    } else {
                        // The progress dialog stays up until the task's onPostExecute calls
                        // hideProgress.
                        progressDialog = Dialogs.newProgressDialog(MovilRegistro.this, getResources().getString(
                                R.string.comprobando), getResources().getString(R.string.porfavor), false);
                        progressDialog.show();
                        new RegisterUserPhoneTask().execute();
                    }
                } else {
                    // The code is only checked for emptiness here; its length and content are left
                    // to the server.
                    if (Text.isEmpty(txtCode.getText().toString())) {
                        Dialogs.newAlertDialog(MovilRegistro.this, getResources().getString(R.string.app_name), getResources().getString(
                                R.string.introducircodigo),
                                getResources().getString(R.string.aceptar)).show();
                    } else {
                        progressDialog = Dialogs.newProgressDialog(MovilRegistro.this, getResources().getString(
                                R.string.verificando), getResources().getString(R.string.porfavor), false);
                        progressDialog.show();
                        new CodeVerificationTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Nuevo contador de tiempo
     */
    public void newCount() {
        // The user is read once, when the timer is created. The call request made at the end
        // therefore uses the id held at that moment, not one set later.
        final User user = ((CalnonixApplication) getApplicationContext()).getCurrentUser();
        // Runs 180000 ms, three minutes, with a tick about every 1000 ms.
        count = new CountDownTimer(180000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining whole seconds into minutes and seconds. For example, 125000
                // ms left gives 125 s, shown as 02:05 after the te_llamaremos text.
                long time = millisUntilFinished / 1000;
                txtTime.setText(getString(R.string.te_llamaremos) + " " + String.format("%02d", (time / 60)) + ":" + String.format("%02d", (time % 60)));
            }

            public void onFinish() {
                txtTime.setText(getString(R.string.llamandote));
                introduceCodigo.setText(getString(R.string.llamada_pin));
                // When the countdown ends, a call is requested for the user read when the timer
                // was created. The request runs on its own thread, kept in callRequestThread so
                // leaving the code step or a successful verification can interrupt it. The reply
                // is only logged, and any exception is printed and ignored.
                callRequestThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpGet get = new HttpGet("http://callrequest.example/RequestCall?userId=" + user.id_user);

                        try {

                            HttpResponse res = httpClient.execute(get);
                            String strResponse = EntityUtils.toString(res.getEntity());
                            Log.v("WsRequest response", strResponse);
                            Log.v("WsRequest",
                                    "--------------------------------------------------------------------------------");
                            Log.v("WsRequest",
                                    "--------------------------------------------------------------------------------");

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The connection manager is shut down on every outcome, whether the
                            // request succeeded or threw.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                });
                callRequestThread.start();
            }
        };
        count.start();
    }

    protected void onDestroy() {
        super.onDestroy();
        // The countdown and its call request end with the screen.
        stopCountdown();
    }

    /**
     * Cancels the countdown and interrupts the call request that its end started.
     */
    private void stopCountdown() {
        // The null checks allow calling this before any countdown was started or before it ended.
        // Interrupting a thread that has already finished has no effect.
        if (count != null)
            count.cancel();
        if (callRequestThread != null)
            callRequestThread.interrupt();
    }


    public void onBackPressed() {
        // In the code step, back asks for confirmation and returns to phone entry instead of
        // leaving the screen. In phone entry it uses the default back handling.
        if (enterPin) {
            Dialog dialog = Dialogs.newConfirmDialog(this, getString(R.string.registro_salir_title), getString(R.string.registro_salir_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Clears the stored step first, so a relaunch also starts at phone entry. The
                    // timer is stopped before loadStatus drops its reference.
                    SharedPreferences.Editor prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("enterPin", false);
                    prefs.apply();
                    enterPin = false;
                    // Si hay contador cancelarlo
                    stopCountdown();
                    loadStatus();
                    dialog.cancel();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining only closes the dialog and stays in the code step with the
                    // countdown running.
                    dialog.cancel();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tarea asíncrona de Registrar telefono
     */
    private class RegisterUserPhoneTask extends
            AsyncTask<Object, String, RegisterUserPhoneResponse> {

        /**
         * Reads the prefix and number from the fields on the background thread. It sends them with
         * the ANDROID_ID and the fixed OS name Android.
         */
        @Override
        protected RegisterUserPhoneResponse doInBackground(Object... params) {
            // Guardar datos de entrada
            String code = txtPrefijo.getText().toString();
            String phone = txtMobile.getText().toString();
            String deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID);
            String os = "Android";

            RegisterUserPhoneRequest request = new RegisterUserPhoneRequest(
                    getCalnoNixContext());
            return request.execute(code, phone,
                    deviceId, os, RegisterUserPhoneResponse.class);
        }


        /**
         * Procesar respuesta
         */
        @Override
        protected void onPostExecute(RegisterUserPhoneResponse response) {
            // fadeIn is final because the listener below applies it once fadeOut ends.
            Animation fadeOut = AnimationUtils.loadAnimation(MovilRegistro.this, android.R.anim.fade_out);
            final Animation fadeIn = AnimationUtils.loadAnimation(MovilRegistro.this, android.R.anim.fade_in);

            hideProgress();
            // Both a null response and a failed one land in this branch, and the screen stays in
            // phone entry.
            if (response == null || response.failed()) {
                // Error code 4017 (DEVICE_MAXIMUM_SMS) gets the smsmax message. Any other failure
                // shows the server's code and description, and a null response a generic error.
                if (response != null && response.failed()
                        && response.getError().code == Constants.DEVICE_MAXIMUM_SMS) {
                    Dialogs.showAlertDialog(MovilRegistro.this, getResources().getString(R.string.app_name), getResources().getString(
                            R.string.smsmax), true);
                } else if (response != null && response.failed()) {

                    Dialogs.showAlertDialog(MovilRegistro.this, getResources().getString(R.string.error), response.getError().code + " : "
                            + response.getError().description, true);


                } else {
                    Dialogs.showAlertDialog(MovilRegistro.this, getResources().getString(R.string.unexpected_error), getResources().getString(
                            R.string.sehaproducidoerror), true);
                }
            } else {
                // Success stores the step, prefix and number so a relaunch resumes at code entry
                // with the same number. It also installs a User that carries only the server's id,
                // for the verification and call requests. response.id_user must be a decimal
                // integer string, since Integer.parseInt throws NumberFormatException otherwise.
                enterPin = true;
                SharedPreferences.Editor prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                prefs.putBoolean("enterPin", true);
                prefs.putString("prefijo", txtPrefijo.getText().toString());
                prefs.putString("movil", txtMobile.getText().toString());
                prefs.apply();
                User user = new User();
                user.id_user = Integer.parseInt(response.id_user);
                ((CalnonixApplication) getApplicationContext()).setUser(user);

                // The phone step fades out first. The code step's views are switched in, and the
                // countdown started, only in onAnimationEnd, so the three minutes begin after the
                // fade.
                introduce.setAnimation(fadeOut);
                introduce.setVisibility(View.INVISIBLE);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The same fadeIn instance is attached to both code-step views so they
                        // appear together.
                        txtCode.setAnimation(fadeIn);
                        introduceCodigo.setAnimation(fadeIn);

                        txtCode.setVisibility(View.VISIBLE);
                        introduceCodigo.setVisibility(View.VISIBLE);
                        layoutMovil.setVisibility(View.GONE);
                        introduce.setVisibility(View.GONE);
                        txtCode.requestFocus();
                        txtTime.setVisibility(View.VISIBLE);
                        // Sets the same view state that loadStatus sets for the code step,
                        // directly and after the fade.
                        newCount();

                    }
                });
            }
        }

    }

    /**
     * Tarea asíncrona de Verificar el código del sms
     */
    private class CodeVerificationTask extends
            AsyncTask<Object, String, CodeVerificationResponse> {

        /**
         * Copied from the fields in doInBackground and reused in onPostExecute for the AppLog
         * record. The logged number is therefore the one that was sent for verification.
         */
        String country_code = "";
        String phone = "";
        String deviceId = "";

        @Override
        protected CodeVerificationResponse doInBackground(Object... params) {
            country_code = txtPrefijo.getText().toString();
            phone = txtMobile.getText().toString();
            deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID);
            String pin = txtCode.getText().toString();

            String vendor = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = String.valueOf(Build.VERSION.SDK_INT);
            // Sent to the server as 1 for an xlarge screen and 0 otherwise.
            Integer size = 0;

            // SCREENLAYOUT_SIZE_MASK isolates the screen size bits, and 4 is the platform's xlarge
            // size value. For example, a tablet reporting xlarge gives size 1 and a phone gives 0.
            boolean xlarge = ((getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);

            if (xlarge)
                size = 1;

            CodeVerificationRequest codeVerification = new CodeVerificationRequest(
                    getCalnoNixContext());

            // Sends the id of the application's current user, which after a normal registration is
            // the one installed by RegisterUserPhoneTask. A null user or id throws here on the
            // background thread.
            return codeVerification.execute(
                    ((CalnonixApplication) getApplicationContext()).getCurrentUser().id_user.toString(),
                    deviceId, country_code, phone, pin,
                    size, vendor, model, version,
                    CodeVerificationResponse.class);
        }

        /**
         * Procesar respuesta
         */
        @Override
        protected void onPostExecute(CodeVerificationResponse response) {
            hideProgress();
            // A null response shows nothing, and a failed one shows the server's description.
            // Either way the screen stays in the code step with the countdown still running, so
            // the user can retry.
            if (response == null || response.failed()) {


                if (response != null) {
                    Dialogs.newAlertDialog(MovilRegistro.this, getResources().getString(R.string.problema),
                            response.getError().description, getResources().getString(R.string.aceptar)).show();
                }


            } else {
                // Only the stored flag is cleared. The stored prefix and number stay in
                // preferences, and the in-memory enterPin is left as it is.
                SharedPreferences.Editor prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                prefs.putBoolean("enterPin", false);
                prefs.apply();

                //Si hay contadorInicial cancelarlo
                stopCountdown();
                // The verified user and session token replace the id-only User set after
                // registration.
                getCalnoNixContext().setUser(response.user);
                getCalnoNixContext().setSessionToken(response.token);

                // Records the device id, the full number and the token in the local database. The
                // full number is the prefix followed by the number, so prefix 34 and number
                // 612345678 give 34612345678.
                AppLog appLog = new AppLog();
                appLog.setDevice_id(deviceId);
                appLog.setDevice_number(country_code + phone);
                appLog.setSession_token(response.token);

                Database.saveData(getCalnoNixContext().getDbWritable(), appLog);

                // The success dialog takes its title and message from the custom dialog_layout,
                // inflated without a parent.
                LayoutInflater inflater = LayoutInflater.from(MovilRegistro.this);
                View dialogview = inflater.inflate(R.layout.dialog_layout,
                        null);
                TextView tv_message = (TextView) dialogview.findViewById(R.id.dialog_text);
                TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MovilRegistro.this);

                tv_message.setText(R.string.sutelefonohasido);
                tv_title.setText(R.string.codigocorrecto);

                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // OK moves on to Bienvenida and finishes this screen, so back does not
                        // return to registration.
                        Intent i = new Intent(MovilRegistro.this, Bienvenida.class);

                        startActivity(i);
                        finish();

                    }
                });


                AlertDialog dialog = alertDialogBuilder.create();

                // Setting the view with zero spacing on each side lets the custom layout fill the
                // dialog without the default padding.
                dialog.setView(dialogview, 0, 0, 0, 0);
                dialog.show();

            }

        }
    }
}
