/*
 * Sets up app-wide state when the process starts: it registers itself for activity lifecycle
 * callbacks, initializes settings, schemes, billing and the app initializer, and on API 26 and
 * later creates the low-importance "sessions" notification channel. Its lifecycle callbacks count
 * started activities and cancel a TerminalActivity's notification when that activity is destroyed.
 */
package com.app.terminal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class TerminalApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Incremented in onActivityStarted and decremented in onActivityStopped, so it holds the
	 * number of activities that have started and not yet stopped.
	 */
	private int startedActivityCount = 0;


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}


	@Override
	public void onActivityDestroyed(Activity activity) {
		if(activity instanceof TerminalActivity)
			((TerminalActivity)activity).cancelNotification();
	}


	@Override
	public void onActivityPaused(Activity activity) {
	}


	@Override
	public void onActivityResumed(Activity activity) {
	}


	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}


	@Override
	public void onActivityStarted(Activity activity) {
		startedActivityCount++;
	}


	@Override
	public void onActivityStopped(Activity activity) {
		startedActivityCount--;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Registering first means that activities started from here on are counted.
		registerActivityLifecycleCallbacks(this);
		new ToastHelper();
		AppSettings.initialize(this);
		SchemeInfo.loadSchemes(this);
		BillingManager.init(this);

		AppInitializer.init(this);

		// Notification channels exist only from API 26 on; on earlier versions no channel is
		// created.
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("sessions", "Sessions", android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Active sessions count");
			channel.setShowBadge(true);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		new NotificationHelper(this);
	}


	public class NotificationHelper {
		public NotificationHelper(Context context) {
		}
	}


	public class ToastHelper {
		// Creates an empty toast without showing it
		public ToastHelper() {
			Toast t = Toast.makeText(TerminalApplication.this, "", Toast.LENGTH_LONG);
		}
	}
}
