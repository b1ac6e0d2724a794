package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.beans.AppLog;
import com.calnonix.db.CalnonixData;
import com.calnonix.ws.request.LoginRequest;
import com.calnonix.ws.response.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login round trip: the app's LoginRequest against the backend stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

	@Test
	public void loginGivesNewTokenAndUserAndRefusesAnOldAppVersion() {
		Phone phone = new Phone();
		try {
			phone.signIn("600111222");
			CalnonixApplication app = (CalnonixApplication) phone.app;
			AppLog log = CalnonixData.getLastLog(app);
			LoginResponse ok = new LoginRequest(app).execute(log.device_number, log.device_id, log.session_token, LoginResponse.class);
			assertFalse(ok.failed());
			assertNotEquals(log.session_token, ok.token);
			assertEquals(phone.backend.user(ok.user.id_user).token, ok.token);
			assertEquals("600111222", ok.user.number);
			assertEquals("España", ok.country_user);

			phone.backend.setMinAppVersion("1.1");
			LoginResponse old = new LoginRequest(app).execute(log.device_number, log.device_id, ok.token, LoginResponse.class);
			assertEquals(1002, old.getError().code);
		} finally {
			phone.stop();
		}
	}
}
