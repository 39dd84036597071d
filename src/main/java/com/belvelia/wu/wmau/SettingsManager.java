/*
 * Holds the app's settings in one process-wide instance, persists them as a java.util.Properties
 * file in the app's private files directory, and maps language codes to Locale objects. Callers
 * get the instance from getInstance, which also creates the nested network settings dataset. save
 * needs SetContext to have run first, because it builds the file path from that Context. load
 * without a Context only applies setDefaultSettings. load with a Context falls back to the
 * defaults when the file cannot be read, and in that case writes them out at once.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class SettingsManager implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Becomes true only when load has parsed an existing properties file; the default paths leave
	 * it false, so isLoad tells a restored state from a freshly defaulted one.
	 */
	private boolean load_flag = false;

	/**
	 * Plain holder for the capture screen's mode (one of the MODE_ constants) and live view flag;
	 * both are saved and loaded under keys prefixed "captureActivitySettings.".
	 */
	public class CaptureActivitySettings
	{
		public static final int MODE_CAMERA = 0;
		public static final int MODE_REMOTE = 1;

		public int  captureMode;
		public boolean liveview;
	}

	public static final int language_german				= 0;
	public static final int language_english			= 1;
	public static final int language_spanish			= 2;
	public static final int language_french				= 3;
	public static final int language_italian			= 4;
	public static final int language_dutch				= 5;
	public static final int language_swedish			= 6;
	public static final int language_traditional_chinese= 7;
	public static final int language_simplified_chinese	= 8;
	public static final int language_japanese			= 9;
	public static final int language_korean				= 10;
	public static final int language_turkish			= 11;

	/**
	 * Network settings (SSID, WPS, passphrase, channel, timeouts, subnet and DHCP addresses) with
	 * their defaults and validation helpers. It is a non-static inner class, so it is created
	 * through an existing manager, as in getInstance's instance.new.
	 */
	public class NccSettingsInfoDataset {
		public static final int NccSsid_min_len = 1;
		public static final int NccSsid_max_len = 32;
		public static final int NccWpaPassphrase_min_len = 8;
		public static final int NccWpaPassphrase_max_len = 63;

		public static final int NccWifiAuth_open = 0;
		public static final int NccWifiAuth_wpa2 = 6;

		public static final int NccInputPassword_ASCII = 0;
		public static final int NccInputPassword_HEX = 1;

		public static final int NccWpsMode_pbs = 0;
		public static final int NccWpsMode_pin = 1;

		/**
		 * The WPS timeout constants are plain seconds, while the idle timeout constants below are
		 * codes 0 to 3, not seconds.
		 */
		public static final int NccWpaTimeout_30sec = 30;
		public static final int NccWpaTimeout_60sec = 60;
		public static final int NccWpaTimeout_90sec = 90;
		public static final int NccWpaTimeout_120sec = 120;

		public static final int NccIdleTimeout_none = 0;
		public static final int NccIdleTimeout_300sec = 1;
		public static final int NccIdleTimeout_600sec = 2;
		public static final int NccIdleTimeout_1200sec = 3;

		public static final int default_wps_timeout = NccWpaTimeout_120sec;       //sec
		public static final int default_wps_mode = NccWpsMode_pbs;
		public static final int default_idle_timeout = NccIdleTimeout_300sec;
		public static final int default_wifi_keep_alive_time = 1;
		public static final int default_wifi_auth = NccWifiAuth_open;
		public static final String default_wps_pin = "0000";
		public static final String default_ssid = "";
		public static final String default_wpa_pass = "";
		public static final String default_serial_number = "1234567890";
		public static final int default_channel = 0;
		public static final int default_input_password = 0;
		/**
		 * The int defaults are persisted through String.valueOf as signed decimals, so 0xffffff00
		 * becomes "-256" and 0xc0a80101 becomes "-1062731519"; load's fallback strings use the
		 * same signed forms.
		 */
		public static final int default_subnet_mask = 0xffffff00;
		public static final int default_dhcp_server_ip_addr = 0xc0a80101;
		public static final int default_dhcp_client_ip_addr = 0xc0a80102;
		public static final int default_fw_version = 0x1000;

		public final int[] NccWpsPin_len = {4, 8, -1};

		public String NccSSID = default_ssid;
		public String NccWpsPin = default_wps_pin;
		public int NccWifiAuth;
		public int NccWpsMode;
		public String NccWpaPassphrase;
		public int NccWpsTimeout;
		public int NccWifiChannel;
		public int NccIdleTimeout;
		public int NccWifiKeepAliveTime;
		public int NccInputPassword;
		public String NccSerialNumber = default_serial_number;
		public int NccFirmwareVersion;
		public int NccSubnetMask;
		public int NccDhcpServerIpAddr;
		public int NccDhcpClientIpAddr;

		/**
		 * The field initializers are overwritten here, because initialize runs on every
		 * construction.
		 */
		public NccSettingsInfoDataset() {
			initialize();
		}

		/**
		 * Copies every field except NccSerialNumber and NccFirmwareVersion, which keep their
		 * current values. A null source leaves this object unchanged. Strings are shared by
		 * reference, which is harmless because String is immutable.
		 */
		public void copy(NccSettingsInfoDataset srcInfoDataset) {
			if (srcInfoDataset == null) return;

			NccSSID             = srcInfoDataset.NccSSID;
			NccWpsPin           = srcInfoDataset.NccWpsPin;
			NccWifiAuth         = srcInfoDataset.NccWifiAuth;
			NccWpsMode          = srcInfoDataset.NccWpsMode;
			NccWpaPassphrase    = srcInfoDataset.NccWpaPassphrase;
			NccWpsTimeout       = srcInfoDataset.NccWpsTimeout;
			NccWifiChannel      = srcInfoDataset.NccWifiChannel;
			NccIdleTimeout      = srcInfoDataset.NccIdleTimeout;
			NccWifiKeepAliveTime= srcInfoDataset.NccWifiKeepAliveTime;
			NccInputPassword    = srcInfoDataset.NccInputPassword;
			NccSubnetMask       = srcInfoDataset.NccSubnetMask;
			NccDhcpServerIpAddr = srcInfoDataset.NccDhcpServerIpAddr;
			NccDhcpClientIpAddr = srcInfoDataset.NccDhcpClientIpAddr;
		}

		/**
		 * Resets the same fields that copy transfers. The serial number and firmware version are
		 * not touched here either.
		 */
		public void initialize() {
			NccSSID 		    = default_ssid;
			NccWpsPin           = default_wps_pin;
			NccWifiAuth         = default_wifi_auth;
			NccWpsMode          = default_wps_mode;
			NccWpaPassphrase    = default_wpa_pass;
			NccWpsTimeout       = default_wps_timeout;
			NccWifiChannel      = default_channel;
			NccIdleTimeout      = default_idle_timeout;
			NccWifiKeepAliveTime= default_wifi_keep_alive_time;
			NccInputPassword    = default_input_password;
			NccSubnetMask       = default_subnet_mask;
			NccDhcpServerIpAddr = default_dhcp_server_ip_addr;
			NccDhcpClientIpAddr = default_dhcp_client_ip_addr;
		}

		/**
		 * Accepts only characters from 0x20 (space) to 0x7e (tilde). An empty string returns true;
		 * a null string throws NullPointerException at length().
		 */
		public boolean isPrintableAsciiString(String str) {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				if(str.charAt(i) < 0x20 || str.charAt(i) > 0x7e) return false;
			}
			return true;
		}

		/**
		 * Builds a new string holding only the characters that isPrintableAsciiString would
		 * accept, in their original order. For example, "ab\tc" gives "abc", and an input with no
		 * printable characters gives an empty string.
		 */
		public String removeUnPrintableAsciiString(String str) {
			int len = str.length();
			String newStr = "";
			for (int i = 0; i < len; i++) {
				if(str.charAt(i) >= 0x20 && str.charAt(i) <= 0x7e){
					newStr += str.charAt(i);
				}
			}
			return newStr;
		}

		public boolean isPassphraseAscii() {
			return isPassphraseAscii(NccWpaPassphrase);
		}

		/**
		 * Valid when the length is from 8 to 63 inclusive and every character is printable ASCII.
		 * For example, a 7-character passphrase fails the length test before any character is
		 * checked.
		 */
		public boolean isPassphraseAscii(String password) {
			int len = password.length();
			if (len < NccWpaPassphrase_min_len) return false;
			if (len > NccWpaPassphrase_max_len) return false;
			return isPrintableAsciiString(password);
		}

		public boolean isPassphraseHex() {
			return isPassphraseHex(NccWpaPassphrase);
		}

		/**
		 * Valid only when the string is exactly 64 characters long and every character is a hex
		 * digit in either case. A 63-character string fails at once, and so does a 64-character
		 * string containing 'g'.
		 */
		public boolean isPassphraseHex(String password) {
			int len = password.length();
			if (len != 64) return false;
			for (int i = 0; i < len; i++) {
				if (   ((password.charAt(i) >= '0') && (password.charAt(i) <= '9'))
					|| ((password.charAt(i) >= 'a') && (password.charAt(i) <= 'f'))
					|| ((password.charAt(i) >= 'A') && (password.charAt(i) <= 'F'))){
					continue;
				}
				return false;
			}
			return true;
		}

		/**
		 * Turns the stored code into seconds: 0 to 0, 1 to 30, 2 to 60, 3 to 120, 4 to 300. Any
		 * other code also gives 0, so the default code 1 yields 30.
		 */
		public int getNccWifiKeepAliveTimeSec() {
			switch(NccWifiKeepAliveTime){
			case 0:	return 0;
			case 1:	return 30;
			case 2:	return 60;
			case 3:	return 120;
			case 4:	return 300;
			default: return 0;
			}
		}
	}

	public  static final int default_auto_synctime		= 0;
	public  static final int image_size_FullHD			= 0;
	public  static final int image_size_VGA				= 1;
	public  static final int image_size_original		= 2;
	/**
	 * Sentinel passed to setImageSizeTemplate meaning "use the saved image_size2"; it is also the
	 * initial value of retrySpecificSize.
	 */
	public  static final int image_size_Default			= -1;
	public  static final int default_image_size			= image_size_FullHD;
	public  static final int default_auto_trans_image	= 0;
	public  static final int default_auto_launch_app  = 1;
	/**
	 * auto_on is 0 and auto_off is 1, so the default_auto_launch_app of 1 means off.
	 */
	public  static final int auto_on = 0;
	public  static final int auto_off = 1;
	public  static final int display_standardThumbnails	= 0;
	public  static final int display_largeThumbnails	= 1;
	public  static final int default_battery_dsc		= 3;
	public  static final int default_battery_android	= 3;
	public  static final int default_thumbnailsPerPage_dsc		= 0;
	public  static final int default_thumbnailsPerPage_android	= 0;
	public  static final int default_gpsInfo_capture	= 1;
	public  static final int default_gpsInfo_transfer	= 1;
	public  static final int default_framerate			= 15;

	public  static final String Default_LicenseUrl = "http://eula-server.example/eula/WMAU/";
	public  static final String Default_LicenseId  = "LICENSE_ID_PLACEHOLDER";
	public  static final String Default_LicensePassword  = "LICENSE_PASSWORD_PLACEHOLDER";
	public  static final int    Default_DebugMode  = 0;

	/**
	 * Eagerly created singleton behind the private constructor; its NccSettingsInfo is filled in
	 * lazily by getInstance.
	 */
	private static final SettingsManager instance = new SettingsManager();
	public Context m_context = null;
	int auto_synctime;
	public int battery_dsc;
	public int gpsInfo_capture;
	public int gpsInfo_transfer;
	public int battery_android;
	public int image_size2;
	public int image_size_templete;
	/**
	 * Static, so it is shared across the class rather than held per instance. It is not written by
	 * save, so it starts at image_size_Default on each process start.
	 */
	private static int retrySpecificSize = image_size_Default;
	public int auto_trans_image;
	public int auto_launch_app;
	public int thumbnailsPerPage_dsc;
	public int thumbnailsPerPage_android;

	public NccSettingsInfoDataset NccSettingsInfo = null;
	public  NccSettingsInfoDataset NccSettingsInfoOriginal = null;

	public  static final int default_language = language_english;
	public  int language;

	public  int framerate = default_framerate;
	public  boolean license;

	public  String lastDisplayedFolder;
	/**
	 * save writes the first four entries, padding missing ones with "". load always rebuilds this
	 * list with exactly four entries.
	 */
	public  ArrayList<String> lastThumbnailPath = new ArrayList<String>();

	public  String osVersion;
	public  String terminalName;
	public  String appName;
	public  String versionName;
	public  String LicenseUrl = Default_LicenseUrl;
	public  String LicenseId = Default_LicenseId;
	public  String LicensePassword = Default_LicensePassword;

	public CaptureActivitySettings captureActivitySettings = new CaptureActivitySettings();

	/**
	 * Starts at the capture default of 1 and changes only through setGpsInfoTemplate; it is not
	 * persisted.
	 */
	public int gpsInfo_template = SettingsManager.default_gpsInfo_capture;

	private SettingsManager() {}

	/**
	 * Only the first call stores a context; later calls return at once. It also records the OS
	 * release, device model, app label and version name. If the package lookup fails, the trace is
	 * printed and appName and versionName stay null.
	 */
	public void SetContext(Context context){
		if(m_context!=null)return;
		m_context = context;
		try {
			osVersion = Build.VERSION.RELEASE;
			terminalName = Build.MODEL;
			PackageInfo pi = m_context.getPackageManager().getPackageInfo("com.belvelia.wu.wmau", PackageManager.GET_META_DATA);
			appName = m_context.getString(pi.applicationInfo.labelRes);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the nested dataset on first use, so the save, load and setDefaultSettings paths can
	 * dereference NccSettingsInfo without a null check.
	 */
	public static SettingsManager getInstance(){
		if (instance.NccSettingsInfo == null) {
			instance.NccSettingsInfo = instance.new NccSettingsInfoDataset();
		}
		return instance;
	}

	/**
	 * Gathers all persisted fields into a Properties object and stores it over the file named by
	 * the prop_filename string resource. An IOException is only printed, so a failed write is
	 * silent to callers.
	 */
	public void save(){
		Context context = m_context;
		String fileName = context.getFilesDir().getPath() + "/" + context.getString(R.string.prop_filename);

		Properties props = new Properties();
		props.setProperty("auto_synctime", String.valueOf(auto_synctime));
		props.setProperty("battery_dsc", String.valueOf(battery_dsc));
		props.setProperty("battery_android", String.valueOf(battery_android));

		props.setProperty("thumbnailsPerPage_dsc", String.valueOf(thumbnailsPerPage_dsc));
		props.setProperty("thumbnailsPerPage_android", String.valueOf(thumbnailsPerPage_android));

		props.setProperty("gpsInfo_capture", String.valueOf(gpsInfo_capture));
		props.setProperty("gpsInfo_transfer", String.valueOf(gpsInfo_transfer));

		props.setProperty("image_size2", String.valueOf(image_size2));
		props.setProperty("auto_trans_image", String.valueOf(auto_trans_image));
		props.setProperty("auto_launch_app", String.valueOf(auto_launch_app));

		// Properties.setProperty rejects null values, so the null strings left by a load from a
		// file missing these keys are replaced before being written.
		if (NccSettingsInfo.NccSSID == null) NccSettingsInfo.NccSSID = "";
		props.setProperty("ncc_ssid", NccSettingsInfo.NccSSID);
		if (NccSettingsInfo.NccWpsPin == null)  NccSettingsInfo.NccWpsPin = "0000";
		props.setProperty("wps_pin", NccSettingsInfo.NccWpsPin);
		// Several keys differ from the field names ("certification", "wifi", "sleep_timeout",
		// "intput_password"). load reads the same spellings, so both sides must change together.
		props.setProperty("certification", String.valueOf(NccSettingsInfo.NccWifiAuth));
		props.setProperty("wps_mode", String.valueOf(NccSettingsInfo.NccWpsMode));
		if (NccSettingsInfo.NccWpaPassphrase == null) NccSettingsInfo.NccWpaPassphrase = "";
		props.setProperty("wpa_pass", NccSettingsInfo.NccWpaPassphrase);
		props.setProperty("wps_timeout", String.valueOf(NccSettingsInfo.NccWpsTimeout));
		props.setProperty("channel", String.valueOf(NccSettingsInfo.NccWifiChannel));
		props.setProperty("sleep_timeout", String.valueOf(NccSettingsInfo.NccIdleTimeout));
		props.setProperty("wifi", String.valueOf(NccSettingsInfo.NccWifiKeepAliveTime));
		props.setProperty("intput_password", String.valueOf(NccSettingsInfo.NccInputPassword));
		props.setProperty("subnet_mask", String.valueOf(NccSettingsInfo.NccSubnetMask));
		props.setProperty("dhcp_server_ip_addr", String.valueOf(NccSettingsInfo.NccDhcpServerIpAddr));
		props.setProperty("dhcp_client_ip_addr", String.valueOf(NccSettingsInfo.NccDhcpClientIpAddr));

		props.setProperty("language", String.valueOf(language));

		props.setProperty("framerate", String.valueOf(framerate));
		props.setProperty("license", String.valueOf(license));

		// Writes thumbnail_path0 to thumbnail_path3. For example, with two paths in the list, keys
		// 2 and 3 are written as empty strings.
		for(int i=0; i<4; i++) props.setProperty(String.format("thumbnail_path%d",i), lastThumbnailPath.size()>i ? lastThumbnailPath.get(i) : "");
		if (lastDisplayedFolder == null) lastDisplayedFolder = "";
		props.setProperty("displayed_folder", lastDisplayedFolder);

		props.setProperty("captureActivitySettings.captureMode", String.valueOf(captureActivitySettings.captureMode));
		props.setProperty("captureActivitySettings.liveview", String.valueOf(captureActivitySettings.liveview));

		FolderManager.getInstance();
		try {
			props.store(new FileOutputStream(fileName), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads each key with a fallback value. A value that does not parse as an int throws
	 * NumberFormatException out of this method, because only IOException is caught.
	 */
	public void load(){
		if(m_context!=null){
			Context context = m_context;
			String fileName = context.getFilesDir().getPath() + "/" + context.getString(R.string.prop_filename);
			Properties props = new Properties();
			try{
				props.load(new FileInputStream(fileName));
			} catch (IOException e) {
				e.printStackTrace();
				// A missing or unreadable file resets every field to defaults and writes them out,
				// so the next start finds a file. load_flag stays false on this path.
				setDefaultSettings();
				save();
				return;
			}

			auto_synctime = Integer.parseInt(props.getProperty("auto_synctime", "0"));
			battery_dsc = Integer.parseInt(props.getProperty("battery_dsc", "0"));
			battery_android = Integer.parseInt(props.getProperty("battery_android", "0"));

			thumbnailsPerPage_dsc = Integer.parseInt(props.getProperty("thumbnailsPerPage_dsc", "0"));
			thumbnailsPerPage_android = Integer.parseInt(props.getProperty("thumbnailsPerPage_android", "0"));

			gpsInfo_capture = Integer.parseInt(props.getProperty("gpsInfo_capture", "1"));
			gpsInfo_transfer = Integer.parseInt(props.getProperty("gpsInfo_transfer", "1"));

			image_size2 = Integer.parseInt(props.getProperty("image_size2", "0"));
			auto_trans_image = Integer.parseInt(props.getProperty("auto_trans_image", "0"));
			auto_launch_app = Integer.parseInt(props.getProperty("auto_launch_app", "0"));

			// These two reads have no fallback, so missing keys leave null here until save
			// replaces them.
			NccSettingsInfo.NccSSID = props.getProperty("ncc_ssid");
			NccSettingsInfo.NccWpsPin = props.getProperty("wps_pin");
			NccSettingsInfo.NccWifiAuth = Integer.parseInt(props.getProperty("certification", "0"));
			NccSettingsInfo.NccWpsMode = Integer.parseInt(props.getProperty("wps_mode", "0"));
			NccSettingsInfo.NccWpaPassphrase = props.getProperty("wpa_pass", "");
			NccSettingsInfo.NccWpsTimeout = Integer.parseInt(props.getProperty("wps_timeout", "0"));
			NccSettingsInfo.NccWifiChannel = Integer.parseInt(props.getProperty("channel", "0") );
			NccSettingsInfo.NccIdleTimeout = Integer.parseInt(props.getProperty("sleep_timeout", "0"));
			NccSettingsInfo.NccWifiKeepAliveTime = Integer.parseInt(props.getProperty("wifi", "0"));
			NccSettingsInfo.NccSubnetMask = Integer.parseInt(props.getProperty("subnet_mask", "-256"));
			NccSettingsInfo.NccDhcpServerIpAddr = Integer.parseInt(props.getProperty("dhcp_server_ip_addr", "-1062731519"));
			NccSettingsInfo.NccDhcpClientIpAddr = Integer.parseInt(props.getProperty("dhcp_client_ip_addr", "-1062731518"));
			NccSettingsInfo.NccInputPassword = Integer.parseInt(props.getProperty("intput_password", "0"));

			language = Integer.parseInt(props.getProperty("language", "0"));
			framerate = Integer.parseInt(props.getProperty("framerate", "15"));
			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// case, so a missing key means false.
			license = Boolean.parseBoolean(props.getProperty("license"));

			// The list is cleared and refilled while holding the manager's lock, so a reader that
			// also synchronizes on the manager never sees it half-built.
			synchronized (this) {
				lastThumbnailPath.clear();
				for(int i=0; i<4; i++) {
					String tPath = props.getProperty(String.format("thumbnail_path%d",i), "");
					lastThumbnailPath.add(tPath);
				}
			}
			lastDisplayedFolder = props.getProperty("displayed_folder", "");

			// Applies the launch setting right away: only the stored value 0 (auto_on) enables the
			// NccWifiManager service; any other value disables it.
			if (auto_launch_app == auto_on) {
				NccWifiManager.getInstance().setEnabledService(true);
			} else {
				NccWifiManager.getInstance().setEnabledService(false);
			}

			// The fallbacks "1" and "true" match MODE_REMOTE and the live view value chosen by
			// setDefaultSettings.
			captureActivitySettings.captureMode = Integer.parseInt(props.getProperty("captureActivitySettings.captureMode", "1"));
			captureActivitySettings.liveview= Boolean.parseBoolean(props.getProperty("captureActivitySettings.liveview", "true"));

			FolderManager folderManager = FolderManager.getInstance();
			if (folderManager != null) {
				FolderManager.SaveFolderManager saveFolder = folderManager.SaveFolder;
			}
			load_flag = true;
		}
		else
		{
			setDefaultSettings();
		}
	}

	public  boolean isLoad(){
		return load_flag;
	}

	/**
	 * Puts every persisted field back to its default, but writes nothing to disk; the caller
	 * decides whether to save. It also updates the NccWifiManager service state and picks a
	 * language from the device locale.
	 */
	private  void setDefaultSettings(){

		auto_synctime = default_auto_synctime;
		battery_dsc = default_battery_dsc;
		battery_android = default_battery_android;

		image_size2 = default_image_size;
		auto_trans_image = default_auto_trans_image;
		auto_launch_app = default_auto_launch_app;

		// With default_auto_launch_app at 1, this always takes the else branch and disables the
		// service.
		if (auto_launch_app == auto_on) {
			NccWifiManager.getInstance().setEnabledService(true);
		} else {
			NccWifiManager.getInstance().setEnabledService(false);
		}

		// Relies on getInstance having created NccSettingsInfo; resetting in place keeps any
		// existing references to the dataset valid.
		NccSettingsInfo.initialize();

		lastThumbnailPath.clear();
		lastDisplayedFolder = "";

		// zh is matched as zh_TW or zh_CN, with or without a script suffix such as _#Hant; other
		// Chinese locales, and any unlisted language, fall back to English.
		if(Locale.getDefault().toString().startsWith("ja"))				language = language_japanese;
		else if(Locale.getDefault().toString().startsWith("en"))			language = language_english;
		else if(Locale.getDefault().toString().startsWith("es"))			language = language_spanish;
		else if(Locale.getDefault().toString().startsWith("fr"))			language = language_french;
		else if(Locale.getDefault().toString().startsWith("de"))			language = language_german;
		else if(Locale.getDefault().toString().startsWith("it"))			language = language_italian;
		else if(Locale.getDefault().toString().startsWith("nl"))			language = language_dutch;
		else if(Locale.getDefault().toString().startsWith("sv"))			language = language_swedish;
		else if(Locale.getDefault().toString().startsWith("zh_TW"))				language = language_traditional_chinese;
		else if(Locale.getDefault().toString().startsWith("zh_CN"))				language = language_simplified_chinese;
		else if(Locale.getDefault().toString().startsWith("ko"))			language = language_korean;
		else if(Locale.getDefault().toString().startsWith("tr"))			language = language_turkish;
		else																language = default_language;

		framerate = default_framerate;
		license = false;

		captureActivitySettings.captureMode = CaptureActivitySettings.MODE_REMOTE;
		captureActivitySettings.liveview = true;

		thumbnailsPerPage_dsc = default_thumbnailsPerPage_dsc;
		thumbnailsPerPage_android = default_thumbnailsPerPage_android;

		gpsInfo_capture = default_gpsInfo_capture;
		gpsInfo_transfer = default_gpsInfo_transfer;
	}

	/**
	 * Changes both the JVM default locale and the activity's resource configuration, so strings
	 * loaded afterwards use the new language. Views already on screen keep their old text unless
	 * refreshActivity restarts the activity.
	 */
	public  void setLocale(int lang, Activity activity, boolean refreshActivity){
		Locale locale = getLocaleObject(lang);
		Locale.setDefault(locale);
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, null);

		// Finishing the activity and starting it again with its own intent recreates it, so its
		// layout is inflated with the new locale's resources.
		if(refreshActivity){
			Intent intent = activity.getIntent();
			activity.finish();
			activity.startActivity(intent);
		}
	}

	/**
	 * Builds a language-only Locale for most codes and a language plus region Locale for the two
	 * Chinese codes.
	 */
	public  Locale getLocaleObject(int lang){
		Locale locale;
//-----------------------------------
// 0 German			1 English	2 Spanish 	3 French 	4 Italian
// 5 Dutch			6 Swedish	7 zh_TW		8 zh_CN		9 Japanese(ja_JP)
// 10 Korean		11 Turkish

		//---------------------------------------------------
		switch (lang){
        case language_german:
        	locale = new Locale("de");
        	break;
		case language_english:
			locale = new Locale("en");
			break;
		case language_spanish:
			locale = new Locale("es");
			break;
		case language_french:
			locale = new Locale("fr");
			break;
		case language_italian:
			locale = new Locale("it");
			break;
        case language_dutch:
			locale = new Locale("nl");
        	break;
        case language_swedish:
			locale = new Locale("sv");
        	break;
        case language_traditional_chinese:
			locale = new Locale("zh","TW");
        	break;
		case language_simplified_chinese:
			locale = new Locale("zh","CN");
			break;
        case language_japanese:
			locale = new Locale("ja");
        	break;
        case language_korean:
			locale = new Locale("ko");
        	break;
		case language_turkish:
			locale = new Locale("tr");
			break;
        // Any unlisted code, such as -1 or 12, falls back to English.
        default:
			locale = new Locale("en");
            break;
		}

		return  locale;
	}

	/**
	 * Passing image_size_Default copies the saved image_size2. For example, with image_size2 at 1
	 * (VGA), setImageSizeTemplate(-1) sets the template to 1, while any other value is stored as
	 * given.
	 */
	public  void setImageSizeTemplate(int size){
		if (size == image_size_Default) {
			this.image_size_templete = this.image_size2;
		} else {
			this.image_size_templete = size;
		}
	}
	public  int getImageSizeTemplate(){
		return this.image_size_templete;
	}
	/**
	 * Reads and writes the static retrySpecificSize, so every caller sees the same value.
	 */
	public int getOriginallySpecificSize() {
		return retrySpecificSize;
	}
	public void setOriginallySpecificSize(int size) {
		retrySpecificSize = size;
	}

	public void setGpsInfoTemplate(int template) {
		this.gpsInfo_template = template;
	}

	public int getGpsInfoTemplate() {
		return gpsInfo_template;
	}
}
