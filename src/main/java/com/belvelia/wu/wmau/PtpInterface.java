/*
 * Bridges Java code to three native libraries that carry out camera operations over PTP, plus a
 * group of device calls whose names start with Ncc. One eagerly created instance exposes the
 * native methods, and most of them are synchronized on that instance, so they run one at a time
 * across threads; a few are not locked and can run alongside them. The static socketConnect helper
 * opens a TCP connection routed over a Wi-Fi network and hands back a raw file descriptor. Nested
 * classes hold integer code tables (local result codes and PTP response, event and format codes)
 * and the plain dataset objects that native methods take as arguments.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import com.belvelia.wu.wmau.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import javax.net.SocketFactory;

@SuppressWarnings("JniMissingFunction")
public class PtpInterface {
    public static final String TAG = "PtpInterface";

    static {
        // Runs once during class initialisation, before the instance field below is created, so
        // the native symbols can be resolved by the time any native method runs; if a library
        // cannot be loaded, initialisation throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("ptpip");
        System.loadLibrary("ptp");
        System.loadLibrary("ncc_if");
    }

    /**
     * Eagerly created single instance; because the synchronized native methods lock on it, every
     * synchronized call from any thread is serialised through this one monitor.
     */
    private static final PtpInterface instance = new PtpInterface();
    /**
     * Always returns the same object, so callers need no null check.
     */
    public static PtpInterface getInstance(){
        return instance;
    }

    // Opens a socket bound to the Wi-Fi network and hands its file descriptor over (negative values are PtpResult errors)
    public static int socketConnect(String host, int port) {
        // Network.getSocketFactory, used below, exists only from Lollipop on, so older releases
        // get this dedicated negative code instead of an unbound socket.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return PtpResult.PTP_SOCKET_FACTORY_NOT_SUPPORTED;
        }
        // The context is needed to reach ConnectivityManager; without it no Wi-Fi network can be
        // looked up, and the generic PTP_ERROR is returned.
        Context context = NccWifiManager.getInstance().GetContext();
        int result = PtpResult.PTP_ERROR;
        if (context == null) {
            Logger.e("TAG", "socketConnect context is null");
            return result;
        }
        // Declared outside the try so the finally block can close the Java-side socket and the
        // IOException handler can tell whether creation had succeeded.
        Socket socket = null;
        try {
            // A null factory means no Wi-Fi network was found; socket then stays null and the
            // result becomes PTP_ERROR_SOCKET.
            SocketFactory socketFactory = getSocketFactory(context);
            if (socketFactory != null) {
                // Sockets from a Network's factory are bound to that network, so the connection
                // goes over Wi-Fi even when another network, such as mobile data, is the default
                // route.
                socket = socketFactory.createSocket();
                if (socket != null) {
                    // Options must be set before connect; TCP_NODELAY turns off Nagle's algorithm,
                    // so small request packets go out at once instead of being held back to
                    // coalesce.
                    socket.setReuseAddress(true);
                    socket.setTcpNoDelay(true);
                    // Blocks for at most 10000 ms; if that expires, SocketTimeoutException is
                    // raised, which maps to PTP_ERROR_CONNECT.
                    socket.connect(new InetSocketAddress(host, port), 10000);
                }
            }
            if (socket != null) {
                // fromSocket duplicates the socket's descriptor, and detachFd gives up ownership
                // of that duplicate. The returned int therefore stays open after the finally block
                // closes the Java socket, and whoever receives it must close it.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket);
                if (descriptor != null) {
                    result = descriptor.detachFd();
                } else {
                    result = PtpResult.PTP_ERROR_SOCKET;
                }
            } else {
                result = PtpResult.PTP_ERROR_SOCKET;
            }
        } catch (SocketTimeoutException e) {
            Logger.e("TAG", "socketConnect SocketTimeoutException");
            return PtpResult.PTP_ERROR_CONNECT;
        } catch (SocketException e) {
            Logger.e("TAG", "socketConnect SocketException");
            return PtpResult.PTP_ERROR_SOCKET;
        } catch (IOException e) {
            Logger.e("TAG", "socketConnect IOException");
            // For any other I/O failure, a non-null socket means creation worked and the connect
            // step failed, giving PTP_ERROR_CONNECT; a null socket means creation itself failed.
            result = socket != null ? PtpResult.PTP_ERROR_CONNECT : PtpResult.PTP_ERROR_SOCKET;
        } catch (Exception e) {
            // Unexpected exceptions leave result at its initial PTP_ERROR.
            Logger.e("TAG", "socketConnect Exception");
            e.printStackTrace();
        } finally {
            // Closes only the Java-side descriptor. On success the detached duplicate is
            // unaffected; on failure this releases the half-open socket.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Either a non-negative descriptor or one of the negative PtpResult codes.
        return result;
    }

    /**
     * Returns the socket factory of the first network, in getAllNetworks order, whose NetworkInfo
     * reports TYPE_WIFI. It returns null below Lollipop, when the ConnectivityManager or the
     * network list is missing, or when no Wi-Fi network exists. The context is dereferenced at
     * once, so callers must pass a non-null one, as socketConnect checks.
     */
    private static SocketFactory getSocketFactory(@Nullable Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            // A null list returns null right away, which socketConnect reports as
            // PTP_ERROR_SOCKET.
            if (allNetworks == null) {
                return null;
            }
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // A null NetworkInfo is logged and skipped, so the loop moves on to the next
                // network instead of failing.
                if (networkInfo == null) {
                    Logger.d(TAG, "networkInfo is null");
                } else {
                    // With several Wi-Fi networks present, only the first one listed is used.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Logger.d(TAG, "network found. " + networkInfo.getExtraInfo());
                        return network.getSocketFactory();
                    }
                    Logger.d(TAG, "networkInfo is not wifi [" + networkInfo.getTypeName() + "]");
                }
            }
        }
        return null;
    }

    /**
     * Synchronized natives lock the shared instance, so while one of them runs, for example a
     * GetObject call, every other synchronized call waits for it to return.
     */
    public synchronized native int DeviceReady();

    /**
     * ClosePTPIP and CloseSession are not synchronized, so they do not wait for the instance lock
     * and can be invoked while another thread is still inside a synchronized call.
     */
    public native int ClosePTPIP();

    public native int CloseSession();

    public synchronized native int OpenPTPIP(String inpHost, String inpHostInfo, String inpHostGuid, final boolean inpPC);

    public synchronized native int OpenSession();


    public synchronized native int GetDeviceInfo(DeviceInfoDataset outDeviceData);

    public synchronized native int GetCompressionSetting();

    public synchronized native int SetExposureBiasCompensation(int setValue);

    public synchronized native int GetExposureBiasCompensation(CaptureInfoDataset outVal);

    public synchronized native int SetDateTime(String datetime);

    /**
     * The return value is the ID array, so no status can come back through it; StorageInfoDataset
     * has a result field that can hold one.
     */
    public synchronized native int[] GetStorageIDs(StorageInfoDataset outVal);

    public synchronized native int GetStorageInfo(int storageID, StorageInfoDataset outVal);

    public synchronized native int GetNumObjects(int storageID, int format, int association);

    public synchronized native int[] GetObjectHandles(int storageID, int format, int association);

    public synchronized native int GetObjectInfo(int objectHandle, ObjectInfoDataset outVal);

    /**
     * GetThumbnail, GetObject, GetPartialObject and GetSpecificSizeObject take a destination file
     * path instead of returning bytes, so their int result is the only value they return directly.
     */
    public synchronized native int GetThumbnail(int objectHandle, String filePath);

    public synchronized native int GetObject(int objectHandle, String filePath);

    /**
     * Offset and length are long, so ranges past the 2 GiB limit of an int can be expressed;
     * lastData and timeout are plain ints passed through as given.
     */
    public synchronized native int GetPartialObject(int objectHandle, long offset, long length, String filePath, ObjectInfoDataset outVal,
                                             int lastData, int timeout);

    public synchronized native int GetSpecificSizeObject(int objectHandle, int format, int sendFile, String filePath);

    public synchronized native int GetBatteryLevel();

    public synchronized native int StartLiveview(String skipSentinel);

    /**
     * Returns the frame as a byte array, so any per-frame values must travel through the caller's
     * LiveviewDataset. The call holds the instance lock for its whole run, so other synchronized
     * calls wait behind each frame fetch.
     */
    public synchronized native byte[] GetLiveviewImg(LiveviewDataset outVal, int getShutterSpeed, int getFnumber, int viewOffset, int getExposureIndex, String skipSentinel, int timeout);

    public synchronized native int EndLiveview();

    public synchronized native int AfDrive();

    //シャッターレリーズ
    public synchronized native int Capture(int recordingMedia, int timeout, String skipSentinel);

    public synchronized native int TerminateCapture();

    //Imageのバッファ登録
    public synchronized native int NotifyFileAcquisitionStart(int objectHandle);

    //Imageのバッファ削除
    public synchronized native int NotifyFileAcquisitionEnd(int objectHandle);

    //未取得画像リスト取得
    public synchronized native int[] GetTransferList(ResultInfoDataset outVal);

    //未取得画像リストLockコマンド
    public synchronized native int SetTransferListLock(int flag);

    public synchronized native int GetFocusMode(CaptureInfoDataset outVal);

    //focus area 変化の時に使う
    public synchronized native int ChangeAfArea(int posX, int posY);

    public synchronized native int GetExposureProgramMode(CaptureInfoDataset outVal);

    public synchronized native int GetUserMode(CaptureInfoDataset outVal, int userModeIndex);

    public synchronized native int GetShutterSpeed(CaptureInfoDataset outVal);

    public synchronized native int GetLiveviewProhibitionCondition(CaptureInfoDataset outVal);

    public synchronized native int PrepareLiveview(String skipSentinel);

    public synchronized native int GetRetractableLensWarning(CaptureInfoDataset outVal);

    public synchronized native int GetHDRMode(CaptureInfoDataset outVal);

    public synchronized native int ZoomControlOperation(int wideStep, int teleStep);

    public synchronized native int GetLensSort(CaptureInfoDataset outVal);

    public synchronized native int GetExternalDcIn(CaptureInfoDataset outVal);

    public synchronized native int GetWarningStatus(CaptureInfoDataset outVal);

    public native int SetTcpWindowClampRecvBuf(boolean windowClamp, boolean recvBuf);

    public synchronized native int[] GetEventCommand(int timeout);

    /**
     * GetEvent is not synchronized while GetEventCommand is, so waiting in GetEvent does not block
     * other calls, but GetEventCommand holds the lock for as long as it runs.
     */
    public native int GetEvent(int timeout);

    public synchronized native int ChangeCameraMode(int mode);

    public synchronized native int GetXFocusMode(CaptureInfoDataset outVal);

    public synchronized native int GetXExposureProgramMode(CaptureInfoDataset outVal);

    public native int ProbeRequest();

    public synchronized native int SetNccIdleTimeout(int timeoutMs);

    /**
     * The address setters take the address packed into a single int rather than a string.
     */
    public synchronized native int SetNccDhcpClientIpAddr(int ipInt);
    public synchronized native int SetNccWifiAuth(int auth);

    public synchronized native int SetNccWpaPassphrase(String key);

    public synchronized native int SetNccIpAddr(int ipInt);

    public synchronized native int SetNccIpMask(int ipInt);

    public synchronized native int SetNccWpsPin(String pin);

    public synchronized native int SetNccWpsMode(int mode);

    public synchronized native int SetNccWpsTimeout(int timeoutMs);

    public synchronized native int SetNccWifiChannel(int ch);

    public synchronized native int SetNccWifiKeepAliveTime(int timeoutMs);

    public synchronized native int SetNccSSID(String ssid, boolean escapeSpecialChar);

    /**
     * NccGetPropValue, SetNccInfo, GetNccInfo and NccSetPropValue, like ProbeRequest, run without
     * the instance lock, so they can overlap with the synchronized Ncc calls.
     */
    public native int NccGetPropValue();

    public synchronized native int NccGetLog(String path);

    public synchronized native int NccResetDevice();

    public synchronized native int NccGetDeviceInfo();

    public native int SetNccInfo();

    public native int GetNccInfo();

    public synchronized native int GetNccSettings(SettingsManager.NccSettingsInfoDataset outVal, int reset);

    public synchronized native int NccGetDeviceTemperture();

    public synchronized native int NccFactoryReset();

    public native int NccSetPropValue();

    /**
     * Package-private, like ResponseCode, EventCode and PtpResult, so only classes in this package
     * can refer to these tables.
     */
    static class PropertyCode {
        public static final int ExternalDC_In = 0xD101;
    }


    /**
     * Response codes as 16-bit values: the 0x20xx entries match the standard PTP response set, and
     * the rest lie outside it.
     */
    static class ResponseCode {
        public static final int OK                                      = 0x2001;
        public static final int General_Error                           = 0x2002;
        public static final int Session_Not_Open                        = 0x2003;
        public static final int Invalid_TransactionID                   = 0x2004;
        public static final int Operation_Not_Supported                 = 0x2005;
        public static final int Parameter_Not_Supported                 = 0x2006;
        public static final int Incomplete_Transfer                     = 0x2007;
        public static final int Invalid_StorageID                       = 0x2008;
        public static final int Invalid_Object_Handle                   = 0x2009;
        public static final int DeviceProp_Not_Supported                = 0x200A;
        public static final int Invalid_ObjectFormatCode                = 0x200B;
        public static final int Store_Full                              = 0x200C;
        public static final int Object_Write_Protect                    = 0x200D;
        public static final int Store_Read_Only                         = 0x200E;
        public static final int Access_Denied                           = 0x200F;
        public static final int No_Thumbnail_Present                    = 0x2010;
        public static final int No_Valid_ObjectInfo                     = 0x2015;
        public static final int Specification_By_Format_Unsupported     = 0x2014;

        public static final int Store_Not_Available                     = 0x2013;
        public static final int Partial_Deletion                        = 0x2012;
        public static final int Invalid_Parent_Object                   = 0x201A;
        public static final int Device_Busy                             = 0x2019;
        public static final int Invalid_DeviceProp_Format               = 0x201B;
        public static final int Invalid_DeviceProp_Value                = 0x201C;
        public static final int Invalid_Parameter                       = 0x201D;
        public static final int Session_Already_Open                    = 0x201E;

        public static final int Specification_of_Destination_Unsupported = 0x2020;
        /**
         * From here on the codes fall outside the standard 0x20xx range and are compared by exact
         * value.
         */
        public static final int Hardware_Error                          = 0xA001;
        public static final int Out_of_Focus                            = 0xA002;
        public static final int Change_CameraMode_Failed                = 0xA003;
        public static final int Invalid_Status                          = 0xA004;
        public static final int Set_Property_Not_Support                = 0xA005;
        public static final int Wb_Preset_Error                         = 0xA006;
        public static final int Dust_Reference_Error                    = 0xA007;
        public static final int Shutter_Speed_Bulb                      = 0xA008;
        public static final int  MirrorUp_Sequence                       = 0xA009;
        public static final int CameraMode_Not_Adjust_Fnumber           = 0xA00A;
        public static final int Not_LiveView                            = 0xA00B;
        public static final int MfDrive_Step_End                        = 0xA00C;
        public static final int MfDrive_Step_Insufficiency              = 0xA00E;
        public static final int Store_Error                             = 0xA021;
        public static final int Store_Unformatted                       = 0xA022;
        public static final int Bulb_Release_Busy                       = 0xA200;
        public static final int No_Jpeg_Present                         = 0xA206;
        public static final int No_Transfer_List                        = 0xA205;

        public static final int Ncc_Stall                               = 0xA081;

        public static final int Invalid_ObjectPropCode                  = 0xA801;
        public static final int Invalid_ObjectProp_Format               = 0xA802;
    }

    /**
     * Event codes 0x4001 to 0x400D follow the standard PTP event set, while the two 0xC1xx entries
     * lie outside it.
     */
    static class EventCode {
        public static final int CancelTransaction         = 0x4001;
        public static final int ObjectAdded               = 0x4002;
        public static final int ObjectRemoved             = 0x4003;
        public static final int StoreAdded                = 0x4004;
        public static final int StoreRemoved              = 0x4005;
        public static final int DevicePropChanged         = 0x4006;
        public static final int ObjectInfoChaged          = 0x4007;
        public static final int DeviceInfoChaged          = 0x4008;
        public static final int RequestObjectTransfer     = 0x4009;
        public static final int StoreFull                 = 0x400A;
        public static final int StorageInfoChanged        = 0x400C;
        public static final int CaptureComplete           = 0x400D;
        public static final int ObjectAddedInSdram        = 0xC101;
        public static final int CaptureCompleteRecInSdram = 0xC102;
    }

    /**
     * Public, unlike the other code tables, so code outside this package can use these format
     * values; the 0x38xx entries are image formats, while the 0x30xx ones are not.
     */
    public static class ObjectFormatCode {
        public static final int Undefined              = 0x3000;
        public static final int Association            = 0x3001;
        public static final int Script                 = 0x3002;
        public static final int DPOF                   = 0x3006;
        public static final int WAV                    = 0x3008;
        public static final int MOV                    = 0x300D;
        public static final int UnknownImage_Object    = 0x3800;
        public static final int EXIF_JPEG              = 0x3801;
        public static final int JFIF                   = 0x3808;
        public static final int TIFF                   = 0x380D;
    }

    /**
     * Local status codes: zero means success and every other entry is negative, grouped by
     * hundreds (socket at -10x, USB setup at -15x, PTP/IP at -30x, USB transfer at -35x). A
     * positive PTP response code such as 0x2001 therefore can never be mistaken for one of these.
     */
    static class PtpResult {
        public static final int PTP_SUCCESS                  = 0;
        public static final int PTP_OPENED                   = -1;
        public static final int PTP_NOT_OPENED               = -2;
        public static final int PTP_ERROR_CONSTANTS          = -3;
        public static final int PTP_ERROR_INSTANCE           = -4;
        public static final int PTP_ERROR_SOCKET             = -101;
        public static final int PTP_ERROR_ACCEPT             = -102;
        public static final int PTP_ERROR_ACCEPT_TIMEOUT     = -103;
        public static final int PTP_ERROR_CONNECT            = -104;
        public static final int PTP_ERROR_INIT_FAIL          = -105;
        public static final int PTP_ERROR_BIND               = -106;
        public static final int PTP_ERROR_LISTEN             = -107;
        /**
         * socketConnect returns this when the SDK level is below Lollipop.
         */
        public static final int PTP_SOCKET_FACTORY_NOT_SUPPORTED = -601;

        public static final int PTP_NO_SYSTEM_RESOURCE       = -501;

        public static final int PTP_ERROR_IP_PROTOCOL             = -301;
        public static final int PTP_ERROR_IP_DEVICE_NOT_EXIST     = -302;
        public static final int PTP_ERROR_IP_TRANSACTION_ID       = -303;
        public static final int PTP_ERROR_IP_FILE_OPEN            = -304;
        public static final int PTP_ERROR_IP_TIMEOUT              = -305;

        public static final int PTP_ERROR_USB_INIT                       = -150;
        public static final int PTP_ERROR_USB_FIND_DEVICE                = -151;
        public static final int PTP_ERROR_USB_OPEN_DEVICE                = -152;
        public static final int PTP_ERROR_USB_CANNOT_DETATCH_KERNEL_DRIVER = -153;
        public static final int PTP_ERROR_USB_CANNOT_CLAIM_INTERFACE     = -154;
        public static final int PTP_ERROR_USB_FIND_ENDPOINT              = -155;

        public static final int PTP_ERROR_USB_PROTOCOL                   = -351;
        public static final int PTP_ERROR_USB_DEVICE_NOT_EXIST           = -352;
        public static final int PTP_ERROR_USB_TRANSACTION_ID             = -353;
        public static final int PTP_ERROR_USB_FILE_OPEN                  = -358;

        public static final int PTP_ERROR_USB_WRITE                      = -354;
        public static final int PTP_ERROR_USB_READ                       = -355;
        public static final int PTP_ERROR_USB_TIMEOUT                    = -356;
        public static final int PTP_ERROR_USB_STALL                      = -357;

        /**
         * Catch-all code; socketConnect starts from it and keeps it when the context is missing or
         * an unexpected exception occurs.
         */
        public static final int PTP_ERROR                    = -901;
    }

    /**
     * Mutable holder for object metadata. ObjectCompressedSize is a long while the other sizes are
     * ints, and data starts as an empty array rather than null, so readers can take its length
     * without a check.
     */
    public static class ObjectInfoDataset implements Cloneable{
        public int StorageID;
        public short ObjectFormat;
        public short ProtectionStatus;
        public long ObjectCompressedSize;
        public short ThumbFormat;
        public int ThumbCompressedSize;
        public int ThumbPixWidth;
        public int ThumbPixHeight;
        public int ImagePixWidth;
        public int ImagePixHeight;
        public int ImageBitDepth;
        public int ParentObject;
        public short AssociationType;
        public int AssociationDesc;
        public int SequenceNumber;
        public String Filename;
        public String CaptureDate;
        public String ModificationDate;
        public byte Keywords;

        public byte[] data = new byte[0];

        /**
         * super.clone copies fields shallowly: the clone shares the data array and the string
         * references with the original, so writing into data through one object is seen through
         * the other.
         */
        @Override
        public ObjectInfoDataset clone() {

            try
            {
                return (ObjectInfoDataset)super. clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Reads CaptureDate by fixed character positions: a four-digit year, a two-digit month and
         * day, then hour, minute and second. It returns milliseconds since the epoch, treating
         * those fields as UTC. A null CaptureDate throws NullPointerException, a string shorter
         * than 15 characters throws StringIndexOutOfBoundsException, and non-digits throw
         * NumberFormatException.
         */
        @SuppressWarnings("unused")
        public long parseDate() {
            // 20150203T235330
            int year  = Integer.parseInt(this.CaptureDate.substring(0, 4));
            int month = Integer.parseInt(this.CaptureDate.substring(4, 6));
            int day   = Integer.parseInt(this.CaptureDate.substring(6, 8));

            // Index 8 holds the separator between date and time and is skipped, so the time fields
            // start at index 9.
            int hour  = Integer.parseInt(this.CaptureDate.substring(9, 11));
            int min   = Integer.parseInt(this.CaptureDate.substring(11, 13));
            int sec   = Integer.parseInt(this.CaptureDate.substring(13, 15));

            // Date.UTC counts years from 1900 and months from zero, so a year of 2015 is passed as
            // 115 and a month of 02 as 1. The fields are read as UTC whatever the device's time
            // zone setting is.
            return Date.UTC(year - 1900, month - 1, day, hour, min, sec);
        }
    }


    public static class StorageInfoDataset {
        public int StorageID;
        public int AccessCapability;
        public int FreeSpaceInImages;
        public String VolumeLabel;
        public int Slot2SaveMode;
        public int result;

        /**
         * Maps bits of StorageID to a slot label: bit 16 gives "1", otherwise bit 17 gives "2",
         * otherwise "---". If both bits are set, "1" wins because it is tested first. For example,
         * 0x00010001 yields "1", 0x00020001 yields "2" and 0x00000001 yields "---".
         */
        public String getStorageName() {
            String retVal = "---";
            if ((StorageID & 0x00010000) != 0) {
                retVal = "1";
            }
            else if ((StorageID & 0x00020000) != 0) {
                retVal = "2";
            }
            return retVal;
        }
    }

    /**
     * Plain holder; the array fields stay null until assigned, so readers must check them before
     * iterating.
     */
    public static class DeviceInfoDataset {
        public int StandardVersion;
        public int VendorExtensionID;
        public int VendorExtensionVersion;
        public String VendorExtensionDesc;
        public int FunctionMode;
        public int[] OperationSupported;
        public int[] EventSupported;
        public int[] DevicePropertiesSupported;
        public int[] CaptureFormats;
        public int[] ImageFormats;
        public String Manufacture;
        public String Model;
        public String DeviceVersion;
        public String SerialNumber;
    }

    /**
     * Wraps a single int so that a call whose return value is already taken, such as
     * GetTransferList returning an int array, still has an object through which a status can pass.
     */
    public static class ResultInfoDataset {
        public int result;
    }

    /**
     * Fixed values, not bit flags to combine: RAW_JPEG_BASIC is 5, not RAW (4) OR JPEG_BASIC (0),
     * so compare them by equality.
     */
    public static class CompressionSettingValue {
        public static final int JPEG_BASIC = 0x0000;
        public static final int JPEG_NORMAL = 0x0001;
        public static final int JPEG_FINE = 0x0002;
        public static final int RAW = 0x0004;
        public static final int RAW_JPEG_BASIC = 0x0005;
        public static final int RAW_JPEG_NORMAL = 0x0006;
        public static final int RAW_JPEG_FINE   = 0x0007;
    }

    public static class GetSpecificSizeObject_param {
        public static final int OriginalSize = 0x00000000;
        public static final int MPF_Class1   = 0x00000001;
        public static final int MPF_Class2   = 0x00000002;
    }

    /**
     * Mixes constant tables with the mutable fields a caller passes to the methods taking a
     * CaptureInfoDataset. Some values repeat across groups; for example, 0x8010 is both
     * ExposureProgramMode_Auto and FocusMode_S, so compare each constant only with its own field.
     */
    public static class CaptureInfoDataset {
        public static final int ExposureProgramMode_Auto  = 0x8010;
        public static final int ExposureProgramMode_P = 0x0002;
        public static final int ExposureProgramMode_A = 0x0003;
        public static final int ExposureProgramMode_S = 0x0004;
        public static final int ExposureProgramMode_M = 0x0001;

        public static final int UserMode_P       = 0x0013;
        public static final int UserMode_S       = 0x0014;
        public static final int UserMode_A       = 0x0015;
        public static final int UserMode_M       = 0x0016;
        public static final int EUserMode_Auto   = 0x0017;
        public static final int UserModeProhibitionFlash = 0x0018;

        public static final int FocusMode_M = 0x0001;
        public static final int FocusMode_S = 0x8010;
        public static final int FocusMode_C = 0x8011;
        public static final int FocusMode_A = 0x8012;
        public static final int FocusMode_F = 0x8013;

        public static final int ExposureProgramMode_U1   = 0x8050;
        public static final int ExposureProgramMode_U2   = 0x8051;

        public static final int ExposureProgramMode_ProhibitionFlash = 0x8016;
        public static final int ExposureProgramMode_Scene            = 0x8018;
        /**
         * The three shutter speed constants are negative, which keeps them apart from any
         * non-negative ShutterSpeed value.
         */
        public static final int ShutterSpeed_Time = -3;
        public static final int ShutterSpeed_Sync = -2;
        public static final int ShutterSpeed_Bulb = -1;
        public int ExposureProgramMode;
        public int Fnumber;
        public int ShutterSpeed;
        public int UserMode;
        public int FocusMode;
        public int LiveviewProhibitionCondition;
        public int RetractableLensWarning;
        public int HDRMode;
        public int LensSort;
        public int ExternalDcIn;
        public int ExposureBiasComp;
        public int WarningStatus;
        /**
         * Null until clearExposureBiasCompValue runs, so that method must be called before the
         * first addExposureBiasCompValue, which would otherwise throw NullPointerException.
         */
        public ArrayList<Integer> ExposureBiasCompArray;

        public void addExposureBiasCompValue(int val) {
            // Appends one boxed value per call; the ArrayList keeps duplicates and insertion
            // order.
            this.ExposureBiasCompArray.add(new Integer(val));
        }

        public void clearExposureBiasCompValue() {
            // Replaces the list instead of emptying it, so a reference taken earlier keeps its old
            // contents.
            this.ExposureBiasCompArray = new ArrayList<>();
        }
    }

    /**
     * Liveview values plus a Bitmap field. FaceAfInfoDataset starts as an empty FaceAfDataset,
     * while FaceAfInfo starts as null.
     */
    public static class LiveviewDataset implements Cloneable {
        public int    ResponseCode;
        public int    FaceAfNum;
        public int    FaceAfEnabled;

        public int    BaseWidth;                 // Base Width
        public int    BaseHeight;                // Base Height
        public int    AfCenterPosX;              // ＡＦ中心点Ｘ座標
        public int    AfCenterPosY;              // ＡＦ中心点Ｙ座標
        public int    AfPracticable;             // ＡＦ適否メッセージ(ＭＦモード時のみ)
        public int    FaceAfIndex;
        public int    FaceAfMode;                 // 顔アフモード
        public int    FreeSpaceInImages;          // 残撮影可能枚数
        public int    Countdown;                  // 残撮影時間
        public int    FocusMeasurement;           // 合焦判定結果(ＡＦＳ /ＡＦＣ /ＡＦＡ時のみ)
        public int    ExposureIndex;
        public int    IsoStep;
        public int    ShutterSpeed;
        public int    Fnumber;
        public int    LvEndCause;
        public int    LvRemainTime;
        public long   LvStartCountTime;

        public int    AfAtLiveView;        // LiveView中のAF状態(STARTのみ)

        public int    FocusingStatus;
        public int    AfFrameWidth;
        public int    AfFrameHeight;
        public Bitmap image = null;

        /**
         * Package-private, unlike the public fields above, so only code in this package can reach
         * the face AF data directly.
         */
        FaceAfDataset FaceAfInfoDataset = new FaceAfDataset();
        FaceAfDataset[] FaceAfInfo = null;
        /**
         * Copies the face AF data deeply but drops the Bitmap. The copy gets its own FaceAfDataset
         * objects, so later changes to the original's face frames do not alter it, and image is
         * set to null so the copy never holds the bitmap.
         */
        @Override
        protected LiveviewDataset clone() {
            try
            {
                LiveviewDataset liveviewData = (LiveviewDataset)super. clone();
                liveviewData.image = null;

                if(this.FaceAfInfoDataset != null) {
                    liveviewData.FaceAfInfoDataset = (FaceAfDataset)this.FaceAfInfoDataset.clone();
                }

                if(this.FaceAfInfo != null) {
                    // A fresh array of the same length is filled entry by entry, and null entries
                    // stay null; a three-slot array with slot 1 empty clones to a three-slot array
                    // whose slot 1 is still null.
                    liveviewData.FaceAfInfo = new FaceAfDataset[this.FaceAfInfo.length];

                    for(int i = 0; i < this.FaceAfInfo.length; i++) {
                        if(this.FaceAfInfo[i] != null) {
                            liveviewData.FaceAfInfo[i] = (FaceAfDataset) this.FaceAfInfo[i].clone();
                        }
                    }
                }

                return liveviewData;

            }
            catch (CloneNotSupportedException e)
            {
                // A failure here means the class is no longer cloneable, so the error is rethrown
                // unchecked with its cause instead of returning null as ObjectInfoDataset.clone
                // does.
                throw new RuntimeException("クローンに失敗しました。LiveviewDataset の修正が必要です。", e);
            }
        }
    }

    /**
     * Holds only int fields, so the shallow copy made by super.clone is already a full copy.
     */
    public static class FaceAfDataset implements Cloneable {
        public int  AfCenterPosX;
        public int  AfCenterPosY;
        public int  AfFrameWidth;
        public int  AfFrameHeight;
        /**
         * clone is protected but reachable from LiveviewDataset in the same package; it returns
         * Object, so callers cast the result.
         */
        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
