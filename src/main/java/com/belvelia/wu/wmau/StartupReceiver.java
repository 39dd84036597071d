/*
 * On any broadcast it receives, passes the receiving Context to the shared NccWifiManager.
 */
package com.belvelia.wu.wmau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NccWifiManager vNccWifiManager = NccWifiManager.getInstance();
		vNccWifiManager.SetContext(context);
	}
	
}
