/*
 * Drives the signed-in tab screen the way a user would: it taps tab indicators, rows, segments and
 * dialog buttons, then waits through phone.waitFor until the views, the phone's BellsPush rows or
 * the backend reach the expected state. signIn sets the shared phone, tabs and user that every
 * helper reads. Tab contents fill asynchronously, so after each tab or segment change a test calls
 * loaded before reading that fragment's views. stop tears the phone down after each test.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.CalnonixTabsFragment;
import com.calnonix.app.Chat;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.FullScreenImage;
import com.calnonix.app.Home;
import com.calnonix.app.InvitacionEmpresa;
import com.calnonix.app.MovilRegistro;
import com.calnonix.app.Timeline;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.model.BellsPush;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.CreateMatchRequest;
import com.calnonix.ws.request.SetMatchAcceptedRequest;
import com.calnonix.ws.request.UpdateUserRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 to 9: the Inicio, Timeline, Favoritos, Empresas and Config tabs, signed in on the phone.
 * Robolectric's own TabHost shadow puts the tab indicators outside the TabWidget, where the app's
 * touch listeners never get set: the two shadows below give the framework's TabHost back.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * With country code "34" this identifies the signed-in user on the backend (see signIn).
	 */
	private static final String NUMBER = "600111222";
	/**
	 * Fragment container ids in indicator order: tab(i) taps indicator i and loaded(i) reads
	 * TABS[i], so the two orders must match.
	 */
	private static final int[] TABS = {R.id.tab_inicio, R.id.tab_timeline, R.id.tab_favoritos, R.id.tab_empresas, R.id.tab_config};

	/**
	 * Created by signIn, or earlier by a test such as paging that must seed the backend before
	 * signing in.
	 */
	private Phone phone;
	private CalnonixTabs tabs;
	/**
	 * Backend id of the signed-in user, used to send pushes to it and to read its data back.
	 */
	private int user;

	@After
	public void stop() {
		// Only a phone that was actually created is stopped.
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void inicio() {
		signIn();
		ListView list = loaded(0).findViewById(R.id.home_list);
		// Visible rows joined by '|'. The first row's leading count goes 2, 3, 4 as the two pushes
		// below arrive.
		assertEquals("2 Chat Café Aurora|1 Deportes Cumbre|1 Librería Papiro", rows(list));

		// A push arrives: the GCM broadcast reloads the active list.
		phone.backend.sendPush(1, user, "Concierto", "Jazz el viernes", null);
		// Sending the push does not by itself change the list; this broadcast is what the reload
		// below waits on.
		LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent(Home.INTENT_ACTION_RECEIVED_FROM_GCM));
		phone.waitFor("the reload", () -> rows(list).startsWith("3 Chat Café Aurora|"));

		// Pull to refresh reloads too.
		phone.backend.sendPush(1, user, "Concierto", "Jazz el sábado", null);
		// A second push, then a swipe gesture instead of a broadcast, so the count must reach 4.
		pullToRefresh(tabs.findViewById(R.id.swipe_inicio));
		phone.waitFor("the refresh", () -> rows(list).startsWith("4 Chat Café Aurora|"));

		// A tap opens that company.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ClienteInfo info = phone.waitForScreen(ClienteInfo.class);
		// Row 0 is company 1, the sender of the pushes above.
		assertEquals(1, info.getIntent().getIntExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, 0));
		// The chat button showing is taken as the company screen having finished loading.
		phone.waitFor("the company's pushes", () -> info.findViewById(R.id.btn_chat).isShown());
		phone.back();
		loaded(0);

		// Switching segment reloads the list, so loaded is called again before reading rows.
		tabs.findViewById(R.id.segment_inactive).performClick();
		loaded(0);
		assertEquals("Seguros Faro", rows(list));

		// Unblocked elsewhere: the inactive list is empty.
		new SetMatchAcceptedRequest((CalnonixApplication) phone.app).execute("3", WsResponse.class);
		tabs.findViewById(R.id.segment_active).performClick();
		loaded(0);
		tabs.findViewById(R.id.segment_inactive).performClick();
		View home = loaded(0);
		assertEquals("", rows(list));
		assertTrue(home.findViewById(R.id.empty).isShown());
	}

	@Test
	public void paging() {
		phone = new Phone();
		// Empresas already shows one company, so the 22 added here make 23, one more page past the
		// first 20.
		for (int i = 1; i <= 22; i++) {
			phone.backend.addCompany(String.format("Empresa %02d", i), "34", true);
		}
		signIn();
		loaded(0);
		tab(3);
		ListView companies = loaded(3).findViewById(R.id.companies_list);
		assertEquals(20, companies.getCount());
		// Selecting the last row makes the list load the next page; 23 is 22 added plus the one
		// already there.
		scrollToEnd(companies, 23);
		loaded(3);
		assertEquals("Empresa 22", ((TextView) companies.getChildAt(companies.getChildCount() - 1).findViewById(R.id.name)).getText());

		// 22 new matches; Inicio already lists 3 senders, so its total becomes 25.
		for (int id = 7; id <= 28; id++) {
			new CreateMatchRequest((CalnonixApplication) phone.app).execute(String.valueOf(id), WsResponse.class);
		}
		tab(0);
		ListView senders = loaded(0).findViewById(R.id.home_list);
		assertEquals(20, senders.getCount());
		scrollToEnd(senders, 25);
		loaded(0);
	}

	@Test
	public void timeline() {
		signIn();
		// Adds 20 pushes from company 1 to the 5 the timeline already holds: 25, newest first.
		for (int i = 1; i <= 20; i++) {
			phone.backend.sendPush(1, user, "Aviso " + i, "Texto " + i, null);
		}
		loaded(0);
		// The company screen stores its pushes on the phone, which the timeline lists.
		openCompany(0);
		tab(1);
		ExpandableListView list = loaded(1).findViewById(R.id.pendingList);
		assertEquals(20, list.getCount());
		assertEquals("Aviso 20", push(list, 0).subject);
		scrollToEnd(list, 25);
		// Groups 20 to 24 are the pushes that were already there, the oldest at 24.
		assertEquals("Música en directo", push(list, 20).subject);
		assertEquals("Nueva carta de otoño", push(list, 24).subject);

		// Opening an unread push marks it read, here and on the server.
		BellsPush musica = push(list, 20);
		// Push 20 is unread, so opening it should mark it read both locally and on the backend.
		clickGroup(list, 20);
		assertTrue(list.isGroupExpanded(20));
		// The phone speaks Spanish, where "Hace" goes before the time.
		View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(20)) - list.getFirstVisiblePosition());
		// Flat position of group 20 minus the first visible position gives its child index among
		// the views on screen.
		assertEquals("Hace 45 minutos", ((TextView) row.findViewById(R.id.received)).getText().toString());
		// A non-empty read_confirmed on the stored row is the local mark of having been read.
		assertFalse(new BellsPushCtrl().getById(musica.id_push).read_confirmed.isEmpty());
		phone.waitFor("the read receipt", () -> phone.backend.push(musica.id_push).read != null);
		// Lets the read receipt's requests finish before the next tap starts new ones.
		phone.waitForRequests();

		// Opening another closes the first.
		BellsPush desayuno = push(list, 21);
		clickGroup(list, 21);
		// The first group closes after the second opens, so this is waited for rather than
		// asserted at once.
		phone.waitFor("the first to close", () -> !list.isGroupExpanded(20));
		assertTrue(list.isGroupExpanded(21));
		// Child 0 of group 21 is the opened body that holds the heart, delete and image views.
		View open = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(21, 0)) - list.getFirstVisiblePosition());
		ImageView heart = open.findViewById(R.id.btnFavourite);

		heart.performClick();
		phone.waitFor("the like", () -> phone.backend.push(desayuno.id_push).liked);
		// The drawable's source resource is how the heart's selected or unselected state is told
		// apart.
		phone.waitFor("the heart", () -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.btn_fav_selected);
		assertEquals(1, (int) new BellsPushCtrl().getById(desayuno.id_push).important);
		heart.performClick();
		phone.waitFor("the unlike", () -> !phone.backend.push(desayuno.id_push).liked);
		phone.waitFor("the heart", () -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.btn_fav_unselected);
		assertEquals(0, (int) new BellsPushCtrl().getById(desayuno.id_push).important);

		open.findViewById(R.id.pushImage).performClick();
		assertEquals(desayuno.image, phone.waitForScreen(FullScreenImage.class).getIntent().getStringExtra("image"));
		phone.back();
		loaded(1);

		// A push gone from the phone meanwhile is gone from the list once the GCM broadcast reloads it;
		// one received in another date format shows no time.
		new BellsPushCtrl().delete(new BellsPushCtrl().getById(push(list, 0).id_push));
		BellsPush otherFormat = new BellsPushCtrl().getById(push(list, 1).id_push);
		// Swapping the space for 'T' stores the receive time in another format, and the row must
		// then show no time.
		otherFormat.received = otherFormat.received.replace(' ', 'T');
		otherFormat.save();
		LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent(Timeline.INTENT_ACTION_RECEIVED_FROM_GCM));
		phone.waitFor("the reload", () -> "Aviso 19".equals(push(list, 0).subject));
		// Scrolls to the top so that child view 0 is group 0, now the reformatted push.
		list.setSelection(0);
		phone.settle();
		assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.received)).getText().toString());

		int deleted = push(list, 0).id_push;
		clickGroup(list, 0);
		// clickGroup leaves group 0 at the top, so its opened body is child view 1.
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		assertEquals("¿Quieres borrar este mensaje?", dialogText());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitFor("the deletion", () -> phone.backend.push(deleted).deleted);
		phone.waitFor("the row to go", () -> new BellsPushCtrl().getById(deleted) == null);
		// Both the deleted row and the row removed earlier are gone, so "Aviso 18" leads.
		assertEquals("Aviso 18", push(list, 0).subject);
		assertEquals("Mensaje borrado", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoritos() {
		signIn();
		loaded(0);
		tab(2);
		// No company screen has stored pushes yet, so Favoritos is empty.
		assertTrue(loaded(2).findViewById(R.id.empty).isShown());
		tab(0);
		loaded(0);
		// Among the pushes stored here, one is already liked, and Favoritos should list only that
		// one.
		openCompany(0);
		tab(2);
		ExpandableListView list = loaded(2).findViewById(R.id.acceptedList);
		assertEquals(1, list.getCount());
		BellsPush liked = push(list, 0);
		assertEquals("Nueva carta de otoño", liked.subject);
		clickGroup(list, 0);
		// Unliking is waited for on the backend before the list is checked again.
		list.getChildAt(1).findViewById(R.id.btnFavourite).performClick();
		phone.waitFor("the unlike", () -> !phone.backend.push(liked.id_push).liked);
		phone.waitForRequests();
		// Back from its image, no liked push is left to show.
		list.getChildAt(1).findViewById(R.id.pushImage).performClick();
		phone.waitForScreen(FullScreenImage.class);
		phone.back();
		phone.waitForScreen(CalnonixTabs.class);
		assertTrue(loaded(2).findViewById(R.id.empty).isShown());
		// Leaving the tab and coming back checks that a fresh load also finds nothing, not just
		// the screen shown on return.
		tab(1);
		loaded(1);
		tab(2);
		View favoritos = loaded(2);
		assertTrue(favoritos.findViewById(R.id.empty).isShown());
		assertEquals(0, ((ListView) favoritos.findViewById(R.id.acceptedList)).getCount());
	}

	@Test
	public void tabsAndSegmentsLeftWhileTheyLoad() {
		signIn();
		loaded(0);
		// Empresas left while its page loads; Inicio's other segment chosen while its page loads.
		phone.whileRepliesWait(() -> {
			tab(3);
			tab(0);
			tabs.findViewById(R.id.segment_inactive).performClick();
		});
		// Only the last choice counts: the inactive segment's single row shows, not the Empresas
		// page that was left.
		assertEquals("Seguros Faro", rows(loaded(0).findViewById(R.id.home_list)));
		// Inicio left while its page loads.
		phone.whileRepliesWait(() -> {
			tabs.findViewById(R.id.segment_active).performClick();
			tab(3);
		});
		// Here the Empresas page, chosen last, wins over the Inicio page that was still loading.
		assertEquals("Óptica Lince", rows(loaded(3).findViewById(R.id.companies_list)));
	}

	@Test
	public void empresas() {
		signIn();
		loaded(0);
		tab(3);
		ListView list = loaded(3).findViewById(R.id.companies_list);
		assertEquals("Óptica Lince", rows(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		InvitacionEmpresa invitacion = phone.waitForScreen(InvitacionEmpresa.class);
		assertEquals("Óptica Lince", ((TextView) invitacion.findViewById(R.id.companyTitle)).getText().toString());
		assertEquals("Revisión de la vista gratuita y gafas graduadas en el día.", ((TextView) invitacion.findViewById(R.id.companyText)).getText().toString());
		assertTrue(invitacion.findViewById(R.id.companyAvatar).isShown());

		invitacion.findViewById(R.id.btn_chat).performClick();
		// Óptica Lince is company 5, the same id checked by matchStatus below.
		assertEquals(5, phone.waitForScreen(Chat.class).getIntent().getIntExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, 0));
		// The chat screen shows a dialog while it loads, and the test waits for that dialog to
		// close.
		phone.waitFor("the chat", () -> !ShadowDialog.getLatestDialog().isShowing());
		phone.back();
		phone.waitForScreen(InvitacionEmpresa.class);

		invitacion.findViewById(R.id.btn_notifications).performClick();
		assertEquals("¿Quieres recibir las notificaciones de Óptica Lince?", dialogText());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Accepting asks the backend for a match, which it records as "In_process".
		phone.waitFor("the match", () -> "In_process".equals(phone.backend.matchStatus(user, 5)));
		phone.waitFor("the confirmation", () -> dialogText().equals("A partir de ahora recibirás las notificaciones de Óptica Lince."));
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitForScreen(CalnonixTabs.class);
		TextView empty = loaded(3).findViewById(R.id.empty);
		assertTrue(empty.isShown());
		// The only company has been asked for, so none is left to offer.
		assertEquals("No hay empresas disponibles en España.", empty.getText().toString());
	}

	@Test
	public void config() throws IOException {
		signIn();
		loaded(0);
		// Registers another account that holds "pepe" and its email, so the conflicts tried at 381
		// and 384 hit real data.
		otherUser("pepe", "pepe@example.com");
		// Sets the current user's profile on the backend before the Config screen reads it.
		new UpdateUserRequest((CalnonixApplication) phone.app).execute("Ana", "Ruiz", "anita", "ana@example.com", WsResponse.class);
		tab(4);
		loaded(4);
		assertEquals("https://company.example/contact/", browse(R.id.contact));
		assertEquals("https://company.example/help-faq/", browse(R.id.help));
		assertEquals("https://company.example/privacy-policy/", browse(R.id.privacy));
		assertEquals("https://company.example/privacy-and-terms/", browse(R.id.terms));

		tabs.findViewById(R.id.version).performClick();
		phone.settle();
		assertEquals("1.0", ((TextView) tabs.findViewById(R.id.version_name)).getText().toString());
		tabs.findViewById(R.id.version_back).performClick();
		phone.settle();

		// The profile comes from the server; saving goes there and into the app.
		tabs.findViewById(R.id.profile).performClick();
		// The alias field exists only after the profile view is inflated, so it is null-checked
		// before its text is read.
		phone.waitFor("the profile", () -> tabs.findViewById(R.id.alias) != null
				&& ((EditText) tabs.findViewById(R.id.alias)).getText().toString().equals("anita"));
		EditText alias = tabs.findViewById(R.id.alias);
		EditText name = tabs.findViewById(R.id.name);
		EditText email = tabs.findViewById(R.id.email);
		assertEquals("Ruiz", ((EditText) tabs.findViewById(R.id.surname)).getText().toString());
		name.setText("Ana María");
		assertEquals("Tus datos se han guardado correctamente.", save());
		assertEquals("Ana María", phone.backend.user(user).name);
		assertEquals("Ana María", ((CalnonixApplication) phone.app).getCurrentUser().name);
		alias.setText("pepe");
		assertEquals("Ese alias ya lo usa otra persona. Elige otro.", save());
		alias.setText("anita");
		email.setText("pepe@example.com");
		assertEquals("Ese email ya está registrado con otra cuenta.", save());
		// A refused save leaves the backend's email unchanged.
		assertEquals("ana@example.com", phone.backend.user(user).email);
		tabs.findViewById(R.id.btnBack).performClick();
		phone.settle();
		assertTrue(tabs.findViewById(R.id.remove).isShown());

		// The server refuses a stale session; then the account goes.
		CalnonixApplication app = (CalnonixApplication) phone.app;
		String token = app.getSessionToken();
		// A session token the backend rejects, so the first removal attempt must fail and keep the
		// user.
		app.setSessionToken("caducado");
		removeAccount();
		phone.waitFor("the refusal", () -> dialogText().equals(app.getString(R.string.imposible_realizar)));
		assertTrue(phone.backend.user(user) != null);
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After the refusal is acknowledged, every dialog shown so far must be closed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse("a dialog still up: " + dialog, dialog.isShowing());
		}
		// Restores the real token so the second removal goes through and leads back to
		// registration.
		app.setSessionToken(token);
		removeAccount();
		phone.waitForScreen(MovilRegistro.class);
		assertNull(phone.backend.user(user));
	}

	// ------------------------------------------------------------------ helpers

	private void signIn() {
		// Reuses a phone that a test created earlier in order to seed the backend.
		if (phone == null) {
			phone = new Phone();
		}
		tabs = phone.signIn(NUMBER);
		user = phone.backend.userId("34", NUMBER);
	}

	/** Opens the company of that row of Inicio, which stores its pushes on the phone, and comes back. */
	private void openCompany(int row) {
		ListView list = tabs.findViewById(R.id.home_list);
		// The position passed as the id is what performItemClick hands on to the row listener.
		list.performItemClick(list.getChildAt(row), row, row);
		ClienteInfo info = phone.waitForScreen(ClienteInfo.class);
		phone.waitFor("the company's pushes", () -> info.findViewById(R.id.btn_chat).isShown());
		phone.back();
		loaded(0);
	}

	private static BellsPush push(ExpandableListView list, int group) {
		// Each group of these adapters is the stored BellsPush of that row.
		return (BellsPush) list.getExpandableListAdapter().getGroup(group);
	}

	/** Taps a push of the list and waits for it to open. */
	private void clickGroup(ExpandableListView list, int group) {
		// Groups before this one may be expanded, so the group index is turned into a flat list
		// position first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// Brings the group on screen so that getChildAt can reach its view.
		list.setSelection(flat);
		phone.settle();
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		phone.waitFor("push " + group + " to open", () -> list.isGroupExpanded(group));
		// Selecting again after it opens keeps the group at the top, which puts its opened body at
		// the next view index.
		list.setSelection(flat);
		phone.settle();
	}

	/** Taps a row of Config and gives the address of the browser intent it starts. */
	private String browse(int row) {
		tabs.findViewById(row).performClick();
		// Takes the next started intent off the queue, so each row's intent is read once.
		Intent intent = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Saves the profile and gives the message it shows, closing it. */
	private String save() {
		tabs.findViewById(R.id.btnSave).performClick();
		String progress = phone.app.getString(R.string.porfavor);
		// A progress dialog shows first, and the answer is the next dialog text that differs from
		// it.
		phone.waitFor("the answer", () -> !dialogText().equals(progress));
		String text = dialogText();
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		return text;
	}

	private void removeAccount() {
		tabs.findViewById(R.id.remove).performClick();
		assertEquals(phone.app.getString(R.string.borrar_cuenta_text), dialogText());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** Another user, registered on another phone, holding that nickname and email. */
	private void otherUser(String nickname, String email) throws IOException {
		// The same form goes to both calls, and the code check adds the user id and the SMS code
		// the backend recorded.
		String form = "country_code=34&phone=699000111&device_id=otro";
		String id = post("login/phoneRegister", form).get("id_user").getAsString();
		String token = post("login/codeVerification", form + "&id_user=" + id + "&code=" + phone.backend.lastSmsCode("34", "699000111"))
				.get("token").getAsString();
		post("user/saveUser", "nickname=" + nickname + "&email=" + email, "Token", token, "Number", "34699000111", "Device", "otro", "Id-user", id);
	}

	private static JsonObject post(String accion, String form, String... headers) throws IOException {
		// Posts straight to the address the app uses, bypassing the app's own requests.
		HttpURLConnection c = (HttpURLConnection) new URL(CalnonixApplication.webPath + accion).openConnection();
		c.setDoOutput(true);
		// Headers come as name and value pairs, so headers[i] is a name and headers[i + 1] its
		// value.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Each reply is parsed as one JSON object, from which the caller takes fields such as
		// id_user and token.
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Taps a tab's indicator as a finger does. */
	private void tab(int index) {
		CalnonixTabsFragment host = (CalnonixTabsFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tabs_fragment);
		View v = host.getTabHost().getTabWidget().getChildTabViewAt(index);
		// A down and an up 50 ms apart at (1, 1) are dispatched to the indicator itself, so its
		// touch listeners run as they would for a finger.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		phone.settle();
	}

	/** Waits until the tab shows its fragment with its spinner gone, and gives its view. */
	private View loaded(int index) {
		// Ready means the fragment exists, is shown, and has either no progress bar or one that is
		// GONE.
		phone.waitFor("tab " + index, () -> fragmentView(index) != null && fragmentView(index).isShown()
				&& (fragmentView(index).findViewById(R.id.progressBar) == null
						|| fragmentView(index).findViewById(R.id.progressBar).getVisibility() == View.GONE));
		// Lets its colour scheme, set 200 ms after its view is made, run.
		phone.run(Duration.ofMillis(300));
		// Read again after the wait, since the fragment's view can be replaced while loading.
		return fragmentView(index);
	}

	private View fragmentView(int index) {
		// Null until the fragment is added to that container.
		Fragment f = tabs.getSupportFragmentManager().findFragmentById(TABS[index]);
		return f == null ? null : f.getView();
	}

	private void scrollToEnd(ListView list, int total) {
		// Selecting the current last row makes the list fetch the next page; the wait then checks
		// the full count.
		list.setSelection(list.getCount() - 1);
		phone.waitFor(total + " rows", () -> list.getCount() == total);
		// Selects the new last row so that its view exists for the caller.
		list.setSelection(total - 1);
		phone.settle();
	}

	/** Drags the list down past the refresh distance and lets go. */
	private void pullToRefresh(View swipe) {
		long t = SystemClock.uptimeMillis();
		// Goes down at y 10, moves in 20-pixel steps to y 400 with timestamps t+20 to t+400, then
		// comes up at t+500.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		// The spinner's animation calls the refresh listener at its end, when drawn: no drawing here.
		try {
			// onAnimationEnd is called by reflection on each child whose class is named
			// CircleImageView, ending the spinner's animation and so starting the refresh.
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
				View child = ((ViewGroup) swipe).getChildAt(i);
				if (child.getClass().getSimpleName().equals("CircleImageView")) {
					end.invoke(child);
				}
			}
		} catch (ReflectiveOperationException e) {
			// A missing method turns into a test failure, not a skipped refresh.
			throw new AssertionError(e);
		}
		phone.settle();
	}

	/** The visible rows' texts, '|' between rows. */
	private static String rows(AbsListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// trim drops the space texts leaves after the last TextView of a row.
			out.append(i > 0 ? "|" : "").append(texts(list.getChildAt(i)).trim());
		}
		return out.toString();
	}

	private static String texts(View v) {
		// Hidden or gone views add nothing, so rows reads only what is on screen.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// Each TextView adds its text and a space: a row holding "A" and "B" reads "A B ".
			return ((TextView) v).getText() + " ";
		}
		StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static String dialogText() {
		// Reads the text view R.id.dialog_text of the most recently shown dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}
}
