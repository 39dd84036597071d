/*
 * Turns screen on and off broadcasts into DscController.ScreenState calls, and other actions do
 * nothing. The static field marks the single registration, and synchronized keeps concurrent first
 * calls from registering twice. Android delivers these screen broadcasts only to receivers
 * registered in code, as this one is.
 */
package com.belvelia.wu.wmau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 画面のON/OFFを検出し、DscControllerへ通知する.
 */
public class ScreenSwitchingReceiver extends BroadcastReceiver {

	private static ScreenSwitchingReceiver receiver = null;

	/**
	 * レシーバを登録する. プロセス内で一度だけ、アプリケーションのContextに登録する.
	 */
	public static synchronized void registerScreenSwitchingReceiver(Context context) {
		if (receiver != null) {
			return;
		}
		receiver = new ScreenSwitchingReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The application context keeps the registration independent of the caller's lifetime.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			DscController.getInstance().setScreenState(DscController.ScreenState.ScreenOn);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			DscController.getInstance().setScreenState(DscController.ScreenState.ScreenOff);
		}
	}
}
