/*
 * Most tests write JPEGs, some with EXIF dates, into a temporary card folder and then drive the
 * app screen by screen through small helpers. browse and openGrid reach the camera grid, row and
 * folder tap list rows by their visible text, and until polls a condition while Phone runs the app
 * in 100 ms steps. Dialog helpers read Robolectric's latest dialog, so they act on whichever
 * dialog opened last. Two tests call FolderManager directly to check handle decoding and
 * storage-full states.
 */
package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.media.ExifInterface;
import android.view.*;
import android.widget.*;

import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10202_1;
import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.host.Phone;
import com.belvelia.wu.wmau.host.Phone.MediaStoreProvider;
import com.belvelia.wu.wmau.util.GpsManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * "View photos", "Pictures on camera" with the camera stand-in: the grid, the folder screen, the
 * viewer, details, download, slot change, card and link loss, pick-up transfer. The test methods
 * share one JVM and so the app's singletons; each uses folders of its own numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPicturesTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    private File card;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        System.setProperty("wmau.camera.card", card.getPath());
        // Cleared so a second card set in one test does not carry into the next.
        System.clearProperty("wmau.camera.card2");
        // Restores room after tests that shrink the storage.
        freeSpace(500000);
        // The static row list is shared by all tests; clearing it lets row 0 and the row count
        // refer to this test's downloads.
        MediaStoreProvider.rows.clear();
        phone.joinCameraNetwork();
    }

    private static void freeSpace(int blocks) {
        // Registers 1,000,000 blocks in total, with the given count both free and available, at
        // the app's card folder; 100 blocks make the tests below see a full phone and 500000 gives
        // room.
        ShadowStatFs.registerStats(FolderManager.getInstance().GetSdcardFolder(), 1000000, blocks, blocks);
    }

    /** A real JPEG of w x h, with an EXIF capture date when date is not null. */
    private static File picture(File dir, String path, int w, int h, String date) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Adds a per-path offset to the colour so different files tend to get different pixels.
        b.eraseColor(0xFF3366CC + path.hashCode() % 64);
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(file.getPath());
        if (date != null) exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        // Saved even without a date, so every picture is rewritten through ExifInterface the same
        // way.
        exif.saveAttributes();
        return file;
    }

    private static int[] size(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the header, giving width and height without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return new int[] {o.outWidth, o.outHeight};
    }

    private void until(String what, BooleanSupplier condition) {
        // A 15-second wall-clock deadline for the whole wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with the condition's name and the current screen once the deadline passes.
            assertTrue("waiting for " + what + " on " + phone.describe(), System.currentTimeMillis() < end);
            phone.run(Duration.ofMillis(100));
        }
    }

    /** From the launcher (and the licence on the first start) to Browse. */
    private void browse() {
        phone.launch();
        // Waits for whichever of the two screens comes up, then accepts the licence only if it is
        // the one shown.
        until("licence or top", () -> phone.top() instanceof NccLicenseActivity || phone.top() instanceof NccTopActivity);
        if (phone.top() instanceof NccLicenseActivity) phone.top().findViewById(R.id.button_yes).performClick();
        // The top screen alone is not enough; the camera's device info must also have arrived.
        until("link", () -> phone.top() instanceof NccTopActivity && DscController.getInstance().isGotDeviceInfo());
        row("View photos");
        until("browse", () -> phone.top() instanceof NccBrowseActivity);
    }

    private GridView openGrid() { browse(); return pictures(); }

    private GridView pictures() { row("Pictures on camera"); return grid(); }

    private GridView grid() {
        // Ready means thumbnails are listed and the latest dialog has closed.
        until("camera grid", () -> phone.top() instanceof NccThumbnailActivity && items().size() > 0 && !dialog().isShowing());
        return phone.top().findViewById(R.id.gridView_thumbnail);
    }

    /** The folder screen, then the folder that shows text. */
    private GridView folder(String text) {
        tap(R.id.imageView_folder);
        // Waits until the folder screen shows the wanted text, so row can find it.
        until("folder screen", () -> phone.top() instanceof NccFolderActivity && find(phone.top().getWindow().getDecorView(), text) != null);
        row(text);
        return grid();
    }

    private String title() { return ((TextView) phone.top().findViewById(R.id.textView_title)).getText().toString(); }

    private List<ListItem> items() {
        AdapterView<?> list = phone.top().findViewById(R.id.gridView_thumbnail);
        List<ListItem> out = new ArrayList<>();
        try {
            // The adapter can shrink while being read; the catch returns an empty list so until
            // keeps polling.
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) out.add((ListItem) list.getItemAtPosition(i));
            return out;
        } catch (IndexOutOfBoundsException listBeingRebuilt) { return new ArrayList<>(); }
    }

    /** The file numbers of the grid's pictures, in order. */
    private String names() {
        // The low 14 bits of a handle are the file number, as in
        // handlesDecodeIntoFormatFolderAndFile: 5 << 27 | 101 << 14 | 7 masked with 0x3FFF gives
        // 7.
        return items().stream().map(i -> "" + (i.objectHandle & 0x3FFF)).collect(Collectors.joining(","));
    }

    private static View find(View view, String text) {
        // A hidden view and its whole subtree are skipped, so only visible text matches.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView adds its text and a "|" in depth-first order, which lets tests
        // match a value up to its end.
        String out = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }

    /**
     * May be a dialog that has already been dismissed; callers check isShowing where it matters.
     */
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static String shown() { return texts(dialog().getWindow().getDecorView()); }

    /** Taps the list row that shows text. */
    private void row(String text) {
        View view = find(phone.top().getWindow().getDecorView(), text);
        assertNotNull(text + " on " + phone.describe(), view);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        // The position doubles as the item id.
        list.performItemClick(view, position, position);
        phone.run(Duration.ofMillis(300));
    }

    private void tap(int id) { phone.top().findViewById(id).performClick(); phone.run(Duration.ofMillis(300)); }

    private void tapInDialog(int id) { dialog().findViewById(id).performClick(); }

    private void longPress(AdapterView<?> list, int position) {
        // Calls the listener directly; getChildAt(position) is the right row only while the list
        // is scrolled to the top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        phone.run(Duration.ofMillis(300));
    }

    private void key(int code) {
        phone.top().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Both down and up are sent, so a screen reacting to either one sees the key.
        phone.top().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        phone.run(Duration.ofMillis(300));
    }

    /** Picks an entry of the list dialog on top (the More menu). */
    private void choose(String entry) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry with that text is clicked, not just the first.
            if (entry.contentEquals((CharSequence) list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        phone.run(Duration.ofMillis(300));
    }

    /** Waits for the message and closes it with OK. */
    private void message(String text) {
        // Waits for a message dialog that is showing and contains the text, then presses its
        // positive button.
        until(text, () -> dialog() instanceof NccMessageDialog && dialog().isShowing() && shown().contains(text));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(Duration.ofMillis(300));
    }

    /** The downloaded file of that name in the app's card folder, or null. */
    private File saved(String name) throws IOException {
        // Walks subfolders too, since downloads land in folders named after the camera's; the
        // stream is closed by the try.
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(new File(FolderManager.getInstance().GetTransferFolder()).toPath())) {
            return all.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
        }
    }

    @Test
    public void gridShowsTheNewestFolderWithBadgesAndTheFolderScreenSwitches() throws Exception {
        picture(card, "DCIM/100AAAAA/DSC_0001.JPG", 320, 240, null);
        // A sound file of 64 zero bytes; the folder counts below show it is not listed.
        Files.write(new File(card, "DCIM/100AAAAA/DSC_0002.WAV").toPath(), new byte[64]);
        picture(card, "DCIM/100AAAAA/DSC_0003.JPG", 240, 320, null);
        // Four JPEG files in 101AAAAA whose extensions mark them as JPG, NEF, MOV and MPO.
        for (String name : new String[] {"4.JPG", "5.NEF", "6.MOV", "7.MPO"}) picture(card, "DCIM/101AAAAA/DSC_000" + name, 320, 240, null);
        GridView grid = openGrid();
        // The grid opens on the newest folder, titled with its picture count.
        assertEquals("101AAAAA(4)", title());
        // Newest file first.
        assertEquals("7,6,5,4", names());
        int[] badges = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};   // MPO, MOV, NEF, JPG
        for (int i = 0; i < 4; i++) {
            // Thumbnails are 160 wide, not the 320 of the source pictures.
            assertEquals("the camera's thumbnail", 160, size(new File(items().get(i).path))[0]);
            assertEquals(badges[i], grid.getChildAt(i).findViewById(R.id.imageView_ext).getVisibility());
        }

        // The sound file is not counted, so the folder shows 2.
        grid = folder("100AAAAA ( 2 )");
        assertEquals("100AAAAA(2)", title());
        assertEquals("3,1", names());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        until("viewer", () -> phone.top() instanceof NccImageActivity);
        // The viewer shows both the select frame and the transfer button.
        assertTrue(phone.top().findViewById(R.id.frameLayout_select).isShown());
        assertTrue(phone.top().findViewById(R.id.textView_transfer).isShown());
    }

    @Test
    public void detailsComeFromTheCameraObjectInfo() throws Exception {
        File file = picture(card, "DCIM/102BBBBB/DSC_0021.JPG", 640, 480, "2021:03:04 05:06:07");
        GridView grid = openGrid();
        // Kept to look up the transferred object info after Details is shown.
        int handle = items().get(0).objectHandle;
        longPress(grid, 0);
        key(KeyEvent.KEYCODE_MENU);
        tap(R.id.textView_more);
        choose("Details");
        until("details", () -> shown().contains("File name"));
        String details = shown();
        // The EXIF date 2021:03:04 05:06:07 is shown as 2021/03/04 05:06, without seconds.
        assertTrue(details, details.contains("DSC_0021.JPG|") && details.contains("2021/03/04 05:06|") && details.contains("640 × 480|"));
        // The size comes from the file's real length on the card.
        assertEquals(file.length(), TransferManager.getInstance().getTransferedObjectInfo(handle).ObjectCompressedSize);
    }

    @Test
    public void chosenPicturesDownloadAsJpegsMarkedAndInTheMediaStore() throws Exception {
        picture(card, "DCIM/103CCCCC/DSC_0031.JPG", 320, 240, null);
        picture(card, "DCIM/103CCCCC/DSC_0032.JPG", 240, 320, null);
        picture(card, "DCIM/104CCCCC/DSC_0041.JPG", 1500, 1000, null);
        GridView grid = openGrid();
        // The settings ask whether to add the position; the phone has a GPS fix.
        SettingsManager.getInstance().gpsInfo_transfer = 0;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsManager.getInstance(app).initialize(app);    // the methods share the app's GpsManager
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Only the latitude is set, which is enough for the GPS tag check below.
        fix.setLatitude(35.5);
        GpsManager.getInstance(app).onLocationChanged(fix);
        // Grid: one picture, VGA size, with the position.
        longPress(grid, 0);
        tap(R.id.textView_transfer);
        assertTrue(shown(), shown().contains("Transfer 1 pictures"));
        tapInDialog(R.id.button_transfer_currentImage);
        ListView sizes = dialog().findViewById(R.id.listView_selectTransferSize);
        // The third size entry; the 1500-wide source comes out 640 wide below.
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        tapInDialog(R.id.button_selectTransferSize_OK);
        // The position question shows because of the setting above and the location given.
        assertTrue(dialog().findViewById(R.id.linearLayout_confirmAddGpsInfo).isShown());
        tapInDialog(R.id.button_gpsinfo_add);
        message("Transfer complete.");
        File vga = saved("DSC_0041.JPG");
        // Saved in a subfolder named after the camera folder.
        assertEquals("104CCCCC", vga.getParentFile().getName());
        assertEquals(640, size(vga)[0]);
        assertNotNull(new ExifInterface(vga.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        // The download is registered with the media store under its file path.
        assertEquals(vga.getPath(), MediaStoreProvider.rows.get(0).getAsString("_data"));
        // The grid marks the picture as transferred.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imageView_transfered).getVisibility());

        // Viewer of an older folder: the picture shown and one chosen in the grid, as they are.
        grid = folder("103CCCCC ( 2 )");
        // In folder 103 the newest file comes first, so position 1 is DSC_0031.
        longPress(grid, 1);
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        // Position 0 is DSC_0032, the picture that the viewer will show.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        until("viewer", () -> phone.top() instanceof NccImageActivity);
        tap(R.id.textView_transfer);
        ((CheckBox) dialog().findViewById(R.id.checkBox_transfer_showingImage)).setChecked(true);
        tapInDialog(R.id.button_transfer_currentImage);
        // No size list appears on this path; DSC_0032 keeps its full 240 width below.
        tapInDialog(R.id.button_gpsinfo_notadd);
        Gallery gallery = dialog().findViewById(R.id.galley_thumbnail);
        ImageView first = (ImageView) gallery.getAdapter().getView(0, null, gallery);
        assertEquals("the picture shown goes first", 90, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        message("Transfer complete.");
        assertEquals("103CCCCC", saved("DSC_0031.JPG").getParentFile().getName());
        assertEquals(240, size(saved("DSC_0032.JPG"))[0]);
        // One row from the grid transfer and two from the viewer.
        assertEquals(3, MediaStoreProvider.rows.size());
    }

    @Test
    public void slotChangeThenCardRemovedThenCameraLost() throws Exception {
        File card2 = tmp.newFolder("card2");
        picture(card, "DCIM/105DDDDD/DSC_0051.JPG", 320, 240, null);
        picture(card, "DCIM/105DDDDD/DSC_0053.JPG", 320, 240, null);
        // The second card reuses the number 51, so the grid must tell the slots apart.
        picture(card2, "DCIM/105EEEEE/DSC_0051.JPG", 200, 200, null);
        picture(card2, "DCIM/105EEEEE/DSC_0052.JPG", 200, 200, null);
        // Set after setUp has cleared it, so only this test has a second card.
        System.setProperty("wmau.camera.card2", card2.getPath());
        openGrid();
        // Slot 1 lists its own pictures, newest first.
        assertEquals("53,51", names());

        tap(R.id.textView_more2);
        // The menu entry ends with a space, and contentEquals needs the exact text.
        choose("Card slot ");
        AlertDialog slots = (AlertDialog) dialog();
        ((Spinner) ((ViewGroup) slots.findViewById(android.R.id.custom)).getChildAt(0)).setSelection(1);
        slots.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("slot 2", () -> title().equals("105EEEEE(2)"));
        grid();
        assertEquals("52,51", names());
        // Bit 24 (0x01000000) marks a second-slot handle, as slot2 in
        // handlesDecodeIntoFormatFolderAndFile.
        assertTrue(items().stream().allMatch(i -> (i.objectHandle & 0x01000000) != 0));

        System.clearProperty("wmau.camera.card2");
        // Removing the second card while it is shown leads to the memory card error.
        message("A memory card error occurred.");
        until("browse", () -> phone.top() instanceof NccBrowseActivity);

        System.setProperty("wmau.camera.card2", card2.getPath());
        pictures();
        // The link is closed from the camera side.
        PtpInterface.getInstance().ClosePTPIP();
        message("The connection to the camera was lost.");
        until("browse", () -> phone.top() instanceof NccBrowseActivity);
        // The app opens the link again on its own.
        until("the link again", () -> DscController.getInstance().isGotDeviceInfo());
    }

    /**
     * Browse opens; with the pick-up module the pictures on the camera's transfer list come over,
     * and an empty or refused list leaves Browse open.
     */
    @Test
    public void pickUpTransferRunsOnlyForModulesThatSupportIt() throws Exception {
        picture(card, "DCIM/106FFFFF/DSC_0061.JPG", 320, 240, null);
        openGrid();
        PtpInterface camera = PtpInterface.getInstance();
        camera.OpenSession();           // the user shoots on the camera: the picture joins its transfer list
        // 0x2001 is the PTP OK response code.
        assertEquals(0x2001, camera.Capture(0, 0, ""));
        camera.CloseSession();

        browse();
        phone.run(Duration.ofSeconds(1));
        // After a second on Browse, no transfer dialog is showing.
        assertFalse("the base module has no pick-up", dialog() instanceof NccTransferDialog && dialog().isShowing());

        // Reflection swaps the private module field; finally puts ModBase back so later tests in
        // this JVM see the base module.
        Field module = ModulesManager.class.getDeclaredField("module");
        module.setAccessible(true);
        module.set(ModulesManager.getInstance(), new ModC_10202_1());
        try {
            browse();
            until("pick-up", () -> dialog() instanceof NccTransferDialog && dialog().isShowing());
            tapInDialog(R.id.button_confirmTransfer_ok);
            message("Transfer complete.");
            browse();                   // the list is empty now: the spinner goes, the session closes
            until("no spinner", () -> dialog() instanceof ProgressDialog && !dialog().isShowing());
            // Retried until the test can open its own session, which shows the app has closed its
            // one.
            until("session closed", () -> camera.OpenSession() == 0x2001);
            // The pick-up emptied the camera's list.
            assertEquals(0, camera.GetTransferList(new PtpInterface.ResultInfoDataset()).length);
            camera.CloseSession();
            System.setProperty("wmau.camera.transferlist", "0x2013");  // the camera refuses the list
            browse();
            Activity viewPhotos = phone.top();
            message("The list of pictures to transfer could not be read.");
            // The same Browse activity stays on top and is not finishing.
            assertTrue("View photos stays", phone.top() == viewPhotos && !viewPhotos.isFinishing());
        } finally {
            // Cleared even on failure so later tests read the list normally.
            System.clearProperty("wmau.camera.transferlist");
            module.set(ModulesManager.getInstance(), new ModBase());
        }
        File[] days = new File(FolderManager.getInstance().GetCaptureFolder()).listFiles();
        File taken = new File(days[days.length - 1], "IMG_0062.JPG");
        // The picture taken by Capture is saved as IMG_0062.JPG, after the card's DSC_0061, at its
        // full 1500 width.
        assertEquals(1500, size(taken)[0]);
    }

    @Test
    public void handlesDecodeIntoFormatFolderAndFile() {
        FolderManager fm = FolderManager.getInstance();
        DscFolderManager dsc = DscFolderManager.getInstance();
        // Handles are format << 27 | dir << 14 | file, with 1 << 24 for the second slot; jpeg
        // decodes to format 5, folder 101 and file 7.
        int folder = 2 << 27 | 101 << 14, jpeg = 5 << 27 | 101 << 14 | 7, slot2 = jpeg | 1 << 24;
        assertEquals(5, fm.getFormat(jpeg));
        assertEquals(101, fm.getDirNum(slot2));
        assertEquals(7, fm.getFileNum(slot2));
        assertTrue(fm.isFolderHandle(folder) && !fm.isFileHandle(folder));
        assertTrue(fm.isFileHandle(jpeg) && !fm.isFolderHandle(jpeg));
        // A folder handle of number 1 counts as DCIM, while folder 101 does not.
        assertTrue(dsc.isDCIMHandle(2 << 27 | 1 << 14) && !dsc.isDCIMHandle(folder));
        assertTrue(fm.isParentFolderHandle(folder, jpeg));
        // A folder is not its own parent.
        assertFalse(fm.isParentFolderHandle(folder, folder));
        // Folder 100 is not the parent of a file in folder 101.
        assertFalse(fm.isParentFolderHandle(2 << 27 | 100 << 14, jpeg));
        // Badges: RAW, movie and MPO; the grid leaves out what the camera cannot show.
        assertTrue(fm.isRAW(1 << 27 | 101 << 14 | 1) && fm.isMOV(11 << 27 | 101 << 14 | 1) && fm.isMPO(101 << 14 | 1));
        assertTrue(dsc.isSupportedExtFile(jpeg) && dsc.isSupportedExtFile(101 << 14 | 1));
        // Formats 4 and 6 are left out of the grid, while 5 and 0 are kept.
        assertFalse(dsc.isSupportedExtFile(4 << 27 | 101 << 14 | 1) || dsc.isSupportedExtFile(6 << 27 | 101 << 14 | 1));
    }

    @Test
    public void storageFullChecksGiveTheirStates() throws Exception {
        FolderManager fm = FolderManager.getInstance();
        // Initialized only once, since the singleton is shared by all tests.
        if (!fm.isInitialized()) fm.Initialize(app);
        fm.setFolderMode(2);
        FolderManager.SaveFolderManager save = fm.SaveFolder;
        assertEquals(save.TransferedState_Success, save.StorageFullCheck(1));
        freeSpace(100);
        // With 100 free blocks, one picture no longer fits.
        assertEquals(save.TransferedState_DeviceStorageFull, save.StorageFullCheck(1));
        freeSpace(500000);
        File today = new File(save.GetFolder(1), "100XXXXX");
        today.mkdirs();
        assertTrue(new File(today, "DSC_0001.JPG").createNewFile());
        // With one file already in the folder, 9998 more pass and 9999 more report FileFull.
        assertEquals(save.TransferedState_Success, save.StorageFullCheck(9998));
        assertEquals(save.TransferedState_FileFull, save.StorageFullCheck(9999));
        // The folder of today's date with suffix _999 is made so a new manager sees it.
        File last = new File(fm.GetTransferFolder(), "D" + save.GetDateString() + "_999");
        assertTrue(last.mkdirs());
        try {
            // A fresh manager is built so it reads the folders as they are now; finally restores
            // the original.
            fm.SaveFolder = fm.new SaveFolderManager();
            assertEquals(save.TransferedState_FolderFull, fm.SaveFolder.StorageFullCheck(1));
        } finally {
            // Removes both folders so later tests start without them.
            FolderManager.DeleteFile(last);
            FolderManager.DeleteFile(today.getParentFile());
            fm.SaveFolder = save;
        }
    }

    /** A full phone ends the screen with its message; a cancelled download records nothing. */
    @Test
    public void fullStorageAndCancelShowTheirMessages() throws Exception {
        for (int i = 1; i <= 3; i++) picture(card, "DCIM/107GGGGG/DSC_007" + i + ".JPG", 1500, 1000, null);
        GridView grid = openGrid();
        longPress(grid, 0);
        // Space is taken away after choosing and before transfer is tapped.
        freeSpace(100);
        tap(R.id.textView_transfer);
        message("The smart device's storage is full.");
        until("browse", () -> phone.top() instanceof NccBrowseActivity);
        // The chosen newest picture was not saved.
        assertNull(saved("DSC_0073.JPG"));

        freeSpace(500000);
        grid = pictures();
        longPress(grid, 0);
        // Chooses all three pictures.
        tap(R.id.frameLayout_select_all);
        tap(R.id.textView_transfer);
        tapInDialog(R.id.button_transfer_currentImage);
        tapInDialog(R.id.button_transfer_cancel);
        message("The transfer was canceled.");
        assertNull(saved("DSC_0071.JPG"));
        // Cancelling records none of them as transferred.
        for (ListItem item : items()) assertFalse(TransferManager.getInstance().isTransferedObjectHandle(item.objectHandle));
    }

    /** Transfers the first picture of the grid (chosen once) at VGA size, without the position. */
    private void transferFirst(GridView grid) {
        // Long-presses only an unchosen item, so a second call on the same grid does not repeat
        // it.
        if (!items().get(0).checked) longPress(grid, 0);
        tap(R.id.textView_transfer);
        tapInDialog(R.id.button_transfer_currentImage);
        ListView sizes = dialog().findViewById(R.id.listView_selectTransferSize);
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        tapInDialog(R.id.button_selectTransferSize_OK);
        // The position question shows only in some states, so it is answered only when it appears.
        if (dialog().findViewById(R.id.linearLayout_confirmAddGpsInfo).isShown()) tapInDialog(R.id.button_gpsinfo_notadd);
        phone.run(Duration.ofMillis(300));
    }

    /** A save folder that cannot be made on a second transfer from the grid, then a cache file. */
    @Test
    public void failedDownloadsShowTheirMessages() throws Exception {
        for (int i = 1; i <= 2; i++) picture(card, "DCIM/108HHHHH/DSC_008" + i + ".JPG", 320, 240, null);
        GridView grid = openGrid();
        transferFirst(grid);
        message("Transfer complete.");
        // The first transfer saved the newest picture, DSC_0082; its folder is where the next save
        // goes.
        File folder = saved("DSC_0082.JPG").getParentFile();
        FolderManager.DeleteFile(folder);
        assertTrue(folder.createNewFile());     // a file stands where the save folder goes
        try {
            transferFirst(grid);
            // Searches every dialog shown, since the storage message need not be the latest
            // dialog.
            until("storage full", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && texts(d.getWindow().getDecorView()).contains("The smart device's storage is full.")));
        } finally {
            // Removes the blocking file even when the wait fails.
            folder.delete();
        }

        File cache = new File(FolderManager.getInstance().GetCacheTransferPath());
        cache.delete();
        assertTrue(cache.mkdir());      // a folder stands where the cache file goes
        try {
            // The storage message ended the screen, so Browse is opened again.
            browse();
            transferFirst(pictures());
            message("The transfer failed.");
        } finally {
            // Removes the blocking folder even when the wait fails.
            cache.delete();
        }
    }
}
