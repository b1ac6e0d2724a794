/*
 * Robolectric tests that sign a phone in against the test backend and then call the app's requests
 * directly. A login must return a fresh token for the right user and be refused once the backend
 * demands a newer app version. One SetLikeMessageRequest object, run for two pushes, must like
 * each of them.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.backend.BackendStandIn;
import com.calnonix.beans.AppLog;
import com.calnonix.db.CalnonixData;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.LoginRequest;
import com.calnonix.ws.request.SetLikeMessageRequest;
import com.calnonix.ws.response.LoginResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login round trip: the app's LoginRequest against the backend stand-in; a request
 * sent twice goes each time to the path of its own id.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

	@Test
	public void loginGivesNewTokenAndUserAndRefusesAnOldAppVersion() {
		Phone phone = new Phone();
		try {
			phone.signIn("600111222");
			CalnonixApplication app = (CalnonixApplication) phone.app;
			AppLog log = CalnonixData.getLastLog(app);
			// Logs in again with the number, device and token that sign-in stored in APPLOG.
			LoginResponse ok = new LoginRequest(app).execute(log.device_number, log.device_id, log.session_token, LoginResponse.class);
			assertFalse(ok.failed());
			assertNotEquals(log.session_token, ok.token);
			assertEquals(phone.backend.user(ok.user.id_user).token, ok.token);
			assertEquals("600111222", ok.user.number);
			assertEquals("España", ok.country_user);

			// Raising the backend's minimum version makes the next login fail with error code
			// 1002.
			phone.backend.setMinAppVersion("1.1");
			LoginResponse old = new LoginRequest(app).execute(log.device_number, log.device_id, ok.token, LoginResponse.class);
			assertEquals(1002, old.getError().code);
		} finally {
			// Stopping in finally shuts the phone down even when an assertion fails.
			phone.stop();
		}
	}

	@Test
	public void oneRequestSentTwiceNamesEachIdInItsPath() {
		Phone phone = new Phone();
		try {
			phone.signIn("600111223");
			List<BackendStandIn.Push> pushes = phone.backend.pushes(phone.backend.userId("34", "600111223"), 1);
			// Dropping the pushes that are already liked makes each liked assertion below depend
			// on this request.
			pushes.removeIf(p -> p.liked);
			SetLikeMessageRequest like = new SetLikeMessageRequest((CalnonixApplication) phone.app);
			for (int i = 0; i < 2; i++) {
				assertFalse(like.execute(String.valueOf(pushes.get(i).idPush), WsResponse.class).failed());
				assertTrue(phone.backend.push(pushes.get(i).idPush).liked);
			}
		} finally {
			phone.stop();
		}
	}
}
