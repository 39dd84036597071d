/*
 * Writes three JPEGs into two DCIM folders of a temporary card, then takes the app from launch
 * through the licence to the top screen and checks the device info, SSID and connection icon. It
 * then opens a session with listeners set in a fixed order: on session open, storage info is read
 * and handed to FolderManager before FolderInfo starts the listing, and the folder callback
 * releases a latch the test waits on.
 */
package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.belvelia.wu.wmau.host.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects the app's own DscController to the camera stand-in (ShadowPtpInterface) over a
 * simulated Wi-Fi link, the way NccTopActivity and NccThumbnailActivity do, and checks that the
 * device info, the adapter settings, the storage and the DCIM folder listing come from the card.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a w x h JPEG of one solid colour at quality 90, making the parent folders first.
     */
    private static void picture(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void connectsAndListsTheCard() throws Exception {
        File card = tmp.newFolder("card");
        picture(new File(card, "DCIM/100TEST/DSC_0001.JPG"), 320, 240);
        picture(new File(card, "DCIM/100TEST/DSC_0002.JPG"), 320, 240);
        picture(new File(card, "DCIM/101TEST/DSC_0003.JPG"), 240, 320);
        // Both properties are set before the Phone is built; the model and folder names asserted
        // below come from them.
        System.setProperty("wmau.camera.card", card.getPath());
        System.setProperty("wmau.camera.model", "Camera");

        Phone phone = new Phone();
        phone.joinCameraNetwork();

        // The user starts the app and agrees to the licence; the top screen opens the link.
        phone.launch();
        phone.tap("Yes");
        // Lets the app run for three seconds so the link is up before the asserts.
        phone.run(Duration.ofSeconds(3));
        assertEquals(NccTopActivity.class, phone.top().getClass());
        DscController dsc = DscController.getInstance();
        assertTrue("PTP/IP link opened", dsc.isGotDeviceInfo());

        PtpInterface.DeviceInfoDataset device = dsc.GetDeviceInfo();
        assertNotNull(device);
        assertEquals("Camera", device.Model);
        // The stored SSID begins with the model name set above, followed by an underscore.
        assertTrue(SettingsManager.getInstance().NccSettingsInfo.NccSSID.startsWith("Camera_"));
        assertTrue(phone.top().findViewById(R.id.imageView_connection).isShown());

        // As NccThumbnailActivity: open a session, read the storage, then ask for the folders.
        PtpInterface.StorageInfoDataset[][] storage = new PtpInterface.StorageInfoDataset[1][];
        // The await below blocks until the count reaches zero or 20 seconds pass.
        CountDownLatch listed = new CountDownLatch(1);
        dsc.setOnGetFolderInfoListener((folders, index, page, name, state) -> {
            // Only index -1 counts down, so other calls of this listener leave the test waiting.
            if (index == -1) listed.countDown();
        });
        dsc.setOnSessionOpenedListener(ok -> {
            // A one-element array holds the result because a lambda can only capture effectively
            // final locals.
            storage[0] = dsc.GetStorageInfo(new PtpInterface.ResultInfoDataset());
            FolderManager.getInstance().setSlotInfos(storage[0]);
            dsc.FolderInfo();
        });
        // Both listeners are set before this call, so its callbacks reach them.
        dsc.OpenSession(null);
        assertTrue("folder listing done", listed.await(20, TimeUnit.SECONDS));

        assertEquals(1, storage[0].length);
        assertEquals("1", storage[0][0].getStorageName());
        // One storage named "1" with room left for images.
        assertTrue(storage[0][0].FreeSpaceInImages > 0);
        DscFolderManager folders = DscFolderManager.getInstance();
        // Two folders in listing order: 100TEST with two files and 101TEST with one.
        assertEquals(2, folders.getFolderListLength());
        assertEquals("100TEST", folders.getFolderList(0).folderName);
        assertEquals(2, folders.getFolderList(0).fileNum);
        assertEquals("101TEST", folders.getFolderList(1).folderName);
        assertEquals(1, folders.getFolderList(1).fileNum);
    }
}
