/*
 * Tests what the app does when a push or chat message arrives, driving a simulated phone through
 * `Phone` and its backend. Each test signs in and asks the backend to queue a message for the
 * user. It takes the newest queued GCM payload with `lastGcm` and hands it to `phone.gcm`. It then
 * polls with `phone.waitFor` for the posted notification, the badge, a swapped list adapter and
 * the backend's delivery timestamp. Notifications are read through Robolectric's shadow of the
 * phone's `NotificationManager`. The badge is the count carried by the latest `BADGE_COUNT_UPDATE`
 * broadcast.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.CalnonixTabsFragment;
import com.calnonix.app.Chat;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.Splash;
import com.calnonix.db.model.BellsPush;
import com.calnonix.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: a GCM message from the backend stand-in's queue, broadcast to the app as Play services
 * does and handed on by the manifest's receiver to GCMIntentService: the visible tab's reload, the
 * notification keyed by client id, the launcher badge, the delivery report, and the notification's
 * tap.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/**
	 * Both tests sign in with this number; the backend looks the user up by prefix "34" plus this
	 * number.
	 */
	private static final String NUMBER = "600111222";

	/**
	 * JUnit builds a new instance for each test, so every test gets its own `Phone`, and the
	 * manager below comes from that phone's app.
	 */
	private final Phone phone = new Phone();
	private final NotificationManager notifications =
			(NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void pushOnInicioPostsNotificationAndTapOpensTheClient() {
		CalnonixTabs tabs = phone.signIn(NUMBER);
		int user = phone.backend.userId("34", NUMBER);
		ListView home = tabs.findViewById(R.id.home_list);
		// The adapter is kept so that a reload shows up as a different adapter object, compared by
		// identity below.
		phone.waitFor("Inicio's list", () -> home.getAdapter() != null);
		Object before = home.getAdapter();

		// The first argument comes back as the notification id and as the `idCliente` the tap
		// opens (1 here, 2 below); the returned id is used for the delivery check and the client's
		// list.
		int idPush = phone.backend.sendPush(1, user, "Música en directo", "Jazz el viernes", null);
		// `lastGcm` takes the newest queued payload, so it must follow the matching send.
		phone.gcm(lastGcm(user));
		Notification n = waitForNotification(1, "Música en directo");
		assertEquals("Café Aurora", n.extras.getString(Notification.EXTRA_TITLE));
		// One unread push gives badge 1; the second push below raises it to 2.
		assertEquals(1, lastBadge());
		phone.waitFor("Inicio's reload", () -> home.getAdapter() != null && home.getAdapter() != before);
		phone.waitFor("the delivery report", () -> phone.backend.push(idPush).delivered != null);

		// A second company's push keeps its own notification, and each opens its own client.
		phone.backend.sendPush(2, user, "Rebajas", "Esquís al 50 %", null);
		phone.gcm(lastGcm(user));
		waitForNotification(2, "Rebajas");
		assertEquals(2, lastBadge());
		// The first notification is tapped while the second is still posted, to show the two are
		// kept apart.
		Activity screen = tap(n);
		assertTrue(screen instanceof ClienteInfo);
		assertEquals(1, screen.getIntent().getIntExtra("idCliente", -1));
		assertNull("opening the client clears its notification", shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));

		// Reading the new push lowers the badge.
		ExpandableListView list = screen.findViewById(R.id.message_list);
		// `groupOf` stays -1 until the client's list has loaded and shows this push unread, so
		// polling covers the asynchronous load.
		phone.waitFor("the client's pushes", () -> groupOf(list, idPush) >= 0);
		// Clicking the group reads the push, so the badge goes from 2 to 1.
		list.performItemClick(null, groupOf(list, idPush), 0);
		phone.waitFor("the badge lowered", () -> lastBadge() == 1);

		// On Timeline: locked, nothing reloads; unlocked, it reloads. The notification comes either way.
		phone.back();
		phone.waitFor("Inicio reloaded", () -> home.getAdapter() != null);
		CalnonixTabsFragment bar = (CalnonixTabsFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tabs_fragment);
		bar.getTabHost().setCurrentTab(1);
		bar.loadTab(R.id.tab_timeline);
		phone.settle();
		ExpandableListView timeline = tabs.findViewById(R.id.pendingList);
		phone.waitFor("Timeline's list", () -> timeline.getExpandableListAdapter() != null);
		// Kept to prove by identity that a locked phone leaves the Timeline list alone.
		Object shown = timeline.getExpandableListAdapter();
		KeyguardManager keyguard = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode makes the keyguard report the phone as locked.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		phone.backend.sendPush(2, user, "Botas", "Nuevas botas", null);
		phone.gcm(lastGcm(user));
		waitForNotification(2, "Botas");
		// Settling first lets any reload run, so `assertSame` proves none happened, which polling
		// alone cannot show.
		phone.settle();
		assertSame(shown, timeline.getExpandableListAdapter());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		phone.backend.sendPush(2, user, "Chaquetas", "Nuevas chaquetas", null);
		phone.gcm(lastGcm(user));
		phone.waitFor("Timeline's reload", () -> timeline.getExpandableListAdapter() != shown);
		waitForNotification(2, "Chaquetas");
	}

	@Test
	public void chatMessageOutsideTheAppGoesThroughSplashIntoTheChat() {
		phone.signIn(NUMBER);
		int user = phone.backend.userId("34", NUMBER);
		// The user left the app: the launcher is on top.
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		// With only the launcher's task listed, the app finds itself in the background.
		launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		ActivityManager am = (ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(launcher));

		// Without a client id nothing is posted and the badge stays, but receipt is still reported.
		int idPush = phone.backend.sendPush(2, user, "Sin cliente", "Sin cliente", null);
		// The payload is copied before `id_client` is removed, so the backend's queued list is
		// unchanged.
		Map<String, String> anonymous = new HashMap<>(lastGcm(user));
		anonymous.remove("id_client");
		// Counted before the push, so an equal count afterwards means no badge was broadcast.
		int badges = badgeBroadcasts().size();
		phone.gcm(anonymous);
		phone.waitFor("the delivery report", () -> phone.backend.push(idPush).delivered != null);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(badges, badgeBroadcasts().size());

		int idMessage = phone.backend.sendChatMessage(1, user, "¿Te reservamos mesa?");
		phone.gcm(lastGcm(user));
		Notification n = waitForNotification(1, "¿Te reservamos mesa?");
		assertEquals(1, lastBadge());
		phone.waitFor("the chat delivery report", () -> phone.backend.chatMessage(idMessage).delivered != null);
		// In the background, the notification's content intent targets `Splash` rather than the
		// chat.
		assertEquals(Splash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		tap(n);
		Chat chat = phone.waitForScreen(Chat.class);
		assertEquals(1, chat.getIntent().getIntExtra("idCliente", -1));
		// Opening the chat reads the message, so the badge drops from 1 to 0.
		phone.waitFor("the badge lowered", () -> lastBadge() == 0);
	}

	private Map<String, String> lastGcm(int user) {
		List<Map<String, String>> sent = phone.backend.gcmMessages(user);
		// With nothing queued this calls `get(-1)` and fails.
		return sent.get(sent.size() - 1);
	}

	/** Waits for the notification under that id to show that text (the service runs on its own thread). */
	private Notification waitForNotification(int id, String text) {
		// The same id is reused by later pushes (2: "Rebajas", then "Botas"), so it waits for the
		// expected text too; `String.valueOf` turns missing text into "null", which never matches.
		phone.waitFor("notification " + id + " " + text, () -> shadowOf(notifications).getNotification(id) != null
				&& text.equals(String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT))));
		return shadowOf(notifications).getNotification(id);
	}

	/** Taps the notification: the system starts its content intent. */
	private Activity tap(Notification n) {
		// Settling lets the started screen come up before `current()` is read.
		phone.start(shadowOf(n.contentIntent).getSavedIntent(), -1);
		phone.settle();
		return phone.current();
	}

	private List<Intent> badgeBroadcasts() {
		List<Intent> list = new ArrayList<>();
		// Scans every broadcast the app has sent so far, in order.
		for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
				list.add(i);
			}
		}
		return list;
	}

	private int lastBadge() {
		List<Intent> list = badgeBroadcasts();
		// Returns -1 when no badge broadcast was sent or it lacks the count.
		return list.isEmpty() ? -1 : list.get(list.size() - 1).getIntExtra("badge_count", -1);
	}

	private static int groupOf(ExpandableListView list, int idPush) {
		// Returns -1 while the adapter is unset, so it can be polled.
		if (list.getExpandableListAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			BellsPush push = (BellsPush) list.getExpandableListAdapter().getGroup(i);
			// Only an unread row matches, so once the push is read its group is no longer found.
			if (push.id_push == idPush && Text.isEmpty(push.read_confirmed)) {
				return i;
			}
		}
		return -1;
	}
}
