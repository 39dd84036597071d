package com.belvelia.wu.wmau.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.belvelia.wu.wmau.PtpInterface;
import com.belvelia.wu.wmau.PtpInterface.CaptureInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.DeviceInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.LiveviewDataset;
import com.belvelia.wu.wmau.PtpInterface.ObjectInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.ResultInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.StorageInfoDataset;
import com.belvelia.wu.wmau.SettingsManager;
import com.belvelia.wu.wmau.SettingsManager.NccSettingsInfoDataset;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.*;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in, for Robolectric, for the camera and its Wi-Fi adapter that sit behind PtpInterface's
 * native methods (libraries ptpip, ptp and ncc_if). It implements only the natives the app calls,
 * opens no socket (the open is accepted while the phone's Wi-Fi is on the adapter's network and the
 * app names the adapter, that network's DHCP server) and computes every answer from the memory
 * card folder(s) on this machine and from what the app sent before.
 *
 * System properties, read whenever they are needed:
 *   wmau.camera.card     folder that is the card in slot 1, holding DCIM/nnnXXXXX/pictures with DCF
 *                        names (e.g. DCIM/100TEST/DSC_0001.JPG); unset or missing = no card
 *   wmau.camera.card2    optional card in slot 2
 *   wmau.camera.model    model name in the device info (default "Camera")
 *   wmau.camera.battery  battery level in percent, 0..100 (default 100)
 *   wmau.camera.shutter  shutter speed as PTP gives it: (numerator << 16) | denominator, or -1 for
 *                        bulb (default 1/125); on bulb, Capture opens the shutter and the picture
 *                        is taken (ObjectAdded, CaptureComplete) when TerminateCapture closes it
 *   wmau.camera.mode     exposure program mode, PTP value (default 2 = P; 1 = M)
 *   wmau.camera.transferlist  the response to GetTransferList (default 0x2001 = OK); another
 *                        code, e.g. 0x2013, is the camera refusing the list
 *   wmau.camera.liveview the live-view frame's size, WxH (default 600x400, the picture's 3:2; e.g.
 *                        640x360 is a 16:9 frame, drawn letterboxed against the picture's AF base)
 *
 * Object handles use the layout FolderManager decodes: bits 27-31 the FileFormat_ value (2 for
 * folders), bits 14-23 the folder number (1 for DCIM, 100-999 for DCF folders), bits 0-13 the file
 * number (the digits ending the file name). Bit 24 marks objects on the slot 2 card. Storage IDs
 * are 0x00010001 (slot 1) and 0x00020001 (slot 2). Results follow DscController: PTP response
 * codes (0x2001 = OK) for camera operations, 0 for link-level success, negative link errors.
 */
@Implements(PtpInterface.class)
public class ShadowPtpInterface {
    static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003,
            NOT_SUPPORTED = 0x2005, INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009,
            STORE_FULL = 0x200C, STORE_READ_ONLY = 0x200E, NO_THUMBNAIL = 0x2010,
            STORE_NOT_AVAILABLE = 0x2013, INVALID_VALUE = 0x201C, INVALID_PARAMETER = 0x201D,
            SESSION_ALREADY_OPEN = 0x201E, INVALID_STATUS = 0xA004, NOT_LIVEVIEW = 0xA00B,
            NO_JPEG = 0xA206;
    static final int SUCCESS = 0, OPENED = -1, NOT_OPENED = -2, ERROR_CONNECT = -104,
            ERROR_FILE_OPEN = -304, ERROR_TIMEOUT = -305, ERROR = -901;
    static final int OBJECT_ADDED = 0x4002, STORE_REMOVED = 0x4005, CAPTURE_COMPLETE = 0x400D, ASSOCIATION = 0x3001;
    static final int FMT_DIR = 2, FMT_JPEG = 5;
    // Picture and live-view sizes; AF coordinates (the live view's base size) are picture pixels.
    static final int PIC_W = 1500, PIC_H = 1000, LV_W = 600, LV_H = 400;
    static final int AF_W = PIC_W / 8, AF_H = PIC_H / 8, AF_SETTLE_MS = 300;
    static final long LIVEVIEW_LIMIT_S = 30 * 60;
    // Controls the card cannot tell: where the stand-in camera's dials are.
    static final int SHUTTER_1_125 = (1 << 16) | 125, F_5_6 = 560, ISO = 200, CPU_LENS = 1;
    static final Pattern FOLDER_NUM = Pattern.compile("^(\\d{3})"), FILE_NUM = Pattern.compile("(\\d{1,4})$");

    /** One object on a card: DCIM, a DCF folder or a file. */
    record Obj(int handle, int parent, int storage, File file) {}

    // GetEvent, ClosePTPIP and ProbeRequest are not synchronized in PtpInterface, so the link
    // flags are volatile and the event queue has its own lock.
    private final Object eventLock = new Object();
    private final ArrayDeque<int[]> events = new ArrayDeque<>();
    private volatile boolean open, session;
    private int cameraMode;                 // 0 camera, 1 host control (ChangeCameraMode)
    private long clockOffsetMs;             // camera clock minus this machine's (SetDateTime)
    private int exposureBias;               // 1/1000 EV (SetExposureBiasCompensation)
    private boolean liveview, afDriven, bulbOpen;
    private long liveviewStartMs, afSettledAtMs;
    private int afX = PIC_W / 2, afY = PIC_H / 2;
    private final Set<Integer> transferList = new LinkedHashSet<>();  // taken, not yet acquired
    private final Set<Integer> stores = new HashSet<>();    // storage IDs seen by GetEventCommand
    private NccSettingsInfoDataset ncc;     // the adapter's settings

    // ------------------------------------------------------------------ settings and the card

    static String model() { return System.getProperty("wmau.camera.model", "Camera"); }
    static int shutter() { return Integer.getInteger("wmau.camera.shutter", SHUTTER_1_125); }
    static int battery() { return Math.max(0, Math.min(100, Integer.getInteger("wmau.camera.battery", 100))); }
    static String serial() { return String.format(Locale.US, "%07d", (model().hashCode() & 0x7fffffff) % 10000000); }

    /** The card folder in slot 0 or 1, or null when that slot holds no card. */
    static File card(int slot) {
        String path = System.getProperty(slot == 0 ? "wmau.camera.card" : "wmau.camera.card2");
        File dir = (path == null || path.isEmpty()) ? null : new File(path);
        return (dir != null && dir.isDirectory()) ? dir : null;
    }

    /** Whether f may be written, by its owner's write bit: a card locked that way stays locked for root. */
    static boolean writable(File f) {
        try {
            return Files.getPosixFilePermissions(f.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
        } catch (IOException | UnsupportedOperationException e) {
            return f.canWrite();
        }
    }

    static int firstSlot() { return card(0) != null ? 0 : card(1) != null ? 1 : -1; }
    static int storageId(int slot) { return ((slot + 1) << 16) | 1; }

    static int slotOf(int storageId) {
        for (int slot = 0; slot < 2; slot++) if (storageId == storageId(slot) && card(slot) != null) return slot;
        return -1;
    }

    /** {FileFormat_ value for the handle, PTP object format code}, from the file name. */
    static int[] kind(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        return switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "jpg", "jpeg" -> new int[] {FMT_JPEG, 0x3801};
            case "nef", "nrw" -> new int[] {1, 0x3000};
            case "wav" -> new int[] {4, 0x3008};
            case "tif", "tiff" -> new int[] {6, 0x380D};
            case "avi" -> new int[] {9, 0x300A};
            case "mov" -> new int[] {11, 0x300D};
            case "mpo" -> new int[] {0, 0x3000};
            default -> new int[] {10, 0x3000};
        };
    }

    static int number(Pattern p, String name) {
        Matcher m = p.matcher(name.replaceFirst("\\.[^.]*$", ""));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static File[] sorted(File dir) {
        File[] list = dir.listFiles();
        if (list != null) Arrays.sort(list);
        return list == null ? new File[0] : list;
    }

    static File dcim(File card) {
        for (File f : sorted(card)) if (f.isDirectory() && f.getName().equalsIgnoreCase("DCIM")) return f;
        return null;
    }

    /** Every object on every card: DCIM, then each DCF folder and its DCF-numbered files. */
    static List<Obj> objects() {
        List<Obj> out = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            File dcim = card(slot) == null ? null : dcim(card(slot));
            if (dcim == null) continue;
            int sid = storageId(slot), slotBit = slot << 24, dcimHandle = FMT_DIR << 27 | slotBit | 1 << 14;
            out.add(new Obj(dcimHandle, 0, sid, dcim));
            for (File dir : sorted(dcim)) {
                int dirNum = number(FOLDER_NUM, dir.getName());
                if (!dir.isDirectory() || dirNum < 100) continue;
                int dirHandle = FMT_DIR << 27 | slotBit | dirNum << 14;
                out.add(new Obj(dirHandle, dcimHandle, sid, dir));
                Set<Integer> seen = new LinkedHashSet<>();
                for (File f : sorted(dir)) {
                    int fileNum = number(FILE_NUM, f.getName());
                    int handle = kind(f)[0] << 27 | slotBit | dirNum << 14 | fileNum;
                    if (f.isFile() && !f.isHidden() && fileNum > 0 && seen.add(handle)) {
                        out.add(new Obj(handle, dirHandle, sid, f));
                    }
                }
            }
        }
        return out;
    }

    static Obj find(int handle) {
        for (Obj o : objects()) if (o.handle == handle) return o;
        return null;
    }

    static int format(Obj o) { return o.file.isDirectory() ? ASSOCIATION : kind(o.file)[1]; }

    /** PTP selection: storage -1 = all; format 0 (or -1) = any; parent -1 = root, 0 = anywhere. */
    static List<Obj> select(int storageId, int format, int parent) {
        List<Obj> out = new ArrayList<>();
        for (Obj o : objects()) {
            if ((storageId == -1 || o.storage == storageId)
                    && (format == 0 || format == -1 || format(o) == format)
                    && (parent == 0 || o.parent == (parent == -1 ? 0 : parent))) {
                out.add(o);
            }
        }
        return out;
    }

    /** Pictures that still fit on the card: its free space over the mean size of its JPEGs. */
    static int freeImages(int slot) {
        long sum = 0, count = 0;
        for (Obj o : objects()) {
            if (o.storage == storageId(slot) && o.file.isFile() && kind(o.file)[0] == FMT_JPEG) {
                sum += o.file.length();
                count++;
            }
        }
        long perPicture = count > 0 ? Math.max(1, sum / count) : PIC_W * PIC_H * 3L / 10;
        return (int) Math.min(Integer.MAX_VALUE, card(slot).getUsableSpace() / perPicture);
    }

    static String stamp(long millis) { return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(millis); }

    /** The EXIF capture date as yyyyMMddTHHmmss, else the file's time. */
    static String captureDate(File f) {
        try {
            ExifInterface exif = new ExifInterface(f.getPath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (date != null && date.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
                return date.replace(":", "").replace(' ', 'T');
            }
        } catch (IOException | RuntimeException notAPictureWithExif) { /* use the file's time */ }
        return stamp(f.lastModified());
    }

    /** Pixel size of a JPEG file (JPG, MPO); other files are left undecoded (outWidth -1). */
    static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.outWidth = o.outHeight = -1;
        try (InputStream in = new FileInputStream(f)) {
            if (in.read() == 0xFF && in.read() == 0xD8) BitmapFactory.decodeFile(f.getPath(), o);
        } catch (IOException notReadable) { /* no picture */ }
        return o;
    }

    /** The picture decoded and scaled down (never up) to fit maxW x maxH, or null. */
    static Bitmap scaled(File f, int maxW, int maxH) {
        BitmapFactory.Options o = bounds(f), d = new BitmapFactory.Options();
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        d.inSampleSize = 1;
        while (o.outWidth / (d.inSampleSize * 2) >= maxW && o.outHeight / (d.inSampleSize * 2) >= maxH) {
            d.inSampleSize *= 2;
        }
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), d);
        if (b == null) return null;
        double k = Math.min(1.0, Math.min(maxW / (double) b.getWidth(), maxH / (double) b.getHeight()));
        return k >= 1.0 ? b : Bitmap.createScaledBitmap(b, Math.max(1, (int) Math.round(b.getWidth() * k)),
                Math.max(1, (int) Math.round(b.getHeight() * k)), true);
    }

    static byte[] jpeg(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    static byte[] thumbnail(File f) { Bitmap b = scaled(f, 160, 120); return b == null ? null : jpeg(b, 80); }

    static int write(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return OK;
        } catch (IOException | RuntimeException e) {
            return ERROR_FILE_OPEN;
        }
    }

    /** OK when the link and the session are open, else the error the app gets. */
    private int ready() { return !open ? NOT_OPENED : !session ? SESSION_NOT_OPEN : OK; }

    /** Runs the operation only when the session is open. */
    private int inSession(IntSupplier operation) { return ready() != OK ? ready() : operation.getAsInt(); }

    private void queueEvent(int code, int param) {
        synchronized (eventLock) {
            events.add(new int[] {code, param});
            eventLock.notifyAll();
        }
    }

    // ------------------------------------------------------------------ link and session

    @Implementation
    protected int OpenPTPIP(String host, String hostInfo, String hostId, boolean pc) {
        // The real library connects to host through PtpInterface.socketConnect; the stand-in
        // checks that the host is the adapter on the network the phone is on now.
        DhcpInfo dhcp = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).getDhcpInfo();
        int a = dhcp == null ? 0 : dhcp.serverAddress;
        if (a == 0 || !String.format(Locale.US, "%d.%d.%d.%d", a & 0xff, a >> 8 & 0xff, a >> 16 & 0xff, a >>> 24).equals(host)) return ERROR_CONNECT;
        if (open) return OPENED;
        synchronized (eventLock) {
            events.clear();
            session = false;
            open = true;
        }
        cameraMode = 0;
        liveview = false;
        if (ncc == null) resetNcc();          // first power-on: factory settings
        return SUCCESS;
    }

    @Implementation
    protected int ClosePTPIP() {
        synchronized (eventLock) {
            open = session = false;
            eventLock.notifyAll();
        }
        liveview = false;
        return SUCCESS;
    }

    @Implementation
    protected int OpenSession() {
        if (!open || session) return !open ? NOT_OPENED : SESSION_ALREADY_OPEN;
        session = true;
        return OK;
    }

    @Implementation
    protected int CloseSession() {
        return inSession(() -> {
            session = liveview = false;
            return OK;
        });
    }

    @Implementation protected int ProbeRequest() { return open ? SUCCESS : NOT_OPENED; }
    @Implementation protected int SetTcpWindowClampRecvBuf(boolean clamp, boolean recvBuf) { return ProbeRequest(); }
    /** While a bulb exposure is open the camera answers Bulb_Release_Busy. */
    @Implementation protected int DeviceReady() { return bulbOpen && ready() == OK ? 0xA200 : ready(); }

    @Implementation
    protected int ChangeCameraMode(int mode) {
        return inSession(() -> {
            if (mode != 0 && mode != 1) return INVALID_PARAMETER;
            cameraMode = mode;
            return OK;
        });
    }

    @Implementation
    protected int GetDeviceInfo(DeviceInfoDataset out) {
        if (!open) return NOT_OPENED;
        out.StandardVersion = out.VendorExtensionVersion = 100;
        out.VendorExtensionID = out.FunctionMode = 0;
        out.VendorExtensionDesc = "";
        // What this stand-in answers: operations, events, properties, formats.
        out.OperationSupported = new int[] {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1006,
                0x1007, 0x1008, 0x100A, 0x100E, 0x1015, 0x1016, 0x101B};
        out.EventSupported = new int[] {OBJECT_ADDED, CAPTURE_COMPLETE};
        out.DevicePropertiesSupported = new int[] {0x5001, 0x5007, 0x500A, 0x500D, 0x500E, 0x500F,
                0x5010, 0x5011};
        out.CaptureFormats = new int[] {0x3801};
        out.ImageFormats = new int[] {ASSOCIATION, 0x3000, 0x3008, 0x300A, 0x300D, 0x3801, 0x380D};
        out.Manufacture = "wmau stand-in";
        out.Model = model();
        out.DeviceVersion = "V1.0";
        out.SerialNumber = serial();
        return OK;
    }

    @Implementation
    protected int SetDateTime(String datetime) {
        if (!open) return NOT_OPENED;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setLenient(false);
        try {
            clockOffsetMs = format.parse(datetime).getTime() - System.currentTimeMillis();
            return OK;
        } catch (ParseException | NullPointerException e) {
            return INVALID_VALUE;
        }
    }

    @Implementation protected int GetBatteryLevel() { return open ? battery() : NOT_OPENED; }

    // ------------------------------------------------------------------ storage and objects

    @Implementation
    protected int[] GetStorageIDs(StorageInfoDataset out) {
        out.result = ready();
        if (out.result != OK) return null;
        List<Integer> ids = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) if (card(slot) != null) ids.add(storageId(slot));
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation
    protected int GetStorageInfo(int storageId, StorageInfoDataset out) {
        int slot = slotOf(storageId);
        out.result = inSession(() -> slot < 0 ? INVALID_STORAGE : OK);
        if (out.result != OK) return out.result;
        File card = card(slot);
        out.StorageID = storageId;
        out.AccessCapability = writable(card) ? 0 : 1;     // 0 read-write, 1 read-only
        out.FreeSpaceInImages = freeImages(slot);
        out.VolumeLabel = card.getName();
        out.Slot2SaveMode = 0;
        return OK;
    }

    @Implementation
    protected int GetNumObjects(int storageId, int format, int association) {
        int r = ready();
        return r != OK ? (r < 0 ? r : ERROR) : select(storageId, format, association).size();
    }

    @Implementation
    protected int[] GetObjectHandles(int storageId, int format, int association) {
        if (ready() != OK || (storageId != -1 && slotOf(storageId) < 0)) return null;
        return select(storageId, format, association).stream().mapToInt(Obj::handle).toArray();
    }

    @Implementation
    protected int GetObjectInfo(int handle, ObjectInfoDataset out) {
        return inSession(() -> {
            Obj o = find(handle);
            if (o == null) return INVALID_HANDLE;
            File f = o.file;
            boolean dir = f.isDirectory();
            out.StorageID = o.storage;
            out.ObjectFormat = (short) format(o);
            out.ProtectionStatus = (short) (writable(f) ? 0 : 1);
            out.ObjectCompressedSize = dir ? 0 : f.length();
            out.ParentObject = o.parent;
            out.AssociationType = (short) (dir ? 1 : 0);        // 1 = generic folder
            out.AssociationDesc = out.SequenceNumber = 0;
            out.Filename = f.getName();
            out.ModificationDate = stamp(f.lastModified());
            out.CaptureDate = dir ? out.ModificationDate : captureDate(f);
            BitmapFactory.Options size = bounds(f), thumbSize = new BitmapFactory.Options();
            byte[] thumb = size.outWidth > 0 ? thumbnail(f) : null;
            thumbSize.inJustDecodeBounds = true;
            if (thumb != null) BitmapFactory.decodeByteArray(thumb, 0, thumb.length, thumbSize);
            out.ImagePixWidth = Math.max(0, size.outWidth);
            out.ImagePixHeight = Math.max(0, size.outHeight);
            out.ImageBitDepth = size.outWidth > 0 ? 24 : 0;
            out.ThumbFormat = (short) (thumb != null ? 0x3808 : 0);   // JFIF
            out.ThumbCompressedSize = thumb != null ? thumb.length : 0;
            out.ThumbPixWidth = Math.max(0, thumbSize.outWidth);
            out.ThumbPixHeight = Math.max(0, thumbSize.outHeight);
            return OK;
        });
    }

    /** Writes a small JPEG of the picture at filePath. */
    @Implementation
    protected int GetThumbnail(int handle, String filePath) {
        return inSession(() -> {
            Obj o = find(handle);
            byte[] thumb = o == null ? null : thumbnail(o.file);
            return o == null ? INVALID_HANDLE : thumb == null ? NO_THUMBNAIL : write(filePath, thumb);
        });
    }

    /** Puts length bytes of the file from offset into out.data (the app writes them itself). */
    @Implementation
    protected int GetPartialObject(int handle, long offset, long length, String path, ObjectInfoDataset out,
            int lastData, int timeout) {
        return inSession(() -> {
            Obj o = find(handle);
            if (o == null || !o.file.isFile()) return INVALID_HANDLE;
            long size = o.file.length();
            if (offset < 0 || length < 0 || offset > size) return INVALID_PARAMETER;
            try (RandomAccessFile in = new RandomAccessFile(o.file, "r")) {
                byte[] data = new byte[(int) Math.min(length, size - offset)];
                in.seek(offset);
                in.readFully(data);
                out.data = data;
                return OK;
            } catch (IOException e) {
                return GENERAL_ERROR;
            }
        });
    }

    /** Writes the JPEG at filePath: format 0 as it is, 1 and 2 scaled to MPF class 1 / class 2. */
    @Implementation
    protected int GetSpecificSizeObject(int handle, int format, int sendFile, String filePath) {
        return inSession(() -> {
            Obj o = find(handle);
            if (o == null || !o.file.isFile()) return INVALID_HANDLE;
            if (kind(o.file)[0] != FMT_JPEG) return NO_JPEG;
            try {
                if (format == 0) return write(filePath, Files.readAllBytes(o.file.toPath()));
            } catch (IOException e) {
                return GENERAL_ERROR;
            }
            if (format != 1 && format != 2) return INVALID_PARAMETER;
            Bitmap b = format == 1 ? scaled(o.file, 640, 480) : scaled(o.file, 1920, 1080);
            return b == null ? NO_JPEG : write(filePath, jpeg(b, 90));
        });
    }

    @Implementation
    protected int NotifyFileAcquisitionStart(int handle) {
        return inSession(() -> find(handle) == null ? INVALID_HANDLE : OK);
    }

    @Implementation
    protected int NotifyFileAcquisitionEnd(int handle) {
        return inSession(() -> {
            if (find(handle) == null) return INVALID_HANDLE;
            synchronized (transferList) { transferList.remove(handle); }
            return OK;
        });
    }

    /** The pictures taken through the stand-in that the app has not yet acquired; none if refused. */
    @Implementation
    protected int[] GetTransferList(ResultInfoDataset out) {
        out.result = ready();
        if (out.result != OK) return null;
        out.result = Integer.getInteger("wmau.camera.transferlist", OK);
        if (out.result != OK) return new int[0];
        synchronized (transferList) {
            transferList.removeIf(h -> find(h) == null);
            return transferList.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    @Implementation protected int SetTransferListLock(int flag) { return ready(); }

    // ------------------------------------------------------------------ exposure and camera state

    /** Live-view prohibition bits (ModBase masks) that follow from the card and the battery. */
    private static int prohibitionBits() {
        int slot = firstSlot(), bits = 0;
        if (slot < 0) bits |= 1 << 14;                          // no card
        else if (!writable(card(slot))) bits |= 1 << 18;      // card protected
        if (battery() == 0) bits |= 1 << 8;                     // battery empty
        return bits;
    }

    /** The camera's state as the Get* calls below report it (each fills the whole state). */
    private int state(CaptureInfoDataset o) {
        if (!open) return NOT_OPENED;
        o.FocusMode = CaptureInfoDataset.FocusMode_S;
        o.ExposureProgramMode = Integer.getInteger("wmau.camera.mode", CaptureInfoDataset.ExposureProgramMode_P);
        o.UserMode = CaptureInfoDataset.UserMode_P;
        o.ShutterSpeed = shutter();
        o.Fnumber = F_5_6;
        o.LensSort = CPU_LENS;
        o.RetractableLensWarning = 0;
        o.HDRMode = 0;
        o.ExternalDcIn = 0;                                     // runs on its battery
        o.WarningStatus = battery() == 0 ? 1 << 1 : 0;          // battery empty
        o.LiveviewProhibitionCondition = prohibitionBits();
        return OK;
    }

    @Implementation protected int GetFocusMode(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetXFocusMode(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetExposureProgramMode(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetXExposureProgramMode(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetUserMode(CaptureInfoDataset o, int index) { return state(o); }
    @Implementation protected int GetShutterSpeed(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetLensSort(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetRetractableLensWarning(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetHDRMode(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetExternalDcIn(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetWarningStatus(CaptureInfoDataset o) { return state(o); }
    @Implementation protected int GetLiveviewProhibitionCondition(CaptureInfoDataset o) { return state(o); }

    /** JPEG fine: what Capture writes. */
    @Implementation
    protected int GetCompressionSetting() { return open ? PtpInterface.CompressionSettingValue.JPEG_FINE : NOT_OPENED; }

    @Implementation
    protected int GetExposureBiasCompensation(CaptureInfoDataset out) {
        if (!open) return NOT_OPENED;
        out.ExposureBiasComp = exposureBias;
        out.clearExposureBiasCompValue();
        for (int i = -15; i <= 15; i++) out.addExposureBiasCompValue((int) Math.round(i * 1000 / 3.0));
        return OK;
    }

    /** The app expects 0 from this one on success. */
    @Implementation
    protected int SetExposureBiasCompensation(int value) {
        if (!open) return NOT_OPENED;
        if (Math.abs(value) > 5000) return INVALID_VALUE;
        exposureBias = value;
        return SUCCESS;
    }

    /** The stand-in's lens has no power zoom. */
    @Implementation protected int ZoomControlOperation(int wide, int tele) { return inSession(() -> NOT_SUPPORTED); }

    // ------------------------------------------------------------------ live view and AF

    /** What the camera sees: a gradient whose blue band drifts with time, scaled by the bias. */
    private Bitmap scene(int w, int h) {
        long phase = System.currentTimeMillis() / 40;
        double gain = Math.pow(2, exposureBias / 1000.0);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (int) Math.min(255, 255 * x / w * gain), g = (int) Math.min(255, 255 * y / h * gain);
                int b = (int) Math.min(255, ((x * 256L / w + phase) & 0xFF) * gain);
                px[y * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @Implementation
    protected int PrepareLiveview(String caller) { return inSession(() -> OK); }

    /** Refused while a prohibition holds; the app reads them (GetLiveviewProhibitionCondition) first. */
    @Implementation
    protected int StartLiveview(String skipSentinel) {
        int r = inSession(() -> prohibitionBits() != 0 ? INVALID_STATUS : OK);
        if (r == OK && !liveview) {
            liveviewStartMs = System.currentTimeMillis();
            liveview = true;
        }
        return r;
    }

    @Implementation
    protected int EndLiveview() {
        return inSession(() -> {
            if (!liveview) return NOT_LIVEVIEW;
            liveview = false;
            return OK;
        });
    }

    /** A JPEG frame of the scene, with the dataset filled the way DscController reads it. */
    @Implementation
    protected byte[] GetLiveviewImg(LiveviewDataset out, int getShutterSpeed, int getFnumber, int viewOffset,
            int getExposureIndex, String skipSentinel, int timeout) {
        out.ResponseCode = inSession(() -> liveview ? OK : NOT_LIVEVIEW);
        if (out.ResponseCode != OK) return out.ResponseCode < 0 ? null : new byte[0];
        long now = System.currentTimeMillis();
        boolean focusing = now < afSettledAtMs;
        int slot = firstSlot();
        out.BaseWidth = PIC_W;
        out.BaseHeight = PIC_H;
        out.AfCenterPosX = afX;
        out.AfCenterPosY = afY;
        out.AfFrameWidth = AF_W;
        out.AfFrameHeight = AF_H;
        out.FocusingStatus = focusing ? 1 : 0;
        out.FocusMeasurement = (!focusing && afDriven) ? 2 : 0;   // 2 = in focus
        out.AfPracticable = out.FaceAfEnabled = out.FaceAfMode = out.FaceAfNum = 0;
        out.FreeSpaceInImages = slot < 0 ? 0 : freeImages(slot);
        out.Countdown = (int) Math.max(0, LIVEVIEW_LIMIT_S - (now - liveviewStartMs) / 1000);
        if (getShutterSpeed != 0) out.ShutterSpeed = shutter();
        if (getFnumber != 0) out.Fnumber = F_5_6;
        if (getExposureIndex != 0) out.ExposureIndex = ISO;
        String[] size = System.getProperty("wmau.camera.liveview", LV_W + "x" + LV_H).split("x");
        return jpeg(scene(Integer.parseInt(size[0]), Integer.parseInt(size[1])), 80);
    }

    /** Starts focusing at the AF frame; it settles AF_SETTLE_MS later. */
    @Implementation
    protected int AfDrive() {
        return inSession(() -> {
            afDriven = true;
            afSettledAtMs = System.currentTimeMillis() + AF_SETTLE_MS;
            return OK;
        });
    }

    /** Moves the AF frame (base coordinates, kept inside the picture) and focuses there. */
    @Implementation
    protected int ChangeAfArea(int posX, int posY) {
        int r = inSession(() -> liveview ? OK : NOT_LIVEVIEW);
        if (r != OK) return r;
        afX = Math.max(AF_W / 2, Math.min(PIC_W - AF_W / 2, posX));
        afY = Math.max(AF_H / 2, Math.min(PIC_H - AF_H / 2, posY));
        return AfDrive();
    }

    // ------------------------------------------------------------------ capture and events

    /** Takes a picture, or on bulb opens the shutter for TerminateCapture to take it. */
    @Implementation
    protected int Capture(int media, int timeout, String skipSentinel) {
        if (shutter() != CaptureInfoDataset.ShutterSpeed_Bulb) return shoot();
        return inSession(() -> { bulbOpen = true; return OK; });
    }

    /** Takes a picture into the newest DCF folder of the first card and reports it as events. */
    private int shoot() {
        int r = ready(), slot = firstSlot();
        if (r != OK || slot < 0) return r != OK ? r : STORE_NOT_AVAILABLE;
        File card = card(slot), dcim = dcim(card) != null ? dcim(card) : new File(card, "DCIM"), folder = null;
        if (!writable(card)) return STORE_READ_ONLY;
        if (freeImages(slot) < 1) return STORE_FULL;
        int dirNum = 99, fileNum = 0;
        for (File dir : sorted(dcim)) {
            int n = number(FOLDER_NUM, dir.getName());
            if (dir.isDirectory() && n >= dirNum) {
                folder = dir;
                dirNum = n;
            }
        }
        for (File f : folder == null ? new File[0] : sorted(folder)) {
            fileNum = Math.max(fileNum, number(FILE_NUM, f.getName()));
        }
        if (folder == null || fileNum >= 9999) {
            if (dirNum >= 999) return STORE_FULL;
            folder = new File(dcim, String.format(Locale.US, "%03dIMAGE", ++dirNum));
            fileNum = 0;
        }
        File picture = new File(folder, String.format(Locale.US, "IMG_%04d.JPG", ++fileNum));
        if (!folder.isDirectory() && !folder.mkdirs()) return STORE_READ_ONLY;
        if (write(picture.getPath(), jpeg(scene(PIC_W, PIC_H), 90)) != OK) return GENERAL_ERROR;
        try {
            String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                    .format(new Date(System.currentTimeMillis() + clockOffsetMs));
            ExifInterface exif = new ExifInterface(picture.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
            exif.setAttribute(ExifInterface.TAG_DATETIME, now);
            exif.setAttribute(ExifInterface.TAG_MODEL, model());
            exif.saveAttributes();
        } catch (IOException noExif) { /* the picture stays valid; its date is then the file's */ }
        int handle = FMT_JPEG << 27 | slot << 24 | dirNum << 14 | fileNum;
        synchronized (transferList) { transferList.add(handle); }
        queueEvent(OBJECT_ADDED, handle);
        queueEvent(CAPTURE_COMPLETE, 0);
        return OK;
    }

    /** Ends a bulb exposure and takes its picture. */
    @Implementation
    protected int TerminateCapture() {
        if (ready() != OK || !bulbOpen) return ready() != OK ? ready() : INVALID_STATUS;
        bulbOpen = false;
        return shoot();
    }

    /**
     * Hands over the queued events as (code, parameter) pairs; null once the link is down. A card
     * taken out of its slot (its folder gone) since the last call is reported as StoreRemoved.
     */
    @Implementation
    protected int[] GetEventCommand(int timeout) {
        synchronized (eventLock) {
            if (!open) return null;
            for (int slot = 0; slot < 2; slot++) {
                if (card(slot) != null) stores.add(storageId(slot));
                else if (stores.remove(storageId(slot))) events.add(new int[] {STORE_REMOVED, storageId(slot)});
            }
            int[] out = events.stream().flatMapToInt(Arrays::stream).toArray();
            events.clear();
            return out;
        }
    }

    /**
     * Waits, leaving the events queued, until one is there (returns how many), the link closes
     * (NOT_OPENED) or the time runs out (-305, which the app takes as "nothing happened").
     */
    @Implementation
    protected int GetEvent(int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
        synchronized (eventLock) {
            while (open && events.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return ERROR_TIMEOUT;
                try {
                    eventLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ERROR_TIMEOUT;
                }
            }
            return open ? events.size() : NOT_OPENED;
        }
    }

    // ------------------------------------------------------------------ the Wi-Fi adapter

    /** The adapter's defaults: an open network named after the camera, DHCP as shipped. */
    private void resetNcc() {
        NccSettingsInfoDataset d = SettingsManager.getInstance().new NccSettingsInfoDataset();
        String ssid = model().replace(' ', '_') + "_" + serial();
        d.NccSSID = ssid.substring(0, Math.min(NccSettingsInfoDataset.NccSsid_max_len, ssid.length()));
        d.NccSerialNumber = serial();
        d.NccFirmwareVersion = 0x01000000;                 // firmware version 01.00
        ncc = d;
    }

    /** Applies an adapter request while the link is open: OK, or INVALID_PARAMETER if not valid. */
    private int setNcc(boolean valid, Runnable change) {
        if (!open || !valid) return !open ? NOT_OPENED : INVALID_PARAMETER;
        change.run();
        return OK;
    }

    @Implementation
    protected int SetNccSSID(String ssid, boolean escapeSpecialChar) {
        return setNcc(ssid != null && !ssid.isEmpty() && ssid.length() <= NccSettingsInfoDataset.NccSsid_max_len,
                () -> ncc.NccSSID = ssid);
    }

    @Implementation protected int SetNccWpaPassphrase(String v) {
        return setNcc(v != null && v.length() <= 64, () -> ncc.NccWpaPassphrase = v); }
    @Implementation protected int SetNccWpsPin(String v) {
        return setNcc(v != null && v.matches("\\d{4}|\\d{8}"), () -> ncc.NccWpsPin = v); }
    @Implementation protected int SetNccWifiAuth(int v) { return setNcc(v >= 0, () -> ncc.NccWifiAuth = v); }
    @Implementation protected int SetNccWpsMode(int v) {
        return setNcc(v == 0 || v == 1, () -> ncc.NccWpsMode = v); }
    @Implementation protected int SetNccWpsTimeout(int v) { return setNcc(v >= 0, () -> ncc.NccWpsTimeout = v); }
    @Implementation protected int SetNccWifiChannel(int v) {
        return setNcc(v >= 0 && v <= 14, () -> ncc.NccWifiChannel = v); }
    @Implementation protected int SetNccIdleTimeout(int v) { return setNcc(v >= 0, () -> ncc.NccIdleTimeout = v); }
    @Implementation protected int SetNccWifiKeepAliveTime(int v) {
        return setNcc(v >= 0, () -> ncc.NccWifiKeepAliveTime = v); }
    @Implementation protected int SetNccIpAddr(int v) { return setNcc(true, () -> ncc.NccDhcpServerIpAddr = v); }
    @Implementation protected int SetNccIpMask(int v) { return setNcc(true, () -> ncc.NccSubnetMask = v); }
    @Implementation protected int SetNccDhcpClientIpAddr(int v) {
        return setNcc(true, () -> ncc.NccDhcpClientIpAddr = v); }

    @Implementation
    protected int GetNccSettings(NccSettingsInfoDataset out, int reset) {
        return setNcc(true, () -> {
            out.copy(ncc);                  // copy() leaves these two out
            out.NccSerialNumber = ncc.NccSerialNumber;
            out.NccFirmwareVersion = ncc.NccFirmwareVersion;
        });
    }

    @Implementation protected int NccFactoryReset() { return setNcc(true, this::resetNcc); }

    /** The adapter restarts: it answers, then the link drops. */
    @Implementation protected int NccResetDevice() { return setNcc(true, this::ClosePTPIP); }

    @Implementation protected int NccGetDeviceInfo() { return open ? OK : NOT_OPENED; }

    /** Degrees Celsius: the adapter warms by one degree a minute while live view runs. */
    @Implementation
    protected int NccGetDeviceTemperture() {
        long minutes = liveview ? (System.currentTimeMillis() - liveviewStartMs) / 60000 : 0;
        return open ? (int) Math.min(70, 30 + minutes) : NOT_OPENED;
    }

    /** Writes the adapter's log (its settings and link state) at path. */
    @Implementation
    protected int NccGetLog(String path) {
        if (!open) return NOT_OPENED;
        return write(path, String.format(Locale.US, "ssid=%s auth=%d channel=%d idle=%d keepalive=%d"
                        + " session=%b mode=%d%n", ncc.NccSSID, ncc.NccWifiAuth, ncc.NccWifiChannel,
                ncc.NccIdleTimeout, ncc.NccWifiKeepAliveTime, session, cameraMode).getBytes());
    }
}
