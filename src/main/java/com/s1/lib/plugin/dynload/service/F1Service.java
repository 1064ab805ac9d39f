/*
 * Keeps the app running as a foreground service, showing an ongoing notification titled with the
 * app name that opens the app's launch activity when tapped. Each start rebuilds and posts the
 * notification, and destruction clears the app's notifications.
 */
package com.s1.lib.plugin.dynload.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.s1.lib.config.DebugConfig;
import com.s1.lib.util.AppUtils;

public class F1Service extends Service {
	
	private static final String TAG = "F1Service";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String appName = AppUtils.getAppName(this);
		String contentTitle = appName + "游戏运行中";

		int smallIcon = AppUtils.getAppIcon(this);// 0 when the app has no icon
		// A notification needs a valid small icon, so a system drawable stands in.
		if (smallIcon == 0) {
			smallIcon = android.R.drawable.stat_notify_more;
		}

		// If the package has no launch activity, getLaunchIntentForPackage returns null, the
		// exception is caught, and no foreground notification is posted.
		try {

			Notification.Builder notification_builder = new Notification.Builder(
					getApplicationContext());
			notification_builder.setSmallIcon(smallIcon);
			notification_builder.setContentTitle(contentTitle);
			notification_builder.setWhen(System.currentTimeMillis());
			notification_builder.setOngoing(true);
			Intent intent_for_touch_notification = getPackageManager()
					.getLaunchIntentForPackage(getPackageName());
			intent_for_touch_notification.setPackage(null);
			intent_for_touch_notification
					.addCategory("android.intent.category.LAUNCHER");
			intent_for_touch_notification
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent_for_touch_notification, 0);
			notification_builder.setContentIntent(contentIntent);
			// Id 1 is fixed, so repeated starts replace the same notification.
			startForeground(1, notification_builder.build());
		} catch (Exception e) {
			if (DebugConfig.DEBUG) {
				Log.e(TAG, "onStartCommand", e);
			}
		}
		// After the process is killed, the system does not recreate the service until it is
		// started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DebugConfig.DEBUG) {
			Log.d(TAG, "onDestroy");
		}
		NotificationManager notification_manager_service = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This removes every notification the app posted, not only id 1.
		notification_manager_service.cancelAll();
	}

}
