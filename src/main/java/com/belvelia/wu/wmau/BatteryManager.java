/*
 * Keeps the latest battery broadcast in one shared BatteryInfo and forwards it to a single
 * listener. setContext registers the receiver. Each ACTION_BATTERY_CHANGED broadcast overwrites
 * the fields of the same info object and then calls the listener, so the listener has to be set
 * before the receiver is registered.
 */
package com.belvelia.wu.wmau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryManager {
    public BatteryInfo info = new BatteryInfo();

    public class BatteryInfo {
        /**
         * False until the first battery broadcast has been copied in; the receiver sets it to true
         * after filling every field.
         */
        boolean isValid;
        int health;
        boolean present;
        int level;
        int scale;
        int icon_small;
        int plugged;
        int voltage;
        int temperature;
        String technology;
        int status;
    }

    /**
     * Holds one listener only; each call to setOnBatteryListener replaces the previous one.
     */
    private OnBatteryListener  batteryListener=null;

    public interface OnBatteryListener{
        void onBatteryChanged(BatteryInfo info);
    }

    private static final BatteryManager instance = new BatteryManager();
    private BatteryManager() {
        info.isValid = false;
    }

    private BatteryReceiver batteryReceiver = new BatteryReceiver();

    public static BatteryManager getInstance() {
        return instance;
    }

    public void setOnBatteryListener(OnBatteryListener onBatteryListener){
        batteryListener=onBatteryListener;
    }

    public void setContext(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state soon after registering, and then each later change.
        context.registerReceiver(instance.batteryReceiver, filter);
    }

    public static class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BatteryManager manager = BatteryManager.getInstance();
            BatteryInfo info = manager.info;

            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Missing extras read as 0 or false, and the technology string as null.
                info.status = intent.getIntExtra("status", 0);
                info.health = intent.getIntExtra("health", 0);
                info.present = intent.getBooleanExtra("present", false);
                info.level = intent.getIntExtra("level", 0);
                info.scale = intent.getIntExtra("scale", 0);
                info.icon_small = intent.getIntExtra("icon-small", 0);
                info.plugged = intent.getIntExtra("plugged", 0);
                info.voltage = intent.getIntExtra("voltage", 0);
                info.temperature = intent.getIntExtra("temperature", 0);
                info.technology = intent.getStringExtra("technology");
                info.isValid = true;
                // The listener receives the shared info object itself, so its fields change again
                // on the next broadcast.
                manager.batteryListener.onBatteryChanged(info);
            }
        }
    }

}
