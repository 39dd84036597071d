/*
 * Keeps one shared Wi-Fi state for the app: it finds a device access point by scanning or from
 * saved credentials, registers and joins it through WifiManager, and tells listeners when that
 * network is found, joined or lost. SetContext must run first; it captures the WifiManager,
 * records the starting network ID and starts a background thread that calls ProcWifiCheck every
 * five seconds. notifyWifiConnected and notifyWifiDisconnected only queue a command, which
 * ProcWifiCheck applies on its next pass by updating the connected flag, the scan state and
 * DscController. The inner WifiPreferences class keeps up to five recently used SSID, auth and
 * passphrase sets in default SharedPreferences, ranked by a saveNo recency counter.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.belvelia.wu.wmau.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NccWifiManager {

	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance, and most state is held in static fields anyway.
	 */
	private static final NccWifiManager instance = new NccWifiManager();
	public static NccWifiManager getInstance() {
		return instance;
	}
	
	private static final String TAG = "NccWifiManager";
	
	private static Context context;
	private static SettingsManager stgManager;
	private static WifiManager  wifiManager;
	private static WifiManager.WifiLock lock;
	
	/**
	 * Set by ScanDefaultSsid and CheckDefaultSsidScaned; isDefaultSsidConnected compares its
	 * quoted SSID with lastConnectSSID.
	 */
	private static WifiConfiguration lastScanWifiConfig;
	private static String lastConnectSSID = "";

	// DscController is singleton
	private static DscController dsc;
	/**
	 * Seeded in SetContext from the supplicant state, then set true or false as ProcWifiCheck
	 * applies queued commands; while true, ProcWifiCheck skips scanning.
	 */
	private static boolean wifiConnected;
	
	/**
	  * Initial Wi-Fi networkID
	  */
	private int initialNetworkId = -1;
	
	/**
	  * Wi-Fi networkID is changed or not
	  */
	private boolean didNetworkChange = false;

	private WifiPreferences mWifiPref;
	
	/**
	 * Pause in milliseconds between passes of the background loop.
	 */
	private final int sleep_time = 5000;

	/**
	 * Volatile because end() writes it on the caller's thread while the background loop reads it.
	 */
	private static volatile boolean runFlag;
	private ThreadWifiManager threadWifiMng = new ThreadWifiManager();
	
	/**
	 * Set from auto_launch_app when the background thread starts; gates handing the context to
	 * DscController.
	 */
	private static boolean activeService;
	
	private OnNccScanedListener NccScanedListener = null;
	private OnNccConnectedListener NccConnectedListener = null;
	private OnNccDisconnectedListener NccDisconnectedListener = null;
	
	/**
	 * Together these pick which listener ProcWifiCheck calls once a network has been found.
	 */
	private boolean tryedConnectDefaultSsid = false;
	private boolean canceledWifiSettingsMenu = false;
	
	public final int ScanType_None = 0;
	public final int ScanType_Default = 1;
	public final int ScanType_Existing = 2;
	/**
	 * Stays None until ProcWifiCheck finds a network; Default means a prefix scan matched,
	 * Existing means a saved configuration or saved preference slot matched; a disconnect command
	 * resets it to None.
	 */
	private int ScanNccType = ScanType_None;
	
	private WifiCommandType cmdType = new WifiCommandType();
	/**
	 * Holds a single pending command: a second executeCommand before the loop runs replaces the
	 * first, and ProcWifiCheck sets it back to Empty after handling it.
	 */
	public class WifiCommandType {
		private static final int Cancel = -1;
		private static final int Empty = 0;
		private static final int NotifyWifiConneced = 1;
		private static final int NotifyWifiDisconneced = 2;
		
		private int type = Empty;
		
		public void set(int type){
			this.type = type;
		}
		
		public int get(){
			return type;
		}
	}
	
	private NccWifiManager(){
	}
	
	public void setLastConnectSSID(String ssid) {
		lastConnectSSID = ssid;
	}
	public String getLastConnectSSID() {
		return lastConnectSSID;
	}

	public interface OnNccScanedListener {
		void onNccScaned(boolean scaned);
	}
	public void setOnNccScanedListener(OnNccScanedListener listener){
		this.NccScanedListener = listener;
	}
	
	public interface OnNccConnectedListener {
		void onNccConnected(boolean connected);
	}
	public void setOnNccConnectedListener(OnNccConnectedListener listener){
		this.NccConnectedListener = listener;
	}
	
	public interface OnNccDisconnectedListener {
		void onNccDisconnected(boolean disconnected);
	}
	public void setOnNccDisconnectedListener(OnNccDisconnectedListener listener){
		this.NccDisconnectedListener = listener;
	}
	
	/**
	 * A null context is ignored, and only the first non-null context initialises anything; later
	 * calls just refresh the two singleton references. If the WifiManager or connection info is
	 * missing it returns before starting the thread, and a later call will not retry because
	 * context is already set.
	 */
	public void SetContext(Context context){
		if(context == null) return;

		stgManager = SettingsManager.getInstance();
		dsc = DscController.getInstance();

		if (NccWifiManager.context == null){
			NccWifiManager.context = context;
			stgManager.SetContext(NccWifiManager.context);
			mWifiPref = new WifiPreferences();
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) return;
			if (!wifiManager.isWifiEnabled()){
				wifiConnected = false;
			} else {
				WifiInfo wInfo = wifiManager.getConnectionInfo();
				if (wInfo == null) return;
				// Kept so notifyWifiConnected and notifyWifiDisconnected can tell whether the
				// network changed after launch.
				initialNetworkId = wInfo.getNetworkId();
				if (wInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					wifiConnected = true;
					dsc.setOpenState(DscController.PTPOpenState.OpenTrying);
				}
			}
			threadWifiMng.start();
		}
	}

	public Context GetContext() {
		return context;
	}

	/**
	 * startScan only requests a scan, so getScanResults returns the last completed results. The
	 * first SSID that begins with the fixed prefix and is strictly longer than it wins; a saved
	 * configuration is preferred, otherwise one is built from the scan result. An SSID equal to
	 * the prefix alone is skipped, and a null entry ends the search with null.
	 */
	public WifiConfiguration ScanDefaultSsid() {
		Logger.d(TAG, "NccWifiManager ScanDefaultSsid");
		if(wifiManager == null) return null;

		wifiManager.startScan();
		List<ScanResult> scanResults = wifiManager.getScanResults();
		if(scanResults == null) return null;

		for (int i = 0; i < scanResults.size(); i++) {
			if(scanResults.get(i) == null) return null;
			String aName = scanResults.get(i).SSID;
			String defaultSsid = "Nikon";
			if(aName.length() <= defaultSsid.length()){
				continue;
			}
			if (aName.substring(0, defaultSsid.length()).equals(defaultSsid)) {
				lastScanWifiConfig = getWifiConfig(aName);
				if (lastScanWifiConfig == null) {
					lastScanWifiConfig = createWifiConfiguration(scanResults
							.get(i));
				}
				if (lastScanWifiConfig != null) {
					return lastScanWifiConfig;
				}
			}
		}
		return null;
	}

	public int registerWiFiAccessPoint() {
		if(wifiManager == null){
			return -1;
		}

		// Removing any saved entry for the stored SSID first makes the new credentials replace old
		// ones.
		WifiConfiguration ssidItem = getWifiConfig(stgManager.NccSettingsInfo.NccSSID);
		if (ssidItem != null) {
			wifiManager.removeNetwork(ssidItem.networkId);
			wifiManager.saveConfiguration();
		}

		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a text SSID wrapped in double quotes; the passphrase below is
		// wrapped the same way.
		config.SSID = "\"" + stgManager.NccSettingsInfo.NccSSID + "\"";
		// Auth 5 to 7 (WPA, WPA2 and both, as in the saved preferences) are WPA-PSK; every other
		// value produces an open network.
		int securityMode = (stgManager.NccSettingsInfo.NccWifiAuth < 5 || stgManager.NccSettingsInfo.NccWifiAuth > 7) ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA_PSK;
		config.allowedKeyManagement.set(securityMode);
		if (securityMode != WifiConfiguration.KeyMgmt.NONE){
			String wpaPassphrase = stgManager.NccSettingsInfo.NccWpaPassphrase;
			config.preSharedKey = "\"" + wpaPassphrase + "\"";
		}
		
		return connectNetwork(config);
	}

	/**
	 * Returns the new network ID, or -1 as soon as any step fails. It replaces any saved entry
	 * with the same SSID (getWifiConfig ignores quotes, so quoted and bare forms match), adds,
	 * saves and updates the configuration, disables the current network, re-enables every saved
	 * one without connecting, then repeatedly asks to join the target.
	 */
	public int connectNetwork(WifiConfiguration config) {
		if (config == null) {
			return -1;
		}
		
		if(wifiManager == null){
			return -1;
		}

		WifiConfiguration connConfig = getWifiConfig(config.SSID);
		if (connConfig != null) {
			wifiManager.removeNetwork(connConfig.networkId);
		}
		
		int netId = wifiManager.addNetwork(config);
		if(netId < 0){
			return -1;
		}else{
			// addNetwork returns a negative ID on failure; the ID is written back so updateNetwork
			// and enableNetwork address the new entry.
			config.networkId = netId;
		}
		boolean isSave = wifiManager.saveConfiguration();
		if (!isSave) {
			return -1;
		}
		int res = wifiManager.updateNetwork(config);
		if(res < 0){
			return -1;
		}else{
			config.networkId = res;
		}
	
		// disable the current network
		final int conId = wifiManager.getConnectionInfo().getNetworkId();
		if (conId != -1){
			wifiManager.disableNetwork(conId);
		}

		// re-enable all configured networks without connecting
		List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
		if (configList != null) {
			for (WifiConfiguration network : configList) {
				wifiManager.enableNetwork(network.networkId, false);
			}
		}

		boolean isSuccess = false;
		long connectTime = 5000; // msec
		long startTime = System.currentTimeMillis();
		String unquotedConnectedSsid = null;
		String unquotedTargetSsid = null;

		// try to establish new network
		while(true){
			// Each pass asks to join with other networks disabled, waits 500 ms and compares SSIDs
			// without quotes. The time is read before the sleep, so the loop stops on a match or
			// after about 5 to 5.5 s, roughly ten passes; only the last enableNetwork result
			// decides the -1 return below.
			isSuccess = wifiManager.enableNetwork(config.networkId, true);
			wifiManager.saveConfiguration();
			long nowTime = System.currentTimeMillis();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			String connectedSsid = wifiManager.getConnectionInfo().getSSID();
			unquotedConnectedSsid = connectedSsid.replace("\"", "");
			unquotedTargetSsid = config.SSID.replace("\"", "");
			if (unquotedConnectedSsid.equals(unquotedTargetSsid))
				break;
			if (nowTime >= (startTime + connectTime))
				break;
		}
		if(isSuccess == false) return -1;
		StringTokenizer st = null;
		String tempSsid;
		try {
			// Splitting on quotes keeps the first unquoted run, so "\"Cam01\"" becomes Cam01, the
			// form stored in settings; an SSID made only of quotes throws here and yields -1.
			st = new StringTokenizer(config.SSID, "\"", false);
			tempSsid = st.nextToken();
		} catch (Exception e) {
			return -1;
		}
		stgManager.NccSettingsInfo.NccSSID = tempSsid;

		// Runs one check pass on the calling thread, in addition to the background loop.
		ProcWifiCheck();
		return config.networkId;
	}

	/**
	 * Get a current Wi-Fi configuration from the saved list of networks
	 * 
	 * @param SSID
	 *            Wi-Fi name
	 * @return Current Wi-Fi configuration or null if the Wi-Fi is not in the saved list.
	 */
	private WifiConfiguration getWifiConfig(String SSID) {
		// Both the argument and each saved SSID are cut to their first run between quotes, so
		// "\"AP\"" and AP match. An empty or quotes-only argument returns null; a null list entry
		// or a saved SSID that cannot be split ends the search with null; otherwise the first
		// match is returned.
		if(wifiManager == null) return null;
		List<WifiConfiguration> configList = null;
		configList = wifiManager.getConfiguredNetworks();
		if (configList == null){
			return null;
		}
		WifiConfiguration ssidItem = null;
		
		if(SSID.length() == 0){
			return ssidItem;
		}
		StringTokenizer st = null;
		String compSsid;
		try {
			st = new StringTokenizer(SSID, "\"", false);
			compSsid = st.nextToken();
		} catch (Exception e) {
			return ssidItem;
		}
		
		for (int i = 0; i < configList.size(); i++) {
			if(configList.get(i) == null){
				return null;
			}
			String tempSsid;
			try {
				st = new StringTokenizer(configList.get(i).SSID, "\"", false);
				tempSsid = st.nextToken();
			} catch (Exception e) {
				ssidItem = null;
				break;
			}
			if (tempSsid.equals(compSsid)) {
				ssidItem = configList.get(i);
				break;
			}
		}
		return ssidItem;
	}
	
	/**
	 * Scan results carry unquoted SSIDs, so the argument must match exactly; a visible network
	 * with no saved configuration still gives null.
	 */
	private WifiConfiguration searchWifiSsid(String SSID) {
		if (wifiManager == null)
			return null;

		wifiManager.startScan();
		List<ScanResult> apList = null;
		apList = wifiManager.getScanResults();
		if (apList == null)
			return null;

		for (int i = 0; i < apList.size(); i++) {
			if(apList.get(i) == null)
				return null;
			
			if (apList.get(i).SSID.equals(SSID)) {
				return getWifiConfig(SSID);
			}
		}
		return null;
	}
	
	/**
	 * Returns null unless the capabilities string is empty or contains "WPS". The loop leaves Mode
	 * at the index of the first listed term found, or 3 if none: "[WEP][WPS]" gives index 0 and
	 * IEEE8021X, "[WPA2-PSK-CCMP][WPS]" matches "WPA" at index 1 and gives WPA_PSK, and an empty
	 * string gives 3 and NONE. Mode is then reused for the key management value.
	 */
	private WifiConfiguration createWifiConfiguration(ScanResult result) {
		if (result == null) {
			return null;
		}
		WifiConfiguration config = new WifiConfiguration();

		String capabilities = result.capabilities;
		if (capabilities.length() != 0 && !capabilities.contains("WPS")) {
			return null;
		}
		
		String[] securityModes = { "WEP", "WPA", "WPA2" };

		int Mode = 0;
		for (Mode = 0; Mode < securityModes.length; Mode++) {
			if (capabilities.contains(securityModes[Mode])) {
				break;
			}
		}
		switch (Mode) {
		case 0:
			Mode = WifiConfiguration.KeyMgmt.IEEE8021X;
			break;
		case 1:
		case 2:
			Mode = WifiConfiguration.KeyMgmt.WPA_PSK;
			break;
		default:
			Mode = WifiConfiguration.KeyMgmt.NONE;
			break;
		}

		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + result.SSID + "\"";
		config.allowedKeyManagement.set(Mode);
		
		if (Mode != WifiConfiguration.KeyMgmt.NONE) {
			config.preSharedKey = "\"" + "" + "\"";
		}
		
		return config;
	}
	
	public boolean isWifiEnabled() {
		if(wifiManager == null){
			return false;
		}else{
			return wifiManager.isWifiEnabled();
		}
	}

	/**
	 * A fresh WifiPreferences is used so its connect fields start empty on every call. A
	 * saved-preference match takes priority; otherwise the last prefix scan result is returned
	 * only while ScanNccType is Default.
	 */
	public WifiConfiguration CheckDefaultSsidScaned(){
		WifiPreferences mWp = new WifiPreferences();
		WifiConfiguration res = mWp.checkPreferences();
		if(res != null) {
			lastScanWifiConfig = res;
			return lastScanWifiConfig;
		}
		if(ScanNccType == ScanType_Default)
		{
			return lastScanWifiConfig;
		}
		return null;
	}

	public boolean isDefaultSsidConnected() {
		if (lastScanWifiConfig == null) {
			return false;
		} else if (lastConnectSSID.equals(lastScanWifiConfig.SSID)){
			return true;
		}
		return false;
	}
	
	public void setEnabledService(boolean act){
		activeService = act;
	}
	
	public boolean getEnabledService(){
		return activeService;
	}

	/**
	 * Building one needs the static context, since the SharedPreferences field is read at
	 * construction. Slot n (0 to 4) is kept under SSIDn, WifiAuthn, WpaPassphrasen and saveNon,
	 * where rank 0 is the most recent.
	 */
	public class WifiPreferences {
		
		public static final String PREFERENCES_KEY_LAST_CONNECT_NETWORK_ID = "preferences_key_last_connect_network_id";
		/**
		 * Highest slot index rather than a count; every loop runs to <= saveSize, giving five
		 * slots.
		 */
		private int saveSize = 4;
		String connectSSID  = null;
		int connectAuth = 0;
		String connectPassword = null;
		/**
		 * Starts at the largest rank, so any slot with rank 4 or less can be chosen in
		 * checkPreferences.
		 */
		int connectNo = saveSize;
    	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	private final SharedPreferences.Editor editor = pref.edit();
    	ArrayList<String> prefKey = new ArrayList<String>();
    	ArrayList<String> currentValue = new ArrayList<String> ();

    	/**
    	 * Builds two parallel lists, key names and current settings in the same order. Auth 7 is
    	 * saved as 6 so it can match a scan that shows WPA2, which checkPreferences maps to 6.
    	 */
    	private void setArrayItem() {
    		prefKey.add("SSID");
    		prefKey.add("WifiAuth");
    		prefKey.add("WpaPassphrase");
    		if(stgManager == null) return;
    		if(currentValue == null) return;
    		currentValue.add(stgManager.NccSettingsInfo.NccSSID);
    		int auth = stgManager.NccSettingsInfo.NccWifiAuth == 7 ?
    				6 : stgManager.NccSettingsInfo.NccWifiAuth;
    		currentValue.add(String.valueOf(auth));
    		currentValue.add(stgManager.NccSettingsInfo.NccWpaPassphrase);
    	}

		public void putNetworkId (int networkId) {
			setPreferences(PREFERENCES_KEY_LAST_CONNECT_NETWORK_ID, networkId);
		}

		/**
		 * -1 means no network ID was stored or it was cleared; ProcWifiCheck then does nothing.
		 */
		public  int getLastNetworkId (){
			return pref.getInt(PREFERENCES_KEY_LAST_CONNECT_NETWORK_ID, -1);
		}

		/**
		 * A missing rank defaults to its slot index, so an empty store ranks slots 0 to 4. If slot
		 * i matches all current values, every newer slot ages by one and i becomes rank 0: ranks
		 * [0,1,2,3,4] with slot 2 matching become [1,2,0,3,4], and ScanNccType becomes Existing.
		 * If no slot matches, every rank rises by one and the slot that held rank 4 gets the
		 * current values and rank 0, so [1,2,0,3,4] becomes [2,3,1,4,0].
		 */
		public void preferencesUpdate () {
    		boolean matched = false;
    		setArrayItem();
			int[] saveNo = new int[5];
			for (int i = 0; i <= saveSize; i++) {
				String key = "saveNo" + i;
				saveNo[i] = pref.getInt(key, i);
			}

	    	for (int i = 0; i <= saveSize; i++){
	    		matched = true;
	    		for (int j = 0; j < prefKey.size(); j++){
	    			String key = prefKey.get(j) + i;
	    			String shrd = pref.getString(key, null);
	    			// A null current value never clears the match, so it behaves like a matching
	    			// field.
	    			if(currentValue != null && currentValue.get(j) != null && !currentValue.get(j).equals(shrd))
	    			{
	    				matched = false;
	    			}
	    		}

	    		if (matched){
	    			for (int k = 0; k <= saveSize; k++){
						if (saveNo[k] < saveNo[i]) {
							String key = "saveNo" + k;
							setPreferences(key, saveNo[k] + 1);
						}
					}
					String key2 = "saveNo" + i;
					setPreferences(key2, 0);

					ScanNccType = ScanType_Existing;
					break;

				} else if (i == saveSize) {
					for (int k = 0; k <= saveSize; k++) {
						String key = "saveNo" + k;
						int count = saveNo[k] + 1;
						setPreferences(key, count);
						if (saveNo[k] == saveSize) {
							if(currentValue != null) {
								for (int j = 0; j < prefKey.size(); j++) {
									String keyY = prefKey.get(j) + k;
									setPreferences(keyY, currentValue.get(j));
								}
							}
							// The oldest saved value is initialized
							String key2 = "saveNo" + k;
							setPreferences(key2, 0);
						}
					}
				}
			}
		}

        /**
         * commit writes synchronously after each single key.
         */
        private void setPreferences(String key,String value) {
			editor.putString(key, value);
			editor.commit();
		}
	
	    private void setPreferences(String key,int value) {
			editor.putInt(key, value);
			editor.commit();
		}
	
		/**
		 * Auth is 5 for WPA and 6 for WPA2 ("WPA2" also contains "WPA", so it ends at 6),
		 * otherwise 0. A visible network matches a slot by SSID and auth; because the test uses
		 * <=, a match with an equal or lower rank replaces the previous pick, so the most recently
		 * used visible network wins, carrying its saved passphrase.
		 */
		public WifiConfiguration checkPreferences() {
			if(wifiManager == null) return null;
			wifiManager.startScan();
			List<ScanResult> scanResults = null;
			scanResults = wifiManager.getScanResults();
			if(scanResults == null){
				return null;
			}
			for (int i = 0; i < scanResults.size(); i++) {
				if(scanResults.get(i) == null){
					return null;
				}
	        	String aName = scanResults.get(i).SSID;
				int Auth = 0;

				String capabilities = scanResults.get(i).capabilities;
				if (capabilities.contains("WEP")){
				}
				if (capabilities.contains("WPA")){
					Auth = 5;
				}
				if (capabilities.contains("WPA2")){
					Auth = 6;
				}
				
				for (int j = 0; j <= saveSize; j++){
					String key = "SSID" + j;
					String shrdSsid = pref.getString(key, null);
					String key2 = "WifiAuth" + j;
					String shrdAuthText = pref.getString(key2, "0");
					int shrdAuth = Integer.parseInt(shrdAuthText);
					String key3 = "WpaPassphrase" + j;
					String shrdPassphrase = pref.getString(key3, null);
					String key4 = "saveNo" + j;
					int shrdSaveNo = pref.getInt(key4, 0);
					
					if (aName.equals(shrdSsid) && (Auth == shrdAuth) && shrdSaveNo <= connectNo){
						connectSSID = aName;
						connectAuth = Auth;
						connectPassword = shrdPassphrase;
						connectNo = shrdSaveNo;					
					}
				}
			}
			
			if (connectSSID != null){
				return configCreate();
			}else{
				return null;
			}
		}
		
		/**
		 * Auth 0 maps to NONE and 5 to 7 to WPA_PSK; any other value leaves 0, which is
		 * KeyMgmt.NONE, so no passphrase is set.
		 */
		public WifiConfiguration configCreate() {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + connectSSID + "\"";
			
			int securityMode = 0;
			switch(connectAuth){
				case 0:
					 securityMode = WifiConfiguration.KeyMgmt.NONE;
					break;
				case 5:
				case 6:
				case 7:
					securityMode = WifiConfiguration.KeyMgmt.WPA_PSK;
					break;
			}
			config.allowedKeyManagement.set(securityMode);
			if (securityMode != WifiConfiguration.KeyMgmt.NONE){
				config.preSharedKey = "\"" + connectPassword + "\"";
			}
			return config;
		}
	}
	
	/**
	 * run loads settings, enables the service only when auto_launch_app is 0, then calls
	 * ProcWifiCheck every sleep_time until runFlag is cleared.
	 */
	public class ThreadWifiManager extends Thread {
		Handler mHandler = new Handler();
		
		public void executeCommand(int command){
			cmdType.set(command);
		}
		
		public void run() {
			if(stgManager != null){
				stgManager.load();
				if(stgManager.auto_launch_app == 0){
					setEnabledService(true);
				}else{
					setEnabledService(false);
				}
			}
			// Set here at thread start, so end() stops the loop only when it runs after this line.
			runFlag = true;
			while (runFlag) {
				try {
					ProcWifiCheck();
					Thread.sleep(sleep_time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Releases any Wi-Fi lock; the loop exits after its current sleep.
	 */
	public void end(){
		wifiLock(false);
		runFlag = false;
	}
	
	/**
	* Lock Wi-Fi priority higher than other networks
	*
	*/
	public void wifiLock(boolean lock_flag){
		// Does nothing on models where the lock is not available. With lock_flag true and no lock
		// held, a new lock is acquired; in every other case an existing lock is released,
		// including a second call with true.
		if(NccBaseActivity.AndroidModelManager.isWifiLockAvailable()){
			if (lock == null && lock_flag){
				int wifi_lock_mode = WifiManager.WIFI_MODE_FULL;
				try {
					// Uses the high-performance mode constant where WifiManager defines it,
					// falling back to WIFI_MODE_FULL.
					Field field_wifi_mode_full_high_perf = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
					wifi_lock_mode = field_wifi_mode_full_high_perf.getInt(null);
				} catch (Exception e) {
				}
				if(wifiManager != null){
					lock = wifiManager.createWifiLock(wifi_lock_mode, "wmua_wifi_lock");
					if (lock != null){
						lock.acquire();
					}
				}
			}else if (lock != null){
				lock.release();
				lock = null;
			}
		}
	}
	
	/**
	 * Called by the background loop and by connectNetwork. It returns early with no context or no
	 * stored network ID, and a queued command then stays queued. Otherwise it may scan for a
	 * network, notifies listeners about a found network, then applies the pending command.
	 */
	public void ProcWifiCheck(){
		Logger.d(TAG, "ProcWifiCheck in");

		stgManager = SettingsManager.getInstance();
		if(context == null) return;

		int lastNetworkId = mWifiPref.getLastNetworkId();
		Logger.d(TAG, "last connect networkId is " + lastNetworkId);
		if (lastNetworkId == -1){
			Logger.d(TAG, "Not yet connected on camera ");
			return;
		}

		// Scanning runs only while the app is active, not connected and nothing has been found;
		// once ScanNccType is set it stays until a disconnect command resets it.
		if(ApplicationManager.getAppState() && !wifiConnected){
			if(ScanNccType == ScanType_None){
				if(stgManager == null) return;
				if(stgManager.NccSettingsInfo.NccSSID == null) return;
				if(ScanDefaultSsid() != null){
					ScanNccType = ScanType_Default;
				}else if(getWifiConfig(stgManager.NccSettingsInfo.NccSSID) != null){
					ScanNccType = ScanType_Existing;
				}
			}
		}
		// a camera network was found: hand the context to the controller if needed and notify listeners
		if(ScanNccType != ScanType_None)
		{
			// Auto-Launch, Application already started -- false
			// Auto-Launch, Application not ready -- true
			if (getEnabledService() && 
					(!StartupActivity.isStarted() || 
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context != null && !((ApplicationManager)(context.getApplicationContext())).activityExists()))){
				if (stgManager.license){
					if(didNetworkChangedAfterAppLaunch() && dsc != null){
						dsc.setContext(context);
					}
				}
			}
			// The scanned listener fires on every pass while a network is found and no
			// default-SSID join was tried; after a try, the disconnected listener fires unless the
			// Wi-Fi settings menu was cancelled.
			if(!isTryedConnectDefaultSsid()) {
				if(NccScanedListener != null){
					NccScanedListener.onNccScaned(true);
				}
			}else if(!isCanceledWifiSettingsMenu()){
				if(NccDisconnectedListener != null){
					NccDisconnectedListener.onNccDisconnected(true);
				}
			}
		}
		switch(cmdType.get()){
			case WifiCommandType.NotifyWifiConneced:
				// Set before the auto-launch check so later passes skip scanning while connected.
				wifiConnected = true;
				if (getEnabledService() && 
						(!StartupActivity.isStarted() || 
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context != null && !((ApplicationManager)(context.getApplicationContext())).activityExists()))){
					if (stgManager.license){
						if(didNetworkChangedAfterAppLaunch() && dsc != null){
							dsc.setContext(context);
						}
					}
				}
				if(dsc != null) {
					dsc.setOpenState(DscController.PTPOpenState.OpenTrying);
				}
				if(NccConnectedListener != null){
					NccConnectedListener.onNccConnected(true);
				}
				cmdType.set(WifiCommandType.Empty);
				break;
			case WifiCommandType.NotifyWifiDisconneced:
				if(dsc != null) {
					dsc.setOpenState(DscController.PTPOpenState.OpenForbiddance);
					dsc.Close();
				}
				// Checked before wifiConnected is cleared, so listeners hear of a disconnect only
				// when a connection had been recorded.
				if(NccDisconnectedListener != null && wifiConnected){
					NccDisconnectedListener.onNccDisconnected(true);
				}
				wifiConnected = false;
				ScanNccType = ScanType_None;
				cmdType.set(WifiCommandType.Empty);
				break;
			default:
		}

		Logger.d(TAG, "ProcWifiCheck out");
	}
	
	public static boolean isWifiConnected() {
		return wifiConnected;
	}

	public static void setWifiConnected(boolean wifiConnected) {
		NccWifiManager.wifiConnected = wifiConnected;
	}

	public void setWiFiSetting() {
		// Returns at once if the request to enable Wi-Fi is refused; otherwise it may block the
		// caller for up to about five seconds.
		if (!wifiManager.isWifiEnabled()) {
			if (!wifiManager.setWifiEnabled(true)) {
				return;
			}
		}
		// Waits up to 5 s, checking every 100 ms, until Wi-Fi reports enabled.
		for (int i = 0; i < 50 && this.wifiManager.isWifiEnabled()!=true; i++) {
			try { Thread.sleep(100); } catch (InterruptedException e) { break; }
		}
	}

	public String getConnectedSSID() {
		WifiInfo currentInfo = wifiManager.getConnectionInfo();
		if (!wifiManager.isWifiEnabled()) {
			return null;
		} else {
			return currentInfo.getSSID();
		}
	}
	
    /**
     * Queues the connected command, saves the current network ID unless it is -1, and latches
     * didNetworkChange: with initial ID 3, current ID 5 sets it true and current ID 3 leaves it
     * false; once true it stays true.
     */
    public void notifyWifiConnected(boolean isForceConnect){
    	threadWifiMng.executeCommand(WifiCommandType.NotifyWifiConneced);
    	int currentNetworkID = wifiManager.getConnectionInfo().getNetworkId();
    	Logger.d(TAG, "connect SSID is " + wifiManager.getConnectionInfo().getSSID() + ", networkID is " + wifiManager.getConnectionInfo().getNetworkId());

    	if(mWifiPref == null) return;

    	if(currentNetworkID == -1){
    	}else{
    		mWifiPref.putNetworkId(currentNetworkID);
    	}

        if(!didNetworkChange)
    	{
    		if(currentNetworkID == -1){
    			didNetworkChange = initialNetworkId == -1 ? false : true;
    		}else{
    			didNetworkChange = currentNetworkID == initialNetworkId ? false : true;
    		}
    	}
    }

    /**
     * Queues the disconnected command and clears the tried flag; a separate thread clears the
     * saved network ID when no configured network still has that ID.
     */
    public void notifyWifiDisconnected(boolean isForceDisconnect){
    	threadWifiMng.executeCommand(WifiCommandType.NotifyWifiDisconneced);
    	setTryedConnectDefaultSsid(false);
    	// if the saved network is no longer configured, the saved network ID is deleted.
    	new Thread(new Runnable(){
			@Override
			public void run(){
				List<WifiConfiguration> networkList = null;
				networkList = wifiManager.getConfiguredNetworks();
				if (networkList !=null ){
					for (WifiConfiguration network : networkList){
						Logger.d(TAG, "disconnect check SSID=" + network.SSID + ", networkId=" + network.networkId);
				    	if (network.networkId == mWifiPref.getLastNetworkId()){
				    		return;
				    	}
					}
					mWifiPref.putNetworkId(-1);
				}
			}
    	}).start();
		// After a disconnect the change flag becomes true whenever a network was connected at
		// startup.
		if (!didNetworkChange) {
			didNetworkChange = (initialNetworkId == -1) ? false : true;
		}
    }

	public void setTryedConnectDefaultSsid(boolean tryed) {
		tryedConnectDefaultSsid = tryed;
	}
	
	public boolean isTryedConnectDefaultSsid() {
		return tryedConnectDefaultSsid;
	}

	public void setCanceledWifiSettingsMenu(boolean canceled) {
		canceledWifiSettingsMenu = canceled;
	}
	
	public boolean isCanceledWifiSettingsMenu() {
		return canceledWifiSettingsMenu;
	}

	public boolean didNetworkChangedAfterAppLaunch(){
		return didNetworkChange;
	}

    public String GetIpAddress(){
 		String ipAddress = "";
 		if(isWifiEnabled() == true){
 			if(wifiManager == null) return ipAddress;
 			int serverAddress = wifiManager.getDhcpInfo().serverAddress;
 			ipAddress = String.format("%d.%d.%d.%d", 
 									serverAddress >> 0 & 0xff,
 									serverAddress >> 8 & 0xff,
 									serverAddress >> 16 & 0xff,
 									serverAddress >> 24 & 0xff);
 		}
 		return ipAddress;
    }

    /**
     * Link speed in Mbps from WifiInfo, or 0 when Wi-Fi is off or no connection info exists.
     */
    public int GetLinkSpeed(){
 		int linkSpeed = 0;
 		if(isWifiEnabled() == true){
 			if(wifiManager == null) return linkSpeed;
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			if(wInfo != null){
				linkSpeed = wInfo.getLinkSpeed();
			}
 		}
 		return linkSpeed;
    }
}
