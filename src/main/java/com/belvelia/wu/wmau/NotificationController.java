/*
 * Keeps a single status-bar notice for the camera session, posted under id R.string.app_name so
 * each update replaces the last one. A static NotifyState remembers the last posted state, so
 * repeated ConnectedPTP or DisconnectedPTP calls post nothing until the state flips.
 * CloseNotification cancels the notices and resets the state to disconnected. On Android O and
 * later the PTP channel is created on demand before a notice is built.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationController {
	
	/**
	 * Starts as Disconnected, so a DisconnectedPTP call before any ConnectedPTP posts nothing.
	 */
	private static NotifyState notifyState = new NotifyState();
	
	public static void ConnectedPTP(Activity activity)
	{
		if(notifyState.get() != NotifyState.Connceted) {
			notifyState.set(NotifyState.Connceted);

			SettingsManager settings = SettingsManager.getInstance();
			if (settings != null) {
				// The saved language is applied before the strings are read, so the notice text
				// follows that setting.
				settings.setLocale(settings.language, activity, false);
			}

			UpdateNotification(activity,
					R.drawable.ic_statusbar,
					activity.getString(R.string.N006_message_connected_camera),
					activity.getString(R.string.app_name),
					activity.getString(R.string.N006_message_connected_camera));
		}
	}

	public static void DisconnectedPTP(Activity activity)
	{
		if(notifyState.get() != NotifyState.Disconnected) {
			notifyState.set(NotifyState.Disconnected);

			SettingsManager settings = SettingsManager.getInstance();
			if (settings != null) {
				settings.setLocale(settings.language, activity, false);
			}

			UpdateNotification(activity,
					R.drawable.ic_statusbar,
					activity.getString(R.string.N009_message_error_disconnected_camera),
					activity.getString(R.string.app_name),
					activity.getString(R.string.N009_message_error_disconnected_camera));
		}
	}

	/**
	 * A null activity posts nothing. Both branches build the same content; on O and later the
	 * builder is tied to the PTP channel, which prepareNotificationChannel creates first if it is
	 * missing.
	 */
	private static void UpdateNotification(Activity activity, int icon, String tickerText ,String contextTitle ,String contextMsg )
	{
		if (activity != null)
		{
			NotificationManager notificationManager;
			Notification notification;
			notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationController.prepareNotificationChannel(activity.getApplicationContext(), NotificationController.PTP_NOTIFICATION_CHANNEL_ID);

				Notification.Builder builder = new Notification.Builder(activity, NotificationController.PTP_NOTIFICATION_CHANNEL_ID);
				builder.setContentText(tickerText);
				builder.setSmallIcon(icon);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentTitle(contextTitle);

				notification = builder.build();
			} else {
				Notification.Builder builder = new Notification.Builder(activity);
				builder.setContentText(tickerText);
				builder.setSmallIcon(icon);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentTitle(contextTitle);

				notification = builder.build();
			}

			if(notificationManager != null){
				// A fixed id means the connected and disconnected notices replace each other
				// instead of stacking.
				notificationManager.notify(R.string.app_name, notification);
			}
		}
	}
	
	public static void CloseNotification(Activity activity)
	{
		NotificationManager notificationManager =
				(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null){
			// cancelAll removes every notification this app has posted, not only the PTP one.
			notificationManager.cancelAll();
		}
		notifyState.set(NotifyState.Disconnected);
	}

	public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "WMU Service Notification";
	public static final String PTP_NOTIFICATION_CHANNEL_ID = "PTP Notification";
	/**
	 * Creates both channels at low importance. Channels that already exist are renamed from the
	 * current strings and resubmitted, since createNotificationChannel on an existing id updates
	 * its name, so a language change reaches the channel names.
	 */
	public static void updateNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) { return; }

			String channelId = NotificationController.SERVICE_NOTIFICATION_CHANNEL_ID;
			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
			if (channel == null) {
				NotificationChannel newChannel = new NotificationChannel(channelId,
						context.getString(R.string.N518_service_notification_channel_name),
						NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(newChannel);
			} else {
				channel.setName(context.getString(R.string.N518_service_notification_channel_name));
				notificationManager.createNotificationChannel(channel);
			}

			channelId = NotificationController.PTP_NOTIFICATION_CHANNEL_ID;
			channel = notificationManager.getNotificationChannel(channelId);
			if (channel == null) {
				NotificationChannel newChannel = new NotificationChannel(channelId,
						context.getString(R.string.app_name),
						NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(newChannel);
			} else {
				channel.setName(context.getString(R.string.app_name));
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
	/**
	 * Only a missing channel triggers updateNotificationChannel, which then creates or refreshes
	 * both channels.
	 */
	public static void prepareNotificationChannel(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) { return; }

			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
			if (channel == null) {
				updateNotificationChannel(context);
			}
		}
	}

	/**
	 * Holds either Disconnected (0) or Connceted (1); the state changes only through set.
	 */
	private static class NotifyState{
		static final int Disconnected = 0;
		static final int Connceted = 1;
		private int state = Disconnected;

		public void set(int state){
			this.state = state;
		}
		public int get(){
			return state;
		}
	}
}
