package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belvelia.wu.wmau.SettingsManager.NccSettingsInfoDataset;
import com.belvelia.wu.wmau.host.Phone;
import com.belvelia.wu.wmau.stubs.ShadowPtpInterface;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SettingsManager settings = SettingsManager.getInstance();
	private final DscController dsc = DscController.getInstance();
	/**
	 * The ShadowPtpInterface instance behind the PtpInterface singleton; standIn reads and writes
	 * its private fields by reflection.
	 */
	private final Object camera = Shadow.extract(PtpInterface.getInstance());

	/**
	 * The app's singletons outlive a test: settings and Wi-Fi follow this test's phone, which is on no
	 * network yet (its DHCP server reads 0.0.0.0), so a reopen still running from the last test fails.
	 */
	@Before
	public void freshPhone() throws Exception {
		settings.m_context = null;
		shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(new DhcpInfo());
		// The field is static (set with a null target), so it would otherwise keep the WifiManager
		// of an earlier test's application.
		Field wifi = NccWifiManager.class.getDeclaredField("wifiManager");
		wifi.setAccessible(true);
		wifi.set(null, app.getSystemService(WifiManager.class));
		// Starts every test with the link closed; tests that need the adapter call
		// openTopWithCamera.
		leaveCameraNetwork();
	}

	@Test
	public void appSettingsAreSavedAndReadBack() {
		openTop(R.id.imageView_setting);
		row("Sync date and time");
		// choose picks the list entry at that position and presses OK; the reload below expects
		// auto_synctime 1 from position 1.
		choose(1);
		row("Battery level");
		// The battery spinners store position plus one (4 gives battery_dsc 5, 0 gives
		// battery_android 1), while the thumbnail spinner below stores its position (1 gives 1).
		spinner(R.id.Spinner_dsc, 4);
		spinner(R.id.Spinner_terminal, 0);
		ok();
		row("Thumbnail size");
		spinner(R.id.Spinner_dsc, 1);
		ok();
		row("Image size");
		choose(1);
		row("Auto launch");
		choose(0);
		assertTrue(NccWifiManager.getInstance().getEnabledService());
		row("Adapter settings");
		// Without a camera link the adapter screen does not open; the unconnected-camera message
		// is shown instead.
		assertRefused(false, R.string.N011_message_error_unconnected_camera);

		// Location off: the prompt comes first, its OK leads on to the choice.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		row("Location data");
		assertTrue(message().startsWith(app.getString(R.string.N491_please_set_gps_info)));
		ok();
		spinner(R.id.Spinner_capture, 0);
		spinner(R.id.Spinner_transfer, 0);
		ok();

		// The next start reads the file back.
		settings.auto_synctime = settings.battery_dsc = settings.battery_android = settings.image_size2 = 7;
		settings.thumbnailsPerPage_dsc = settings.auto_launch_app = settings.gpsInfo_capture = settings.gpsInfo_transfer = 7;
		settings.load();
		assertEquals("1 5 1 1 1 0 0 0", settings.auto_synctime + " " + settings.battery_dsc + " " + settings.battery_android
				+ " " + settings.thumbnailsPerPage_dsc + " " + settings.image_size2 + " " + settings.auto_launch_app + " "
				+ settings.gpsInfo_capture + " " + settings.gpsInfo_transfer);
	}

	@Test
	public void languageWithoutItsOwnStringsShowsEnglishAndItsLicence() {
		openTop(R.id.imageView_setting);
		Activity before = phone.top();
		row("Language");
		// Picks the Japanese entry by its index constant; OK then replaces the menu activity,
		// checked below.
		spinner(R.id.Spinner_dialog, SettingsManager.language_japanese);
		ok();
		phone.run(Duration.ofMillis(50));
		assertNotSame(before, phone.top());
		assertEquals("ja", Locale.getDefault().getLanguage());
		// With the locale switched to "ja", the menu rows still read in English.
		assertTrue(phone.describe().contains("Sync date and time"));

		openTop(R.id.linearLayout_center);
		row("App information");
		row("License agreement");
		WebView licence = (WebView) ((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/eula_jp.html", shadowOf(licence).getLastLoadedUrl());
	}

	@Test
	public void debugRowsWhenTestmodeCfgTurnsThemOn() throws Exception {
		File cfg = new File(FolderManager.getInstance().GetTestmodeConfigPath());
		// One line switching the debug menu on; the finally block deletes the file and resets the
		// parsed values so later tests see no debug rows.
		Files.write(cfg.toPath(), "debuglog.Menu=1\n".getBytes());
		DebugModeManager.getInstance().LoadProperties(); // as the next start reads it
		try {
			openTopWithCamera(R.id.imageView_setting);
			row("Debug mode");
			row("Frame rate");
			// Position 29 becomes a frame rate of 30.
			spinner(R.id.Spinner_dialog, 29);
			ok();
			assertEquals(30, settings.framerate);
			row("Restart adapter");
			assertEquals(app.getString(R.string.N271_dlg_reboot_msg), message());
			ok();
			assertTrue(phone.top().isFinishing());
			waitFor(() -> !dsc.isGotDeviceInfo()); // the adapter restarted: the link dropped
		} finally {
			cfg.delete();
			DebugModeManager.getInstance().dbgDebugLogInfo = new DebugModeManager.DbgDebugLogInfo();
			DebugModeManager.getInstance().dbgLiveviewInfo = new DebugModeManager.DbgLiveviewInfo();
		}
	}

	@Test
	public void adapterSettingsAreReadAndWrittenThroughTheRebootDialog() throws Exception {
		openTopWithCamera(R.id.imageView_setting);
		row("Adapter settings");
		Activity adapterScreen = phone.top();
		row("SSID");
		assertEquals(adapter().NccSSID, ((EditText) dialog().findViewById(R.id.editText_input)).getText().toString());
		// An empty SSID leaves Save disabled; a nonempty one enables it.
		assertFalse(type(""));
		assertTrue(type("NewCam"));
		ok();
		row("Authentication");
		choose(1);
		row("Password");
		// Five characters are under the eight a passphrase needs, so Save stays disabled.
		assertFalse(type("short"));
		assertTrue(type("secret123"));
		ok();
		row("Channel");
		spinner(R.id.Spinner_dialog, 6);
		ok();
		row("Idle timeout");
		choose(3);

		row("Advanced settings");
		Activity advanced = phone.top();
		row("WPS PIN");
		type("1234-5678");
		ok();
		// 12345678 fails the WPS check digit, so nothing reaches the settings and the dialog keeps
		// the typed text.
		assertRefused("12345678".equals(settings.NccSettingsInfo.NccWpsPin), R.string.N117_message_error_wrong_pin_code_checksum);
		assertEquals("1234-5678", ((EditText) dialog().findViewById(R.id.editText_input)).getText().toString());
		type("1234-5670");
		ok();
		row("WPS mode");
		choose(1);
		row("Adapter IP address");
		// With the adapter at .10, a client address of .8 is refused as a collision on leaving the
		// screen; .20 is accepted.
		address(192, 168, 1, 10);
		row("Client IP address");
		address(192, 168, 1, 8);
		back(advanced);
		assertRefused(advanced.isFinishing(), R.string.N276_message_error_ip_address_collision);
		row("Client IP address");
		address(192, 168, 1, 20);
		back(advanced);
		assertTrue(advanced.isFinishing());

		// Back on the adapter screen, under the advanced one: the reboot dialog writes the changes.
		back(adapterScreen);
		assertEquals(app.getString(R.string.N118_dlg_reboot_title), shadowOf(dialog()).getTitle().toString());
		WifiManager wifi = app.getSystemService(WifiManager.class);
		shadowOf(wifi.getConnectionInfo()).setSSID("NewCam"); // the phone finds the restarted adapter
		ok();
		assertTrue(adapterScreen.isFinishing());
		NccSettingsInfoDataset sent = adapter();
		assertEquals("NewCam 6 secret123 6 0 12345670 1 -1062731510 -1062731500", sent.NccSSID + " " + sent.NccWifiAuth
				+ " " + sent.NccWpaPassphrase + " " + sent.NccWifiChannel + " " + sent.NccIdleTimeout + " " + sent.NccWpsPin
				+ " " + sent.NccWpsMode + " " + sent.NccDhcpServerIpAddr + " " + sent.NccDhcpClientIpAddr);
		WifiConfiguration registered = wifi.getConfiguredNetworks().get(0);
		// The registered configuration holds SSID and key in double quotes.
		assertEquals("\"NewCam\" \"secret123\"", registered.SSID + " " + registered.preSharedKey);

		// From WPA2 to Open, confirmed: the choice outlives the advanced screen's reload.
		openTopWithCamera(R.id.imageView_setting);
		row("Adapter settings");
		adapterScreen = phone.top();
		row("Authentication");
		choose(0);
		ok();
		row("Advanced settings");
		back(phone.top());
		back(adapterScreen);
		ok();
		assertEquals(0, adapter().NccWifiAuth);

		// An adapter set up elsewhere for WPA/WPA2 (auth 7) joins with its passphrase.
		adapter().NccWifiAuth = 7;
		openTopWithCamera(R.id.imageView_setting);
		row("Adapter settings");
		adapterScreen = phone.top();
		row("Password");
		assertTrue(type("secret456"));
		ok();
		back(adapterScreen);
		ok();
		String ssid = "\"" + adapter().NccSSID + "\"";
		registered = wifi.getConfiguredNetworks().stream().filter(c -> ssid.equals(c.SSID)).findFirst().get();
		// Auth 7 is registered as a WPA-PSK network with the new passphrase.
		assertTrue(registered.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals("\"secret456\"", registered.preSharedKey);
	}

	@Test
	public void adapterFactoryResetsAndRefusesPasswordsThatDoNotFit() throws Exception {
		openTopWithCamera(R.id.imageView_setting);
		PtpInterface.getInstance().SetNccSSID("Changed", false);
		PtpInterface.getInstance().SetNccWifiAuth(0);
		PtpInterface.getInstance().SetNccWpaPassphrase("");
		row("Adapter settings");
		Activity adapterScreen = phone.top();
		row("Restore defaults");
		ok();
		// resetNcc names the network after the model ("Camera" by default) and the serial number.
		assertEquals("Camera_" + adapter().NccSerialNumber, adapter().NccSSID);

		row("Authentication");
		choose(1);
		back(adapterScreen);
		// Choosing WPA2 with no password is refused when leaving the adapter screen.
		assertRefused(adapterScreen.isFinishing(), R.string.N269_message_error_no_password);
		row("Password");
		type("secret123");
		ok();
		row("Advanced settings");
		row("Password format");
		choose(1);
		back(phone.top());
		back(adapterScreen);
		assertRefused(adapterScreen.isFinishing(), R.string.N277_message_error_invalid_password);
		assertEquals(0, adapter().NccWifiAuth);
	}

	@Test
	public void infoShowsCameraAndAdapterAndUpdateWaitsForTheCameraToGo() throws Exception {
		openTopWithCamera(R.id.linearLayout_center);
		// The Link speed item reads the phone's WifiInfo, not the adapter.
		shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setLinkSpeed(72);
		row("Adapter information");
		row("Link speed");
		assertEquals("72 Mbps", listItem());
		ok();
		row("Serial number");
		assertEquals(adapter().NccSerialNumber, listItem());
		ok();
		row("Firmware version");
		assertEquals("Version 01.00", listItem());

		openTop(R.id.linearLayout_center);
		row("Camera information");
		assertEquals("Camera", listItem());
		ok();
		row("App information");
		row("App version");
		assertEquals("Version " + settings.versionName, listItem());
		ok();
		row("Software update");
		// On the camera's network there is no internet, so Software update stays on the App
		// information screen and shows the error.
		assertRefused(!phone.describe().contains("License agreement"), R.string.N068_message_error_cannot_connected_internet);
		leaveCameraNetwork();
		row("Software update");
		row("App store");
		ok();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void dateAndTimeAreSentOnConnectingWhenSyncIsOn() throws Exception {
		// Minus 365 days in milliseconds, -31,536,000,000, far beyond the 2-second tolerance
		// below.
		long yearBehind = -365L * 24 * 3600 * 1000;
		standIn("clockOffsetMs").setLong(camera, yearBehind);
		openTopWithCamera(R.id.imageView_setting);
		phone.run(Duration.ofMillis(300));
		// With the default sync setting, connecting sends the date and time, so SetDateTime pulls
		// the offset back near zero.
		assertTrue(Math.abs(standIn("clockOffsetMs").getLong(camera)) < 2000);

		row("Sync date and time");
		// After choosing position 1, the reconnect below sends no time and the year-behind offset
		// stays exactly as set.
		choose(1);
		standIn("clockOffsetMs").setLong(camera, yearBehind);
		dsc.Close(); // the link drops and comes back
		waitFor(dsc::isGotDeviceInfo);
		phone.run(Duration.ofMillis(300));
		assertEquals(yearBehind, standIn("clockOffsetMs").getLong(camera));
	}

	/** Every key that save() writes is read back by load() under the same name, with its value. */
	@Test
	public void propertiesRoundTrip() throws Exception {
		settings.SetContext(app);
		// The file is read right after load(), so the test relies on load() leaving a properties
		// file in place.
		settings.load();
		File file = new File(app.getFilesDir(), app.getString(R.string.prop_filename));
		Properties written = new Properties();
		written.load(new FileInputStream(file));
		// Counting up from 100 gives each integer key its own value, so two keys read into or
		// written from the wrong field would show as a mismatch.
		int distinct = 100;
		for (String key : written.stringPropertyNames()) {
			String value = written.getProperty(key);
			// Booleans are flipped, integers renumbered and any other value becomes the key plus
			// "!", so every value differs from what load() first read.
			written.setProperty(key, value.matches("true|false") ? String.valueOf(!Boolean.parseBoolean(value))
					: value.matches("-?\\d+") ? String.valueOf(distinct++) : key + "!");
		}
		written.store(new FileOutputStream(file), null);
		settings.load();
		// save() must write back each key that load() read, with the edited value, for the two
		// Properties to be equal.
		settings.save();
		Properties read = new Properties();
		read.load(new FileInputStream(file));
		assertEquals(written, read);
	}

	@Test
	public void passphraseIs8To63AsciiOr64Hex() {
		NccSettingsInfoDataset ncc = settings.new NccSettingsInfoDataset();
		// 64 characters, all hexadecimal; substring(1) is 63 of them.
		String hex = "0123456789abcdefABCDEF0123456789abcdef0123456789ABCDEF0123456789";
		assertFalse(ncc.isPassphraseAscii("1234567"));
		assertTrue(ncc.isPassphraseAscii("12345678"));
		// 63 characters is the most an ASCII passphrase may have; the full 64 is refused as ASCII,
		// and a non-ASCII letter or a tab is refused too.
		assertTrue(ncc.isPassphraseAscii(hex.substring(1)));
		assertFalse(ncc.isPassphraseAscii(hex));
		assertFalse(ncc.isPassphraseAscii("1234567\u00e9"));
		assertFalse(ncc.isPassphraseAscii("1234567\t"));
		assertTrue(ncc.isPassphraseHex(hex));
		assertFalse(ncc.isPassphraseHex(hex.substring(1)));
		// 64 characters but with a non-hex "g", so it is refused.
		assertFalse(ncc.isPassphraseHex(hex.substring(1) + "g"));
	}

	@Test
	public void wpsPinHas4Or8DigitsAndAChecksum() {
		// The dash is ignored when counting digits, as is the space in "12 34"; five digits give
		// -1.
		assertEquals(8, dsc.checkNccWpsPinDigit("1234-5670"));
		assertEquals(4, dsc.checkNccWpsPinDigit("12 34"));
		assertEquals(-1, dsc.checkNccWpsPinDigit("12345"));
		assertEquals("12345670", dsc.getDigitString("1234-5670"));
		// Under the WPS check-digit rule, 3 x (1+3+5+7) + (2+4+6) = 60 needs a last digit of 0, so
		// 12345670 passes and 12345678 fails.
		assertTrue(dsc.checkNccWpsPinChecksum("12345670"));
		assertTrue(dsc.checkNccWpsPinChecksum("00000000"));
		assertFalse(dsc.checkNccWpsPinChecksum("12345678"));
	}

	@Test
	public void addressesAreCheckedOnLeavingTheAdvancedScreen() {
		openTop(R.id.imageView_setting);
		NccSettingMenuActivity screen = (NccSettingMenuActivity) phone.top();
		int mask = 0xffffff00, server = 0xc0a80101, client = 0xc0a80102;
		assertTrue(screen.isScopeIpAddress(mask, server, client));
		// The network address .0 and the broadcast .255 are refused as addresses.
		assertRefused(screen.isScopeIpAddress(mask, 0xc0a80100, client), R.string.N274_message_error_ip_address);
		assertRefused(screen.isScopeIpAddress(mask, server, 0xc0a801ff), R.string.N274_message_error_ip_address);
		assertRefused(screen.isScopeIpAddress(0xff00ff00, server, client), R.string.N275_message_error_subnetmask);
		// Under a /25 mask, .127 is that subnet's broadcast, which this check reports as an
		// invalid subnet mask.
		assertRefused(screen.isScopeIpAddress(0xffffff80, 0xc0a8017f, client), R.string.N268_message_error_invalid_subnetmask);
		assertRefused(screen.isScopeIpAddress(mask, server, server), R.string.N274_message_error_ip_address);
		// A client on 192.168.2.x is outside the server's subnet.
		assertRefused(screen.isScopeIpAddress(mask, server, 0xc0a80202), R.string.N268_message_error_invalid_subnetmask);
		// A server at .5 with the client at .2 collides, while .6 does not.
		assertRefused(screen.isScopeIpAddress(mask, 0xc0a80105, client), R.string.N276_message_error_ip_address_collision);
		assertTrue(screen.isScopeIpAddress(mask, 0xc0a80106, client));
	}

	/** Starts the app, agrees to the licence the first time, and taps a view of the top screen. */
	private void openTop(int view) {
		phone.launch();
		if (phone.top() instanceof NccLicenseActivity) {
			phone.top().findViewById(R.id.button_yes).performClick();
		}
		// Both the settings icon and the centre area lead to the same menu activity, which the
		// assertion checks.
		phone.waitFor(NccTopActivity.class).findViewById(view).performClick();
		assertEquals(NccSettingMenuActivity.class, phone.waitFor(NccSettingMenuActivity.class).getClass());
	}

	/** The phone joins the adapter's network and the app's Wi-Fi manager marks it, as on its broadcast. */
	private void openTopWithCamera(int view) {
		phone.joinCameraNetwork();
		dsc.setOpenState(1);
		openTop(view);
		waitFor(dsc::isGotDeviceInfo);
	}

	/** As NccWifiManager does when the phone leaves the adapter's network. */
	private void leaveCameraNetwork() {
		dsc.setOpenState(0);
		dsc.Close();
	}

	private Field standIn(String name) throws NoSuchFieldException {
		Field field = ShadowPtpInterface.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The adapter's settings as the camera stand-in holds them. */
	private NccSettingsInfoDataset adapter() throws Exception {
		return (NccSettingsInfoDataset) standIn("ncc").get(camera);
	}

	private void waitFor(BooleanSupplier condition) {
		// Up to 100 rounds of the phone's run loop; the assertion then fails the test if the
		// condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			phone.run(Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	private void row(String text) {
		ListView list = phone.top().findViewById(R.id.listView_menu);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by exact text; the first match is clicked.
			if (((MenuListRow) list.getItemAtPosition(i)).getText().equals(text)) {
				list.performItemClick(null, i, i);
				// Idling the main looper lets the click's dialog appear; an activity it started is
				// brought up by Phone.run.
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(app).peekNextStartedActivity() != null) {
					phone.run(Duration.ofMillis(50));
				}
				return;
			}
		}
		// Lists the screen's texts, so a renamed or hidden row is easy to find.
		throw new AssertionError("no row " + text + " in " + phone.describe());
	}

	private void back(Activity screen) {
		// A down and an up event, as a real key press sends, so code acting on either sees the
		// back press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets a finishing screen be destroyed and any started one come to the front.
		phone.run(Duration.ofMillis(50));
	}

	private AlertDialog dialog() {
		// Returns the most recent dialog, which may be one already dismissed if the last step
		// opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The step was not taken, the code's own message says why, and OK closes it. */
	private void assertRefused(boolean taken, int messageId) {
		// The step must not have happened, and the dialog must start with the expected error text.
		assertFalse(taken);
		assertTrue(message().startsWith(app.getString(messageId)));
		ok();
	}

	private String listItem() {
		// The information dialogs show their value as the first entry of the choice list.
		return ((ListView) dialog().findViewById(R.id.listView_choice)).getItemAtPosition(0).toString();
	}

	private void choose(int position) {
		((ListView) dialog().findViewById(R.id.listView_choice)).performItemClick(null, position, position);
		ok();
	}

	private void spinner(int id, int position) {
		((Spinner) dialog().findViewById(id)).setSelection(position);
	}

	/** Types into the input dialog; true when its Save button then takes the text. */
	private boolean type(String text) {
		((EditText) dialog().findViewById(R.id.editText_input)).setText(text);
		// The positive button's enabled state reflects the dialog's own check of the text.
		return dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	private void address(int... octets) {
		// One field per octet, filled from first to fourth before OK.
		int[] ids = {R.id.editText_input1, R.id.editText_input2, R.id.editText_input3, R.id.editText_input4};
		for (int i = 0; i < 4; i++) {
			((EditText) dialog().findViewById(ids[i])).setText(String.valueOf(octets[i]));
		}
		ok();
	}

	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's handlers, so the next step sees their results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
