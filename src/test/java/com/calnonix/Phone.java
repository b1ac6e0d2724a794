package com.calnonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.CalnonixTabs;
import com.calnonix.app.MovilRegistro;
import com.calnonix.backend.BackendStandIn;
import com.google.android.gcm.GCMBaseIntentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone that Robolectric plays: the backend stand-in on 127.0.0.1 as the app's web service,
 * Play services installed, an ANDROID_ID, a running task list that follows the screen on top, and
 * an activity stack that starts what the app starts and finishes what it finishes, and the services
 * that the app starts.
 */
public class Phone {

	public static final String ANDROID_ID = "5f3a9c2e7b41d806";

	/**
	 * Robolectric's own TabHost shadow keeps the tabs in a list, puts their indicators outside the
	 * TabWidget and shows every tab's content: these shadows (robolectric.properties) run the
	 * platform's TabHost instead.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Intents the app started for other apps (the browser), oldest first. */
	public final List<Intent> outside = new ArrayList<>();

	public final BackendStandIn backend;
	public final Application app;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();

	public Phone() {
		backend = BackendStandIn.start();
		CalnonixApplication.webPath = backend.url();
		app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("es");
		// The app keeps its screen history and pending client in static fields of one process.
		CalnonixApplication.pantallas.clear();
		CalnonixTabs.id_client = -1;
		CalnonixTabs.notification_type = null;
		GCMIntentService.countNotifications = 0;
	}

	/**
	 * Closes the app's screens, each once its requests are answered and its views set up (the tab
	 * fragments finish theirs 200 ms after they are made), then stops the backend.
	 */
	public void stop() {
		try {
			for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
				waitForRequests();
				run(Duration.ofMillis(300));
				current().finish();
				step();
			}
			waitForRequests();
		} finally {
			backend.stop();
		}
	}

	/** Taps the launcher icon. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent, -1);
	}

	/**
	 * Registers this phone number through the app from the launcher, as a new user would, and
	 * waits for the tabs: the user, its token and the APPLOG row are stored then.
	 */
	public CalnonixTabs signIn(String number) {
		launch();
		Activity registro = waitForScreen(MovilRegistro.class);
		((EditText) registro.findViewById(R.id.movil)).setText(number);
		registro.findViewById(R.id.btn_ok).performClick();
		waitFor("the code step", () -> registro.findViewById(R.id.sms).isShown());
		String prefix = ((EditText) registro.findViewById(R.id.prefijo)).getText().toString();
		((EditText) registro.findViewById(R.id.sms)).setText(backend.lastSmsCode(prefix, number));
		registro.findViewById(R.id.btn_ok).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		return waitForScreen(CalnonixTabs.class);
	}

	/**
	 * Play services hands a GCM message to the app: a broadcast of GCM's RECEIVE action to this
	 * package with the message's extras, for the app's GCM receiver.
	 */
	public void gcm(Map<String, String> message) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
		intent.setPackage(app.getPackageName());
		intent.addCategory(app.getPackageName());
		message.forEach(intent::putExtra);
		app.sendBroadcast(intent);
		settle();
	}

	/**
	 * Runs these steps while the backend holds its replies, as a slow network would: the app's
	 * requests are answered after them.
	 */
	public void whileRepliesWait(Runnable steps) {
		synchronized (ReflectionHelpers.getField(backend, "lock")) {
			steps.run();
		}
	}

	/** Waits for a shown dialog with this button and taps it. */
	public void clickDialogButton(int which) {
		waitFor("a dialog's button " + which, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).isShown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	/** Starts an activity as the phone would, on top of the stack. */
	public Activity start(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			top().pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(componentClass(intent, Activity.class), intent).setup();
		if (!stack.isEmpty()) {
			top().stop();
		}
		stack.add(controller);
		requestCodes.add(requestCode);
		setRunningTask(controller.get());
		return controller.get();
	}

	/** The activity on top. */
	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Presses the back key on the activity on top. */
	public void back() {
		current().onBackPressed();
		settle();
	}

	/** Runs the main looper for this long of the phone's time, starting and finishing activities on the way. */
	public void run(Duration duration) {
		for (long ms = 0; ms < duration.toMillis(); ms += 100) {
			step();
		}
	}

	/** Runs until nothing is left to start or finish and the looper is idle. */
	public void settle() {
		for (int i = 0; i < 5; i++) {
			step();
		}
	}

	/**
	 * Runs the looper, so the screens start their requests, waits until every request the app has
	 * started is answered (AsyncTask runs them one at a time), then runs the looper on the answers.
	 */
	public void waitForRequests() {
		settle();
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor("the pending requests", done::get);
		settle();
	}

	/** Runs the phone until the condition holds, at most 60 s of real time. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		step();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " on " + current());
			}
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until an activity of this class is on top. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForScreen(Class<T> screen) {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(current()));
		return (T) current();
	}

	private void step() {
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(componentClass(next, Service.class), next).create().startCommand(0, 1);
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				outside.add(next);
				continue;
			}
			int requestCode = -1;
			for (ActivityController<? extends Activity> controller : stack) {
				ShadowActivity.IntentForResult forResult = shadowOf(controller.get()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == next) {
					shadowOf(controller.get()).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
				}
			}
			start(next, requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				finish(i);
			}
		}
	}

	private void finish(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		boolean wasTop = index == stack.size();
		controller.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			Activity caller = current();
			if (requestCode >= 0) {
				ShadowActivity finished = shadowOf(controller.get());
				shadowOf(caller).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
			}
			// A caller that finished itself on the result is not shown again.
			if (!caller.isFinishing()) {
				top().restart().resume();
				setRunningTask(caller);
			}
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private void setRunningTask(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, activity.getClass());
		task.baseActivity = task.topActivity;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private static <T> Class<? extends T> componentClass(Intent intent, Class<T> kind) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}

	/** The texts of the visible TextViews of the screen on top, for printing and asserting. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		collectText(current().getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
