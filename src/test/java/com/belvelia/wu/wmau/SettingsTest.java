package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belvelia.wu.wmau.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SettingsManager settings = SettingsManager.getInstance();

	/** The singletons outlive a test: the settings follow this test's files, not the last one's. */
	@Before
	@After
	public void freshSettings() {
		settings.m_context = null;
	}

	// ---- jobs, through the screens ----

	@Test
	public void appSettingsAreSavedAndReadBack() {
		openTop(R.id.imageView_setting);
		row("Sync date and time");
		choose(1);
		row("Battery level");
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
		assertEquals(1, settings.auto_synctime);
		assertEquals(5, settings.battery_dsc);
		assertEquals(1, settings.battery_android);
		assertEquals(1, settings.thumbnailsPerPage_dsc);
		assertEquals(1, settings.image_size2);
		assertEquals(0, settings.auto_launch_app);
		assertEquals(0, settings.gpsInfo_capture);
		assertEquals(0, settings.gpsInfo_transfer);
	}

	@Test
	public void languageWithoutItsOwnStringsShowsEnglishAndItsLicence() {
		openTop(R.id.imageView_setting);
		row("Language");
		spinner(R.id.Spinner_dialog, SettingsManager.language_japanese);
		ok();
		assertEquals("ja", Locale.getDefault().getLanguage());
		assertTrue(phone.describe().contains("Sync date and time"));
		settings.language = 0;
		settings.load();
		assertEquals(SettingsManager.language_japanese, settings.language);

		openTop(R.id.linearLayout_center);
		row("App information");
		row("License agreement");
		WebView licence = (WebView) ((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/eula_jp.html", shadowOf(licence).getLastLoadedUrl());
	}

	@Test
	public void debugRowsWhenTestmodeCfgTurnsThemOn() throws Exception {
		File cfg = new File(FolderManager.getInstance().GetTestmodeConfigPath());
		Files.write(cfg.toPath(), "debuglog.Menu=1\n".getBytes());
		DebugModeManager.getInstance().LoadProperties();
		try {
			openTop(R.id.imageView_setting);
			row("Debug mode");
			row("Frame rate");
			spinner(R.id.Spinner_dialog, 29);
			ok();
			settings.framerate = 1;
			settings.load();
			assertEquals(30, settings.framerate);
			row("Restart adapter");
			assertEquals(app.getString(R.string.N271_dlg_reboot_msg), message());
			ok();
			assertTrue(phone.top().isFinishing());
		} finally {
			cfg.delete();
			DebugModeManager.getInstance().dbgDebugLogInfo = new DebugModeManager.DbgDebugLogInfo();
			DebugModeManager.getInstance().dbgLiveviewInfo = new DebugModeManager.DbgLiveviewInfo();
		}
	}

	@Test
	public void infoWithoutCameraAndUpdateThroughTheStore() {
		openTop(R.id.linearLayout_center);
		row("Camera information");
		assertEquals(app.getString(R.string.N011_message_error_unconnected_camera), listItem());
		ok();
		row("App information");
		row("App version");
		assertEquals("Version " + settings.versionName, listItem());
		ok();
		row("Software update");
		row("App store");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:" + app.getPackageName(), store.getDataString());

		openTop(R.id.linearLayout_center);
		row("Adapter information");
		for (String name : new String[] {"Link speed", "Serial number", "Firmware version"}) {
			row(name);
			assertEquals(app.getString(R.string.N011_message_error_unconnected_camera), listItem());
			ok();
		}
	}

	// ---- rules ----

	@Test
	public void propertiesRoundTrip() {
		phone.launch();
		SettingsManager.NccSettingsInfoDataset ncc = settings.NccSettingsInfo;
		settings.auto_synctime = 1;
		settings.battery_dsc = 2;
		settings.battery_android = 4;
		settings.thumbnailsPerPage_dsc = 1;
		settings.thumbnailsPerPage_android = 1;
		settings.gpsInfo_capture = 0;
		settings.gpsInfo_transfer = 0;
		settings.image_size2 = 1;
		settings.auto_trans_image = 1;
		settings.auto_launch_app = 0;
		settings.language = 11;
		settings.framerate = 7;
		settings.license = true;
		ncc.NccSSID = "cam = #1";
		ncc.NccWpsPin = "12345670";
		ncc.NccWifiAuth = 6;
		ncc.NccWpsMode = 1;
		ncc.NccWpaPassphrase = "pass:word!";
		ncc.NccWpsTimeout = 90;
		ncc.NccWifiChannel = 11;
		ncc.NccIdleTimeout = 3;
		ncc.NccWifiKeepAliveTime = 4;
		ncc.NccInputPassword = 1;
		ncc.NccSubnetMask = 0xffff0000;
		ncc.NccDhcpServerIpAddr = 0x0a000001;
		ncc.NccDhcpClientIpAddr = 0xc0a8fe0a;
		settings.save();
		SettingsManager.NccSettingsInfoDataset saved = settings.new NccSettingsInfoDataset();
		saved.copy(ncc);
		ncc.initialize();
		settings.auto_synctime = settings.battery_dsc = settings.battery_android = settings.thumbnailsPerPage_dsc = 3;
		settings.thumbnailsPerPage_android = settings.gpsInfo_capture = settings.gpsInfo_transfer = 3;
		settings.image_size2 = settings.auto_trans_image = settings.auto_launch_app = settings.language = settings.framerate = 3;
		settings.license = false;
		settings.load();
		assertEquals("1 2 4 1 1 0 0 1 1 0 11 7 true", settings.auto_synctime + " " + settings.battery_dsc + " "
				+ settings.battery_android + " " + settings.thumbnailsPerPage_dsc + " " + settings.thumbnailsPerPage_android
				+ " " + settings.gpsInfo_capture + " " + settings.gpsInfo_transfer + " " + settings.image_size2 + " "
				+ settings.auto_trans_image + " " + settings.auto_launch_app + " " + settings.language + " "
				+ settings.framerate + " " + settings.license);
		assertEquals(describe(saved), describe(ncc));
	}

	@Test
	public void passphraseIs8To63AsciiOr64Hex() {
		SettingsManager.NccSettingsInfoDataset ncc = settings.new NccSettingsInfoDataset();
		String hex = "0123456789abcdefABCDEF0123456789abcdef0123456789ABCDEF0123456789";
		assertFalse(ncc.isPassphraseAscii("1234567"));
		assertTrue(ncc.isPassphraseAscii("12345678"));
		assertTrue(ncc.isPassphraseAscii(hex.substring(1)));
		assertFalse(ncc.isPassphraseAscii(hex));
		assertFalse(ncc.isPassphraseAscii("1234567\u00e9"));
		assertFalse(ncc.isPassphraseAscii("1234567\t"));
		assertTrue(ncc.isPassphraseHex(hex));
		assertFalse(ncc.isPassphraseHex(hex.substring(1)));
		assertFalse(ncc.isPassphraseHex(hex.substring(1) + "g"));
	}

	@Test
	public void wpsPinHas4Or8DigitsAndAChecksum() {
		DscController dsc = DscController.getInstance();
		assertEquals(8, dsc.checkNccWpsPinDigit("1234-5670"));
		assertEquals(4, dsc.checkNccWpsPinDigit("12 34"));
		assertEquals(-1, dsc.checkNccWpsPinDigit("12345"));
		assertEquals("12345670", dsc.getDigitString("1234-5670"));
		assertTrue(dsc.checkNccWpsPinChecksum("12345670"));
		assertTrue(dsc.checkNccWpsPinChecksum("00000000"));
		assertFalse(dsc.checkNccWpsPinChecksum("12345678"));
	}

	// ---- helpers ----

	private static String describe(SettingsManager.NccSettingsInfoDataset n) {
		return n.NccSSID + "|" + n.NccWpsPin + "|" + n.NccWifiAuth + "|" + n.NccWpsMode + "|" + n.NccWpaPassphrase + "|"
				+ n.NccWpsTimeout + "|" + n.NccWifiChannel + "|" + n.NccIdleTimeout + "|" + n.NccWifiKeepAliveTime + "|"
				+ n.NccInputPassword + "|" + n.NccSubnetMask + "|" + n.NccDhcpServerIpAddr + "|" + n.NccDhcpClientIpAddr;
	}

	/** Starts the app, agrees to the licence the first time, and taps a view of the top screen. */
	private void openTop(int view) {
		phone.launch();
		if (phone.top() instanceof NccLicenseActivity) {
			phone.top().findViewById(R.id.button_yes).performClick();
		}
		until(NccTopActivity.class).findViewById(view).performClick();
		until(NccSettingMenuActivity.class);
	}

	private Activity until(Class<? extends Activity> screen) {
		for (int i = 0; i < 100 && !screen.isInstance(phone.top()); i++) {
			phone.run(Duration.ofMillis(50));
		}
		assertEquals(screen, phone.top().getClass());
		return phone.top();
	}

	private void row(String text) {
		ListView list = phone.top().findViewById(R.id.listView_menu);
		for (int i = 0; i < list.getCount(); i++) {
			if (((MenuListRow) list.getItemAtPosition(i)).getText().equals(text)) {
				list.performItemClick(null, i, i);
				phone.run(Duration.ofMillis(50));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + phone.describe());
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private String listItem() {
		return ((ListView) dialog().findViewById(R.id.listView_choice)).getItemAtPosition(0).toString();
	}

	private void choose(int position) {
		((ListView) dialog().findViewById(R.id.listView_choice)).performItemClick(null, position, position);
		ok();
	}

	private void spinner(int id, int position) {
		((Spinner) dialog().findViewById(id)).setSelection(position);
	}

	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(Duration.ofMillis(50));
	}
}
