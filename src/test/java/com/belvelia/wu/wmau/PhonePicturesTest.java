/*
 * Drives the app's picture browser under Robolectric the way a user would, then checks the
 * screens, the files on disk and the intents the app starts. It taps rows, long-presses cells,
 * swipes and double-taps in the viewer, and answers dialogs. Every test starts from the four files
 * that pictures() writes, with set modification times and EXIF contents. All helpers share one
 * Phone, move it forward with phone.run and poll through await, which fails with phone.describe()
 * as its message. The later tests call BitmapUtil, FileDetailUtil, SearchFolder, FolderManager and
 * PictureView directly on the fixture or on hand-built files.
 */
package com.belvelia.wu.wmau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.belvelia.wu.wmau.host.Phone;
import com.belvelia.wu.wmau.util.FileDetailUtil;

/** Pictures on the phone: the grid, the folder screen and the viewer over the app's folder, camera not connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonePicturesTest {

	/**
	 * Used for the content resolver, for building intents and for reading the intents the app
	 * started through its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The one phone that every helper drives; top() is the activity currently in front.
	 */
	private final Phone phone = new Phone();
	/**
	 * Set by the fixture before each test; several tests then change or delete these files.
	 */
	private File a, b, c, mov;

	/** Newest first: d.MOV (101B), b.jpg (100A, no EXIF), c.jpg (Capture, date only), a.jpg (100A, date, GPS, turned 90). */
	@Before
	public void pictures() throws IOException {
		FolderManager fm = FolderManager.getInstance();
		// The app keeps the folder it found first; the phone keeps one external storage for it.
		ShadowEnvironment.setExternalStorageDirectory(new File(fm.GetSdcardFolder()).toPath());
		// Emptying the app's folder first keeps files from earlier tests out of counts such as
		// "ALL(4)".
		FolderManager.DeleteFile(new File(fm.GetNccFolder()));
		// With 0 the grid shows 4 columns; the first test shows that 1 gives 2.
		SettingsManager.getInstance().thumbnailsPerPage_android = 0;
		// jpeg() multiplies the seconds by 1000, so a, c and b get 1000, 2000 and 3000 s; only a
		// gets an orientation, and with it GPS.
		a = jpeg(new File(fm.GetDcimFolder(), "100A/a.jpg"), "2020:01:02 03:04:05", "6", 1000);
		b = jpeg(new File(fm.GetDcimFolder(), "100A/b.jpg"), null, null, 3000);
		c = jpeg(new File(fm.GetCaptureFolder(), "c.jpg"), "2021:05:06 07:08:09", null, 2000);
		mov = new File(fm.GetDcimFolder(), "101B/d.MOV");
		mov.getParentFile().mkdirs();
		Files.write(mov.toPath(), new byte[300]);
		// 4000_000 ms is 4000 s, later than every JPEG, so the movie is listed first.
		mov.setLastModified(4000_000);
	}

	@Test
	public void gridListsNewestFirstWithThumbnailsAndTheSizeSetting() {
		GridView grid = grid();
		// The count includes the movie, so the title counts every listed file, not only pictures.
		assertEquals("ALL(4)", text(R.id.textView_title));
		assertArrayEquals(new String[] {"d.MOV", "b.jpg", "c.jpg", "a.jpg"}, names(grid));
		assertNotNull(ImageCache.getImage(a.getPath()));
		// a.jpg is stored 400x300 with orientation 6; a thumbnail taller than it is wide shows the
		// turn was applied.
		Bitmap turned = ((BitmapDrawable) ((ImageView) cell(grid, "a.jpg").findViewById(R.id.image1)).getDrawable()).getBitmap();
		assertTrue(turned.getHeight() > turned.getWidth());
		ImageView badge = cell(grid, "d.MOV").findViewById(R.id.imageView_ext);
		assertTrue(badge.isShown() && badge.getDrawable() != null);
		assertEquals(4, grid.getNumColumns());

		SettingsManager.getInstance().thumbnailsPerPage_android = 1;
		// again() reopens the grid, so the new setting is read when the screen is built.
		assertEquals(2, again().getNumColumns());
	}

	@Test
	public void folderScreenListsFoldersWithTheirFirstPictureAndOpensOne() {
		grid();
		folders();
		// Only the end of describe() is checked: 101B, whose movie is newer, comes before 100A.
		assertTrue(phone.describe(), phone.describe().endsWith(", ALL ( 4 ), 101B ( 1 ), 100A ( 2 )]"));
		ImageView first = row("100A ( 2 )").findViewById(R.id.imageView_folder);
		assertNotNull(((BitmapDrawable) first.getDrawable()).getBitmap());
		assertArrayEquals(new String[] {"b.jpg", "a.jpg"}, names(loaded("100A ( 2 )")));
		// The grid title drops the spaces that the folder row shows: "100A(2)" against "100A ( 2
		// )".
		assertEquals("100A(2)", text(R.id.textView_title));
	}

	@Test
	public void viewerTurnsZoomsFlingsAndHandsMoviesToTheSystem() {
		// The viewer order follows the grid, d.MOV, b.jpg, c.jpg, a.jpg, so one fling left from
		// c.jpg reaches a.jpg.
		open(grid(), "c.jpg");
		Activity viewer = phone.top();
		fling(viewer, -1);
		assertEquals("a.jpg", text(R.id.textView_filename));
		PictureView picture = viewer.findViewById(R.id.imageView_resizePicture);
		assertEquals(90f, picture.rotation, 0);
		// mapRadius(1) gives the matrix scale, so fit is the scale at which the picture first fits
		// the view.
		float fit = picture.getImageMatrix().mapRadius(1);
		viewer.findViewById(R.id.button_zoom_plus).performClick();
		assertEquals(2 * fit, picture.getImageMatrix().mapRadius(1), 0.01);
		viewer.findViewById(R.id.button_zoom_minus).performClick();
		assertEquals(fit, picture.getImageMatrix().mapRadius(1), 0.01);
		doubleTap(viewer);
		// A double tap jumps from fit to five times fit, and the next one returns to fit.
		assertEquals(5 * fit, picture.getImageMatrix().mapRadius(1), 0.01);
		doubleTap(viewer);
		assertEquals(fit, picture.getImageMatrix().mapRadius(1), 0.01);
		fling(viewer, 1);
		assertEquals("c.jpg", text(R.id.textView_filename));
		// From a.jpg three flings right pass c.jpg and b.jpg and end on the movie.
		fling(viewer, 1);
		fling(viewer, 1);
		assertEquals("d.MOV", text(R.id.textView_filename));
		assertNotNull(((ImageView) viewer.findViewById(R.id.imageView_ext)).getDrawable());
		viewer.findViewById(R.id.imageView_play).performClick();
		assertEquals(uri(mov), chooser(Intent.ACTION_VIEW, "video/*").getData());

		// From the grid a movie skips the viewer and goes straight to the chooser.
		open(again(), "d.MOV");
		assertEquals(uri(mov), chooser(Intent.ACTION_VIEW, "video/*").getData());
	}

	@Test
	public void detailsOfOneFileAndOfSeveralOnEveryScreen() {
		GridView grid = grid();
		longPress(cell(grid, "a.jpg"));
		// The rows are name, type, date, location, picture size and file size; "2020:01:02
		// 03:04:05" is shown without seconds, and the latitude 35/1,40/1,1234/100 becomes 35° 40'
		// 12.34".
		assertEquals(List.of("a.jpg", "JPEG", "2020/01/02 03:04", "N 35° 40' 12.34\"\nE 139° 45' 0.00\"", "400 × 300", kb(a)),
				more("Details"));
		tapId(R.id.frameLayout_select_all);
		// For several items the rows are file count, folder count, oldest date, newest date and
		// total size; with no folder selected the second row is "0".
		assertEquals(List.of("4", "0", "2020/01/02 03:04", "2021/05/06 07:08", kb(a, b, c, mov)), more("Details"));

		folders();
		longPress(row("100A ( 2 )"));
		tap("101B ( 1 )");
		// Two folders and three files; b.jpg has no EXIF and the movie no date, so both dates come
		// from a.jpg alone.
		assertEquals(List.of("3", "2", "2020/01/02 03:04", "2020/01/02 03:04", kb(a, b, mov)), more("Details"));

		open(again(), "c.jpg");
		// In the viewer the menu opens from this button, so menu() is called without tapping
		// "more".
		tapId(R.id.linearLayout_right);
		// c.jpg has no GPS tags, which shows as "-".
		assertEquals(List.of("c.jpg", "JPEG", "2021/05/06 07:08", "-", "400 × 300", kb(c)), menu("Details"));
	}

	@Test
	public void rotateWritesTheOrientationOnTheGridAndInTheViewer() throws IOException {
		GridView grid = grid();
		// The long press selects b.jpg; the tap that follows adds c.jpg to the selection.
		longPress(cell(grid, "b.jpg"));
		tap(cell(grid, "c.jpg"));
		more("Rotate right");
		// The rotation is polled for because it is not yet written when the menu returns.
		await(() -> BitmapUtil.GetRotation(b.getPath()) == 90f);
		assertEquals(List.of(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_90), List.of(orientation(b), orientation(c)));
		Bitmap turned = ((BitmapDrawable) ((ImageView) cell(grid, "b.jpg").findViewById(R.id.image1)).getDrawable()).getBitmap();
		// b.jpg is stored 300x400, so after a quarter turn its thumbnail is wider than tall.
		assertTrue(turned.getWidth() > turned.getHeight());

		open(again(), "a.jpg");
		tapId(R.id.linearLayout_right);
		menu("Rotate left");
		// a.jpg had orientation 6 (90°); one turn left brings it to normal, and the viewer's angle
		// follows.
		assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(a));
		assertEquals(0f, ((PictureView) phone.top().findViewById(R.id.imageView_resizePicture)).rotation, 0);
	}

	@Test
	public void deleteAfterConfirmOnTheViewerTheGridAndTheFolderScreen() {
		open(grid(), "b.jpg");
		tapId(R.id.linearLayout_center);
		yes();
		assertFalse(b.exists());
		// After deleting b.jpg the viewer moves on to the next picture in order, c.jpg.
		assertEquals("c.jpg", text(R.id.textView_filename));

		GridView grid = again();
		longPress(cell(grid, "c.jpg"));
		tapId(R.id.textView_delete);
		yes();
		assertFalse(c.exists());
		assertEquals("ALL(2)", text(R.id.textView_title));
		assertArrayEquals(new String[] {"d.MOV", "a.jpg"}, names(grid));

		folders();
		longPress(row("101B ( 1 )"));
		tapId(R.id.textView_delete);
		yes();
		// Deleting the folder row removes the folder itself, not only its movie.
		assertFalse(mov.getParentFile().exists());
		assertTrue(phone.describe(), phone.describe().endsWith(", ALL ( 1 ), 100A ( 1 )]"));
	}

	@Test
	public void shareSendsContentUrisToTheChooser() {
		GridView grid = grid();
		longPress(cell(grid, "a.jpg"));
		tap(cell(grid, "c.jpg"));
		phone.top().findViewById(R.id.textView_share).performClick();
		// The URIs come in grid order, c.jpg before a.jpg, not in the order they were selected.
		assertEquals(List.of(uri(c), uri(a)), chooser(Intent.ACTION_SEND_MULTIPLE, "image/jpg").getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		folders();
		longPress(row("100A ( 2 )"));
		phone.top().findViewById(R.id.textView_share).performClick();
		assertEquals(List.of(uri(a), uri(b)), chooser(Intent.ACTION_SEND_MULTIPLE, "image/jpg").getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// The viewer shares a single picture with ACTION_SEND and one stream extra.
		open(again(), "a.jpg");
		phone.top().findViewById(R.id.linearLayout_left).performClick();
		assertEquals(uri(a), chooser(Intent.ACTION_SEND, "image/jpg").getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectAllNoneAndLongPressShowTheCount() {
		GridView grid = grid();
		longPress(cell(grid, "a.jpg"));
		assertTrue(phone.top().findViewById(R.id.linearLayout_action_bar).isShown());
		assertEquals("1 items", text(R.id.textView_item_count));
		tapId(R.id.frameLayout_select_all);
		assertEquals("4 items", text(R.id.textView_item_count));
		tapId(R.id.frameLayout_unselect_all);
		// With nothing selected the count text is empty, not "0 items".
		assertEquals("", text(R.id.textView_item_count));

		folders();
		longPress(row("100A ( 2 )"));
		assertEquals("1 items", text(R.id.textView_item_count));
		tapId(R.id.frameLayout_select_all);
		assertEquals("2 items", text(R.id.textView_item_count));
	}

	@Test
	public void rotationFollowsTheOrientationTag() throws IOException {
		// Orientation 6 in a.jpg reads as 90°.
		assertEquals(90f, BitmapUtil.GetRotation(a.getPath()), 0);
		// Turning right from 90° gives 180°, written as orientation 3.
		assertEquals(List.of(180f, 3), List.of(BitmapUtil.SetExifRotateInfo(BitmapUtil.ROTATE_TO_RIGHT, item(a)), orientation(a)));
		// No EXIF at all, and EXIF without an orientation tag: turned from upright.
		assertEquals(List.of(270f, 8), List.of(BitmapUtil.SetExifRotateInfo(BitmapUtil.ROTATE_TO_LEFT, item(b)), orientation(b)));
		// c.jpg has EXIF without an orientation tag; a turn right gives 90°, orientation 6.
		assertEquals(List.of(90f, 6), List.of(BitmapUtil.SetExifRotateInfo(BitmapUtil.ROTATE_TO_RIGHT, item(c)), orientation(c)));
		// A movie gets no rotation: 0 comes back.
		assertEquals(0f, BitmapUtil.SetExifRotateInfo(BitmapUtil.ROTATE_TO_RIGHT, item(mov)), 0);
		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// b.jpg now holds orientation 8 (270°) from the lines above, so the 40x20 bitmap comes
		// back 20 wide.
		assertEquals(20, BitmapUtil.RotateBitmap(wide, b.getPath()).getWidth());
	}

	@Test
	public void detailsStandWithoutTags() {
		FileDetailUtil.FileDetailInfo movie = FileDetailUtil.getFileDetailFromExif(mov.getPath());
		// A movie has no picture size or tags: width 0 and empty date and location, while name and
		// byte size still come from the file.
		assertEquals(List.of("d.MOV", 300L, 0, "", ""), List.of(movie.filename, movie.filesize, movie.width, movie.date, movie.location));
		FileDetailUtil.FileDetailInfo plain = FileDetailUtil.getFileDetailFromExif(b.getPath());
		// b.jpg has no EXIF, yet its size 300x400 is still read, from the picture itself.
		assertEquals(List.of(300, 400, "", ""), List.of(plain.width, plain.height, plain.date, plain.location));
		// For a folder path the filename is the folder's name.
		assertEquals("100A", FileDetailUtil.getFileDetailFromExif(b.getParent()).filename);
	}

	@Test
	public void detailsOfARawFileWithShortSizeTags() throws IOException {
		File nef = new File(a.getParent(), "e.NEF");
		// The width, height and date are placed in this buffer; the check is that they are read
		// back, with the date shown without seconds.
		ByteBuffer tiff = ByteBuffer.allocate(98).putInt(0x4D4D002A).putInt(8)
				.putShort((short) 2).putShort((short) 0x014A).putShort((short) 4).putInt(2).putInt(38)   // SubIFDs at 38
				.putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(46).putInt(0)          // date at 46
				.putInt(66).putInt(68).put("2022:03:04 05:06:07\0".getBytes()).putShort((short) 0)
				.putShort((short) 2).putShort((short) 0x100).putShort((short) 3).putInt(1).putInt(640 << 16)
				.putShort((short) 0x101).putShort((short) 3).putInt(1).putInt(480 << 16).putInt(0);
		Files.write(nef.toPath(), tiff.array());
		FileDetailUtil.FileDetailInfo raw = FileDetailUtil.getFileDetailFromExif(nef.getPath());
		assertEquals(List.of(640, 480, "2022/03/04 05:06"), List.of(raw.width, raw.height, raw.date));
	}

	@Test
	public void largeThumbnailOfAMultiPictureFileInEitherByteOrder() throws IOException {
		// A real 64x48 JPEG that becomes the second picture of the multi-picture file.
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, second);
		File mpo = new File(a.getParent(), "m.jpg");
		// The same layout is written once in each byte order; only the order mark and the encoding
		// of the fields change.
		for (ByteOrder order : List.of(ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN)) {
			// SOI, two empty APP1, APP2 "MPF": header, an IFD with the MP entry at 26, two entries; the second picture at 58.
			ByteBuffer file = ByteBuffer.allocate(76 + second.size()).putInt(0xFFD8FFE1).putInt(0x0002FFE1).putInt(0x0002FFE2)
					.putShort((short) 0).putInt(0x4D504600).order(order).putShort((short) (order == ByteOrder.BIG_ENDIAN ? 0x4D4D : 0x4949))
					.putShort((short) 42).putInt(8).putShort((short) 1).putShort((short) 0xB002).putShort((short) 7).putInt(32).putInt(26)
					.putInt(0).put(new byte[16]).putInt(0).putInt(second.size()).putInt(58).putInt(0).put(second.toByteArray());
			Files.write(mpo.toPath(), file.array());
			// ReadLargeThumbnail must return the embedded 64-wide picture, not the file's own
			// first image.
			assertEquals(order.toString(), 64, BitmapUtil.ReadLargeThumbnail(mpo.getPath()).getWidth());
		}
	}

	@Test
	public void moviesGoToTheVideoTableOfTheMediaStore() {
		FileDetailUtil.insertContentResolver(app, mov.getPath());
		FileDetailUtil.insertContentResolver(app, a.getPath());
		// Inserts are recorded in call order, so the movie's row goes to the video table and the
		// JPEG's to the images table.
		assertEquals(List.of(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				shadowOf(app.getContentResolver()).getInsertStatements().stream().map(insert -> insert.getUri()).toList());
	}

	@Test
	public void eachPictureViewFitsItsOwnPictureAlsoWhenTurnedBeforeLayout() {
		// turned gets its bitmap before layout, wide and tall only after it, so each view must fit
		// its own picture whichever comes first.
		PictureView turned = new PictureView(app), wide = new PictureView(app), tall = new PictureView(app);
		turned.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 90);
		for (PictureView view : List.of(turned, wide, tall)) {
			view.layout(0, 0, 300, 400);
			view.setResizable(true);
		}
		wide.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 0);
		tall.setImageBitmap(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888), 0);
		for (PictureView view : List.of(turned, wide)) {
			// Zooming in and back out makes each view recompute its fit scale.
			view.requestZoom(view, PictureView.ZOOM_IN);
			view.requestZoom(view, PictureView.ZOOM_OUT);
		}
		// The 400x300 bitmap turned 90° exactly fills the 300x400 view at scale 1; unturned it
		// scales by 300/400 = 0.75 to 300x225 and is centred, (400 − 225) / 2 = 87.5.
		assertEquals(List.of("[0.0,0.0][300.0,400.0]", "[0.0,87.5][300.0,312.5]"), List.of(shown(turned), shown(wide)));
	}

	@Test
	public void listsNewestFirstAndDeletingAFolderDropsItsFiles() throws IOException {
		FolderManager fm = FolderManager.getInstance();
		// root.jpg is the newest file yet is absent from the expected list, which holds only files
		// inside subfolders.
		jpeg(new File(fm.GetNccFolder(), "root.jpg"), null, null, 5000);
		assertEquals(List.of("d.MOV", "b.jpg", "c.jpg", "a.jpg"), Arrays.stream(SearchFolder.GetFileList(fm.GetNccFolder(),
				SearchFolder.Mode_LastModified, 10)).filter(item -> !item.directory).map(item -> new File(item.path).getName()).toList());

		// Transfer mode lists the thumbnails named by their hex handles and skips any other name.
		File thumbs = new File(fm.GetCacheThumbnailFolder());
		thumbs.mkdirs();
		for (String name : new String[] {"1a2b.jpg", "DSC_0001.JPG", "notes"}) {
			Files.write(new File(thumbs, name).toPath(), new byte[1]);
		}
		// Only "1a2b.jpg" yields a handle, 0x1a2b; the other two names are left out.
		assertEquals(List.of(0x1a2b), Arrays.stream(SearchFolder.GetFileList(thumbs.getPath(), SearchFolder.Mode_Transfer, 10))
				.map(item -> item.objectHandle).toList());

		ListItemManager.getInstance().setList(new ArrayList<>(List.of(item(a), item(b), item(c))));
		assertTrue(FolderManager.DeleteFile(a.getParentFile()));
		assertFalse(a.getParentFile().exists());
		// Deleting 100A also drops its two files from the shared item list, leaving only c.jpg.
		assertEquals(List.of(c.getPath()), ListItemManager.getInstance().getList().stream().map(item -> item.path).toList());
	}

	// --- the phone as a user holds it ---

	/** From the launcher: licence, top screen, "View photos", "Pictures on smart device". */
	private GridView grid() {
		phone.launch();
		// The licence screen is answered only when it is shown.
		if (phone.top() instanceof NccLicenseActivity) {
			phone.top().findViewById(R.id.button_yes).performClick();
		}
		await(() -> phone.top() instanceof NccTopActivity);
		tap("View photos");
		return loaded("Pictures on smart device");
	}

	/** Back to the grid, where the back key leads (the phone keeps no back stack). */
	private GridView again() {
		phone.start(new Intent(app, NccBrowseActivity.class));
		return loaded("Pictures on smart device");
	}

	/** Taps the row and waits until the grid shows every cell loaded. */
	private GridView loaded(String row) {
		tap(row);
		// Waits until every grid item is flagged loaded, so thumbnails are in place before the
		// test reads the cells.
		await(() -> {
			GridView grid = phone.top().findViewById(R.id.gridView_thumbnail);
			return grid != null && grid.getCount() > 0
					&& IntStream.range(0, grid.getCount()).allMatch(i -> ((ListItem) grid.getItemAtPosition(i)).loaded);
		});
		// The extra 300 ms lets the grid lay out the loaded cells.
		phone.run(Duration.ofMillis(300));
		return phone.top().findViewById(R.id.gridView_thumbnail);
	}

	private void folders() {
		tapId(R.id.imageView_folder);
		// Waits for the folder screen and at least one laid-out row.
		await(() -> phone.top() instanceof NccFolderActivity && ((ListView) phone.top().findViewById(R.id.ListView_folder)).getChildCount() > 0);
	}

	/** Taps the cell: a picture opens the viewer; a movie leaves its intent for chooser() to read. */
	private void open(GridView grid, String name) {
		tap(cell(grid, name));
		// A movie hands its intent to the system instead of opening the viewer, so there is
		// nothing to wait for.
		if (!name.endsWith(".MOV")) {
			await(() -> phone.top() instanceof NccImageActivity
					&& ((PictureView) phone.top().findViewById(R.id.imageView_resizePicture)).getCurrentImageBitmap() != null);
		}
	}

	/** Phone.run() takes every started intent off the list, so nothing runs between a tap that leaves the app and chooser(). */
	private static void tap(View row) {
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// Goes through the adapter view's item click, as a finger tap on the row would.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private void tap(String text) {
		tap(row(text));
		phone.run(Duration.ofMillis(300));
	}

	private void tapId(int id) {
		phone.top().findViewById(id).performClick();
		phone.run(Duration.ofMillis(300));
	}

	/** Holds a finger on the row until its list takes it as a long press. */
	private void longPress(View row) {
		ViewGroup list = (ViewGroup) row.getParent();
		long t = SystemClock.uptimeMillis();
		// Touches the centre of the row in the parent list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 800 ms of phone time is longer than the platform's long-press timeout, so
		// the list fires its long click before the finger is lifted.
		phone.run(Duration.ofMillis(800));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		phone.run(Duration.ofMillis(400));
	}

	private void doubleTap(Activity viewer) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			// i % 2 gives DOWN, UP, DOWN, UP, each 40 ms apart at the same point, which the viewer
			// takes as a double tap.
			viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, i % 2, 100, 100, 0));
		}
	}

	/** A fast swipe: -1 to the left (next picture), 1 to the right (previous). */
	private void fling(Activity viewer, int direction) {
		long t = SystemClock.uptimeMillis();
		// For direction −1 the finger goes 250 → 150 → 50 within 40 ms, fast enough to count as a
		// fling.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150 - 100 * direction, 100, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + 100 * direction, 100, 0));
		phone.run(Duration.ofMillis(600));
	}

	private List<String> more(String entry) {
		tapId(R.id.textView_more);
		return menu(entry);
	}

	/** Picks the entry of the menu dialog; returns the rows of the detail dialog that follows, if any. */
	private List<String> menu(String entry) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// indexOf gives −1 when the entry is not in the menu.
		shadowOf(dialog).clickOnItem(List.of(shadowOf(dialog).getItems()).indexOf(entry));
		phone.run(Duration.ofMillis(400));
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
		// The dialog is dismissed so the next getLatestAlertDialog does not find it again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Each detail row is a two-column item; column 2 holds the value.
		return list == null ? List.of() : IntStream.range(0, list.getCount())
				.mapToObj(i -> ((ListDialog.TowColList) list.getItemAtPosition(i)).getText(2)).toList();
	}

	private void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.run(Duration.ofMillis(400));
	}

	/** The intent that the app handed to the system's chooser, with the read grant on its URIs. */
	private Intent chooser(String action, String type) {
		// getNextStartedActivity takes the intent off the list, so each call reads the next one
		// started.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(action, type), List.of(target.getAction(), target.getType()));
		assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return target;
	}

	private static Uri uri(File file) {
		String root = Environment.getExternalStorageDirectory().getPath();
		return Uri.parse("content://com.belvelia.wu.wmau.provider/external" + file.getPath().substring(root.length()));
	}

	private static String kb(File... files) {
		// Sums the byte lengths and divides by 1024: 300 bytes gives "0.29 KB".
		return String.format("%.2f KB", Arrays.stream(files).mapToLong(File::length).sum() / 1024.0);
	}

	private String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	private void await(BooleanSupplier done) {
		// At most 50 steps of 200 ms, 10 s of phone time, before the final check fails.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			phone.run(Duration.ofMillis(200));
		}
		assertTrue(phone.describe(), done.getAsBoolean());
	}

	private static String[] names(GridView grid) {
		return IntStream.range(0, grid.getCount()).mapToObj(i -> new File(((ListItem) grid.getItemAtPosition(i)).path).getName())
				.toArray(String[]::new);
	}

	private static View cell(GridView grid, String name) {
		// The grid holds child views only for visible positions, so the item index is shifted by
		// the first visible position.
		return grid.getChildAt(List.of(names(grid)).indexOf(name) - grid.getFirstVisiblePosition());
	}

	/** The list row that shows the text. */
	private View row(String text) {
		ArrayList<View> found = new ArrayList<>();
		// get(0) throws if no view shows the text, which fails the test at this point.
		phone.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		// Climbs from the matching text view to the child the adapter view holds, which is what
		// tap and longPress need.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static ListItem item(File file) {
		ListItem item = new ListItem();
		item.path = file.getPath();
		return item;
	}

	/** Where the view draws its bitmap, rounded to a tenth of a pixel. */
	private static String shown(PictureView view) {
		// Maps the unturned bitmap bounds through the view's matrix, so a turn shows in the
		// resulting rectangle.
		RectF rect = new RectF(0, 0, view.getCurrentImageBitmap().getWidth(), view.getCurrentImageBitmap().getHeight());
		view.getImageMatrix().mapRect(rect);
		// Locale.US keeps the decimal point fixed whatever the default locale is.
		return String.format(Locale.US, "[%.1f,%.1f][%.1f,%.1f]", rect.left, rect.top, rect.right, rect.bottom);
	}

	private static int orientation(File file) throws IOException {
		// 0 stands for a missing orientation tag.
		return new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}

	/** A real JPEG: 400x300 with EXIF date (and orientation and GPS where given), or 300x400 without EXIF. */
	private static File jpeg(File file, String date, String orientation, long seconds) throws IOException {
		file.getParentFile().mkdirs();
		// Pictures with a date are 400x300 and those without are 300x400, so the details tests can
		// tell them apart by size.
		Bitmap bitmap = Bitmap.createBitmap(date == null ? 300 : 400, date == null ? 400 : 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (date != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, date);
			if (orientation != null) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,1234/100");
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			}
			exif.saveAttributes();
		}
		file.setLastModified(seconds * 1000);
		return file;
	}
}
