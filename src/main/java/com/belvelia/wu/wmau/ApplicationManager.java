package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belvelia.wu.wmau.util.Logger;

/**
 * Tracks whether an activity is in the foreground and remembers the last resumed activity. On
 * Android O and later it also watches Wi-Fi state and may start AssistService.
 */
public class ApplicationManager extends Application {
	public final static boolean Foreground = true;
	public final static boolean Background = false;
	private WifiReceiver wifiReceiver;

	static private boolean appState = false;

	static final private String TAG = "ApplicationManager";

	/**
	 * Listen activity being alive.
	 */
	private class ActivityLifeCycleListener implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Logger.d(TAG, "Foreground. onActivityResumed Activiy:" + activity);
			// appState is true only between an activity's resume and its pause, and getAppState
			// reads it.
			appState = true;
			// Kept so activityExists can check whether this activity is destroyed.
			lastActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Logger.d(TAG, "Background. onActivityPaused Activiy:" + activity);
			appState = false;
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/** Last activity. */
	private Activity lastActivity;

	/**
	 * Check if any activity is alive.
	 * @return true if any activity is alive.
	 */
	public boolean activityExists(){
		// Activity.isDestroyed needs API 17; older versions throw instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return ((this.lastActivity != null) && !this.lastActivity.isDestroyed());
		}else{
			throw new UnsupportedOperationException("");
		}
	}


	/**
	 * Called when the application is starting, before any activity, service, or receiver objects
	 * (excluding content providers) have been created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "WMU Application is created");


		// Auto foreground
		registerActivityLifecycleCallbacks(new ActivityLifeCycleListener());

		// The Wi-Fi receiver is registered in code, and only on O and later. Settings are loaded
		// before auto_launch_app is read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			/*
			  Register WifiReceiver to monitor Wi-Fi state change.
			 */
			wifiReceiver = new WifiReceiver();
			IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, filter);

			SettingsManager manager = SettingsManager.getInstance();
			manager.SetContext(this);
			manager.load();

			if(manager.auto_launch_app == SettingsManager.auto_on){
				Intent intent = new Intent(this, AssistService.class);
				// A service started this way must call startForeground, which AssistService does
				// in onStartCommand.
				startForegroundService(intent);
			}
		}
	}

	/**
	 * This method is for use in emulated process environments. It will never be called on a
	 * production Android device, where processes are removed by simply killing them.
	 */
	@Override
	public void onTerminate(){
		Log.d(TAG, "WMU Application is terminating");
		// Unregisters only on the versions where onCreate registered, because wifiReceiver is null
		// otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			unregisterReceiver(wifiReceiver);
		}
		super.onTerminate();
	}


	public static boolean getAppState(){
		return appState;
	}
}
