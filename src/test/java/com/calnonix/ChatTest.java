package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.Chat;
import com.calnonix.app.ClienteInfo;
import com.calnonix.backend.BackendStandIn;
import com.calnonix.db.controllers.ChatMessageCtrl;
import com.calnonix.db.model.ChatMessage;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 12: the chat with a company, opened from ClienteInfo's chat button after opening the
 * company from Inicio, against the backend stand-in (company 1 has a 29-message history).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private static final String NUMBER = "600111222";

	@Test
	public void historyPollingSendingAndOlderPages() {
		Phone phone = new Phone();
		try {
			CalnonixTabs tabs = phone.signIn(NUMBER);
			int user = phone.backend.userId("34", NUMBER);
			Chat chat = openChat(phone, tabs, 0);
			ListView list = chat.findViewById(R.id.chat_list_view);
			phone.waitFor("the history", () -> list.getCount() == 25);
			assertEquals("Café Aurora", text(chat, R.id.name));
			assertEquals("Madrid - España", text(chat, R.id.cityAndCountry));

			// All 29 are stored; the newest 25 show, oldest first.
			ChatMessageCtrl store = new ChatMessageCtrl();
			assertEquals(29, store.countTotalMessages(user, 1));
			assertEquals(5, (int) item(list, 0).getMessageId());
			assertEquals(29, (int) item(list, 24).getMessageId());
			// Day groups: a row shows its day when the row above is of another day. The user's
			// rows (the other side) carry a check, the company's none.
			int days = 0;
			for (int i = 1; i < 25; i++) {
				boolean newDay = !item(list, i).getSent().substring(0, 10).equals(item(list, i - 1).getSent().substring(0, 10));
				boolean mineRow = item(list, i).getOrigin().equals("User");
				View r = row(list, i);
				assertEquals(newDay ? View.VISIBLE : View.GONE,
						r.findViewById(mineRow ? R.id.message_date_text_2 : R.id.message_date_text_1).getVisibility());
				assertEquals(mineRow, r.findViewById(R.id.user_reply_status) != null);
				days += newDay ? 1 : 0;
			}
			assertTrue(days >= 3);
			View r27 = row(list, 22);
			assertEquals("Gracias, hasta el sábado.", text(r27, R.id.message_text));
			assertEquals(R.drawable.double_check, check(r27));
			assertEquals(R.drawable.triple_check, check(row(list, 20)));
			// The company's messages are reported read.
			phone.waitFor("the read report", () -> phone.backend.chatMessage(29).read != null);
			phone.waitForRequests();
			int downloads = calls("chatmessages/getChatMessages/1");

			// The company answers and reads the user's message: polling brings both.
			int reply = phone.backend.sendChatMessage(1, user, "¿Os guardamos bizcocho?");
			phone.backend.readUserChatMessages(1, user);
			phone.waitFor("the reply on screen", () -> list.getCount() == 26 && item(list, 25).getMessageId() == reply
					&& shown(list, 25) != null && text(shown(list, 25), R.id.message_text).equals("¿Os guardamos bizcocho?"));
			phone.waitFor("the read check", () -> check(row(list, 22)) == R.drawable.triple_check);
			assertTrue(calls("chatmessages/getChatMessagesAfter") > 0);

			// Sending by the button: off while empty, then the message shows with its id.
			EditText box = chat.findViewById(R.id.chat_edit_text1);
			View send = chat.findViewById(R.id.enter_chat1);
			assertFalse(send.isEnabled());
			box.setText("Sí, dos trozos.");
			assertTrue(send.isEnabled());
			send.performClick();
			phone.waitFor("the sent message", () -> list.getCount() == 27);
			assertEquals("", box.getText().toString());
			assertFalse(send.isEnabled());
			ChatMessage mine = item(list, 26);
			BackendStandIn.ChatMessage sent = phone.backend.chatMessage(mine.getMessageId());
			assertEquals("Sí, dos trozos.", sent.message);
			assertEquals("User", sent.origin);
			// Its checks follow the company: sent, delivered, read.
			phone.waitFor("the single check", () -> check(row(list, 26)) == R.drawable.single_check);
			phone.backend.deliverUserChatMessages(1, user);
			phone.waitFor("the double check", () -> check(row(list, 26)) == R.drawable.double_check);
			phone.backend.readUserChatMessages(1, user);
			phone.waitFor("the triple check on screen", () -> check(shown(list, 26)) == R.drawable.triple_check);

			// Enter sends once.
			box.setText("Hasta luego.");
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			phone.waitFor("the message sent by Enter", () -> list.getCount() == 28);
			assertEquals("Hasta luego.", item(list, 27).getMessage());
			assertEquals(32, phone.backend.chatMessages(user, 1).size());

			// Leaving stops the polling.
			phone.back();
			ClienteInfo info = phone.waitForScreen(ClienteInfo.class);
			phone.waitForRequests();
			int polls = calls("chatmessages/getChatMessagesAfter");
			int away = phone.backend.sendChatMessage(1, user, "¿Seguís ahí?");
			runFor(phone, 7000);
			phone.waitForRequests();
			assertEquals(polls, calls("chatmessages/getChatMessagesAfter"));
			assertFalse(store.messageExists(away));

			// Back in the chat: the stored history shows, only newer messages come.
			info.findViewById(R.id.btn_chat).performClick();
			Chat again = phone.waitForScreen(Chat.class);
			ListView list2 = again.findViewById(R.id.chat_list_view);
			phone.waitFor("the newer message", () -> list2.getCount() == 26
					&& item(list2, 25).getMessageId() == away);
			assertEquals(downloads, calls("chatmessages/getChatMessages/1"));
			assertEquals(8, (int) item(list2, 0).getMessageId());

			// Scrolling to the top loads the older ones above.
			phone.waitFor("the top", () -> {
				list2.scrollListBy(-40);
				return list2.getCount() == 33;
			});
			assertEquals(1, (int) item(list2, 0).getMessageId());
			assertEquals(away, (int) item(list2, 32).getMessageId());

			// A refusal (here the session has expired) keeps the text.
			((CalnonixApplication) phone.app).setSessionToken("caducado");
			EditText box2 = again.findViewById(R.id.chat_edit_text1);
			box2.setText("¿Me oís?");
			again.findViewById(R.id.enter_chat1).performClick();
			phone.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& dialogText().equals(again.getString(R.string.imposible_realizar)));
			assertEquals("¿Me oís?", box2.getText().toString());
			assertEquals(33, phone.backend.chatMessages(user, 1).size());
		} finally {
			phone.stop();
		}
	}

	@Test
	public void companyWithoutBackImageBlankTextAndOffline() {
		Phone phone = new Phone();
		try {
			CalnonixTabs tabs = phone.signIn(NUMBER);
			int user = phone.backend.userId("34", NUMBER);
			tabs.findViewById(R.id.segment_inactive).performClick();
			// Seguros Faro (blocked) has no background image: the header still shows it.
			Chat chat = openChat(phone, tabs, 0);
			assertEquals("Seguros Faro", text(chat, R.id.name));
			assertEquals("www.segurosfaro.es", text(chat, R.id.website));
			phone.waitFor("the empty history", () -> calls("chatmessages/getChatMessages/3") > 0);

			// The server fails while there is no history: one error shows, not one a poll.
			String webPath = CalnonixApplication.webPath;
			CalnonixApplication.webPath = webPath + "closed/";
			runFor(phone, 9000);
			phone.waitForRequests();
			int errors = 0;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView message = dialog.findViewById(R.id.dialog_text);
				errors += dialog.isShowing() && message != null && message.getText().toString().equals(chat.getString(R.string.imposible_realizar)) ? 1 : 0;
			}
			assertEquals(1, errors);
			CalnonixApplication.webPath = webPath;
			ShadowDialog.getLatestDialog().dismiss();

			EditText box = chat.findViewById(R.id.chat_edit_text1);
			View send = chat.findViewById(R.id.enter_chat1);
			box.setText("   ");
			send.performClick();
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			phone.waitForRequests();
			assertEquals(0, calls("chatmessages/getNewChatMessage"));
			assertEquals("   ", box.getText().toString());

			ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			box.setText("¿Por qué me bloqueasteis?");
			send.performClick();
			assertEquals(chat.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
			assertEquals("¿Por qué me bloqueasteis?", box.getText().toString());
			phone.waitForRequests();
			assertEquals(0, calls("chatmessages/getNewChatMessage"));
			assertTrue(phone.backend.chatMessages(user, 3).isEmpty());

			shadowOf(cm).setActiveNetworkInfo(network);
			send.performClick();
			phone.waitFor("the sent message", () -> box.length() == 0);
			assertEquals("¿Por qué me bloqueasteis?", phone.backend.chatMessages(user, 3).get(0).message);

			// Two sends at once (button, then Enter): polling goes on in one chain, every 3 s.
			box.setText("¿Hola?");
			send.performClick();
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			phone.waitForRequests();
			int polls = calls("chatmessages/getChatMessagesAfter") + calls("chatmessages/getChatMessages/3");
			runFor(phone, 9000);
			phone.waitForRequests();
			int more = calls("chatmessages/getChatMessagesAfter") + calls("chatmessages/getChatMessages/3") - polls;
			assertTrue(more + " polls", more <= 4);
		} finally {
			phone.stop();
		}
	}

	/** Taps the sender at this position in Inicio's list, then the chat button of its ClienteInfo. */
	private static Chat openChat(Phone phone, CalnonixTabs tabs, int position) {
		ListView home = tabs.findViewById(R.id.home_list);
		phone.waitFor("the senders", () -> home.getAdapter() != null && home.getAdapter().getCount() > position);
		home.performItemClick(home.getChildAt(position), position, position);
		ClienteInfo info = phone.waitForScreen(ClienteInfo.class);
		phone.waitFor("the chat button", () -> info.findViewById(R.id.btn_chat).isShown());
		info.findViewById(R.id.btn_chat).performClick();
		return phone.waitForScreen(Chat.class);
	}

	/** Runs the phone this long of its time, letting replies of requests made meanwhile arrive. */
	private static void runFor(Phone phone, long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		phone.waitFor(millis + " ms", () -> SystemClock.uptimeMillis() >= end);
	}

	/** How many replies to this accion the app got (WsRequest logs each). */
	private static int calls(String accion) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WsRequest response")) {
			if (item.msg.startsWith(accion + " ")) {
				n++;
			}
		}
		return n;
	}

	private static ChatMessage item(ListView list, int position) {
		return (ChatMessage) list.getAdapter().getItem(position);
	}

	/** The row as the list's adapter draws it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The row on screen at this position, or null when it is not in view. */
	private static View shown(ListView list, int position) {
		int i = position - list.getFirstVisiblePosition();
		return i >= 0 && i < list.getChildCount() ? list.getChildAt(i) : null;
	}

	private static int check(View row) {
		return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Object parent, int id) {
		View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static String dialogText() {
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
		return message == null ? "" : message.getText().toString();
	}
}
