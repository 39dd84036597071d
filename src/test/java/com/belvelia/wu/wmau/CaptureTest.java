/*
 * Drives the capture screen end to end under Robolectric. Each test starts on the top screen with
 * a live link to the camera shadow behind PtpInterface, whose card is a temporary folder. It taps
 * Take photos and checks three things: what the screen shows, what the adapter's log reports, and
 * which files land on the card and in the app's capture folder. Camera behaviour is set through
 * wmau.camera.* system properties and by swapping ModulesManager's module by reflection. waitFor
 * advances the phone in 50 ms steps, and backToTop waits for the session to close so one test's
 * state does not reach the next.
 */
package com.belvelia.wu.wmau;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.Modules.CategoryA.ModCategoryA;
import com.belvelia.wu.wmau.PtpInterface.CaptureInfoDataset;
import com.belvelia.wu.wmau.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Take photos, run from the top screen against the camera stand-in (ShadowPtpInterface)
 * over a card folder. The app's singletons and threads outlive a test, so each test starts from the
 * top screen and goes back to it (ending live view) at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * Per-test folder tree; card and card2 are made inside it, so each test's card holds only the
	 * one seeded picture.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Drives the app's screens and advances its looper and clock; run() is what lets background
	 * work and timers progress between checks.
	 */
	private final Phone phone = new Phone();
	/**
	 * Process-wide singleton, the same instance in every test; isGotDeviceInfo and NccGetLog are
	 * read from it.
	 */
	private final DscController dsc = DscController.getInstance();
	/**
	 * Root of the camera's card for this test, passed to the camera through the wmau.camera.card
	 * property.
	 */
	private File card;

	@Before
	public void topScreen() throws Exception {
		card = tmp.newFolder("card");
		// Seeds one picture so DCIM/100TEST exists; the tests then expect the pictures they take
		// as IMG_0002 and IMG_0003.
		File picture = new File(card, "DCIM/100TEST/DSC_0001.JPG");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 320 x 240 bitmap compressed at quality 90 gives a readable JPEG file.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Clearing the other properties undoes a second slot, shutter speed, exposure mode or
		// live-view size that an earlier test set.
		System.setProperty("wmau.camera.card", card.getPath());
		System.clearProperty("wmau.camera.card2");
		System.clearProperty("wmau.camera.shutter");
		System.clearProperty("wmau.camera.mode");
		System.clearProperty("wmau.camera.liveview");
		// 2^19 free 4 KiB blocks is 2 GiB, enough for the storage check to pass;
		// refusalsBeforeShooting lowers it.
		phoneStorage(1 << 19);
		// Puts the base module back, since a test's override would otherwise stay in the singleton
		// for the next test.
		module(new ModBase());
		phone.joinCameraNetwork();
		phone.launch();
		// The licence screen appears only until the licence is accepted in this process's
		// settings, so only the first launch needs the Yes tap.
		if (phone.top() instanceof NccLicenseActivity) {
			phone.tap("Yes");
		}
		// Device info means the link to the camera is up before any test taps.
		waitFor(() -> phone.top() instanceof NccTopActivity && dsc.isGotDeviceInfo());
		// The settings file of the first test lives on in this process.
		SettingsManager settings = SettingsManager.getInstance();
		// captureMode 1 opens the screen in remote mode with live view; the first test sets 0 and
		// must tap Remote. save() writes these values so the capture screen reads them, not
		// another test's.
		settings.captureActivitySettings.captureMode = 1;
		settings.captureActivitySettings.liveview = true;
		// Transfer on: tapping "Auto transfer: On" later turns it off and reads back as 1.
		settings.auto_trans_image = 0;
		settings.framerate = 15;
		settings.lastThumbnailPath.clear();
		settings.save();
	}

	@After
	public void backToTop() {
		// Back only while the capture screen is up and not already closing, since a test may end
		// on the top screen.
		if (phone.top() instanceof NccCaptureActivity && !phone.top().isFinishing()) {
			back();
		}
		// No session and mode=0 is the state the next test's Take photos starts from.
		waitFor(() -> phone.top() instanceof NccTopActivity && camera().contains("session=false mode=0"));
	}

	@Test
	public void remoteModeShowsLiveViewPacedAtTheFrameRateWithTheInfoLine() throws Exception {
		// captureMode 0 opens the screen in camera mode, and 5 frames a second makes the pacing
		// measurable over two seconds.
		SettingsManager.getInstance().captureActivitySettings.captureMode = 0;
		SettingsManager.getInstance().framerate = 5;
		SettingsManager.getInstance().save();
		takePhotosRow();
		// The message panel shows in camera mode; the Remote button is usable once the session is
		// up.
		waitFor(() -> view(R.id.RelativeLayout_Message).isShown() && view(R.id.button_mode_remote).isEnabled());
		assertTrue(camera().contains("session=true mode=0"));
		view(R.id.button_mode_remote).performClick();
		waitForLiveView();
		assertTrue(camera().contains("session=true mode=1"));
		// Shutter speed and aperture, then the remaining shot count in brackets, optionally
		// followed by K; the failure message is the actual text.
		assertTrue(text(R.id.textView_info), text(R.id.textView_info).matches("1/125   F5\\.6   \\[ [\\d.]+ \\]( K)?"));
		assertEquals("100%", text(R.id.textView_battery));
		assertTrue(view(R.id.imageView_liveview).isShown() && view(R.id.afFrameView_AfFrame).isShown());

		// Called only once live view runs, when the capture screen has registered the listener
		// that countFrames wraps.
		AtomicInteger frames = countFrames();
		phone.run(Duration.ofSeconds(2));
		// Two seconds at 5 frames a second is 10; the range 6 to 11 allows for the first frame's
		// timing and polling slack.
		assertTrue("frames in 2 s at 5/s: " + frames.get(), frames.get() >= 6 && frames.get() <= 11);

		// The phone's battery runs low: live view counts down to its end.
		phoneBattery(20);
		// A sticky broadcast of level 20 out of 100 starts the countdown shown on screen.
		waitFor(() -> text(R.id.textView_countdown).equals("Live view ends in 30 s"));
		phoneBattery(100);
	}

	@Test
	public void touchMovesTheAfAreaAndTheFrameShowsFocus() throws Exception {
		// An anonymous ModBase that allows moving the AF area; every other rule stays the base
		// module's.
		module(new ModBase() {
			@Override public boolean isAfAreaChange() { return true; }
		});
		takePhotos();
		AfFrameView af = (AfFrameView) view(R.id.afFrameView_AfFrame);
		// A quarter in from the left and a quarter up from the bottom, away from the centre so a
		// move shows.
		float x = af.getWidth() * 0.25f, y = af.getHeight() * 0.75f;
		int[] base = toBase(af, x, y);
		touch(af, MotionEvent.ACTION_DOWN, x, y);
		// The AF centre reported in the live-view data must equal the touch converted into the
		// picture's 1500 x 1000 base.
		waitFor(() -> af.liveviewData.AfCenterPosX == base[0] && af.liveviewData.AfCenterPosY == base[1]);
		// Red at alpha 200 while focus is not yet measured.
		assertEquals(Color.argb(200, 255, 0, 0), drawnFrame(af, x, y));
		// Once the live-view data reports FocusMeasurement 2, the same frame is drawn green.
		waitFor(() -> af.liveviewData.FocusMeasurement == 2);
		assertEquals(Color.argb(200, 0, 255, 0), drawnFrame(af, x, y));

		// A 16:9 live view of the 3:2 picture is letterboxed: the frame lands where it was touched.
		System.setProperty("wmau.camera.liveview", "640x360");
		// Waits until the view is wider than 3:2 by a 30 px margin, so the picture base is fitted
		// to the height and toBase gets a non-zero horizontal offset.
		waitFor(() -> af.getWidth() * 2 > af.getHeight() * 3 + 30);
		float boxedX = af.getWidth() * 0.25f, boxedY = af.getHeight() * 0.75f;
		int[] boxed = toBase(af, boxedX, boxedY);
		touch(af, MotionEvent.ACTION_DOWN, boxedX, boxedY);
		waitFor(() -> af.liveviewData.AfCenterPosX == boxed[0] && af.liveviewData.AfCenterPosY == boxed[1]);
		// Only the frame's centre is checked here, not its colour.
		drawnFrame(af, boxedX, boxedY);
	}

	/** A point of the AF frame view in the picture's 1500 x 1000 base: the image is scaled to fit, centred. */
	private static int[] toBase(AfFrameView af, float x, float y) {
		// The smaller ratio keeps the whole picture inside the view: in a 750 x 750 view the scale
		// is 0.5, giving a 750 x 500 image with 125 px bars above and below.
		float scale = Math.min(af.getWidth() / 1500f, af.getHeight() / 1000f);
		// Subtract the centring bar on each axis, then divide by the scale: in that example, the
		// touch (187.5, 562.5) maps to (375, 875).
		return new int[] {(int) ((x - (af.getWidth() - 1500 * scale) / 2) / scale), (int) ((y - (af.getHeight() - 1000 * scale) / 2) / scale)};
	}

	@Test
	public void shutterTakesAPictureThatIsDownloadedAndOpensFromItsThumbnail() throws Exception {
		takePhotos();
		view(R.id.LinearLayout_ShutterBG).performClick();
		// The download adds the copy's path to lastThumbnailPath, so a non-empty list means the
		// transfer has finished.
		waitFor(() -> !SettingsManager.getInstance().lastThumbnailPath.isEmpty());
		File taken = new File(card, "DCIM/100TEST/IMG_0002.JPG");
		// Index 0 holds the newest picture.
		File copy = new File(SettingsManager.getInstance().lastThumbnailPath.get(0));
		// The copy lands in the app's capture folder and matches the camera's file byte for byte.
		assertTrue(copy.getPath().startsWith(FolderManager.getInstance().GetCaptureFolder()));
		assertArrayEquals(Files.readAllBytes(taken.toPath()), Files.readAllBytes(copy.toPath()));
		// The full 1500-pixel-wide picture is downloaded, not a reduced one.
		assertEquals(1500, BitmapFactory.decodeFile(copy.getPath()).getWidth());
		assertTrue(((ImageView) view(R.id.imageView_thumbnails1)).getDrawable() instanceof BitmapDrawable);
		waitForLiveView();

		// Tapping the thumbnail opens the image screen on that copy, whose path is handed over
		// through ListItemManager.
		view(R.id.imageView_thumbnails1).performClick();
		phone.run(Duration.ofSeconds(1));
		assertEquals(NccImageActivity.class, phone.top().getClass());
		assertEquals(copy.getAbsolutePath(), ListItemManager.getInstance().imagePath);
		back();
		phone.run(Duration.ofSeconds(1));
	}

	@Test
	public void bulbOpensOnTheFirstPressAndClosesOnTheSecond() throws Exception {
		// checkShutterSpeed gives supportedBulbCapture's verdict instead of the base rule, which
		// refuses bulb in M.
		module(new ModBase() {	// a camera that shoots bulb in M
			@Override public int checkShutterSpeed(CaptureInfoDataset info) { return supportedBulbCapture(info); }
		});
		// These two properties put the camera in the bulb case the confirmation dialog below asks
		// about.
		System.setProperty("wmau.camera.shutter", "-1");
		System.setProperty("wmau.camera.mode", "1");
		takePhotosRow();
		waitFor(() -> dialog().equals("The shutter speed is set to Bulb. Continue with bulb shooting?"));
		ok();
		waitFor(() -> view(R.id.LinearLayout_ShutterBG).isEnabled());
		assertEquals("Tap the shutter icon to open the shutter.", text(R.id.textView_msg));
		// Bulb shooting runs without live view.
		assertFalse(view(R.id.imageView_liveview).isShown());

		// The first tap only opens the shutter: no picture exists a second later until the second
		// tap closes it.
		view(R.id.LinearLayout_ShutterBG).performClick();
		waitFor(() -> text(R.id.textView_msg).equals("Tap the shutter icon to close the shutter."));
		phone.run(Duration.ofSeconds(1));
		File taken = new File(card, "DCIM/100TEST/IMG_0002.JPG");
		assertFalse(taken.exists());
		view(R.id.LinearLayout_ShutterBG).performClick();
		waitFor(() -> SettingsManager.getInstance().lastThumbnailPath.size() == 1);
		assertEquals("Tap the shutter icon to open the shutter.", text(R.id.textView_msg));
		// A length equal to the card file's shows the downloaded copy is that picture.
		assertEquals(taken.length(), new File(SettingsManager.getInstance().lastThumbnailPath.get(0)).length());
	}

	@Test
	public void cameraModeDownloadsEachPictureTakenOnTheCamera() throws Exception {
		takePhotos();
		// A tap that blocked the UI thread for a second or more would fail the time check below.
		view(R.id.button_mode_camera).performClick();
		long tapped = System.currentTimeMillis();
		phone.run(Duration.ofMillis(100));
		assertTrue("the screen stays live after a mode tap", System.currentTimeMillis() - tapped < 1000);
		waitFor(() -> camera().contains("session=true mode=0"));
		assertEquals("Use the camera's shutter-release button to take pictures.", text(R.id.textView_msg));
		// In camera mode neither live view nor the on-screen shutter is available.
		assertFalse(view(R.id.imageView_liveview).isShown() || view(R.id.LinearLayout_ShutterBG).isEnabled());

		// Each press on the camera itself must end with one more downloaded picture.
		cameraShutter();
		waitFor(() -> SettingsManager.getInstance().lastThumbnailPath.size() == 1);
		cameraShutter();
		waitFor(() -> SettingsManager.getInstance().lastThumbnailPath.size() == 2);
		// The newest picture, IMG_0003, sits at index 0 and the first, IMG_0002, at index 1.
		assertEquals(new File(card, "DCIM/100TEST/IMG_0003.JPG").length(), new File(SettingsManager.getInstance().lastThumbnailPath.get(0)).length());
		assertEquals(new File(card, "DCIM/100TEST/IMG_0002.JPG").length(), new File(SettingsManager.getInstance().lastThumbnailPath.get(1)).length());

		// The switch image goes back to remote mode and its live view.
		waitFor(() -> view(R.id.imageView_switch).isEnabled());
		view(R.id.imageView_switch).performClick();
		waitForLiveView();
		assertTrue(camera().contains("mode=1"));
	}

	@Test
	public void menuTogglesAreKeptRotationSwapsTheBarsBackEndsShooting() throws Exception {
		// isNonLiveviewMode true enables the menu's Live view toggle, which the base module keeps
		// disabled.
		module(new ModBase() {	// a camera that also shoots without live view
			@Override public boolean isNonLiveviewMode() { return true; }
		});
		takePhotos();
		// The menu opens the settings panel; taps go by the items' current labels, turning
		// transfer off and the self-timer on.
		menu();
		phone.tap("Auto transfer: On");
		phone.tap("Self-timer: Off");
		back();
		assertFalse(view(R.id.LinearLayout_Setting).isShown());

		// The self-timer shoots two seconds after the shutter; with Transfer off the picture stays
		// on the card.
		assertTrue(view(R.id.imageView_selftimer).isShown());
		long pressed = SystemClock.uptimeMillis();
		view(R.id.LinearLayout_ShutterBG).performClick();
		File taken = new File(card, "DCIM/100TEST/IMG_0002.JPG");
		waitFor(taken::exists);
		// At least two seconds passed between the tap and the picture appearing on the card.
		assertTrue(SystemClock.uptimeMillis() - pressed >= 2000);
		phone.run(Duration.ofSeconds(1));
		// A further second of running confirms nothing was downloaded.
		assertTrue(SettingsManager.getInstance().lastThumbnailPath.isEmpty());

		menu();
		// Live view off keeps the session in remote mode, with the shutter usable but no live
		// image.
		phone.tap("Live view: On");
		back();
		waitFor(() -> !view(R.id.imageView_liveview).isShown() && view(R.id.LinearLayout_ShutterBG).isEnabled());
		assertTrue(camera().contains("session=true mode=1"));
		// Reloading from the saved file shows both toggles were persisted.
		SettingsManager.getInstance().load();
		assertEquals(1, SettingsManager.getInstance().auto_trans_image);
		assertFalse(SettingsManager.getInstance().captureActivitySettings.liveview);

		// Landscape shows only the horizontal bottom bar; portrait brings back the bottom and top
		// bars.
		rotate("+land");
		assertTrue(view(R.id.LinearLayout_Bottom_h).isShown());
		assertFalse(view(R.id.LinearLayout_Bottom).isShown() || view(R.id.RelativeLayout_Top).isShown());
		rotate("+port");
		assertTrue(view(R.id.LinearLayout_Bottom).isShown() && view(R.id.RelativeLayout_Top).isShown());
		assertFalse(view(R.id.LinearLayout_Bottom_h).isShown());

		back();
		waitFor(() -> phone.top() instanceof NccTopActivity && camera().contains("session=false mode=0"));
	}

	@Test
	public void refusalsBeforeShooting() throws Exception {
		// Ten 4 KiB blocks, 40 KiB free, makes the app report the phone's storage as full.
		phoneStorage(10);
		takePhotosRow();
		assertEquals("The smart device's storage is full.", dialog());
		ok();
		// Back to 2 GiB, so the later refusals concern the card alone.
		phoneStorage(1 << 19);

		// With no card path the camera reports a card error.
		System.clearProperty("wmau.camera.card");
		refused("A memory card error occurred.");
		System.setProperty("wmau.camera.card", card.getPath());

		// A read-only card folder reads as a locked card.
		card.setWritable(false);
		refused("The memory card is locked.");
		// Slot 2 takes pictures but slot 1, where they go, is locked: live view is prohibited.
		File card2 = tmp.newFolder("card2");
		new File(card2, "DCIM/100TEST").mkdirs();
		System.setProperty("wmau.camera.card2", card2.getPath());
		refused("The memory card is locked.");
		// Both undone before the next case, so only the full card is in play.
		System.clearProperty("wmau.camera.card2");
		card.setWritable(true);

		// After the refusal, deleting the oversized file frees the card for the next case.
		fillCard();
		refused("There is no free space on the memory card.");
		new File(card, "DCIM/100TEST/DSC_0009.JPG").delete();

		module(new ModBase() {	// the camera warns of bulb at a set shutter speed
			@Override public int checkWarningStatus(int status) { return WarningStatus_BulbWarning; }
		});
		// The override reports a bulb warning for any status, which the screen turns into a
		// request to check the settings.
		refused("Check the camera settings.");
	}

	@Test
	public void refusalsWhileShooting() throws Exception {
		takePhotos();
		// While a picture downloads the shutter and the mode buttons are off.
		view(R.id.LinearLayout_ShutterBG).performClick();
		// The progress panel is up while the picture downloads.
		waitFor(() -> view(R.id.LinearLayout_Progress).isShown());
		assertFalse(view(R.id.LinearLayout_ShutterBG).isEnabled() || view(R.id.button_mode_camera).isEnabled());
		// A tap while the shutter is disabled must not start another picture, so IMG_0003 never
		// appears.
		view(R.id.LinearLayout_ShutterBG).performClick();
		waitFor(() -> !view(R.id.LinearLayout_Progress).isShown());
		waitForLiveView();
		assertFalse(new File(card, "DCIM/100TEST/IMG_0003.JPG").exists());

		// With the card locked while the capture screen is open, the next shutter tap is refused
		// with a dialog.
		card.setWritable(false);
		view(R.id.LinearLayout_ShutterBG).performClick();
		waitFor(() -> dialog().equals("The memory card is locked."));
		ok();
		card.setWritable(true);

		// After OK the app is on the top screen again, which takePhotos waits for before reopening
		// the capture screen.
		takePhotos();
		fillCard();
		// The bracketed remaining-shot count drops to 0 once the card is full.
		waitFor(() -> text(R.id.textView_info).endsWith("[ 0 ]"));
		view(R.id.LinearLayout_ShutterBG).performClick();
		waitFor(() -> dialog().equals("The memory card is full."));
		ok();
		new File(card, "DCIM/100TEST/DSC_0009.JPG").delete();

		takePhotos();
		// Closing the PTP/IP link drops the connection under the open capture screen.
		PtpInterface.getInstance().ClosePTPIP();
		waitFor(() -> dialog().equals("The connection to the camera was lost."));
		ok();
		// After OK the app returns to the top screen and connects to the camera again.
		waitFor(() -> phone.top() instanceof NccTopActivity && dsc.isGotDeviceInfo());
	}

	@Test
	public void zoomAndExposureCompensationOnlyWhereTheModuleEnablesThem() throws Exception {
		takePhotos();
		// The base module enables neither zoom nor exposure compensation, and keeps the menu's
		// Live view toggle disabled.
		assertFalse(view(R.id.LinearLayout_ZoomBG).isShown() || view(R.id.FrameLayout_ExposureBiasSeekBarFrameLinear).isShown());
		assertFalse(view(R.id.toggleButton_Menu_Liveview).isEnabled());
		assertTrue(view(R.id.RelativeLayout_Top).isShown());
		// Waiting for the session to close lets the next capture screen open from the top with the
		// swapped module.
		back();
		waitFor(() -> phone.top() instanceof NccTopActivity && camera().contains("session=false"));

		module(new ModBase() {
			@Override public boolean isExposureBiasCompSettingEnabled() { return true; }
			@Override public boolean isEnabledZoomControlOperation() { return true; }
		});
		takePhotos();
		assertTrue(view(R.id.LinearLayout_ZoomBG).isShown());
		// 300 ms lets the compensation bar appear and lay out before its size is used.
		view(R.id.ToggleButton_ShowExposureBiasCompSeekBar).performClick();
		phone.run(Duration.ofMillis(300));
		SeekBar bar = (SeekBar) view(R.id.SeekBar_ExposureBiasComp);
		assertEquals(15, bar.getProgress());
		// 80% along the track between the paddings; the down and up there move the bar and send
		// the new value to the camera.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		CaptureInfoDataset camera = new CaptureInfoDataset();
		// The camera is polled until it holds the selected value, so the test does not depend on
		// when the bar sends it.
		waitFor(() -> PtpInterface.getInstance().GetExposureBiasCompensation(camera) == 0x2001 && camera.ExposureBiasComp == 3000);

		// The stand-in's lens has no power zoom: zooming leaves live view running.
		touch(view(R.id.LinearLayout_ZoomT), MotionEvent.ACTION_DOWN, 5, 5);
		// Holds zoom towards telephoto for a second before releasing.
		phone.run(Duration.ofSeconds(1));
		touch(view(R.id.LinearLayout_ZoomT), MotionEvent.ACTION_UP, 5, 5);
		waitForLiveView();
	}

	@Test
	public void fpsManagerWaitsOutTheRestOfEachFrame() throws Exception {
		// At 10 frames a second each frame lasts 100 ms; delays come back in nanoseconds.
		FPSManager fps = new FPSManager(10);
		// The first call starts the clock and waits for nothing.
		assertEquals(0, fps.nextFrameDelay());
		// Called at once, nearly the whole 100 ms remains; the bounds allow up to 10 ms to have
		// passed.
		long first = fps.nextFrameDelay();
		assertTrue(first > 90_000_000L && first <= 100_000_000L);
		// Sleeping 150 ms past the frame makes the next call late.
		Thread.sleep(first / 1_000_000L + 150);
		assertEquals(0, fps.nextFrameDelay());
		Thread.sleep(40);
		// The late call restarted the frame, so 40 ms later about 60 ms remain, checked as above
		// 40 and under 61 ms.
		long wait = fps.nextFrameDelay();
		assertTrue(wait > 40_000_000L && wait < 61_000_000L);
	}

	@Test
	public void moduleRulesForShutterSpeedCaptureTimeoutWarningsAndProhibitions() {
		ModBase base = new ModBase();
		ModBase categoryA = new ModCategoryA();
		CaptureInfoDataset info = new CaptureInfoDataset();
		// ShutterSpeed packs numerator and denominator in the upper and lower 16 bits: this is
		// 1/125 s, which gets a 30000 timeout.
		info.ShutterSpeed = (1 << 16) | 125;
		assertEquals(0, base.checkShutterSpeed(info));
		assertEquals(30000, base.getCaptureTimeout(info));
		// A 30 s exposure raises the timeout to 65000.
		info.ShutterSpeed = (30 << 16) | 1;
		assertEquals(65000, base.getCaptureTimeout(info));
		info.ShutterSpeed = CaptureInfoDataset.ShutterSpeed_Bulb;
		info.ExposureProgramMode = CaptureInfoDataset.ExposureProgramMode_M;
		// Bulb in M: the base module refuses, category A asks for confirmation, and in S category
		// A refuses with its own condition.
		assertEquals(ModBase.LiveviewCondition_NotSupportBulb, base.checkShutterSpeed(info));
		assertEquals(ModBase.LiveviewCondition_ConfirmBulb, categoryA.checkShutterSpeed(info));
		info.ExposureProgramMode = CaptureInfoDataset.ExposureProgramMode_S;
		assertEquals(ModBase.LiveviewCondition_NotSupportBulbSMode, categoryA.checkShutterSpeed(info));
		info.ShutterSpeed = CaptureInfoDataset.ShutterSpeed_Time;
		assertEquals(0xcb, categoryA.checkShutterSpeed(info));

		// With both warning bits set, the bulb warning is the one reported.
		assertEquals(ModBase.WarningStatus_BulbWarning, base.checkWarningStatus(ModBase.Mask_Warning_BulbWarning | ModBase.Mask_Warning_EmptyBattery));
		// Each line shows which prohibition wins when two bits are set: card protection beats
		// battery, and the base module puts scene mode first where category A puts card protection
		// first.
		assertEquals(ModBase.LiveviewCondition_CardProtected, base.checkLiveviewProhibitionCondition(ModBase.Mask_CardProtected | ModBase.Mask_EmptyBattery));
		assertEquals(ModBase.LiveviewCondition_SceneMode, base.checkLiveviewProhibitionCondition(ModBase.MaskResult_SceneMode | ModBase.Mask_CardProtected));
		assertEquals(ModBase.LiveviewCondition_CardProtected, categoryA.checkLiveviewProhibitionCondition(ModBase.MaskResult_SceneMode | ModBase.Mask_CardProtected));
		assertEquals(ModBase.LiveviewCondition_PanoramaMode, categoryA.checkLiveviewProhibitionCondition(ModBase.Mask_PanoramaMode));
	}

	/** Taps "Take photos" on the top screen (a row of its list). */
	private void takePhotosRow() {
		ListView list = (ListView) view(R.id.listView_item);
		// performItemClick on row 0 is the tap; 300 ms lets the capture screen start.
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.run(Duration.ofMillis(300));
	}

	private void takePhotos() {
		waitFor(() -> phone.top() instanceof NccTopActivity);
		takePhotosRow();
		// Ready means the info line shows the exposure and the shutter is enabled.
		waitForLiveView();
	}

	private void waitForLiveView() {
		waitFor(() -> phone.top() instanceof NccCaptureActivity && text(R.id.textView_info).startsWith("1/125")
				&& view(R.id.LinearLayout_ShutterBG).isEnabled());
	}

	/** Taps Take photos and expects the capture screen to refuse with message, OK back to the top. */
	private void refused(String message) {
		takePhotosRow();
		waitFor(() -> dialog().equals(message));
		ok();
		waitFor(() -> phone.top() instanceof NccTopActivity && camera().contains("session=false mode=0"));
	}

	private void waitFor(BooleanSupplier condition) {
		// Twenty seconds of wall-clock time, however far the phone's clock is advanced.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// The failure names the phone's state and any dialog text, which shows where the wait
			// stalled.
			assertTrue("timed out on " + phone.describe() + " " + dialog(), System.currentTimeMillis() < end);
			// Each poll advances the phone 50 ms, letting threads, timers and the UI move on.
			phone.run(Duration.ofMillis(50));
		}
	}

	/**
	 * Searches whichever activity is on top now.
	 */
	private View view(int id) { return phone.top().findViewById(id); }

	private String text(int id) { return ((TextView) view(id)).getText().toString(); }

	private String dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty string when no dialog is showing, so equality checks inside waitFor simply keep
		// polling.
		return dialog != null && dialog.isShowing()
				? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim() : "";
	}

	/**
	 * Precondition: a dialog has been shown, since getLatestDialog otherwise gives null.
	 */
	private void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.run(Duration.ofMillis(500));
	}

	private void back() {
		// A full press, down then up.
		phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.run(Duration.ofMillis(300));
	}

	private void menu() {
		// onKeyDown is called directly, and the settings panel must be shown at once.
		phone.top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(view(R.id.LinearLayout_Setting).isShown());
	}

	private void rotate(String orientation) {
		// The top activity is then handed the new configuration directly, so the same instance
		// rearranges its layout.
		RuntimeEnvironment.setQualifiers(orientation);
		phone.top().onConfigurationChanged(phone.top().getResources().getConfiguration());
		phone.run(Duration.ofMillis(300));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now; the coordinates are the view's own, with no meta
		// state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Draws the AF frame view: the frame is centred where it was touched; returns its colour. */
	private static int drawnFrame(AfFrameView af, float x, float y) {
		RectF frame = new RectF();
		int[] colour = new int[1];
		// A Canvas that only records: each drawRect overwrites the rectangle and colour, so the
		// last frame drawn is the one checked.
		af.draw(new Canvas() {
			@Override public void drawRect(RectF rect, Paint paint) {
				frame.set(rect);
				colour[0] = paint.getColor();
			}
		});
		// The frame's centre must lie within 1 px of the touch on both axes.
		assertEquals(x, frame.centerX(), 1);
		assertEquals(y, frame.centerY(), 1);
		return colour[0];
	}

	/** The phone's free storage, in 4 KiB blocks. */
	private static void phoneStorage(int freeBlocks) { ShadowStatFs.registerStats("/", 1 << 20, freeBlocks, freeBlocks); }

	private static void phoneBattery(int level) {
		// A sticky broadcast, so receivers registered after it still get this level, out of a
		// scale of 100.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	/** A (sparse) picture bigger than the card's free space: no more pictures fit. */
	private void fillCard() throws Exception {
		// Named DSC_0009 so callers can delete it to free the card again.
		try (RandomAccessFile huge = new RandomAccessFile(new File(card, "DCIM/100TEST/DSC_0009.JPG"), "rw")) {
			// setLength extends the file without writing data; a length eight times the card's
			// usable space cannot fit.
			huge.setLength(card.getUsableSpace() * 8);
		}
	}

	/** The adapter's log: its link state and the camera's mode (0 camera, 1 remote). */
	private String camera() {
		// NccGetLog writes the adapter's log to the debug log path, which is then read whole.
		dsc.NccGetLog();
		try {
			return new String(Files.readAllBytes(new File(FolderManager.getInstance().GetNccDebuglogPath()).toPath()));
		} catch (Exception e) {
			// Any read failure gives an empty string, which contains() checks treat as not yet.
			return "";
		}
	}

	/** Someone presses the camera's own shutter-release button. */
	private static void cameraShutter() throws Exception {
		// The shadow attached to PtpInterface holds the private Capture method, reached by
		// reflection.
		Object camera = Shadow.extract(PtpInterface.getInstance());
		Method capture = camera.getClass().getDeclaredMethod("Capture", int.class, int.class, String.class);
		capture.setAccessible(true);
		// invoke is synchronous, so the picture is taken before this returns.
		assertEquals(0x2001, capture.invoke(camera, 0, 30000, ""));
	}

	/** The neutral model gives the base module; a test may stand in one of another camera. */
	private static void module(ModBase module) throws Exception {
		// Replaces ModulesManager's private module field; the change lasts until topScreen puts
		// ModBase back.
		Field field = ModulesManager.class.getDeclaredField("module");
		field.setAccessible(true);
		field.set(ModulesManager.getInstance(), module);
	}

	/** Counts the live-view frames that reach the capture screen. */
	private AtomicInteger countFrames() throws Exception {
		// Reads the listener the capture screen set, then installs one that counts each frame and
		// forwards it, so the screen keeps updating.
		Field field = DscController.class.getDeclaredField("LiveviewImgListener");
		field.setAccessible(true);
		// Precondition: the capture screen has already registered its listener, which is why this
		// runs only after live view starts.
		DscController.OnLivieviewImgListener screen = (DscController.OnLivieviewImgListener) field.get(dsc);
		AtomicInteger frames = new AtomicInteger();
		dsc.setOnLiveviewImgListener((image, battery, data) -> {
			frames.incrementAndGet();
			screen.onLivieviewImg(image, battery, data);
		});
		return frames;
	}
}
