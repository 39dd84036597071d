/*
 * Turns system Wi-Fi broadcasts into NccWifiManager updates. Network-state changes set the static
 * connected flag and send connect or disconnect notices. Wi-Fi state changes send a disconnect
 * notice when Wi-Fi becomes disabled. Every broadcast with an action first refreshes the manager's
 * context.
 */
package com.belvelia.wu.wmau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belvelia.wu.wmau.util.Logger;

public class WifiReceiver extends BroadcastReceiver {
    private final static String TAG = "WifiReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d( TAG, "WifiReceiver onReceive " + intent );
        String action = intent.getAction();
        // A broadcast with no action is dropped before the context is set.
        if( action == null ) {
            return;
        }
        NccWifiManager vNccWifiManager = NccWifiManager.getInstance();
        vNccWifiManager.SetContext(context);

        if(action.equals( WifiManager.NETWORK_STATE_CHANGED_ACTION )){

            NetworkInfo vNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only sets the flag true; this receiver never clears it.
            if(vNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                // connected to an access point
                NccWifiManager.setWifiConnected( true );
            }

            // Wi-Fi network: connected sends a connect notice, and disconnected sends a disconnect
            // notice only while the manager still reports Wi-Fi enabled. Another network type that
            // is connected counts as a Wi-Fi disconnect.
            if(vNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                if(vNetworkInfo.isConnected()){
                    vNccWifiManager.notifyWifiConnected(true);
                }else{
                    if(vNccWifiManager.isWifiEnabled()){
                        vNccWifiManager.notifyWifiDisconnected(true);
                    }
                }
            } else{
                if(vNetworkInfo.isConnected()){
                    // another network is connected: treat Wi-Fi as disconnected
                    vNccWifiManager.notifyWifiDisconnected(true);
                }
            }
        }

        if(action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION )){
            // if Wi-Fi is disabled, notify the disconnection
            int vExtraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
            switch(vExtraWifiState){
                case WifiManager.WIFI_STATE_ENABLED:
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    // A disable broadcast sends a notice only if the manager still reports Wi-Fi
                    // enabled at that moment.
                    if(vNccWifiManager.isWifiEnabled()){
                        vNccWifiManager.notifyWifiDisconnected(true);
                    }
                    break;
            }
        }

    }

}
