/*
 * Robolectric tests of the company screen (ClienteInfo) and the opt-in screen (Invitacion), opened
 * by tapping the company's row in Inicio's list or by the intent a notification's tap sends. Each
 * test signs in its own number on a fresh Phone, so it works with its own backend user, whose id
 * `user` is used to read the backend's side. What the screens show is checked three ways: against
 * the backend's pushes, against the local database through the controllers, and through the views.
 * The helpers wait for the progress bar to be gone and the adapter to be set before they read a
 * list, because the loads finish on background requests.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.Chat;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.FullScreenImage;
import com.calnonix.app.Invitacion;
import com.calnonix.backend.BackendStandIn;
import com.calnonix.beans.enums.EnumResponse;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.controllers.LastBellsPushCtrl;
import com.calnonix.db.model.BellsPush;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

/** Jobs 10 (ClienteInfo) and 11 (Invitacion), driven from Inicio or a notification's intent. */
@RunWith(RobolectricTestRunner.class)
public class ClienteInfoTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own backend and activity
	 * stack.
	 */
	private final Phone phone = new Phone();
	/**
	 * Set only by signIn, so serverSubjects and lastId must run after it.
	 */
	private int user;

	@After
	public void stop() {
		// Runs even when a test fails, so the backend is stopped and the screens are closed before
		// the next test.
		phone.stop();
	}

	private void signIn(String number) {
		phone.signIn(number);
		// The backend's id for this number under prefix "34"; later backend lookups are keyed by
		// it.
		user = phone.backend.userId("34", number);
	}

	/** Taps the company's row in Inicio's list once it has loaded, as the user would. */
	private void openFromHome(int idClient) {
		waitForHome(idClient);
		ListView list = phone.current().findViewById(R.id.home_list);
		// waitForHome has made row() non-negative, so the click lands on the company's row and not
		// on position -1.
		list.performItemClick(null, row(list, idClient), 0);
		// Both screens are accepted because an opt-in company ends with Invitacion started over
		// ClienteInfo, and the wait may catch either one on top.
		phone.waitFor("the company's screen", () -> phone.current() instanceof ClienteInfo || phone.current() instanceof Invitacion);
	}

	/** Waits until Inicio's list has loaded with this company. */
	private void waitForHome(int idClient) {
		ListView list = phone.current().findViewById(R.id.home_list);
		// The row alone is not enough: the progress bar must also be gone, so the list is the
		// loaded one and not one still mid-load.
		phone.waitFor("company " + idClient + " in Inicio", () -> row(list, idClient) >= 0
				&& phone.current().findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	private static int row(ListView list, int idClient) {
		// The adapter check sits in the loop condition, so a list with no adapter yet returns -1
		// instead of throwing; with rows for ids [3, 1] and idClient 1 it returns 1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (((com.calnonix.beans.Client) list.getAdapter().getItem(i)).id_client == idClient) {
				return i;
			}
		}
		return -1;
	}

	/** What a notification's tap does inside the app. */
	private ClienteInfo openFromNotification(int idClient) {
		// This is the same extra ClienteInfo reads when it is opened from a notification, so no
		// row in Inicio is needed.
		Intent intent = new Intent(phone.app, ClienteInfo.class).putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, idClient);
		// Request code -1 means Phone returns no result to the screen below when this one
		// finishes.
		return (ClienteInfo) phone.start(intent, -1);
	}

	private ExpandableListView pushList() {
		return phone.current().findViewById(R.id.message_list);
	}

	/** The pushes shown, once the load has ended. */
	private List<BellsPush> shownPushes() {
		ExpandableListView list = pushList();
		// The adapter can be set before the load ends, so the progress bar being gone is what
		// marks the final list.
		phone.waitFor("the pushes", () -> list.getExpandableListAdapter() != null
				&& phone.current().findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Extra looper steps let pending adapter updates land before the groups are read.
		phone.settle();
		List<BellsPush> pushes = new ArrayList<>();
		// Only groups are read; each group is one push, and the detail rows are its children.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			pushes.add((BellsPush) list.getExpandableListAdapter().getGroup(i));
		}
		return pushes;
	}

	private List<String> subjects(List<BellsPush> pushes) {
		List<String> s = new ArrayList<>();
		for (BellsPush p : pushes) {
			s.add(p.subject);
		}
		return s;
	}

	/** The server's pushes of that company (not deleted), newest first. */
	private List<String> serverSubjects(int idClient, String since) {
		List<String> s = new ArrayList<>();
		for (BackendStandIn.Push p : phone.backend.pushes(user, idClient)) {
			// Opt-ins and deleted pushes are skipped. `since` is compared as a string, which
			// orders right for "yyyy-MM-dd HH:mm:ss" values. Inserting at 0 reverses the backend's
			// order: [A, B, C] gives [C, B, A].
			if (!p.optin && !p.deleted && (since == null || p.sent.compareTo(since) >= 0)) {
				s.add(0, p.subject);
			}
		}
		return s;
	}

	/** Taps a push's row (opens or closes it). */
	private void tapPush(int group) {
		ExpandableListView list = pushList();
		// performItemClick takes a flat position, which counts the children of open groups: with
		// group 0 open and one child row, group 1 is flat position 2.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		phone.settle();
	}

	/** A view of the open push (its detail row). */
	private View inOpenPush(int id) {
		// find returns the first shown view in depth order, so with one push open this is that
		// push's detail view.
		View v = find(pushList(), id);
		assertNotNull("open push's view " + id, v);
		return v;
	}

	private static View find(View root, int id) {
		// isShown skips detail rows that are hidden but share the same id, so a closed push's
		// buttons are never picked.
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private void clickText(String text) {
		ArrayList<View> views = new ArrayList<>();
		phone.current().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Fails when the text is on no view or on several, so the click never lands on an
		// arbitrary match.
		assertEquals(text, 1, views.size());
		views.get(0).performClick();
		phone.settle();
	}

	private String text(int id) {
		return ((TextView) phone.current().findViewById(id)).getText().toString();
	}

	private int image(ImageView view) {
		// Robolectric records the resource the drawable was made from, which the tests compare
		// with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	private String str(int id) {
		return phone.app.getString(id);
	}

	/**
	 * Company 1 has 5 pushes, so the over-100 question never comes up and all of them load at
	 * once.
	 */
	@Test
	public void upTo100PushesDownloadStoreAndShowWithTheHeader_thenEachPushAction_thenOnlyNewerOnes() {
		signIn("600111201");
		openFromHome(1);
		List<BellsPush> shown = shownPushes();
		assertEquals(serverSubjects(1, null), subjects(shown));
		// All 5 of the company's pushes are stored locally, not just the ones shown.
		assertEquals(5, new BellsPushCtrl().countByClient(1));
		assertEquals("Café Aurora", text(R.id.name));
		assertEquals("www.cafeaurora.es", text(R.id.website));
		assertEquals("Madrid - España", text(R.id.cityAndCountry));
		assertEquals("Cafetería de especialidad en el centro de Madrid.", text(R.id.about));
		assertEquals(Color.parseColor("#5D4037"), ((TextView) phone.current().findViewById(R.id.name)).getCurrentTextColor());
		assertEquals(Color.parseColor("#EEFFF3E0"), ((ColorDrawable) phone.current().findViewById(R.id.infoPanel).getBackground()).getColor());
		assertTrue(phone.current().findViewById(R.id.btn_chat).isShown());

		// Opening the unread newest push marks it read, here and on the server.
		BellsPush music = shown.get(0);
		assertNull(music.read_confirmed);
		tapPush(0);
		// Waiting on the backend and then for the requests lets the app store the read time after
		// the server's reply.
		phone.waitFor("the read receipt", () -> phone.backend.push(music.id_push).read != null);
		phone.waitForRequests();
		assertNotNull(new BellsPushCtrl().getById(music.id_push).read_confirmed);

		inOpenPush(R.id.btnFavourite).performClick();
		// Each tap on the favourite button flips `important` between 1 and 0 and the backend's
		// like with it.
		phone.waitFor("the like", () -> new BellsPushCtrl().getById(music.id_push).important == 1);
		assertTrue(phone.backend.push(music.id_push).liked);
		inOpenPush(R.id.btnFavourite).performClick();
		phone.waitFor("the unlike", () -> new BellsPushCtrl().getById(music.id_push).important == 0);
		assertFalse(phone.backend.push(music.id_push).liked);

		inOpenPush(R.id.btnChatReply).performClick();
		phone.waitForScreen(Chat.class);
		phone.back();
		phone.waitFor("back on the company", () -> phone.current() instanceof ClienteInfo);
		// Coming back from Chat reloads the list, so this waits for the load before the next
		// button is used.
		shownPushes();
		phone.current().findViewById(R.id.btn_chat).performClick();
		assertEquals(1, phone.waitForScreen(Chat.class).getIntent().getIntExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, 0));
		phone.back();

		// The second push (breakfast) has an image: full screen.
		shown = shownPushes();
		BellsPush breakfast = shown.get(1);
		assertEquals("Desayuno 2x1", breakfast.subject);
		tapPush(1);
		inOpenPush(R.id.pushImage).performClick();
		FullScreenImage full = phone.waitForScreen(FullScreenImage.class);
		assertEquals(breakfast.image, full.getIntent().getStringExtra("image"));
		phone.back();

		// Report with the second reason.
		shown = shownPushes();
		tapPush(1);
		inOpenPush(R.id.btnBlocked).performClick();
		ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		assertEquals(3, reasons.getCount());
		// Taps the second of the 3 reasons, at index 1; the server records it as "2".
		reasons.performItemClick(null, 1, 0);
		phone.waitFor("the report", () -> new BellsPushCtrl().getById(breakfast.id_push).blocked == EnumResponse.response.Yes);
		assertEquals("2", phone.backend.push(breakfast.id_push).complaint);

		// Delete the newest, after the confirmation.
		tapPush(0);
		inOpenPush(R.id.btnDelete).performClick();
		// Nothing is deleted until the confirmation's positive button is tapped.
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitFor("the deletion", () -> phone.backend.push(music.id_push).deleted);
		phone.waitForRequests();
		assertEquals(str(R.string.push_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(new BellsPushCtrl().getById(music.id_push));

		// The company sends a push; its notification opens the company: only the new one comes.
		phone.back();
		phone.waitForScreen(CalnonixTabs.class);
		int newer = phone.backend.sendPush(1, user, "Menú de temporada", "Prueba nuestro menú.", null);
		openFromNotification(1);
		shown = shownPushes();
		assertEquals(newer, (int) shown.get(0).id_push);
		// Of the first 5 pushes, the music one is deleted and the breakfast one is reported and
		// hidden, so 3 are left under the new one: 4 in all.
		assertEquals(List.of("Menú de temporada", "Tarjeta de fidelidad", "Horario del puente", "Nueva carta de otoño"), subjects(shown));
		// The company's last-push record now holds the new push, so the next load asks only for
		// pushes after it.
		assertEquals(newer, (int) new LastBellsPushCtrl().getByClient(1).id_push);

		// Its last-push record lost, the newest stored push stands for it: a newer one still comes.
		phone.back();
		phone.waitForScreen(CalnonixTabs.class);
		// Without the record, the newest stored push decides where the next download starts.
		new LastBellsPushCtrl().getByClient(1).delete();
		int newest = phone.backend.sendPush(1, user, "Cata de café", "El jueves a las 18:00.", null);
		openFromNotification(1);
		assertEquals(newest, (int) shownPushes().get(0).id_push);
	}

	@Test
	public void over100_calendarCancelLeaves_sinceADateDownloadsFromThatDay() {
		signIn("600111202");
		openFromHome(2);
		phone.waitFor("the over-100 dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(str(R.string.descargar_mas_100_push), dialogText());
		// The neutral button moves to the calendar, whose negative button then leaves the company
		// for the tabs.
		phone.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		phone.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		phone.waitForScreen(CalnonixTabs.class);

		openFromHome(2);
		// Waiting for dialog_text tells the new question apart from the old dialog.
		phone.waitFor("the over-100 dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null);
		phone.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		CalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_calendar);
		LocalDate day = LocalDate.now().minusDays(5);
		// The user picks a day (the month counts from 0, as CalendarView's).
		CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(
				ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
		picked.onSelectedDayChange(calendar, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		List<BellsPush> shown = shownPushes();
		// LocalDate prints as yyyy-MM-dd, so this gives the same string format as the backend's
		// send times.
		List<String> expected = serverSubjects(2, day + " 00:00:00");
		// The count must lie between 6 and 120, so the date really cut the 121 pushes and still
		// left more than a few to compare.
		assertTrue(expected.size() > 5 && expected.size() < 121);
		assertEquals(expected, subjects(shown));
		assertEquals(expected.size(), new BellsPushCtrl().countByClient(2));
	}

	@Test
	public void over100_all_thenBlockAndUnblock() {
		signIn("600111203");
		openFromHome(2);
		// The positive button downloads all of them.
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		List<BellsPush> shown = shownPushes();
		assertEquals(121, shown.size());
		assertEquals(serverSubjects(2, null), subjects(shown));
		assertEquals(121, new BellsPushCtrl().countByClient(2));
		assertEquals("Deportes Cumbre", text(R.id.name));

		ImageView block = phone.current().findViewById(R.id.btn_bloquear);
		block.performClick();
		assertEquals(phone.app.getString(R.string.bloquear_noti, "Deportes Cumbre"), dialogText());
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitFor("the block", () -> "Blocked".equals(new ClientCtrl().getById(2).status));
		assertEquals("Blocked", phone.backend.matchStatus(user, 2));
		assertEquals(R.drawable.btn_bloquear_selected, image(block));
		// A blocked company's pushes stay stored: the filtered query returns none, while the
		// unfiltered one still returns all 121.
		assertEquals(0, new BellsPushCtrl().getAllByClient(2).size());
		assertEquals(121, new BellsPushCtrl().getAllNoFiltersByClient(2).size());

		// Unblock from an open push's block button.
		tapPush(0);
		inOpenPush(R.id.btnBlocked).performClick();
		phone.waitFor("the unblock", () -> "Available".equals(phone.backend.matchStatus(user, 2)));
		phone.waitForRequests();
		assertEquals("Available", new ClientCtrl().getById(2).status);
		assertEquals(R.drawable.btn_bloquear_unselected, image(block));

		// Block again; a blocked company shows no pushes, from Inicio's inactive senders.
		block.performClick();
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitFor("the block", () -> "Blocked".equals(phone.backend.matchStatus(user, 2)));
		phone.waitForRequests();
		phone.back();
		phone.waitForScreen(CalnonixTabs.class);
		// Company 1 shows in the default list, so its row marks Inicio as loaded before the
		// inactive segment is picked.
		waitForHome(1);
		// The blocked company is listed only among the inactive senders.
		phone.current().findViewById(R.id.segment_inactive).performClick();
		openFromHome(2);
		assertEquals(0, shownPushes().size());
		assertEquals("Deportes Cumbre", text(R.id.name));
		block = phone.current().findViewById(R.id.btn_bloquear);
		assertEquals(R.drawable.btn_bloquear_selected, image(block));
		block.performClick();
		phone.waitFor("the unblock", () -> "Available".equals(phone.backend.matchStatus(user, 2)));
		phone.waitForRequests();
		assertEquals("Available", new ClientCtrl().getById(2).status);
		assertEquals(R.drawable.btn_bloquear_unselected, image(block));
	}

	@Test
	public void over100_fromTheLastPushId_thenOnlyNewOnes() {
		signIn("600111204");
		openFromHome(2);
		// The negative button starts from the last push id, so nothing old is downloaded.
		phone.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, shownPushes().size());
		int last = lastId(2);
		assertEquals(last, (int) new LastBellsPushCtrl().getByClient(2).id_push);
		// The backend records that id as the first push for the app.
		phone.waitFor("the first app push", () -> Integer.valueOf(last).equals(phone.backend.match(user, 2).firstAppPush));
		phone.waitForRequests();
		// The company sends a push; Inicio shows its newer last push id when the user comes back.
		int newer = phone.backend.sendPush(2, user, "Nueva tienda", "Abrimos en Girona.", null);
		phone.back();
		phone.waitForScreen(CalnonixTabs.class);
		openFromHome(2);
		// Only the push sent after that id is downloaded.
		assertEquals(List.of("Nueva tienda"), subjects(shownPushes()));
		assertEquals(newer, (int) new LastBellsPushCtrl().getByClient(2).id_push);
	}

	@Test
	public void over100_fromTheLastPushIdOfACompanyNotStored_thenItsChat() {
		signIn("600111208");
		// Waiting for Inicio makes sure company 2 is stored before it is deleted.
		waitForHome(2);
		// Deleting the company locally makes ClienteInfo open one that is not in the database.
		new ClientCtrl().delete(new ClientCtrl().getById(2));
		openFromNotification(2);
		phone.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, shownPushes().size());
		assertEquals(lastId(2), (int) new LastBellsPushCtrl().getByClient(2).id_push);
		phone.current().findViewById(R.id.btn_chat).performClick();
		phone.waitForScreen(Chat.class);
		phone.waitForRequests();
		assertTrue(phone.current() instanceof Chat);
	}

	private int lastId(int idClient) {
		// Counts every backend push of the company, opt-ins and deleted ones too; gives 0 when
		// there are none.
		int last = 0;
		for (BackendStandIn.Push p : phone.backend.pushes(user, idClient)) {
			last = Math.max(last, p.idPush);
		}
		return last;
	}

	@Test
	public void optInShowsWithItsReadReceipt_backCancelsAndClosesTheCompany() {
		signIn("600111205");
		openFromHome(4);
		Invitacion optin = phone.waitForScreen(Invitacion.class);
		Activity company = null;
		// ClienteInfo sits stopped under Invitacion; the loop keeps the last ClienteInfo found
		// among the stopped activities.
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.STOPPED)) {
			company = a instanceof ClienteInfo ? a : company;
		}
		assertNotNull(company);
		int idOptin = phone.backend.match(user, 4).idOptin;
		assertEquals("¿Quieres recibir nuestras novedades?", text(R.id.optinTitle));
		assertTrue(text(R.id.optinText).startsWith("Te avisaremos de presentaciones"));
		assertEquals(str(R.string.pendiente_respuesta), text(R.id.status));
		// The time's text is the failure message, so a mismatch prints what was shown.
		assertTrue(text(R.id.time), text(R.id.time).contains("20"));
		phone.waitFor("the read receipt", () -> phone.backend.push(idOptin).read != null);
		phone.waitForRequests();

		ArrayList<View> back = new ArrayList<>();
		// The back control is found by its content description, not by its text.
		optin.getWindow().getDecorView().findViewsWithText(back, str(R.string.atras), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		back.get(0).performClick();
		phone.settle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(optin).getResultCode());
		assertTrue(optin.isFinishing());
		// Cancelling the opt-in also finishes the company screen under it, while the backend
		// status stays Waiting.
		assertTrue(company.isFinishing());
		assertEquals("Waiting", phone.backend.matchStatus(user, 4));
	}

	@Test
	public void optInRefusalKeepsTheScreen_acceptLoadsTheCompanyWithTheEmptyText() {
		signIn("600111206");
		openFromHome(4);
		phone.waitForScreen(Invitacion.class);
		// The server refuses: an unknown accion gets an error reply.
		String webPath = CalnonixApplication.webPath;
		// Pointing at the "closed/" path makes the next request get the error reply.
		CalnonixApplication.webPath = webPath + "closed/";
		clickText(str(R.string.aceptar));
		phone.waitFor("the refusal", () -> ShadowDialog.getLatestDialog().isShowing()
				&& str(R.string.imposible_realizar).equals(dialogText()));
		assertTrue(phone.current() instanceof Invitacion);
		// The path is restored before the retry, so the second accept reaches the backend and so
		// do the requests made while the test ends.
		CalnonixApplication.webPath = webPath;
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		clickText(str(R.string.aceptar));
		phone.waitForScreen(ClienteInfo.class);
		assertEquals("Available", phone.backend.matchStatus(user, 4));
		// Once the company is accepted it has no pushes to list, so the empty view shows.
		phone.waitFor("the empty text", () -> phone.current().findViewById(R.id.empty).isShown());
		assertEquals("Librería Papiro", text(R.id.name));
	}

	@Test
	public void optInBlockAsksThenCancels() {
		signIn("600111207");
		openFromHome(4);
		phone.waitForScreen(Invitacion.class);
		clickText(str(R.string.bloquear));
		assertEquals(phone.app.getString(R.string.bloquear_noti, "Librería Papiro"), dialogText());
		// Confirming the block leaves the opt-in and sends the user back to the tabs.
		phone.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		phone.waitForScreen(CalnonixTabs.class);
		assertEquals("Blocked", phone.backend.matchStatus(user, 4));
	}
}
