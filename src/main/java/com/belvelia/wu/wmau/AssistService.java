/*
 * Runs as a foreground service that applies the saved language to its resources and keeps a
 * persistent notification up. ApplicationManager starts it on API 26 and later when auto launch is
 * on. onCreate runs before onStartCommand, so the notification strings are already read in the
 * chosen locale.
 */
package com.belvelia.wu.wmau;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belvelia.wu.wmau.util.Logger;

import java.util.Locale;

public class AssistService extends Service {
	static final String TAG = "AssistService";
	static final int NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		Logger.d(TAG, "onCreate");
		super.onCreate();

		SettingsManager manager = SettingsManager.getInstance();
		// Loads settings only when they are not yet loaded, so a second load is skipped when the
		// application has already done it.
		if (!manager.isLoad()) {
			manager.SetContext(getApplicationContext());
			manager.load();
		}

		Locale locale = manager.getLocaleObject(manager.language);
		Locale.setDefault(locale);
		Resources resources = getResources();
		Configuration conf = resources.getConfiguration();
		conf.locale = locale;
		resources.updateConfiguration(conf, null);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand");

		Notification notification;
		// From API 26 a notification needs a channel, so the channel is prepared before building;
		// older versions use the builder without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = NotificationController.SERVICE_NOTIFICATION_CHANNEL_ID;
			NotificationController.prepareNotificationChannel(getApplicationContext(), channelId);
			notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.N517_service_notification_title))
					.setContentText(getString(R.string.N034_menu_set_autoLaunch_msg))
					.setSmallIcon(R.drawable.ic_statusbar)
					.build();
		} else {
			notification = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle(getString(R.string.N517_service_notification_title))
					.setContentText(getString(R.string.N034_menu_set_autoLaunch_msg))
					.setSmallIcon(R.drawable.ic_statusbar)
					.build();
		}
		// A service started with startForegroundService must call startForeground soon after, or
		// the system stops it; START_STICKY asks the system to restart the service after it is
		// killed.
		startForeground(NOTIFICATION_ID, notification);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
