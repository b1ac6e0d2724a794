/*
 * Holds process-wide state for the app: the signed-in user and session token, cached in memory and
 * stored as preferences in "MisPreferencias"; lazily opened SQLite handles; and a static, bounded
 * history of shown screens. savePantalla pushes entries onto that history. getActiveFragment and
 * getActivePlaceHolder read its last entry. goBack uses the last two entries either to reload the
 * previous fragment in the tabs activity or to finish the current activity. onCreate initializes
 * ActiveAndroid and publishes the instance that getInstance returns.
 */
package com.calnonix.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import com.activeandroid.ActiveAndroid;
import com.calnonix.beans.User;
import com.calnonix.db.CalnonixSQLiteHelper;
import com.google.gson.Gson;

import java.util.Vector;
import java.util.concurrent.Callable;

public class CalnonixApplication extends Application {
	
	protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String REG_ID;

	/**
	 * URL base de los servicios web.
	 */
	public static String webPath = "https://203.0.113.10/index.php/";
	
	/**
	 * DB WRITEABLE
	 **/
	public SQLiteDatabase dbWritable = null;
	
	/**
	 * DB READABLE
	 **/
	public SQLiteDatabase dbReadable = null;
	
	private User user;
	
	private String sessionToken;
	
	private int currentFragment;
	
	private static CalnonixApplication Instance;
	
	public Callable<String> refreshInicio;
	
	public String tempImg;
	
	public CalnonixPantalla pantallaToLoad;
	
	public static Vector<CalnonixPantalla> pantallas = new Vector<CalnonixPantalla>();

	/**
	 * Asigna el ID del Fragment actual.
	 * 
	 * @param currentFragment
	 */
	public void setCurrentFragment(int currentFragment) {
		this.currentFragment = currentFragment;
	}

	/**
	 * Retorna el ID del Fragment actual.
	 * 
	 * @return
	 */
	public int getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Retorna el ID del usuario actual.
	 * 
	 * @return
	 */
	public Integer getCurrentUserId() {
		// Dereferences getCurrentUser() directly, so a user must already be stored or set before
		// this is called.
		return this.getCurrentUser().id_user;
	}

	/**
	 * Carga el usuario actual.
	 * 
	 * @return
	 */
	public User getCurrentUser() {
		
		// Reads the stored JSON only while the cache is null, so later writes to the preference
		// that bypass setUser are not seen.
		if (user == null) {
			SharedPreferences prefs = getSharedPreferences("MisPreferencias", 0);

			Gson gson = new Gson();
			user = gson.fromJson(prefs.getString("user", ""), User.class);
		}
		
		return this.user;
	}

	/**
	 * Asigna y guarda el usuario.
	 * 
	 * @param user
	 */
	public void setUser(User user) {
		// A null user is not persisted but still clears the cache, so the next getCurrentUser()
		// reloads the previously stored JSON instead of returning null.
		if (user != null) {
			SharedPreferences prefs = getSharedPreferences("MisPreferencias", 0);
			SharedPreferences.Editor editor = prefs.edit();

			Gson gson = new Gson();
			editor.putString("user", gson.toJson(user));			
			editor.apply();
		}
		
		this.user = user;
	}

	/**
	 * Retorna el Token de la sesión.
	 * 
	 * @return
	 */
	public String getSessionToken() {
		
		// A missing preference yields "", which is non-null, so once cached it is never reread;
		// only setSessionToken(null) forces a reread.
		if (sessionToken == null) {
			sessionToken = getSharedPreferences("MisPreferencias", 0).getString("sessionToken", "");
		}
		
		return this.sessionToken;
	}

	/**
	 * Asigna y guarda el Token de la sesión.
	 * 
	 * @param sessionToken
	 */
	public void setSessionToken(String sessionToken) {

		if (sessionToken != null) {
			SharedPreferences prefs = getSharedPreferences("MisPreferencias", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sessionToken", sessionToken);
			editor.apply();				
		}
		
		this.sessionToken = sessionToken;
	}

	/**
	 * Retorna la base de datos interna en modo escritura.
	 * 
	 * @return
	 */
	public SQLiteDatabase getDbWritable() {
		// Each handle gets its own helper and is opened once, then reused for the life of the
		// process.
		if (dbWritable == null) {
			CalnonixSQLiteHelper sqliteHelper = new CalnonixSQLiteHelper(this);
			this.dbWritable = sqliteHelper.getWritableDatabase();
		}
		
		return this.dbWritable;
	}
	
	/**
	 * Retorna la base de datos interna en modo lectura.
	 * 
	 * @return
	 */
	public SQLiteDatabase getDbReadable() {
		if (dbReadable == null) {
			CalnonixSQLiteHelper sqliteHelper = new CalnonixSQLiteHelper(this);
			this.dbReadable = sqliteHelper.getReadableDatabase();
		}
		
		return this.dbReadable;
	}
	
	public static int getActivePlaceHolder() {
		
		// Unlike getActiveFragment, this has no empty check, so the history must hold at least one
		// screen.
		CalnonixPantalla pantallaActual = pantallas.get(pantallas.size() - 1);
		
		return pantallaActual.placeHolder;
	}
	
	public static Fragment getActiveFragment() {
		
		CalnonixPantalla pantallaActual;
		
		Fragment activeFragment = null;
		
		if (pantallas.size() > 0) {
			pantallaActual = pantallas.get(pantallas.size() - 1);
			activeFragment = pantallaActual.fragment;		
		}
		
		return activeFragment;
	}
	
	public static void savePantalla(Class<? extends Activity> activity, String tabId, int placeHolder, Fragment fragment) {
		
		// A Home fragment resets the history so that Home becomes its only root entry.
		if (fragment.getClass().equals(Home.class)) {
			pantallas.clear();
		}
		
		CalnonixPantalla pantalla;
		
		if (pantallas.size() > 0) {
			pantalla = pantallas.get(pantallas.size() - 1);
		} else {
			pantalla = null;
		}
		
		Class<? extends Fragment> fragmentClass = fragment.getClass();
		
		// Pushes only when the history is empty or the last fragment's class differs, so showing
		// the same fragment class twice in a row adds one entry; a last entry with a null fragment
		// blocks any push.
		if (pantalla == null || ((pantalla.fragment != null) && (!pantalla.fragment.getClass().equals(fragmentClass)))) {
			// Mantiene un historial de pantallas acotado.
			if (pantallas.size() > 5) {
				pantallas.remove(0);
			}
			// The fragment's arguments are kept so goBack can rebuild the previous screen with the
			// same extras.
			pantallas.add(new CalnonixPantalla(activity, tabId, placeHolder, fragment, fragment.getArguments()));
		} 
	}
	
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    
	    View view = activity.getCurrentFocus();
	    if (view != null) {
	    	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);	    	
	    }
	}
	
	/**
	 * Does nothing on Splash, on Home inside CalnonixTabs, or on Timeline, Configuracion or
	 * Favoritos. For example, with history [Home, A, B] all in CalnonixTabs, going back from B
	 * loads a new A and leaves [Home]. If there is no previous entry, or it belongs to another
	 * activity, the current activity is finished and the history is left unchanged.
	 */
	public static void goBack() {
		
		CalnonixPantalla pantallaActual;
				
		if (pantallas.size() > 0) {
			pantallaActual = pantallas.get(pantallas.size() - 1);
		} else {
			pantallaActual = null;
		}
		
		//Ignora si se encuentra en el Splash.
		if ((pantallaActual == null) || (pantallaActual.activityClass.equals(Splash.class))) {
			return;
		}
		
		//Ignora si se encuentra en CalnonixTabs con el Fragment Home.
		if ((pantallaActual.activityClass.equals(CalnonixTabs.class)) && 
			(pantallaActual.fragment.getClass().equals(Home.class))) {
			return;
		}
		
		if ((pantallaActual.fragment.getClass().equals(Timeline.class)) || 
			(pantallaActual.fragment.getClass().equals(Configuracion.class)) || 
			(pantallaActual.fragment.getClass().equals(Favoritos.class))) {
			return;
		}
		
		int indexActual = pantallas.size() - 1;
		CalnonixPantalla pantallaAnterior = indexActual > 0 ? pantallas.get(indexActual - 1) : null;
		
		if (pantallaAnterior != null) {
			// When both entries share a non-tabs activity, nothing happens and the history is
			// kept.
			if (pantallaActual.activityClass.equals(pantallaAnterior.activityClass)) {
				if (pantallaActual.activityClass.equals(CalnonixTabs.class)) {
					CalnonixTabs tabsActivity = ((CalnonixTabs)pantallaAnterior.getActivity());
					tabsActivity.loadFragment(pantallaAnterior.tabId, pantallaAnterior.placeHolder, pantallaAnterior.fragment.getClass(), pantallaAnterior.extras);
					// The screen left and the one shown again leave the history: the new instance of the
					// one shown is recorded again when it resumes.
					pantallas.remove(indexActual);
					// The later index is removed first so that indexActual - 1 still points at the
					// previous entry.
					pantallas.remove(indexActual - 1);
					TabWidget tabWidget = (TabWidget) tabsActivity.findViewById(android.R.id.tabs);
					tabWidget.setVisibility(View.VISIBLE);
				}
			} else {
				pantallaActual.getActivity().finish();
			}
		} else {
			pantallaActual.getActivity().finish();
		}
		
		System.out.println("BACK");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		
		// getInstance() returns null until this has run.
		Instance = this;
	}

	public static CalnonixApplication getInstance() {
		return Instance;
	}
}
