/*
 * Tests the app's start path, the two-step phone registration and the tab host, on a fresh `Phone`
 * built before each test and stopped after it. Each test drives views directly, such as clicks,
 * text and touch events. It advances the phone's clock with `run`, `settle` and `quiet`, and polls
 * with `waitFor`. Outcomes are checked on both sides: the backend's user, token and registration
 * id, and the app's stored user, session token and last APPLOG row. Dialogs are read through
 * `ShadowDialog` and the app's own text view. Tabs are checked by the tab host's index and by the
 * fragment visible in each container. `closeAll` simulates leaving the app between phases.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnonix.app.Bienvenida;
import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.CalnonixTabsFragment;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.Configuracion;
import com.calnonix.app.Empresas;
import com.calnonix.app.Favoritos;
import com.calnonix.app.Home;
import com.calnonix.app.MovilRegistro;
import com.calnonix.app.Perfil;
import com.calnonix.app.Splash;
import com.calnonix.app.Timeline;
import com.calnonix.beans.AppLog;
import com.calnonix.beans.User;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.CalnonixData;
import com.calnonix.ws.request.LoginRequest;
import com.calnonix.ws.response.LoginResponse;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: the start (Splash), the phone and code steps of MovilRegistro, the tab host. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRegistrationTest {

	private static final String NUMBER = "600111222";
	private Phone phone;
	/**
	 * Cast to the app's own class to reach its stored user and session token.
	 */
	private CalnonixApplication app;

	@Before
	public void start() {
		phone = new Phone();
		app = (CalnonixApplication) phone.app;
	}

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void newPhoneRegistersThroughPhoneAndCodeSteps() {
		// Back while the logo blinks leaves the app: nothing opens afterwards.
		phone.launch();
		phone.back();
		// Seven seconds of phone time covers the splash; after back, nothing must open in that
		// time.
		phone.run(Duration.ofSeconds(7));
		assertNull(phone.current());

		Splash splash = (Splash) phone.launch();
		ImageView logo = splash.findViewById(R.id.logo_splash);
		assertTrue(logo.isShown());
		// `drawable` compares the resource id the image was built from; the blink is seen when it
		// switches to `logo_off`.
		phone.waitFor("the logo blinks", () -> drawable(logo) == R.drawable.logo_off);
		MovilRegistro registro = phone.waitForScreen(MovilRegistro.class);
		EditText prefix = registro.findViewById(R.id.prefijo);
		EditText number = registro.findViewById(R.id.movil);
		View ok = registro.findViewById(R.id.btn_ok);
		assertEquals("34", prefix.getText().toString());

		// Empty prefix, then empty number: their messages, nothing sent.
		prefix.setText("");
		number.setText(NUMBER);
		ok.performClick();
		assertEquals(registro.getString(R.string.introducirpref), dialogText());
		prefix.setText("34");
		number.setText("");
		ok.performClick();
		assertEquals(registro.getString(R.string.introduce_movil), dialogText());
		phone.settle();
		assertNull(phone.backend.userId("34", NUMBER));

		// An error: code and description; 4017: smsmax.
		prefix.setText("+");
		number.setText(NUMBER);
		ok.performClick();
		waitForDialog("4001 : El prefijo y el teléfono deben ser números.");
		prefix.setText("34");
		// Allowing zero SMS codes makes the backend refuse with 4017, which the app shows as its
		// `smsmax` text.
		phone.backend.setMaxSmsCodes(0);
		ok.performClick();
		waitForDialog(registro.getString(R.string.smsmax));
		assertFalse(registro.findViewById(R.id.sms).isShown());

		// A good number: the code step with its mm:ss countdown.
		phone.backend.setMaxSmsCodes(3);
		ok.performClick();
		TextView time = registro.findViewById(R.id.textTime);
		phone.waitFor("the code step", () -> registro.findViewById(R.id.sms).isShown() && time.isShown());
		assertFalse(registro.findViewById(R.id.layout_movil).isShown());
		// The countdown reads mm:ss; for example, 02:55 gives 175, and after 10 s it should read
		// 165, within 1 s.
		int left = secondsLeft(time);
		phone.run(Duration.ofSeconds(10));
		assertEquals(left - 10, secondsLeft(time), 1);

		// Back asks; confirmed, the phone step with the countdown stopped.
		phone.back();
		assertEquals(registro.getString(R.string.registro_salir_text), dialogText());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(registro.findViewById(R.id.layout_movil).isShown());
		assertFalse(registro.findViewById(R.id.sms).isShown());
		// Text frozen over 3 more seconds shows that the countdown stopped on leaving the code
		// step.
		String stopped = time.getText().toString();
		phone.run(Duration.ofSeconds(3));
		assertEquals(stopped, time.getText().toString());

		// Sent again: empty code, then a wrong one, are refused.
		ok.performClick();
		EditText code = registro.findViewById(R.id.sms);
		phone.waitFor("the code step", () -> code.isShown());
		ok.performClick();
		assertEquals(registro.getString(R.string.introducircodigo), dialogText());
		String right = phone.backend.lastSmsCode("34", NUMBER);
		// Picks a code that differs from the right one: 999998 if the right code is 999999, else
		// 999999.
		code.setText(right.equals("999999") ? "999998" : "999999");
		ok.performClick();
		waitForDialog("El código introducido no es correcto.");
		assertTrue(code.isShown());
		// No APPLOG row exists until a code is accepted.
		assertNull(CalnonixData.getLastLog(app));

		// At the countdown's end, the call texts.
		phone.run(Duration.ofSeconds(181));
		assertEquals(registro.getString(R.string.llamandote), time.getText().toString());
		assertEquals(registro.getString(R.string.llamada_pin),
				((TextView) registro.findViewById(R.id.introduceCodigo)).getText().toString());

		// The right code: user, token and APPLOG row stored, the dialog, Bienvenida, the tabs.
		code.setText(right);
		ok.performClick();
		waitForDialog(registro.getString(R.string.sutelefonohasido));
		int idUser = phone.backend.userId("34", NUMBER);
		String token = phone.backend.user(idUser).token;
		assertEquals(NUMBER, app.getCurrentUser().number);
		assertEquals(token, app.getSessionToken());
		AppLog log = CalnonixData.getLastLog(app);
		// The row stores the prefix and number joined, for example "34600111222", with the phone's
		// Android id.
		assertEquals("34" + NUMBER, log.device_number);
		assertEquals(Phone.ANDROID_ID, log.device_id);
		assertEquals(token, log.session_token);
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(phone.current() instanceof Bienvenida);
		// `Bienvenida` stays for at least 1.2 s before the tabs open.
		phone.run(Duration.ofMillis(1200));
		assertTrue(phone.current() instanceof Bienvenida);
		phone.waitForScreen(CalnonixTabs.class);
	}

	@Test
	public void theCodeStepComesBackAfterLeavingTheApp() {
		phone.launch();
		MovilRegistro registro = phone.waitForScreen(MovilRegistro.class);
		((EditText) registro.findViewById(R.id.movil)).setText(NUMBER);
		registro.findViewById(R.id.btn_ok).performClick();
		phone.waitFor("the code step", () -> registro.findViewById(R.id.sms).isShown());
		closeAll();
		// The countdown ended with its screen.
		TextView time = registro.findViewById(R.id.textTime);
		// With its screen finished, the countdown no longer updates, so the call text never
		// appears.
		phone.run(Duration.ofSeconds(181));
		assertNotEquals(registro.getString(R.string.llamandote), time.getText().toString());

		phone.launch();
		// A new launch returns straight to the code step, and the last SMS code still works there.
		MovilRegistro again = phone.waitForScreen(MovilRegistro.class);
		EditText code = again.findViewById(R.id.sms);
		assertTrue(code.isShown());
		code.setText(phone.backend.lastSmsCode("34", NUMBER));
		again.findViewById(R.id.btn_ok).performClick();
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitForScreen(CalnonixTabs.class);
		assertEquals("34" + NUMBER, CalnonixData.getLastLog(app).device_number);
	}

	@Test
	public void startLogsInFromTheStoredRowOrShowsTheUpdateDialogOrRegistration() {
		phone.signIn(NUMBER);
		closeAll();
		int idUser = app.getCurrentUser().id_user;
		// The old token is kept to show that the login below issues a new one.
		String oldToken = app.getSessionToken();

		// Opened from a notification: logs in, stores the new token, opens the tabs and the client.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The id is put under the literal key "idCliente", and `ClienteInfo` is checked through
		// the constant.
		intent.putExtra("idCliente", 1);
		intent.putExtra(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE, "b");
		phone.start(intent, -1);
		ClienteInfo info = phone.waitForScreen(ClienteInfo.class);
		assertEquals(1, info.getIntent().getIntExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, -1));
		assertEquals("b", info.getIntent().getStringExtra(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE));
		String token = phone.backend.user(idUser).token;
		assertNotEquals(oldToken, token);
		assertEquals(token, app.getCurrentUser().token);
		assertEquals(token, app.getSessionToken());
		assertEquals(token, CalnonixData.getLastLog(app).session_token);
		closeAll();

		// An app version below the server's minimum: the update dialog.
		phone.backend.setMinAppVersion("2.0");
		phone.launch();
		waitForDialog(app.getString(R.string.version_text));
		assertTrue(phone.current() instanceof Splash);
		closeAll();

		// A refused login (the stored token is stale): registration.
		phone.backend.setMinAppVersion("1.0");
		AppLog log = CalnonixData.getLastLog(app);
		// A login run outside the app with the stored row makes the backend issue a newer token,
		// so the row's token goes stale and the launch's login is refused.
		new LoginRequest(app).execute(log.device_number, log.device_id, log.session_token, LoginResponse.class);
		phone.launch();
		phone.waitForScreen(MovilRegistro.class);
	}

	@Test
	public void tabHostShowsTabsRegistersWithGcmAndWalksBack() {
		CalnonixTabs tabs = phone.signIn(NUMBER);
		int idUser = app.getCurrentUser().id_user;
		TabHost host = ((CalnonixTabsFragment) fragment(tabs, R.id.tabs_fragment)).getTabHost();
		// The arrays are parallel, with each index being a tab's position in the host.
		String[] labels = { "Inicio", "Timeline", "Favoritos", "Empresas", "Config" };
		int[] icons = { R.drawable.selector_tab_inicio, R.drawable.selector_tab_timeline, R.drawable.selector_tab_favoritos,
				R.drawable.selector_tab_empresas, R.drawable.selector_tab_config };
		int[] containers = { R.id.tab_inicio, R.id.tab_timeline, R.id.tab_favoritos, R.id.tab_empresas, R.id.tab_config };
		Class<?>[] screens = { Home.class, Timeline.class, Favoritos.class, Empresas.class, Configuracion.class };
		assertEquals(5, host.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			View tab = host.getTabWidget().getChildTabViewAt(i);
			assertEquals(labels[i], ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
			assertEquals(icons[i], drawable(tab.findViewById(R.id.tabsImage)));
		}
		assertEquals(0, host.getCurrentTab());
		assertTrue(fragment(tabs, R.id.tab_inicio) instanceof Home);

		// GCM registration reaches the server.
		phone.waitFor("the registration id", () -> phone.backend.user(idUser).regId != null);
		assertEquals(CalnonixApplication.REG_ID, phone.backend.user(idUser).regId);

		// Each tab tap loads its fragment.
		quiet();
		// Starts at 1 because tab 0 is already current.
		for (int i = 1; i < 5; i++) {
			tap(host, i);
			assertEquals(i, host.getCurrentTab());
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(fragment(tabs, containers[i])));
		}

		// Back walks the history: from Empresas to Config, where it stays; the tab left loads again.
		tap(host, 3);
		phone.back();
		assertEquals(4, host.getCurrentTab());
		assertTrue(fragment(tabs, R.id.tab_config) instanceof Configuracion);
		phone.back();
		assertEquals(4, host.getCurrentTab());
		tap(host, 3);
		assertTrue(fragment(tabs, R.id.tab_empresas) instanceof Empresas);
		// From the profile to Empresas: back shows the profile, then Config.
		tap(host, 4);
		tabs.findViewById(R.id.profile).performClick();
		quiet();
		tap(host, 3);
		phone.back();
		quiet();
		assertTrue(fragment(tabs, R.id.tab_config) instanceof Perfil);
		phone.back();
		quiet();
		assertTrue(fragment(tabs, R.id.tab_config) instanceof Configuracion);
		// On Inicio it stays too.
		tap(host, 0);
		phone.back();
		assertEquals(0, host.getCurrentTab());
		assertTrue(fragment(tabs, R.id.tab_inicio) instanceof Home);
		assertTrue(phone.current() == tabs);

		// A stored user without its country code: logs in again from the APPLOG row.
		closeAll();
		User user = app.getCurrentUser();
		// A missing country code makes the tabs log in again from the APPLOG row; the login is
		// seen when the code comes back as "34".
		user.country_code = null;
		app.setUser(user);
		phone.start(new Intent(app, CalnonixTabs.class), -1);
		phone.waitFor("the new login", () -> "34".equals(app.getCurrentUser().country_code));
		String token = phone.backend.user(idUser).token;
		assertEquals(token, app.getSessionToken());
		assertEquals(token, CalnonixData.getLastLog(app).session_token);

		// Without its number, and refused (the stored token is stale): registration.
		closeAll();
		user.number = null;
		app.setUser(user);
		// Replays the login from outside the app so the token just stored goes stale and the tabs'
		// login is refused.
		new LoginRequest(app).execute("34" + NUMBER, Phone.ANDROID_ID, token, LoginResponse.class);
		phone.start(new Intent(app, CalnonixTabs.class), -1);
		phone.waitForScreen(MovilRegistro.class);

		// Without Play services: their dialog.
		closeAll();
		// Removing the Play services package makes the tabs show the platform's dialog for missing
		// services.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		phone.start(new Intent(app, CalnonixTabs.class), -1);
		assertTrue(dialogText().contains("servicios de Google Play"));
	}

	private void tap(TabHost host, int index) {
		View tab = host.getTabWidget().getChildTabViewAt(index);
		long now = SystemClock.uptimeMillis();
		// A down and an up at (1, 1), 50 ms apart, make the tab register a tap; `quiet` then lets
		// its fragment load.
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		quiet();
	}

	/** The fragment shown in that container, or null. */
	private static Fragment fragment(CalnonixTabs tabs, int container) {
		Fragment fragment = tabs.getSupportFragmentManager().findFragmentById(container);
		// A fragment that exists but is detached or hidden counts as absent, so only the visible
		// one is returned.
		return fragment != null && fragment.isAdded() && fragment.getView().isShown() ? fragment : null;
	}

	/** Finishes every screen, as leaving the app with back would. */
	private void closeAll() {
		// Finishing one screen can reveal another, so it loops until none is left.
		while (phone.current() != null) {
			quiet();
			phone.current().finish();
			phone.settle();
		}
	}

	/** Waits until the screen on top has loaded: no request running, a second of the phone's time. */
	private void quiet() {
		phone.waitForRequests();
		phone.run(Duration.ofSeconds(1));
	}

	private static int drawable(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static int secondsLeft(TextView time) {
		// Takes the trailing " mm:ss", so " 01:05" gives 65; it fails if the text does not end
		// that way.
		Matcher m = Pattern.compile(" (\\d{2}):(\\d{2})$").matcher(time.getText());
		assertTrue(time.getText().toString(), m.find());
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	private void waitForDialog(String text) {
		phone.waitFor("a dialog saying " + text, () -> text.equals(dialogText()));
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown or the latest one is closed.
		return dialog != null && dialog.isShowing() ? dialogText(dialog) : null;
	}

	private static String dialogText(Dialog dialog) {
		// The app's own dialogs use `dialog_text`; the platform's `AlertDialog` shows its message
		// in `android.R.id.message`.
		View text = dialog.findViewById(R.id.dialog_text);
		if (text == null) {
			text = dialog.findViewById(android.R.id.message);
		}
		return ((TextView) text).getText().toString();
	}
}
