package com.calnonix.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calnonix.GCMIntentService;

/**
 * Count of unread notifications on the launcher icon, for the launchers that listen to the
 * BADGE_COUNT_UPDATE broadcast. The count itself is GCMIntentService.countNotifications.
 */
public class BadgeUtils {

	private static final String TAG = BadgeUtils.class.getSimpleName();

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String EXTRA_BADGE_COUNT = "badge_count";
	private static final String EXTRA_BADGE_COUNT_PACKAGE_NAME = "badge_count_package_name";
	private static final String EXTRA_BADGE_COUNT_CLASS_NAME = "badge_count_class_name";

	/**
	 * Shows the count on the app's launcher icon; 0 clears it. Nothing is sent when the app has no
	 * launcher activity, since the launcher names the icon by that activity.
	 */
	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			Log.w(TAG, "No launcher activity, badge not set");
			return;
		}

		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra(EXTRA_BADGE_COUNT, count);
		intent.putExtra(EXTRA_BADGE_COUNT_PACKAGE_NAME, context.getPackageName());
		intent.putExtra(EXTRA_BADGE_COUNT_CLASS_NAME, launcherClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * One notification was read: the unread count goes down by one, never below zero, and the
	 * badge shows the new count.
	 */
	public static void notifRead(Context context) {
		if (GCMIntentService.countNotifications > 0) {
			GCMIntentService.countNotifications--;
		}
		setBadge(context, GCMIntentService.countNotifications);
	}

	/**
	 * Class name of the activity that the launcher starts, or null when there is none.
	 */
	private static String getLauncherClassName(Context context) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return null;
		}
		return launchIntent.getComponent().getClassName();
	}
}
