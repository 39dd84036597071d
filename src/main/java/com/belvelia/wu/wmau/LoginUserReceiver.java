/*
 * Maps the two user-switch broadcasts onto DscController.LoginUserState values and ignores any
 * other action. The static field is both the receiver and the guard against registering twice, and
 * the class-level lock stops two concurrent first calls from both registering.
 */
package com.belvelia.wu.wmau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * ログインユーザーの切り替え (フォアグラウンド/バックグラウンド) を検出し、DscControllerへ通知する.
 */
public class LoginUserReceiver extends BroadcastReceiver {

	private static LoginUserReceiver receiver = null;

	/**
	 * レシーバを登録する. プロセス内で一度だけ、アプリケーションのContextに登録する.
	 */
	public static synchronized void registerLoginUserReceiver(Context context) {
		if (receiver != null) {
			return;
		}
		receiver = new LoginUserReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_FOREGROUND);
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		// The application context keeps the registration independent of the caller's lifetime.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
			DscController.getInstance().setLoginUserState(DscController.LoginUserState.Foreground);
		} else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
			DscController.getInstance().setLoginUserState(DscController.LoginUserState.Background);
		}
	}
}
