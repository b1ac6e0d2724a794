package com.calnonix;

import android.app.Activity;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app on the Robolectric phone against the backend stand-in and
 * prints the screen it reaches; with -Dphone=NUMBER it sends that number in the phone step and
 * prints the code step with the code that the stand-in's SMS log shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Phone phone = new Phone();
		try {
			phone.launch();
			phone.run(Duration.ofSeconds(8));
			print(phone);
			String number = System.getProperty("phone");
			if (number != null && !number.isEmpty()) {
				Activity screen = phone.current();
				EditText prefix = screen.findViewById(R.id.prefijo);
				((EditText) screen.findViewById(R.id.movil)).setText(number);
				screen.findViewById(R.id.btn_ok).performClick();
				phone.waitFor("the code step", () -> screen.findViewById(R.id.sms).isShown());
				print(phone);
				System.out.println("SMS code: " + phone.backend.lastSmsCode(prefix.getText().toString(), number));
			}
		} finally {
			phone.stop();
		}
	}

	private static void print(Phone phone) {
		System.out.println("Screen: " + phone.current().getClass().getSimpleName());
		System.out.println(phone.screenText());
	}
}
