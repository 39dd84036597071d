package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import com.belvelia.wu.wmau.host.Phone;
import com.belvelia.wu.wmau.util.NfcDataUtil;

/**
 * One-touch connect by NFC, automatic launch and Exit. The app keeps its state in static
 * singletons for the life of its process, so each test names a package of its own to instrument:
 * that gives it a sandbox of its own, a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcLaunchExitTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ShadowWifiManager wifi = shadowOf(wm);

	/** A tag's NDEF intent: one text record (no language code, so status byte 0) per text. */
	static Intent tag(String... texts) {
		NdefRecord[] records = new NdefRecord[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// The payload is status byte 0 followed by the text: UTF-8 with an empty language
			// code.
			records[i] = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], ("\0" + texts[i]).getBytes());
		}
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(records)});
	}

	/**
	 * The phone joins a network, with a lease whose DHCP server is on loopback, or leaves it (ssid
	 * null: the camera is switched off), and tells the apps.
	 */
	void join(String ssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setNetworkId(networkId);
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		}
		wifi.setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 0x0100007f;
		wifi.setDhcpInfo(dhcp);
		// DetailedState has the same CONNECTED and DISCONNECTED names, so the state maps across by
		// name.
		NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state)));
	}

	/** A network the user saved in the phone's Wi-Fi settings. */
	int saved(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID in double quotes.
		config.SSID = "\"" + ssid + "\"";
		return wm.addNetwork(config);
	}

	/** The phone joins the network that the app enables (and waits for) once it does. */
	WifiConfiguration joinWhenEnabled(Phone phone, String ssid) {
		// The app's configuration must exist and be enabled with the others disabled (the pair's
		// true) before the phone joins.
		waitFor(phone, () -> configured(ssid) != null && Pair.create(configured(ssid).networkId, true).equals(wifi.getLastEnabledNetwork()));
		join(ssid, configured(ssid).networkId);
		phone.run(Duration.ofSeconds(1));
		return configured(ssid);
	}

	WifiConfiguration configured(String ssid) {
		// null while the app has not registered the network.
		return wm.getConfiguredNetworks().stream().filter(c -> c.SSID.equals("\"" + ssid + "\"")).findFirst().orElse(null);
	}

	/** A phone with NFC. */
	Phone nfcPhone() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return new Phone();
	}

	/** The app launched on a phone with NFC and the licence accepted. */
	Phone topScreen() {
		Phone phone = nfcPhone();
		phone.launch();
		phone.tap("Yes");
		waitFor(phone, () -> phone.top() instanceof NccTopActivity);
		return phone;
	}

	/** Runs the phone until the condition holds, ten seconds at most. */
	static void waitFor(Phone phone, BooleanSupplier condition) {
		// 50 × 200 ms makes the ten seconds; the assert checks once more at the end.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			phone.run(Duration.ofMillis(200));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The status notification as "channel id/channel name: text". */
	static String notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.string.app_name.
		Notification notification = shadowOf(manager).getNotification(R.string.app_name);
		return notification == null ? null : notification.getChannelId() + "/"
				+ manager.getNotificationChannel(notification.getChannelId()).getName() + ": " + shadowOf(notification).getContentText();
	}

	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim();
	}

	/** Taps Yes on the dialog shown; the phone's task list names the screen in front. */
	void yes(Phone phone) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = phone.top().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(Duration.ofMillis(300));
	}

	@Config(instrumentedPackages = "sandbox.nfc.connect")
	@Test
	public void tagStartsTheAppThatJoinsTheCamera() {
		Phone phone = nfcPhone();
		// the system hands the tag to NccLicenseActivity, which starts the app; the user agrees
		phone.start(tag("ssid==CAM_1", "sec==wpa2&&pass==secret12", "chan==6").setClass(app, NccLicenseActivity.class));
		phone.tap("Yes");
		// the top screen registers the tag's access point and waits for the phone to join it
		WifiConfiguration config = joinWhenEnabled(phone, "CAM_1");
		// wpa2 gives WPA-PSK with the quoted pass as key.
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals("\"secret12\"", config.preSharedKey);
		// then the app connects to the camera
		waitFor(phone, () -> DscController.getInstance().isGotDeviceInfo());
		assertEquals(NccTopActivity.class, phone.top().getClass());
		// The top screen takes NFC foreground dispatch.
		assertSame(phone.top(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
	}

	@Config(instrumentedPackages = "sandbox.nfc.prompts")
	@Test
	public void tagOnARunningAppAsksWhatTheCodeSays() {
		Phone phone = topScreen();
		assertSame(phone.top(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());

		// Wi-Fi off: the app asks to turn it on; Yes turns it on and registers the tag's network
		wm.setWifiEnabled(false);
		phone.newIntent(tag("ssid==CAM_1", "sec==wpa2&&pass==secret12", "chan==6"));
		assertEquals(app.getString(R.string.N511_dlg_wifi_setting_ON_msg), shownMessage());
		yes(phone);
		assertTrue(wm.isWifiEnabled());
		WifiConfiguration wpa = joinWhenEnabled(phone, "CAM_1");
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals("\"secret12\"", wpa.preSharedKey);

		// on a network already: the app asks before switching; an open network gets open authentication
		phone.newIntent(tag("ssid==CAM_OPEN", "sec==open", "chan==a"));
		assertEquals(app.getString(R.string.N512_dlg_wifi_change_TO_NFC_camera), shownMessage());
		yes(phone);
		WifiConfiguration open = joinWhenEnabled(phone, "CAM_OPEN");
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(open.preSharedKey);
		// Open authentication is saved as 0.
		assertEquals(0, SettingsManager.getInstance().NccSettingsInfo.NccWifiAuth);

		// a tag for the network joined changes nothing; a second tag after it is still read
		int networks = wm.getConfiguredNetworks().size();
		phone.newIntent(tag("ssid==CAM_OPEN", "sec==open"));
		// No prompt: the tag names the network already joined.
		assertNull(shownMessage());
		phone.newIntent(tag("ssid==CAM_1", "sec==wpa2&&pass==secret12"));
		assertEquals(app.getString(R.string.N512_dlg_wifi_change_TO_NFC_camera), shownMessage());
		// A prompt not yet answered registers no network.
		assertEquals(networks, wm.getConfiguredNetworks().size());

		// Wi-Fi off and the phone refuses to turn it on: the connect goes on and saves the network
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The earlier prompt is closed so shownMessage sees only the next one.
		wm.setWifiEnabled(false);
		// From here Wi-Fi cannot be switched on.
		shadowOf(wm).setWifiModifiable(false);
		phone.newIntent(tag("ssid==CAM_2", "sec==open"));
		assertEquals(app.getString(R.string.N511_dlg_wifi_setting_ON_msg), shownMessage());
		yes(phone);
		waitFor(phone, () -> configured("CAM_2") != null);
		// Wi-Fi stays off, yet the network is saved.
		assertFalse(wm.isWifiEnabled());
		shadowOf(wm).setWifiModifiable(true);
	}

	@Config(instrumentedPackages = "sandbox.autolaunch")
	@Test
	public void automaticLaunchWhenThePhoneJoinsTheCamera() throws InterruptedException {
		// the phone starts: StartupReceiver hands NccWifiManager its context
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(app, NccWifiManager.getInstance().GetContext().getApplicationContext());

		Phone phone = topScreen();
		SettingsManager.getInstance().auto_launch_app = SettingsManager.auto_on;
		SettingsManager.getInstance().save();
		// Back on the top screen (options menu closed) leaves the app: no screen stays
		key(phone.top(), KeyEvent.KEYCODE_BACK);
		phone.run(Duration.ofMillis(300));
		// Back on the top screen with the menu closed finishes it.
		assertTrue(phone.top().isDestroyed());

		// the app's process starts again with the setting on: the service runs in the foreground
		app.onCreate();
		// onCreate again stands for a new process start; with auto launch on it starts
		// AssistService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AssistService.class.getName(), service.getComponent().getClassName());
		// The shadow only records the start, so the service is built and started here.
		AssistService assist = Robolectric.buildService(AssistService.class, service).create().startCommand(0, 1).get();
		Notification notification = shadowOf(assist).getLastForegroundNotification();
		assertEquals(app.getString(R.string.N517_service_notification_title), shadowOf(notification).getContentTitle());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.N518_service_notification_channel_name),
				notifications.getNotificationChannel(notification.getChannelId()).getName());

		// the phone joins the camera's network: the app comes up by itself
		join("CAM_1", saved("CAM_1"));
		// Real sleep as well as idling: the launch comes from the app's own threads, which run in
		// real time; 80 × 100 ms is 8 s.
		for (int i = 0; i < 80 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		Intent startup = shadowOf(app).peekNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		// Started from outside an activity, so it needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((startup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		waitFor(phone, () -> phone.top() instanceof NccTopActivity && DscController.getInstance().isGotDeviceInfo());
	}

	@Config(instrumentedPackages = "sandbox.exit")
	@Test
	public void exitFromTheOptionsMenu() throws InterruptedException {
		join("CAM_1", saved("CAM_1"));
		Phone phone = topScreen();
		waitFor(phone, () -> DscController.getInstance().isGotDeviceInfo() && notification() != null);
		NccTopActivity top = (NccTopActivity) phone.top();
		View menu = top.findViewById(R.id.linearLayout_options_menu);
		// Back with the options menu open only closes the menu
		key(top, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isShown());
		key(top, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isShown());
		assertFalse(top.isFinishing());

		key(top, KeyEvent.KEYCODE_MENU);
		// a touch on the menu's "Exit" lands on its row, the view that takes clicks
		assertEquals(app.getString(R.string.N193_menu_end), ((TextView) top.findViewById(R.id.textView_right)).getText());
		top.findViewById(R.id.linearLayout_right).performClick();
		assertEquals(app.getString(R.string.N121_menu_end_msg), shownMessage());
		// Changed in memory only; the load below shows Exit saved it.
		SettingsManager.getInstance().framerate = 30; // a change not yet saved
		// Yes; under Robolectric killProcess only records the kill, so what the code did before it
		// is checked at once, before the app's threads run on
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The probe gives -2 once the link is closed.
		assertEquals("link closed", -2, PtpInterface.getInstance().ProbeRequest());
		assertTrue(top.isFinishing());
		SettingsManager.getInstance().load();
		assertEquals(30, SettingsManager.getInstance().framerate);
		// Exit leaves no notification.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof NccWifiManager.ThreadWifiManager) {
				// Each Wi-Fi thread gets up to 6 s to end.
				thread.join(6000);
				assertFalse("Wi-Fi handling ends", thread.isAlive());
			}
		}
	}

	static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Config(instrumentedPackages = "sandbox.notification")
	@Test
	public void statusNotificationFollowsTheLink() {
		join("CAM_1", saved("CAM_1"));
		Phone phone = topScreen();
		waitFor(phone, () -> "PTP Notification/WMU Remote: Connected to the camera.".equals(notification()));
		// A null SSID leaves the network, as when the camera is switched off.
		join(null, -1);
		waitFor(phone, () -> "PTP Notification/WMU Remote: The connection to the camera was lost.".equals(notification()));
	}

	@Config(instrumentedPackages = "sandbox.rules.ndef")
	@Test
	public void ndefRecords() {
		NccWifiManager.getInstance().SetContext(app);
		NfcDataUtil nfc = NfcDataUtil.getInstance();
		nfc.setNFCIntent(tag("ssid==CAM_1", "sec==wpa2&&pass==secret12", "chan==11"));
		assertTrue(nfc.reqSSIDFromNDEF());
		// The channel is parsed as an integer.
		assertEquals(Arrays.asList("CAM_1", "secret12", 11), Arrays.asList(nfc.getNFCSSID(), nfc.getNFCPASWARD(), nfc.getNFCCHANNEL()));

		// records in any order; an open network reads as the password "open"; channel "a" keeps 0
		nfc.clearNFCSSID();
		nfc.setNFCIntent(tag("chan==a", "sec==open", "ssid==CAM_2"));
		assertTrue(nfc.reqSSIDFromNDEF());
		assertEquals(Arrays.asList("CAM_2", "open", 0), Arrays.asList(nfc.getNFCSSID(), nfc.getNFCPASWARD(), nfc.getNFCCHANNEL()));

		// no SSID record, no message, or the network the phone has joined: nothing to connect
		nfc.clearNFCSSID();
		nfc.setNFCIntent(tag("sec==open", "chan==x"));
		assertFalse(nfc.reqSSIDFromNDEF());
		// A non-numeric channel leaves 0.
		assertEquals(0, nfc.getNFCCHANNEL());
		nfc.setNFCIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
		assertFalse(nfc.reqSSIDFromNDEF());
		join("CAM_3", 4);
		// SSIDs compare without case: cam_3 matches the joined CAM_3.
		nfc.setNFCIntent(tag("ssid==cam_3"));
		assertFalse(nfc.reqSSIDFromNDEF());
	}

	@Config(instrumentedPackages = "sandbox.rules.networks")
	@Test
	public void rememberedNetworks() {
		NccWifiManager manager = NccWifiManager.getInstance();
		manager.SetContext(app);
		SettingsManager.NccSettingsInfoDataset settings = SettingsManager.getInstance().NccSettingsInfo;
		// Seven updates, six distinct cameras; the repeat makes the third the most recent.
		for (int i : new int[] {1, 2, 3, 4, 5, 6, 3}) { // six cameras, then the third again
			settings.NccSSID = "CAM_" + i;
			// Camera 2 is open (auth 0, empty passphrase); the others use auth 7.
			settings.NccWifiAuth = i == 2 ? 0 : 7;
			settings.NccWpaPassphrase = i == 2 ? "" : "secret1" + i;
			manager.new WifiPreferences().preferencesUpdate();
		}
		// the first is forgotten; auth 7 is kept as 6 and matches WPA2 in the scan
		assertNull(remembered(scan("CAM_1", "[WPA2-PSK-CCMP][ESS]")));
		// An open remembered network gives a null key.
		assertEquals("\"CAM_2\" null", remembered(scan("CAM_2", "[ESS]")));
		// CAM_4 is remembered as WPA2, so an open scan entry of that name does not match.
		assertNull(remembered(scan("CAM_4", "[ESS]")));
		assertEquals("\"CAM_4\" \"secret14\"", remembered(scan("CAM_4", "[WPA2-PSK-CCMP][ESS]")));
		// of several in reach, the most recent: the third, joined last
		assertEquals("\"CAM_3\" \"secret13\"", remembered(scan("CAM_6", "[WPA2-PSK-CCMP][ESS]", "CAM_3", "[WPA2-PSK-CCMP][ESS]",
				"CAM_5", "[WPA2-PSK-CCMP][ESS]")));
	}

	List<ScanResult> scan(String... ssidAndCapabilities) {
		List<ScanResult> results = new ArrayList<>();
		// Arguments come in pairs; an odd count throws.
		for (int i = 0; i < ssidAndCapabilities.length; i += 2) {
			ScanResult result = new ScanResult();
			result.SSID = ssidAndCapabilities[i];
			result.capabilities = ssidAndCapabilities[i + 1];
			results.add(result);
		}
		return results;
	}

	String remembered(List<ScanResult> scan) {
		wifi.setScanResults(scan);
		WifiConfiguration config = NccWifiManager.getInstance().CheckDefaultSsidScaned();
		// The SSID and key as stored, quoted, or null when nothing matches.
		return config == null ? null : config.SSID + " " + config.preSharedKey;
	}
}
