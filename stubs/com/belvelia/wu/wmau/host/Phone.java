package com.belvelia.wu.wmau.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import com.belvelia.wu.wmau.SettingsManager;

/**
 * The phone that hosts the app (a stand-in, not the app's code): Robolectric starts the manifest's
 * launcher activity, answers the app's permission requests as a user granting them, runs the main
 * looper, starts each activity that the app starts and prints the screen that shows.
 *
 * Started by itself with {@code mvn -q test -Dtest=Phone}; -Dphone.tap="text,text" taps the views
 * with those texts in turn, and the app's files persist in target/phone between starts. With
 * -Dwmau.camera.card set (see ShadowPtpInterface) the phone joins the camera adapter's Wi-Fi first.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> current;
	private ShadowActivity.PermissionsRequest answered;

	{
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * The phone's media store as it answers an app that targets API 28 (legacy storage): it takes the
	 * file path (_data) that the app registers, which Robolectric's own fake refuses.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		public static final List<ContentValues> rows = new java.util.concurrent.CopyOnWriteArrayList<>();
		@Override public boolean onCreate() { return true; }
		/**
		 * Queries give null, and delete and update change nothing. Android's media store, by
		 * contrast, returns a cursor of the matching rows and applies the change.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, "" + rows.size()); }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	/** Joins the phone's Wi-Fi to the camera adapter's network, whose DHCP server is the adapter. */
	public void joinCameraNetwork() {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = Integer.reverseBytes(SettingsManager.NccSettingsInfoDataset.default_dhcp_server_ip_addr);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Starts the app as the launcher does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts the activity of an intent, pausing the one in front. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			if (current != null && !current.get().isDestroyed()) {
				current.pause().stop();
			}
			current = Robolectric.buildActivity(cls, intent).setup();
			run(Duration.ofMillis(200));
			return current.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands an intent to the activity in front as a tag's foreground dispatch does: pause, onNewIntent, resume. */
	public Activity newIntent(Intent intent) {
		current.pause().newIntent(intent).resume();
		run(Duration.ofMillis(200));
		return current.get();
	}

	/** Runs the looper for a while of real time, answering permission requests and starting activities. */
	public Activity run(Duration time) {
		long end = System.currentTimeMillis() + time.toMillis();
		do {
			// Each pass moves the looper clock 100 ms but sleeps only 20 ms, so the app's timers
			// run about five times faster than on a phone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Activity activity = current.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && request != answered) {
				answered = request;
				// Every permission asked for is granted at once with no dialog, whereas on Android
				// the user answers and may deny it.
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				// The system's permission dialog covers the activity while the user answers it.
				current.pause();
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				current.resume();
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& app.getPackageName().equals(next.getComponent().getPackageName())) {
				start(next);
			} else if (activity.isFinishing() && !activity.isDestroyed()) {
				current.pause().stop().destroy();
			}
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return current.get();
	}

	/** Runs until the given screen is in front, for 20 s of real time at most. */
	public Activity waitFor(Class<? extends Activity> screen) {
		for (int i = 0; i < 100 && !screen.isInstance(current.get()); i++) {
			run(Duration.ofMillis(200));
		}
		return current.get();
	}

	/** Taps the first shown view whose text is the given one. */
	public void tap(String text) {
		View view = find(current.get().getWindow().getDecorView(), text);
		if (view == null) {
			throw new IllegalStateException("no view shows " + text);
		}
		// The touch lands on the row of a list, or on the nearest view that takes clicks.
		while (!view.isClickable() && view.getParent() instanceof View) {
			View parent = (View) view.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				run(Duration.ofSeconds(3));
				return;
			}
			view = parent;
		}
		view.performClick();
		run(Duration.ofSeconds(3));
	}

	public Activity top() {
		return current.get();
	}

	/** The screen in front and the texts that it shows. */
	public String describe() {
		List<String> texts = new ArrayList<>();
		collect(current.get().getWindow().getDecorView(), texts);
		return current.get().getClass().getSimpleName() + " " + texts;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File file : files) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void startApp() throws IOException {
		File saved = new File("target/phone/files");
		copy(saved, app.getFilesDir());
		// The phone's storage is this machine's disk.
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getFreeSpace() / 4096);
		ShadowStatFs.registerStats("/", blocks, blocks, blocks);
		if (System.getProperty("wmau.camera.card") != null) {
			joinCameraNetwork();
		}
		launch();
		run(Duration.ofSeconds(3));
		System.out.println("Screen: " + describe());
		String taps = System.getProperty("phone.tap", "");
		for (String text : taps.split(",")) {
			if (!text.isEmpty()) {
				tap(text.trim());
				run(Duration.ofSeconds(7));
				System.out.println("Tapped " + text.trim() + ", screen: " + describe());
			}
		}
		copy(app.getFilesDir(), saved);
	}
}
