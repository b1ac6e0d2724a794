package com.calnonix.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.calnonix.R;
import com.calnonix.beans.AppLog;
import com.calnonix.db.CalnonixData;
import com.calnonix.util.Database;
import com.calnonix.util.Text;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.LoginRequest;
import com.calnonix.ws.request.UpdateRegIdRequest;
import com.calnonix.ws.response.LoginResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * TabActivity que contiene los TabFragment.
 * 
 * @see com.calnonix.app.CalnonixTabsFragment
 * 
 */
@SuppressWarnings("rawtypes")
public class CalnonixTabs extends FragmentActivity {

	/**
	 * ID de tabs que representa su contenido.
	 */
	public static String TAB_INICIO,
			TAB_TIMELINE,
			TAB_FAVORITOS,
			TAB_CONFIG,
			TAB_EMPRESAS;

	/**
	 * Variable que contiene el ID de la tab actual.
	 */
	public int tab;


	/**
	 * ID y nombre de la última categoría.
	 */
	public String lastCategoriaTid, lastCategoriaNombre;
	
	/** ProgressDialog en la parte central del Fragment. **/
	public ProgressDialog progressDialog;

	/**
	 * Variable que contiene la clase principal que extiende de Application.
	 * 
	 * @see com.calnonix.app.CalnonixApplication
	 */
	private CalnonixApplication context;

	/**
	 * Getter de {@link #context}.
	 * 
	 * @return
	 */
	public CalnonixApplication getContext() {
		return context;
	}
	
	/**
	 * Propiedad SHARED_PREFERENCES que contiene el ID de registro.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	
	/**
	 * Propiedad SHARED_PREFERENCES que contiene la versión de la app.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	// Key for storing latest INTENT message in your app.
	public static final String EXTRA_MESSAGE = "message";
	// Instance of GoogleCloudMessaging
	private GoogleCloudMessaging gcm;
	// Store the registrationId and later retrieve it.
	private String regid;
	
	private static boolean activityVisible;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		opened = true;
		super.onCreate(savedInstanceState);

		// Obtime the Context.
		context = (CalnonixApplication) getApplicationContext();

		// Cargue el main view.
		setContentView(R.layout.calnonix_tabs);
		
		isExitApp = false;
		
		lastCategoriaTid = "";

		//GCM REGISTRATION
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			if ((context.getCurrentUser() == null) || 
					(TextUtils.isEmpty(context.getCurrentUser().country_code)) || 
					(TextUtils.isEmpty(context.getCurrentUser().number))) {

				applog = CalnonixData.getLastLog(context);

				if (applog != null) {
					new AsyncTask<Object, Object, LoginResponse>() {
						@Override
						protected LoginResponse doInBackground(Object... params) {
							LoginRequest loginRequest = new LoginRequest(context);
							return loginRequest.execute(applog.device_number, applog.device_id, applog.session_token, LoginResponse.class);
						}

						@Override
						protected void onPostExecute(LoginResponse response) {
							if ((response == null) || (response.failed()) || (response.token == null)) {
								Intent mainIntent = new Intent(context, MovilRegistro.class);
								mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								context.startActivity(mainIntent);
							} else {
								context.setUser(response.user);
								context.setSessionToken(response.token);

								applog = CalnonixData.getLastLog(context);
								if (applog != null) {
									applog.setSession_token(response.token);
									Database.saveData(context.getDbWritable(), applog);
								}
							}
						}
					}.execute();
				} else {
					Intent mainIntent = new Intent(context, MovilRegistro.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(mainIntent);
				}
			}
			
			if (Text.isEmpty(getRegistrationId(this))) {
				registerInBackground();
			} else {
				storeRegistrationId(regid);
				CalnonixApplication.REG_ID = regid;
			}

		} else {
			Log.i("GCM", "No valid Google Play Services APK found.");
		}
		//END GCM REGISTRATION
		
		
	}
	
	/**
	 * Indica si el usuario salió de la aplicación.
	 */
	public Boolean isExitApp;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** PASA EL LLAMADO AL Subfragment. **/
		CalnonixFragment currentFragment = (CalnonixFragment) getSupportFragmentManager().findFragmentById(context.getCurrentFragment());
		currentFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	public static boolean opened;
	
	public static Integer id_client = -1;
	
	public static String notification_type = null;
	
	/**
	 * Obtiene el estado de la vista del frente.
	 * 
	 * @return
	 */
	public static boolean isActivityVisible() {  
		return activityVisible;  
	}  

	/**
	 * Sube el estado de la vista al frente.
	 */
	public static void activityResumed() {  
		activityVisible = true;  
	}  

	/**
	 * Baja el estado de la vista al frente.
	 */
	public static void activityPaused() {  
		activityVisible = false;  
	}  
	
	public void loadFragment(String tabId, int placeholder, Class fragmentClass, Bundle extras) {
		
		CalnonixApplication.hideSoftKeyboard(this);
		
		Fragment newfragment = null;
		
		try {
			newfragment = (Fragment) fragmentClass.newInstance();
			
			if (newfragment != null) {
				newfragment.setArguments(extras);
			}
		} 
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e){
			e.printStackTrace();
		}
		
		if (newfragment != null) {
			CalnonixTabsFragment fragment = (CalnonixTabsFragment) getSupportFragmentManager().findFragmentById(R.id.tabs_fragment);

			fragment.updateTab(tabId, placeholder, newfragment);
		}
	}
	
	@Override
	public void onBackPressed() {
		CalnonixApplication.goBack();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onAttachFragment(android.app.Fragment fragment) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			context.setCurrentFragment((fragment).getId());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		activityPaused();
	}
	
	@Override
	public void onDestroy(){
		opened = false;
		super.onDestroy();
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		isExitApp = true;
	}
	
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("TAG", "Registration not found.");
			return "";
		}
		
		// Check if app was updated; if so, it must clear registration id.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("TAG", "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Constante contenda el ID de la app REQUEST para el dialogo de la Infraestructura de Servicios de Google Play. 
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Milisegundos de espera antes de reintentar el registro en GCM.
	 */
	private static final long REGISTER_RETRY_DELAY = 30000;
	
	/**
	 * Verifica que exista la infraestructura de Servicios de Google.
	 * 
	 * @return
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// El ID de registro se guarda en las preferencias compartidas.
		return getSharedPreferences(Home.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Retorna el código de versión de la aplicación.
	 * 
	 * @param context
	 * @return
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Registra el dispositivo en GCM y guarda el registrationID en las preferencias de Android.
	 */
	private void registerInBackground() {
		
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... args) {
				String msg = "";
				boolean seguir = true;
				while (seguir) {
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						
						regid = gcm.register(CalnonixApplication.SENDER_ID);
						CalnonixApplication.REG_ID = regid;
						msg = "Device registered, registration ID=" + regid;

						// Persist the regID - no need to register again.
						storeRegistrationId(regid);
						seguir = false;
					} catch (IOException ex) {
						// Reintenta el registro hasta que tenga éxito, tras una pausa.
						ex.printStackTrace();
						SystemClock.sleep(REGISTER_RETRY_DELAY);
					}
				}
				
				return msg;
			}
		};

		// Its own thread, so the app's requests don't wait behind the retries.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Persists the regID - no need to register again.
	 * 
	 * @param regId
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("TAG", "Saving regId on app version " + appVersion);
		CalnonixApplication.REG_ID = regId;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();

		new AsyncTask<Object, Object, WsResponse>() {
			@Override
			protected WsResponse doInBackground(Object... params) {
				// Without a signed-in user there is no number to send it for.
				if (context.getCurrentUser() == null) {
					return null;
				}
				UpdateRegIdRequest request = new UpdateRegIdRequest(context);
				return request.execute(context.getCurrentUser().country_code+context.getCurrentUser().number, context.getCurrentUser().id_device, CalnonixApplication.REG_ID, WsResponse.class);
			}
		}.execute();
	}
	
	/**
	 * Registro local de la aplicación.
	 */
	private AppLog applog;
}
