/*
 * Manages the app's folder tree on external storage and the bookkeeping for copying images
 * received from a camera into it. One eagerly built FolderManager derives every folder path once
 * from the external storage directory, creates folders on demand, and holds camera-side state
 * (folder and thumbnail lists, storage slots, object handles) that other classes set and read.
 * Initialize(Context) must run before any saving, because it supplies the context and builds the
 * inner SaveFolderManager, whose counters scan the disk when it is constructed. SaveFolderManager
 * names the dated, numbered destination folders, checks space and count limits, and turns the
 * cached download into the final file, either moved as is or decoded, resized, re-encoded and
 * given EXIF tags.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.belvelia.wu.wmau.util.FileDetailUtil;
import com.belvelia.wu.wmau.util.GpsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Singleton: the constructor is private and the only instance is the static field below, so all
 * callers share the path strings, the mode and the transfer lists kept here.
 */
public class FolderManager {
	/**
	 * Built when the class loads, so the path strings are set before getInstance() returns, even
	 * if Initialize has not run yet.
	 */
	private static final FolderManager folderManager = new FolderManager();

	/**
	 * Static guard so the path strings are computed only once per process; later calls to
	 * InitializeFolderString do nothing.
	 */
	private static boolean isInitializeFolderString = false;

	public static final String ComparePath_Nikon_WU = "Nikon_WU";
	public static final String UnderPath_Capture = "Nikon_WU/Capture/";
	public static final String ComparePath_Capture = "Nikon_WU/Capture";
	public static final String UnderPath_Card = "Nikon_WU/Card/";
	public static final String ComparePath_Card = "Nikon_WU/Card";

	/**
	 * Free-space threshold of 100 MiB (104857600 bytes); isExistAvailableMemory reports true only
	 * when free space minus the caller's reserve is strictly above it.
	 */
	private static final long ExistAvailableMemory = 100 * 1024 * 1024;

	/**
	 * Starts true and holds the result of the last makeAppDirs call, so it reads true before any
	 * folder creation has been tried.
	 */
	private static boolean isFolderCreateSuccess = true;
	/**
	 * The Folder_* strings are rooted at the external storage path; all of them except
	 * Folder_Sdcard end in "/", so callers append a file name without adding a separator.
	 */
	private static String Folder_Sdcard;
	private static String Folder_NCC;
	private static String Folder_CacheTransfer;
	private static String Folder_CacheThumbnail;
	private static String Folder_CacheImage;
	private static String Folder_Capture;
	private static String Folder_DCIM;

	private static final long Memory_GB = 1024 * 1024 * 1024;
	private static final long Memory_MB = 1024 * 1024;
	private static final long Memory_KB = 1024;

	/** ファイルフォーマット値 */
	public static final int FileFormat_MPO = 0;
	/** ファイルフォーマット値 */
	public static final int FileFormat_RAW = 1;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Dir = 2;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Drop = 3;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Wav = 4;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Jpeg = 5;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Tiff = 6;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Script = 7;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Dust = 8;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Avi = 9;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Undefined = 10;
	/** ファイルフォーマット値 */
	public static final int FileFormat_Mov = 11;

	/**
	 * Stays null until Initialize; SaveFolderManager uses it for locale-aware date formatting,
	 * content-resolver registration and GPS tagging.
	 */
	private Context generalContext = null;

	private boolean isInitialized = false;

	/**
	 * Cache of the compact date string built by InitializeDateString; while it is empty,
	 * GetDateString rebuilds it, and once filled it is reused, so the date in new folder names
	 * stays the same until something empties this public buffer.
	 */
	public StringBuffer dateStringBuffer = new StringBuffer(64);
	
	/** ファイルやフォルダ名の生成に使用する Locale */
	public Locale systemLocale = Locale.getDefault();
	
	/**
	 * Null until Initialize builds it; setCurrentSlotIndex and previousStorageID read its counter
	 * and would fail before then.
	 */
	public SaveFolderManager SaveFolder = null;


	/** フォルダ表示モード値 */
	public static final int MODE_PLAY = 0;
	/** フォルダ表示モード値 */
	public static final int MODE_SHARE = 1;
	/** フォルダ表示モード値 */
	public static final int MODE_TRANSFER = 2;
	/** フォルダ表示モード値 */
	public static final int MODE_DSCTRANSFER = 3;
	/** フォルダ表示モード */
	private int FolderMode = MODE_SHARE;

	/** 転送元のカメラマニフェストフォルダリスト */
	private ArrayList<TransferInfo> TransferFolders = new ArrayList<TransferInfo>();
	/** 現在表示中のフォルダリスト(ListItem) */
	private ListItem CurrentTransferFolderListItem = null;
	/** フォルダが切り替わったらTrue */
	private boolean isChangedTransferFolder = false;
	/** 転送元のファイルリスト */
	private ArrayList<TransferInfo> TransferThumbnails = new ArrayList<TransferInfo>();
	/** カメラメモリスロットの情報リスト */
	private PtpInterface.StorageInfoDataset SlotInfos[] = null;
	/** 転送先とするスロット */
	private int CurrentSlotIndex = 0;
	/** 前回転送先とするスロット */
	int previousStorageID = -1;
	/** カメラの現在のManifestHandle情報 */
	private int ObjectHandles[] = null;
	/** カメラの現在のフォルダにおけるサムネイル配列(キーはファイル名) */
	private HashMap<String, Integer> ThumbnailInfos = new HashMap<String, Integer>();




	/**
	 * Only fills the static path strings; no folder is created until a getter or makeAppDirs runs.
	 */
	private FolderManager() {
		InitializeFolderString();
	}

	public static FolderManager getInstance() {
		return folderManager;
	}

	/**
	 * Order matters: the context is stored before SaveFolderManager is built, because that class's
	 * field initializers call SearchLatestFolderNumber, which reaches GetDateString and formats
	 * the date through generalContext.
	 */
	public void Initialize(Context context) {
		generalContext = context;
		makeAppDirs();
		SaveFolder = new SaveFolderManager();
		setInitialized(true);
	}

	/**
	 * Creates the cache, capture and card folders in that order; because of the short-circuit &&,
	 * once one mkdir fails the later getters are not called at all, so later folders are not
	 * created here.
	 */
	public boolean makeAppDirs() {
		//各アプリ用のフォルダ作成
		boolean result = mkdir(GetCacheTransferFolder());
		result = result && mkdir(GetCacheThumbnailFolder());
		result = result && mkdir(GetCacheImageFolder());
		result = result && mkdir(GetCaptureFolder());
		result = result && mkdir(GetDcimFolder());
		// Saved for isFolderCreate so callers can learn afterwards whether the app folders could
		// be made.
		isFolderCreateSuccess = result;

		return result;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * フォルダ生成の成否
	 */
	public boolean isFolderCreate() {
		return isFolderCreateSuccess;
	}

	/**
	 * Takes the external storage path once and builds every app folder path from it; the .Cache
	 * folders sit under the app root, so they are apart from the visible Capture and Card folders.
	 */
	public void InitializeFolderString() {
		if (!isInitializeFolderString) {
			Folder_Sdcard = Environment.getExternalStorageDirectory().getPath();
			Folder_NCC = Folder_Sdcard + "/Nikon_WU/";
			Folder_CacheTransfer = Folder_Sdcard + "/Nikon_WU/.Cache/Transfer/";
			Folder_CacheThumbnail = Folder_Sdcard + "/Nikon_WU/.Cache/Thumbnail/";
			Folder_CacheImage = Folder_Sdcard + "/Nikon_WU/.Cache/Image/";
			Folder_Capture = Folder_Sdcard + "/Nikon_WU/Capture/";
			Folder_DCIM = Folder_Sdcard + "/Nikon_WU/Card/";
			isInitializeFolderString = true;
		}
	}

	/**
	 * ディレクトリを作成する
	 * @param path ディレクトリのパス
	 */
	private boolean mkdir(String path) {
		//存在したら作らない
		File file = new File(path);
		// A path that already exists counts as success, even if it is a plain file and not a
		// folder.
		if (file.exists())
			return true;

		//作成する
		return file.mkdirs();
	}
	/**
	 * ファイルを削除する
	 * @param file ファイル
	 */
	public static boolean DeleteFile(File file) {
		// Deletes depth-first: every child is removed before its folder, because File.delete only
		// removes empty folders; null input returns false.
		if (file == null)
			return false;

		int i;
		if (file.isDirectory()) {
			// list() returns null when the folder cannot be read, and the delete is then reported
			// as failed without touching anything.
			String[] children = file.list();
			if (children == null)
				return false;
			for (i = 0; i < children.length; i++) {
				boolean success = DeleteFile(new File(file, children[i]));
				// Stops at the first failing child and returns false, so a failed call can leave a
				// partly emptied tree behind.
				if (!success)
					return false;
			}
		}

		// The path is dropped from ListItemManager before the delete is tried, so it is gone from
		// that list even if delete() then fails.
		ListItemManager.getInstance().removePath(file.getAbsolutePath());

		// 空のディレクトリあるいはファイルを削除
		return file.delete();
	}

	/**
	 * ストレージの空き容量が使用可能値を下回っているかチェックする
	 */
	public boolean isExistAvailableMemory() {
		return isExistAvailableMemory(0);
	}

	/**
	 * ストレージの空き容量が使用可能値を下回っているかチェックする
	 */
	public boolean isExistAvailableMemory(long alreadyFileSize) {
		// Free bytes are block size times available blocks on the volume that holds the external
		// storage root, with both cast to long so large volumes do not overflow int.
		StatFs stat = new StatFs(Folder_Sdcard);
		long availableSize = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();

		// Example: 150 MiB free and alreadyFileSize of 60 MiB leave 90 MiB, which is not above the
		// 100 MiB threshold, so the result is false.
		availableSize -= alreadyFileSize;

		return (availableSize > ExistAvailableMemory);
	}

	//
	// アプリ内部用キャッシュフォルダ
	//

	/**
	 * デバイスストレージに作成される転送中に使用されるキャッシュフォルダのパスを返す
	 */
	public String GetCacheTransferFolder() {
		// Each Get*Folder getter calls mkdir first, so the returned folder exists (or creation was
		// tried) even if an outside action removed it after startup.
		mkdir(Folder_CacheTransfer);
		return Folder_CacheTransfer;
	}

	/**
	 * 転送中に使用されるキャッシュファイルのパスを取得します
	 * @return キャッシュファイルのパス文字列
	 */
	public String GetCacheTransferPath() {
		mkdir(Folder_CacheTransfer);
		// A single fixed cache file, transfer.dat, holds the download in progress; the copy
		// methods below may rename it to a .NEF name and back to .dat.
		return Folder_CacheTransfer + "transfer" + ".dat";
	}

	/**
	 * デバイスストレージに作成されるサムネイルキャッシュフォルダのパスを返す
	 */
	public String GetCacheThumbnailFolder() {
		mkdir(Folder_CacheThumbnail);
		return Folder_CacheThumbnail;
	}

	/**
	 * サムネイルキャッシュフォルダを削除します
	 */
	public void ClearCacheThumbnailFolder() {
		// Deletes a "Cache" folder without the leading dot under the app root as well as the
		// current thumbnail cache, then recreates the empty thumbnail folder so later getters
		// still find it.
		File file = new File(Folder_Sdcard + "/Nikon_WU/Cache/");
		DeleteFile(file);
		file = new File(Folder_CacheThumbnail);
		DeleteFile(file);
		mkdir(Folder_CacheThumbnail);
	}

	/**
	 * デバイスストレージに作成される画像キャッシュフォルダのパスを返す
	 */
	public String GetCacheImageFolder() {
		mkdir(Folder_CacheImage);
		return Folder_CacheImage;
	}

	/**
	 * イメージキャッシュフォルダのキャッシュファイルを削除します
	 */
	public void ClearCacheImageFolder() {
		// Deletes the whole image cache folder, then recreates it empty; if the delete stops
		// partway, mkdir finds the folder still there and leaves the remaining files.
		DeleteFile(new File(Folder_CacheImage));
		mkdir(Folder_CacheImage);
	}


	//
	// 内部ストレージ直下のフォルダ
	//

	/**
	 * 内部ストレージに作成されるアプリ情報保存用フォルダのパスを返す
	 */
	public String GetNccFolder() {
		mkdir(Folder_NCC);
		return Folder_NCC;
	}

	/**
	 * Returns true for any current folder other than the app root; inside the root it returns true
	 * only when openFolder is the Capture or Card folder; a null currentFolder, or a null
	 * openFolder at the root, gives false.
	 */
	public boolean isSearchFolder(File currentFolder, File openFolder) {
		if (currentFolder == null)
			return false;

		// File.compareTo compares the path strings, and File drops a trailing separator, so the
		// root string with its "/" still matches; paths are not resolved, so a different spelling
		// of the same folder counts as different.
		if (currentFolder.compareTo(new File(GetNccFolder())) != 0)
			return true;

		if (openFolder == null)
			return false;

		if (openFolder.compareTo(new File(GetCaptureFolder())) == 0
				|| openFolder.compareTo(new File(GetDcimFolder())) == 0)
			return true;
		else
			return false;
	}

	/**
	 * True only for the app root and the Capture folder; the Card folder and anything below either
	 * one give false.
	 */
	public boolean isAllFolder(String path) {
		File file = new File(path);
		if (file.compareTo(new File(GetNccFolder())) == 0)
			return true;
		if (file.compareTo(new File(GetCaptureFolder())) == 0)
			return true;

		return false;
	}

	/**
	 * 内部ストレージに作成されるキャプチャ画像保存フォルダのパスを返す
	 */
	public String GetCaptureFolder() {
		mkdir(Folder_Capture);
		return Folder_Capture;
	}

	/**
	 * 内部ストレージに作成されるキャプチャ画像保存フォルダのパスを取得します
	 * @param fileName ファイル名
	 * @return ストレージパス
	 */
	public String GetCapturePath(String fileName) {
		mkdir(Folder_Capture);
		return Folder_Capture + fileName;
	}

	/**
	 * 内部ストレージに作成される転送画像保存フォルダのパスを返す
	 */
	public String GetDcimFolder() {
		mkdir(Folder_DCIM);
		return Folder_DCIM;
	}

	/**
	 * 内部ストレージに作成される転送画像保存フォルダのパスを返す
	 */
	public String GetTransferFolder() {
		// Same folder and path as GetDcimFolder; transfers are saved under the Card folder.
		mkdir(Folder_DCIM);
		return Folder_DCIM;
	}

	/**
	 * 内部ストレージに作成される転送画像保存フォルダのパスを取得します
	 * @param fileName ファイル名
	 * @return ストレージパス
	 */
	public String GetTransferPath(String fileName) {
		mkdir(Folder_DCIM);
		return Folder_DCIM + fileName;
	}

	/**
	 * Sdカードの直下のフォルダのパスを返す
	 */
	public String GetSdcardFolder() {
		mkdir(Folder_Sdcard);
		return Folder_Sdcard;
	}

	/**
	 * 内部ストレージに置かれるテストモード時に使われるコンフィグファイルのパスを返す
	 */
	public String GetTestmodeConfigPath() {
		mkdir(Folder_NCC);
		return Folder_NCC + "testmode.cfg";
	}

	/**
	 * 内部ストレージに置かれるエラーログファイルのパスを返す
	 */
	public String GetNccDebuglogPath() {
		mkdir(Folder_NCC);
		return Folder_NCC + "errlog_ncc.dat";
	}
	
	public String GetAndroidDebuglogPath() {
		mkdir(Folder_NCC);
		return Folder_NCC + "errlog_android.txt";
	}
	
	/**
	 * ファイルやフォルダ名の生成に使用する Locale を設定する
	 * @param systemLocale
	 */
	public void setSystemLocale(Locale systemLocale) {
		this.systemLocale = systemLocale;
	}

	/**
	 * 拡張子を取得する
	 * @param path
	 */
	public static String getExtensionFromPath(String path) {
		// Uri.fromFile percent-encodes the path, and MimeTypeMap takes the extension from that
		// encoded path; any exception while building the Uri yields "" so callers can always
		// compare the result.
		Uri uri = null;
		try {
			uri = Uri.fromFile(new File(path));
		} catch (Exception e) {
			return "";
		}

		// The extension is upper-cased, e.g. "/x/DSC_0001.nef" gives "NEF"; a name with no
		// extension gives "".
		return MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath()).toUpperCase();
	}

	/**
	 * 拡張子を比較し、動画(MOV/AVI)形式のファイルか判別する
	 * @param path
	 */
	public static boolean isVideoFile(String path) {
		// Matched against the upper-cased extension, so "clip.mov" and "CLIP.MOV" both count as
		// video.
		String exten = getExtensionFromPath(path);
		exten = exten.toUpperCase();

		return (exten.equals("MOV") || exten.equals("AVI"));
	}

	/**
	 * 拡張子を比較し、WAV形式のファイルか判別する
	 * @param path
	 */
	public static boolean isSoundFile(String path) {
		String exten = getExtensionFromPath(path);
		exten = exten.toUpperCase();

		return (exten.equals("WAV"));
	}




	public void setFolderMode(int folderMode) {
		FolderMode = folderMode;
	}

	public int getFolderMode() {
		return FolderMode;
	}

	public void setTransferFolders(ArrayList<TransferInfo> TransferFolders) {
		this.TransferFolders = TransferFolders;
	}

	public ArrayList<TransferInfo> getTransferFolders() {
		return TransferFolders;
	}

	/**
	 * Picks the folder whose handle has the highest directory number; ties keep the first one
	 * found, and an empty list, or one where every directory number is 0, returns null.
	 */
	public TransferInfo getLatestTransferFolder() {
		TransferInfo retinfo = null;
		int maxDirNum = 0;
		for (int i = 0; i < TransferFolders.size(); i++) {
			int objectDirNum = getDirNum(TransferFolders.get(i).ObjectHandle);
			if (maxDirNum < objectDirNum) {
				maxDirNum = objectDirNum;
				retinfo = TransferFolders.get(i);
			}
		}

		return retinfo;
	}

	public int getTransferFolderHandle(String folderName) {
		// Returns the handle of the first folder whose name equals folderName exactly; 0 means no
		// match, and entries with a null name are skipped.
		int ret = 0;

		for (int i = 0; i < TransferFolders.size(); i++) {
			TransferInfo objectInfo = TransferFolders.get(i);
			if (objectInfo.FileName != null) {
				if (objectInfo.FileName.equals(folderName))
				{
					ret = objectInfo.ObjectHandle;
					break;
				}
			}
		}

		return ret;
	}

	public String getTransferFolderPath(int objectHandle) {
		// Builds the folder path by recursing up through ParentHandle and joining names with no
		// separator; the loop does not break, so if a handle appears twice, the last entry wins.
		String ret = "";

		for (int i = 0; i < TransferFolders.size(); i++) {
			TransferInfo objectInfo = TransferFolders.get(i);
			if (objectInfo.ObjectHandle == objectHandle) {
				// A folder whose parent is 0 is treated as the root and adds nothing, so only
				// names below the root make up the path.
				if (objectInfo.ParentHandle == 0x00000000) {
					//ルートフォルダのハンドルの場合
					return ret;
				}
				ret = getTransferFolderPath(objectInfo.ParentHandle) + objectInfo.FileName;
			}
		}

		return ret;
	}

	public TransferInfo getTransferParentFolderInfo(int objectHandle) {
		TransferInfo ret = null;

		// Matches any listed folder whose directory bits equal those of objectHandle but whose
		// handle differs, e.g. a file handle finds the folder entry with the same directory number
		// and file number 0.
		for (int i = 0; i < TransferFolders.size(); i++) {
			TransferInfo objectInfo = TransferFolders.get(i);
			if (isParentFolderHandle(objectInfo.ObjectHandle, objectHandle)) {
				ret = objectInfo;
				break;
			}
		}

		return ret;
	}

	/**
	 * The is* format tests below read only the top five bits of the handle through getFormat; no
	 * lookup on the camera is made.
	 */
	public boolean isJPG(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		return (format == FileFormat_Jpeg);
	}

	public boolean isRAW(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		return (format == FileFormat_RAW);
	}

	public boolean isMOV(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		return (format == FileFormat_Mov);
	}

	public boolean isMPO(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		return (format == FileFormat_MPO);
	}

	public boolean isNDF(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		return (format == FileFormat_Dust);
	}

	public String getJpegNameFromHandle(int ObjectHandle) {
		int format = getFormat(ObjectHandle);
		if (format != FileFormat_Jpeg)
			return null;
		// Only JPEG-format handles get a name; the file number is printed without zero padding, so
		// file number 12 gives "DSC_12.jpg".
		int FileNum = getFileNum(ObjectHandle);
		String jpegName = String.format("DSC_%s%s", FileNum, ".jpg");
		return jpegName;
	}

	/**
	 * A folder handle has directory number at least 100 and file number 0, e.g. directory 101 and
	 * file 0; isFileHandle needs file number 1 or more.
	 */
	public boolean isFolderHandle(int ObjectHandle) {
		int FileNum = getFileNum(ObjectHandle);
		int DirNum = getDirNum(ObjectHandle);

		return (DirNum >= 100 && FileNum == 0);
	}

	public boolean isFileHandle(int ObjectHandle) {
		int FileNum = getFileNum(ObjectHandle);
		int DirNum = getDirNum(ObjectHandle);

		return (DirNum >= 100 && FileNum >= 1);
	}

	public void setCurrentTransferFolderListItem(ListItem currentTransferFolderListItem) {
		// Compares references, so passing the same ListItem again does not set the changed flag,
		// while an equal but distinct object does.
		if (CurrentTransferFolderListItem != currentTransferFolderListItem)
			setChangedTransferFolder(true);
		CurrentTransferFolderListItem = currentTransferFolderListItem;
	}

	public ListItem getCurrentTransferFolderListItem() {
		return CurrentTransferFolderListItem;
	}

	public void setChangedTransferFolder(boolean isChangedTransferFolder) {
		this.isChangedTransferFolder = isChangedTransferFolder;
	}

	/**
	 * Read-and-clear: the first call after a change returns true and resets the flag, so only one
	 * caller sees each change.
	 */
	public boolean isChangedTransferFolder() {
		boolean isChanged = isChangedTransferFolder;
		setChangedTransferFolder(false);
		return isChanged;
	}

	public void setTransferThumbnails(ArrayList<TransferInfo> TransferThumbnails) {
		this.TransferThumbnails = TransferThumbnails;
	}

	public ArrayList<TransferInfo> getTransferThumbnails() {
		return TransferThumbnails;
	}

	public void setSlotInfos(PtpInterface.StorageInfoDataset[] SlotInfos) {
		this.SlotInfos = SlotInfos;
	}

	public PtpInterface.StorageInfoDataset[] getSlotInfos() {
		return SlotInfos;
	}

	public void setCurrentSlotIndex(int CurrentSlotIndex) {
		// When the slot really changes and the current dated transfer folder already exists
		// (listFiles is non-null only for an existing readable folder), the counter moves on so
		// files from the new slot go into a fresh folder.
		if (this.CurrentSlotIndex != CurrentSlotIndex) {
			String strFolder = String.format("D%s_%03d", SaveFolder.GetDateString(), SaveFolder.transfer_count);
			String path = String.format("%s/%s/", GetTransferFolder(), strFolder);
			if (new File(path).listFiles() != null) {
				SaveFolder.transfer_count++;
			}
		}
		this.CurrentSlotIndex = CurrentSlotIndex;
	}
	
	public int getCurrentSlotIndex() {
		return CurrentSlotIndex;
	}

	public int getCurrentStorageID() {
		int ret = -1;

		if (SlotInfos == null)
			return ret;

		// An index past the end is clamped to the last slot and kept, so a later
		// getCurrentSlotIndex sees the clamped value; a null or empty slot list yields -1.
		if (SlotInfos.length > 0) {
			if (CurrentSlotIndex >= SlotInfos.length)
				CurrentSlotIndex = SlotInfos.length - 1;
			ret = SlotInfos[CurrentSlotIndex].StorageID;
		}

		return ret;
	}

	public void previousStorageID() {

		// Same counter rule as setCurrentSlotIndex, keyed on the storage ID: if it differs from
		// the last one recorded and the current transfer folder exists, the next transfer gets a
		// new folder.
		if (getCurrentStorageID() != previousStorageID) {
			String strFolder = String.format("D%s_%03d", SaveFolder.GetDateString(), SaveFolder.transfer_count);
			String path = String.format("%s/%s/", GetTransferFolder(), strFolder);
			if (new File(path).listFiles() != null) {
				SaveFolder.transfer_count++;
			}
		}
		// getCurrentStorageID is called again here, so any clamping it does has happened by the
		// time the new ID is stored.
		previousStorageID = getCurrentStorageID();
	}

	public boolean isInsertedCurrentStorageID() {
		PtpInterface.ResultInfoDataset resultInfo = new PtpInterface.ResultInfoDataset();
		// Asks the camera controller for its present storage list and checks it through the
		// overloads below.
		return isInsertedCurrentStorageID(DscController.getInstance().GetStorageIDs(resultInfo));
	}

	/**
	 * Reduces the dataset array to its storage IDs so the int[] overload does the match; a null or
	 * empty array gives false.
	 */
	public boolean isInsertedCurrentStorageID(PtpInterface.StorageInfoDataset[] infos) {
		if (infos == null || infos.length == 0)
			return false;

		int[] storageIDs = new int[infos.length];
		for (int i = 0; i < infos.length; i++)
			storageIDs[i] = infos[i].StorageID;

		return isInsertedCurrentStorageID(storageIDs);
	}

	public boolean isInsertedCurrentStorageID(int[] ids) {
		boolean ret = false;
		if (ids == null || ids.length == 0)
			return ret;

		// Looks the current ID up through the singleton, so with no slot list the current ID is -1
		// and matches only a -1 entry in ids.
		int currentID = FolderManager.getInstance().getCurrentStorageID();
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == currentID) {
				ret = true;
				break;
			}

		return ret;
	}

	public void setObjectHandles(int[] ObjectHandles) {
		this.ObjectHandles = ObjectHandles;
	}

	public int[] getObjectHandles() {
		return ObjectHandles;
	}

	public void setThumbnailInfos(HashMap<String, Integer> ThumbnailInfos) {
		this.ThumbnailInfos = ThumbnailInfos;
	}

	public HashMap<String, Integer> getThumbnailInfos() {
		return ThumbnailInfos;
	}

	/**
	 * Bits 14 to 23 hold the directory number; e.g. handle 0x28194001 masks to 0x194000 and shifts
	 * to 101.
	 */
	public int getDirNum(int objectHandle) {
		return (objectHandle & 0x00FFC000) >> 14;
	}

	/**
	 * Bits 0 to 13 hold the file number; for 0x28194001 this is 0x4001 & 0x3FFF = 1.
	 */
	public int getFileNum(int objectHandle) {
		return objectHandle & 0x00003FFF;
	}

	/**
	 * Bits 27 to 31 hold the format value; for 0x28194001 this is 0x28000000 >> 27 = 5, which is
	 * FileFormat_Jpeg. Bits 24 to 26 are read by none of these helpers.
	 */
	public int getFormat(int objectHandle) {
		return (objectHandle & 0xF8000000) >> 27;
	}

	/**
	 * Compares only the directory bits: two different handles in the same directory count as
	 * parent and child in either order, and a handle is never its own parent.
	 */
	public boolean isParentFolderHandle(int childobjectHandle, int parentobjectHandle) {
		if (childobjectHandle == parentobjectHandle)
			return false;
		else if ((childobjectHandle & 0x00FFC000) == (parentobjectHandle & 0x00FFC000))
			return true;

		return false;
	}


	/*******************************************************************************************
	 *
	 * カメラマニフェスト情報保持クラス
	 *
	********************************************************************************************/
	public static class TransferInfo {
		/**
		 * Plain holder filled by other code; a ParentHandle of 0 marks a top-level folder for
		 * getTransferFolderPath, and FileName may be null, which the lookups skip.
		 */
		int ObjectHandle;
		int ParentHandle;
		String FileName;
	}


	/*******************************************************************************************
	 *
	 * ファイル保存機能管理クラス
	 *
	 ********************************************************************************************/
	public class SaveFolderManager {
		/**
		 * Selectors for GetFolder and SearchLatestFolderNumber: 0 means the Capture tree with "C"
		 * folder names, any other value means the Card tree with "D" names.
		 */
		private static final int TransferMode_Capture = 0;
		private static final int TransferMode_Transfer = 1;

		/**
		 * Field initializers run on construction, so each counter starts one past the highest
		 * number among today's folders already on disk, e.g. 1 when none exist, or 4 when "_003"
		 * is the highest.
		 */
		private int capture_count = SearchLatestFolderNumber(TransferMode_Capture) + 1;
		private int transfer_count = SearchLatestFolderNumber(TransferMode_Transfer) + 1;
		private int TransferMode = TransferMode_Capture;
		/**
		 * Last value handed out by GetDateString; it is kept only as a copy of the shared buffer.
		 */
		public String dateString = "";
		/**
		 * Result codes for StorageFullCheck and the copy methods; ResizeFaild_CopyOriginalSize
		 * means the file arrived but without the requested resize.
		 */
		final public int TransferedState_Success = 0;
		final public int TransferedState_FolderFull = 1;
		final public int TransferedState_FileFull = 2;
		final public int TransferedState_DeviceStorageFull = 3;
		final public int TransferedState_ResizeFaild_CopyOriginalSize = 4;
		
		/**
		 * Set by setLastDisplayedFolder, which CopyCacheCapture calls after each capture copy.
		 */
		private String LastDisplayedFolder = "";

		/*****************************************************************************************
		 *
		 * コピーの結果格納用クラス。
		 *
		 ******************************************************************************************/
		public class CopyResult {
			/**	エラーステータス	*/
			public int transferedState;
			/**	ファイルパス	*/
			public String path;
			/**	フォルダ名	*/
			public String folder;
		}


		/* =========================================================================================
		 * コンストラクタ
		 =========================================================================================*/
		public SaveFolderManager() {
		}


		/* =========================================================================================
		 * 日付文字列の初期化を行う
		 =========================================================================================*/
		private void InitializeDateString() {
			// 文字列生成用のロケールをシステムのロケールにし、日付を取得する
			Context copyContext = generalContext;
			// Swaps the default Locale for systemLocale only while the date is formatted and
			// restores it afterwards, so the digit order follows that locale's short date format
			// without changing the process default.
			Locale old_Locale = Locale.getDefault();

			if (old_Locale != FolderManager.this.systemLocale) {
				Locale.setDefault(FolderManager.this.systemLocale);

				Resources copyResources_res = generalContext.getResources();
				Configuration copyConfiguration_config = new Configuration(copyResources_res.getConfiguration());
				// From API 17 a separate configured context is made; on older versions the shared
				// Resources configuration is updated in place and generalContext is used directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					copyConfiguration_config.setLocale(FolderManager.this.systemLocale);
					copyContext = generalContext.createConfigurationContext(copyConfiguration_config);
				} else {
					copyConfiguration_config.locale = FolderManager.this.systemLocale;
					copyResources_res.updateConfiguration(copyConfiguration_config, null);
				}
			}

			Date date = new Date();
			// Formats today's date with the short date format of the locale-adjusted context, so
			// the field order (day, month or year first) depends on systemLocale.
			String string_date = DateFormat.getDateFormat(copyContext).format(date);
			Locale.setDefault(old_Locale);

			// Splits on '/', '.', '-' and space, then joins the fields with no separator; the
			// token loop pads one-character fields with a leading zero, so fields "7" and "03"
			// become "07" and "03".
			StringTokenizer	stringTokenizer_token = new StringTokenizer(string_date, "/.- ", false);
			String token = "";
			StringBuffer copyStringBuffer_dateString = new StringBuffer();

			while(stringTokenizer_token.hasMoreTokens()) {
				try {
					token = stringTokenizer_token.nextToken();
				} catch (Exception e) {
					break;
				}

				if (token.length() == 1)
					token = "0" + token;

				copyStringBuffer_dateString.append(token);
			}

			// Replaces the shared buffer's contents in place, so holders of the buffer see the new
			// date.
			FolderManager.this.dateStringBuffer.delete(0, FolderManager.this.dateStringBuffer.length());
			FolderManager.this.dateStringBuffer.append(copyStringBuffer_dateString);
		}


		/* =========================================================================================
		 * 日付文字列の取得する
		 * @return 日付文字列
		 =========================================================================================*/
		public String GetDateString() {
			// Builds the date only when the buffer is empty; otherwise returns the cached string.
			if (FolderManager.this.dateStringBuffer.length() == 0) {
				InitializeDateString();
			}

			dateString = FolderManager.this.dateStringBuffer.toString();

			return dateString;
		}


		/* =========================================================================================
		 * フォルダ名を取得
		 * @param modeClass
		 * @return フォルダ名
		 =========================================================================================*/
		public String GetFolder(int modeClass) {
			// Folder name is prefix, date string, underscore and the counter padded to three
			// digits, e.g. counter 7 gives "C<date>_007"; a counter above 999 prints in full,
			// since %03d only pads.
			String path = "";

			if (modeClass == TransferMode_Capture) {
				String DateString = GetDateString();
				// A counter of 0 is lifted to 1 and kept, so folder numbers start at 1.
				if (capture_count == 0) {
					capture_count = 1;
				}
				String strFolder = String.format("C%s_%03d", DateString, capture_count);
				path = String.format("%s/%s", GetCaptureFolder(), strFolder);
			} else {
				String DateString = GetDateString();
				if (transfer_count == 0)
					transfer_count = 1;

				String strFolder = String.format("D%s_%03d", DateString, transfer_count);
				path = String.format("%s/%s", GetTransferFolder(), strFolder);
			}

			return path;
		}


		/* =========================================================================================
		 * 本日の日付のフォルダのうち、最新の連番を取得
		 * @param modeClass
		 * @return 最新の連番
		 =========================================================================================*/
		public int SearchLatestFolderNumber(int modeClass) {
			// Scans only direct subfolders of the Capture or Card folder and returns the highest
			// number among folders carrying today's date string, or 0 when none match or the
			// folder cannot be listed.
			int latest_number = 0;
			int folder_number;
			String path = "";

			InitializeFolderString();
			if (modeClass == TransferMode_Capture) {
				path = GetCaptureFolder();
			} else {
				path = GetTransferFolder();
			}
			if (path == null) {
				return latest_number;
			}

			StringTokenizer	stringTokenizer_token;
			File root = new File(path);
			File[] list = root.listFiles();

			if (list == null) {
				latest_number = 0;
			} else {
				for (int i = 0; i < list.length; i++) {
					if (list[i].isDirectory()) {
						try {
							String folder = list[i].getName();
							// The delimiters are the characters 'C', 'D' and '_', not a prefix, so
							// the first token of either "C<date>_012" or "D<date>_012" is the bare
							// date; both kinds of name are counted in whichever tree is scanned.
							stringTokenizer_token = new StringTokenizer(folder, "CD_", false);
							String token = stringTokenizer_token.nextToken();
							// Folders from other days are ignored, so the count restarts at 1 on a
							// new date; any parse error is printed and that folder skipped.
							if (token.equals(GetDateString())) {
								folder_number = GetFolderNumber(folder);
								if (folder_number != -1) {
									if (folder_number > latest_number) {
										latest_number = folder_number;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			return latest_number;
		}


		/* =========================================================================================
		 * フォルダ名から連番を取得する
		 * @param strFolder
		 * @return 連番
		 =========================================================================================*/
		public int GetFolderNumber(String strFolder) {
			// Returns the second "_"-separated field as a number, e.g. "C<date>_012" gives 12; a
			// name with no underscore or a non-numeric field prints the exception and returns -1.
			if (strFolder != null) {
				try {
					StringTokenizer	stringTokenizer_token = new StringTokenizer(strFolder, "_", false);
					stringTokenizer_token.nextToken();
					return Integer.parseInt(stringTokenizer_token.nextToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return -1;
		}

		/**
		 * nLevel 1 counts the direct entries, files and folders alike; nLevel 2 counts files in
		 * the folder plus every entry of each subfolder. Example: 2 files and one subfolder
		 * holding 3 entries give 2 + 3 = 5 at level 2. Level 0 or less gives 0, and a missing
		 * folder gives 0.
		 */
		public int GetFileCount(String strFolder, int nLevel)
		{
			int ret = 0;
			nLevel--;

			if (nLevel < 0)
				return ret;
			else if (nLevel == 0) {
				//nLevel = 0で示す階層内の、すべてのファイルをカウントする
				File root = new File(strFolder);
				File[] list = root.listFiles();
				if (list == null)
					return 0;

				// At the last level, subfolders are counted as entries, not opened.
				ret += list.length;
			} else if (nLevel > 0) {
				//現在のstrFolder内の、ファイルまたはフォルダを列挙する
				File root = new File(strFolder);
				File[] list = root.listFiles();
				if (list == null)
					return 0;

				for (int i = 0; i < list.length; i++)
					if (list[i].isDirectory()) {
						//列挙したものがフォルダである場合は、そのフォルダについて再帰関数実行
						ret += GetFileCount(list[i].getAbsolutePath(), nLevel);
					} else {
						//列挙したものがファイルである場合は、加算
						ret++;
					}
			}

			return ret;
		}


		/* =========================================================================================
		 * ストレージの空き容量やファイル数、フォルダ番号が上限に達しているかチェックする
		 * @param add_count	追加するファイル数
		 * @return 結果		Success/FolderFull/FileFull/DeviceStorageFull
		 =========================================================================================*/
		public int StorageFullCheck(int add_count) {
			// Checks run in a fixed order: free space, then the file count in the current folder,
			// then the folder-number limit; the first failing check decides the result.
			String DateString = GetDateString();
			String strFolder;
			int cntLevel;

			// Only MODE_TRANSFER uses the Card tree with depth 2, because transfer copies go into
			// camera-named subfolders; every other mode checks the current Capture folder one
			// level deep.
			if (FolderMode == MODE_TRANSFER) {
				strFolder = GetFolder(TransferMode_Transfer);
				cntLevel = 2;
			} else {
				strFolder = GetFolder(TransferMode_Capture);
				cntLevel = 1;
			}

			// ストレージ残容量チェック
			if (!FolderManager.getInstance().isExistAvailableMemory()) {
				return TransferedState_DeviceStorageFull;
			}

			//現在の番号のフォルダにある、すべてのファイルについてカウント
			if (GetFileCount(strFolder, cntLevel) + add_count > 9999) {
				// Example: 9995 files already present plus add_count 5 gives 10000, which is over
				// 9999, so FileFull is returned.
				return TransferedState_FileFull;
			}

			//フォルダ番号がフルになってるかチェック
			if (FolderMode == MODE_TRANSFER) {
				// After the counter passes 999 it walks down from 999: if folder 999 exists,
				// FolderFull; otherwise the counter takes each missing number, and the loop
				// returns Success at the first existing folder. Example: folders up to _500 exist,
				// so the counter ends at 501.
				if (transfer_count > 999) {
					//存在するフォルダのうち最大の番号の次の値を設定する
					for (int i = 999; i > 0; i--) {
						String path = "";
						String strFolderNumber = String.format("D%s_%03d", DateString, i);
						path = String.format("%s/%s", GetTransferFolder(), strFolderNumber);

						File file = new File(path);
						if (file.exists()) {
							if (i == 999) {
								return TransferedState_FolderFull;
							} else {
								return TransferedState_Success;
							}
						}
						// If no numbered folder exists for today, the loop runs to the end and
						// leaves the counter at 1.
						transfer_count = i;
					}
				}
			} else {
				// Same rollover walk for the Capture tree with "C" names.
				if (capture_count > 999) {
					//存在するフォルダのうち最大の番号の次の値を設定する
					for (int i = 999; i > 0; i--) {
						String path = "";
						String strFolderNumber = String.format("C%s_%03d", DateString, i);
						path = String.format("%s/%s", GetCaptureFolder(), strFolderNumber);

						File file = new File(path);
						if (file.exists()) {
							if (i == 999) {
								return TransferedState_FolderFull;
							} else {
								return TransferedState_Success;
							}
						}
						capture_count = i;
					}
				}
			}

			return TransferedState_Success;
		}


		/* =========================================================================================
		 * Captureデータのキャッシュファイルからコピーする
		 * @param strMediaPath_old 転送後にコピーされるファイルのパス
		 * @param isRealJPEG       正規のJPEGファイルか否か
		 * @return コピーの結果
		 =========================================================================================*/
		public CopyResult CopyCacheCapture(String strMediaPath_old, boolean isRealJPEG)
		{
			// Copies the downloaded cache file into the current capture folder; strMediaPath_old
			// is used as the file name appended to that folder and as the source of the original
			// extension.
			int transferedState = TransferedState_Success;
			String path = "";

			CopyResult copyResult = new CopyResult();

			path = GetFolder(TransferMode_Capture);
			// Produces a name that does not collide yet, possibly with its extension changed to
			// JPG; null means no usable name.
			path = makeCopyDestPath(path, strMediaPath_old, isRealJPEG);
			// Canonical paths are compared, so a name containing ".." or other path segments
			// cannot land outside the capture folder; such a name is handled like a missing one.
			if (path != null && !isInFolder(GetFolder(TransferMode_Capture), path)) {
				path = null;
			}
			copyResult.path = path;
			copyResult.folder = GetFolder(TransferMode_Capture);
			// No destination name leads to FileFull with the folder filled in but no file written.
			if (path == null) {
				transferedState = TransferedState_FileFull;
				copyResult.transferedState = transferedState;
				return copyResult;
			}

			// The dated folder is made only now, so a refused name creates no empty folder.
			mkdir(GetFolder(TransferMode_Capture));

			String cachePath = GetCacheTransferPath();
			// For a NEF or NRW source, taken when (size template is not 2 and the file is not a
			// real JPEG) or (a specific size is set and template is 2); the cache file then gets a
			// .NEF extension before CopyBitmap reads it.
			if( (MimeTypeMap.getFileExtensionFromUrl(strMediaPath_old).equalsIgnoreCase("NEF")
					|| MimeTypeMap.getFileExtensionFromUrl(strMediaPath_old).equalsIgnoreCase("NRW") )
					&&
				( (SettingsManager.getInstance().getImageSizeTemplate() != 2
						&& !isRealJPEG )
						||
					( SettingsManager.getInstance().getOriginallySpecificSize()	!= -1
						&&
						SettingsManager.getInstance().getImageSizeTemplate()	==	2		)
				 )
			  ) {
				// transfer.dat becomes transfer.NEF; CopyOriginalFile later renames its source
				// back to a .dat name.
				File cacheFile = new File(cachePath);
				// 拡張子をRAWのものに変更する
				int posOfDot = cachePath.lastIndexOf(".");
				String rawCachePath = cachePath;
				if (posOfDot != -1) {
					String pathWithoutExtension = cachePath.substring(0, posOfDot);
					rawCachePath = String.format("%s.NEF", pathWithoutExtension);
					File renamedFile = new File(rawCachePath);
					cacheFile.renameTo(renamedFile);
				}

				transferedState = CopyBitmap(rawCachePath, path, isRealJPEG, strMediaPath_old);
			}else{
				transferedState = CopyBitmap( cachePath, path, isRealJPEG, strMediaPath_old);
			}

			// The capture folder is recorded as last displayed, which also asks SettingsManager to
			// save; CopyCacheTransfer does not do this.
			setLastDisplayedFolder(copyResult.folder);
			copyResult.transferedState = transferedState;

			return copyResult;
		}


		/* =========================================================================================
		 * DSCTransferデータのキャッシュファイルからコピーする
		 * @param strMediaPath_old 転送後にコピーされるファイルのパス
		 * @param isRealJPEG       正規のJPEGファイルか否か
		 * @return コピーの結果
		 =========================================================================================*/
		public CopyResult CopyCacheTransfer(String strMediaPath_old, int parentObjectHandle, boolean isRealJPEG)
		{
			// Copies the downloaded cache file into a subfolder of the current dated transfer
			// folder named after the camera folder that holds the object.
			int transferedState = TransferedState_Success;
			String path = GetFolder(TransferMode_Transfer);
			CopyResult copyResult = new CopyResult();

			// The camera folder is found by directory bits; with no match the result is
			// DeviceStorageFull and no path or folder is set.
			TransferInfo info = FolderManager.getInstance().getTransferParentFolderInfo(parentObjectHandle);
			if (info == null) {
				transferedState = TransferedState_DeviceStorageFull;
				copyResult.transferedState = transferedState;
				return copyResult;
			}

			// The destination folder is the dated transfer folder plus the camera folder's name,
			// e.g. "<Card>/D<date>_001/101XXXXX".
			path = String.format("%s/%s", path, info.FileName);
			String transferBase = GetFolder(TransferMode_Transfer);
			// Two containment checks: the camera folder name must stay inside the dated folder,
			// and the final file must stay inside that camera folder; either failure gives
			// FileFull.
			if (!isInFolder(transferBase, path)) {
				path = null;
			} else {
				String destFolder = path;
				path = makeCopyDestPath(path, strMediaPath_old, isRealJPEG);
				if (path != null && !isInFolder(destFolder, path)) {
					path = null;
				}
			}
			copyResult.path = path;
			copyResult.folder = String.format("%s/%s", GetFolder(TransferMode_Transfer), info.FileName);
			if (path == null) {
				transferedState = TransferedState_FileFull;
				copyResult.transferedState = transferedState;
				return copyResult;
			}

			// The camera subfolder is created only after the name has been accepted.
			mkdir(String.format("%s/%s", GetFolder(TransferMode_Transfer), info.FileName));

			String cachePath = GetCacheTransferPath();
			// Same raw-rename rule as in CopyCacheCapture.
			if( (MimeTypeMap.getFileExtensionFromUrl(strMediaPath_old).equalsIgnoreCase("NEF")
					|| MimeTypeMap.getFileExtensionFromUrl(strMediaPath_old).equalsIgnoreCase("NRW") )
					&&
				( (SettingsManager.getInstance().getImageSizeTemplate() != 2
						&& !isRealJPEG )
						||
					( SettingsManager.getInstance().getOriginallySpecificSize()	!= -1
						&&
						SettingsManager.getInstance().getImageSizeTemplate()	==	2		)
				 )
			  ) {
				File cacheFile = new File(cachePath);
				// 拡張子をRAWのものに変更する
				int posOfDot = cachePath.lastIndexOf(".");
				String rawCachePath = cachePath;
				if (posOfDot != -1) {
					String pathWithoutExtension = cachePath.substring(0, posOfDot);
					rawCachePath = String.format("%s.NEF", pathWithoutExtension);
					File renamedFile = new File(rawCachePath);
					cacheFile.renameTo(renamedFile);
				}

				transferedState = CopyBitmap(rawCachePath, path, isRealJPEG, strMediaPath_old);
			}else{
				transferedState = CopyBitmap( cachePath, path, isRealJPEG, strMediaPath_old);
			}

			// Unlike the capture path, the last displayed folder is left unchanged here.
			copyResult.transferedState = transferedState;

			return copyResult;
		}


		/* =========================================================================================
		 * コピー元ファイルとコピー先フォルダからコピー先のパスを作成
		 * @param path				ファイルのパス
		 * @param strMediaPath      コピー元のファイルパス
		 * @param isRealJPEG        正規のJPEGファイルか否か
		 * @return コピー先のパス
		 =========================================================================================*/
		private String makeCopyDestPath(String path, String strMediaPath, boolean isRealJPEG)
		{
			// Returns "<path>/<name>" for the file name strMediaPath, changing a NEF, NRW or MPO
			// extension to JPG when a JPEG is to be written, then adds a number suffix if that
			// file already exists; a null name gives null.
			String destPath = "";

			if (strMediaPath == null)
				return null;

			// 対象ファイルがNEF/NRW/MPOでありかつJPEGファイルを作る場合、
			// ファイル名の拡張子をJPGに変更する
			String mediaPathChanged = strMediaPath;
			// For a real JPEG the extension change always applies to these three types, e.g.
			// "DSC_0001.NEF" becomes "DSC_0001.JPG".
			if (isRealJPEG) {
				if(MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("NEF")
				   || MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("NRW")
				   || MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("MPO")) {
					int posOfDot = strMediaPath.lastIndexOf(".");

					if (posOfDot != -1) {
						mediaPathChanged = String.format("%s.JPG", strMediaPath.substring(0, posOfDot));
					}
				}
			}else {
				if(MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("NEF")
				   	|| MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("NRW")
				   	|| MimeTypeMap.getFileExtensionFromUrl(strMediaPath).equalsIgnoreCase("MPO")) {
					// Otherwise it applies when the size template is not 2 or a specific size is
					// set; with template 2 and specific size -1 the original extension is kept.
					if( ( SettingsManager.getInstance().getImageSizeTemplate() != 2
							|| SettingsManager.getInstance().getOriginallySpecificSize()	!=	-1)
							&& !isRealJPEG )
					{
						int posOfDot = strMediaPath.lastIndexOf(".");

						if (posOfDot != -1) {
							mediaPathChanged = String.format("%s.JPG", strMediaPath.substring(0, posOfDot));
						}
					}
				}
			}

			destPath = String.format("%s/%s", path, mediaPathChanged);
			// On a collision the name is split at dots and "_1", "_2" and onward up to "_9999" are
			// tried, e.g. "DSC_0001.JPG" becomes "DSC_0001_1.JPG".
			if (new File(destPath).exists()) {
				String[] words;
			    try {
			    	words = mediaPathChanged.split("\\.");
				} catch (Exception e) {
					return null;
				}

			    // A name without a dot cannot be suffixed and gives null, which callers report as
			    // FileFull.
			    if (words.length < 2) {
			    	return null;
			    }

				for (int i = 1; i <= 9999; i++) {
					destPath = String.format("%s/%s_%d.%s", path, words[0], i, words[1]);
					File file = new File(destPath);
					if (!file.exists()) {
						break;
					}
				}
			}

			return destPath;
		}

		/* =========================================================================================
		 * ファイルを移動する(移動できない場合はコピーする)
		 * @param srcPath       コピー元のファイルパス
		 * @param destPath      コピー先のファイルパス
		 * @return 処理結果	true：成功	false ：失敗
		 =========================================================================================*/
		private boolean isInFolder(String folder, String target)
		{
			// Resolves both paths canonically (dropping ".." and following links), then accepts
			// the target when it equals the folder or starts with the folder plus a separator, so
			// a sibling such as "Capture2" does not match "Capture"; an IOException means not
			// inside.
			try {
				String base = new File(folder).getCanonicalPath();
				String dest = new File(target).getCanonicalPath();
				return dest.equals(base) || dest.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		private boolean CopyFile(String srcPath, String destPath)
		{
		    // Tries a rename first, which moves the file and leaves no source behind; only if that
		    // fails does it copy bytes through channels, which keeps the source.
		    boolean ret = true;

			try {
				File srcFile = new File(srcPath);
				File dstFile = new File(destPath);

				// リネームを試す (同じデバイス内で移動含む)
				if (!srcFile.renameTo(dstFile)) {
					// リネームに失敗した場合は、ファイルコピーを試みる。
					try (FileInputStream src = new FileInputStream(srcPath);
						FileOutputStream dst = new FileOutputStream(destPath)) {
						FileChannel srcChannel = src.getChannel();
						FileChannel dstChannel = dst.getChannel();
						// transferTo copies the source from offset 0 through its current size into
						// the destination file.
						srcChannel.transferTo(0, srcChannel.size(), dstChannel);
						src.close();
						dst.close();
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
			} catch (SecurityException ex) {
				ex.printStackTrace();
				ret = false;
			}

			// Only a successful move or copy registers the destination with the content resolver.
			if (ret)
				// ファイルオブジェクトのメタデータ変更を反映
				FileDetailUtil.insertContentResolver(generalContext, destPath);

			return ret;
		}


		/* =========================================================================================
		 * jpegファイルのリサイズからコピーを行う
		 * @param mediaPath        コピー元のファイルパス
		 * @param CopyPath         コピー先のファイルパス
		 * @param isRealJPEG       正規のJPEGファイルか否か
		 * @param originPath       転送元のファイルパス
		 * @return                 転送状態
		 =========================================================================================*/
		@SuppressWarnings("deprecation")
		private int CopyBitmap(String mediaPath, String CopyPath, boolean isRealJPEG, String originPath) {
			// Makes the final file at CopyPath from the cache file at mediaPath, resizing
			// JPEG-type output when the settings ask for it and otherwise moving the file
			// unchanged; failures fall back to copying the original size or return
			// DeviceStorageFull.
			int transferedState = TransferedState_Success;
			try {
				// The original extension comes from the camera-side name after its last dot, in
				// its own case; with no dot, the destination's extension is used instead.
				int posOfDot = originPath.lastIndexOf(".");
				String extOrigin = "";
				if( posOfDot != -1 ){
					extOrigin = originPath.substring(posOfDot+1);
				}else{
					extOrigin = FolderManager.getExtensionFromPath(CopyPath).toUpperCase();
				}

				String ext = FolderManager.getExtensionFromPath(CopyPath).toUpperCase();

				// Resizing happens only for JPG, JPEG or MPO destinations, and only when (size
				// template is not 2 and the file is not a real JPEG) or a specific size is set.
				if ((ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("JPEG") || ext.equalsIgnoreCase("MPO")) && ((SettingsManager.getInstance().getImageSizeTemplate() != 2 && !isRealJPEG) || SettingsManager.getInstance().getOriginallySpecificSize() != -1)) {
					Bitmap bmp = null;

					// Specific size or template 1 decodes toward 640 pixels; otherwise 0 decodes
					// toward 1920. The 1 test comes first, so specific size 1 wins over template
					// 0. With neither value, bmp stays null and the original is copied as a failed
					// resize.
					int maxWidthForCopy = 1;
					if( SettingsManager.getInstance().getOriginallySpecificSize()	== 1
							||
						SettingsManager.getInstance().getImageSizeTemplate() == 1) {
						maxWidthForCopy = 640;
						bmp = BitmapUtil.ReadInSampleSizeBitmap(mediaPath, maxWidthForCopy, maxWidthForCopy, true);
					}else if( SettingsManager.getInstance().getOriginallySpecificSize()	== 0
							||
						SettingsManager.getInstance().getImageSizeTemplate() == 0) {
						maxWidthForCopy = 1920;
						bmp = BitmapUtil.ReadInSampleSizeBitmap(mediaPath, maxWidthForCopy, maxWidthForCopy, true);
					}

					// A failed decode copies the original at full size under its original
					// extension and reports ResizeFaild_CopyOriginalSize.
					if (bmp == null) {
						return CopyOriginalFile(mediaPath, modifyPathToOriginallyExtention(CopyPath, extOrigin, ext), true);
					}

					if( SettingsManager.getInstance().getOriginallySpecificSize()	== 1
						||
						SettingsManager.getInstance().getImageSizeTemplate() == 1)
					{
						// Only images larger than 640x480, or any MPO source, are resized: square
						// images to 480x480, others to 640x480. Example: a 600x400 JPEG is copied
						// unchanged and reports Success.
						if (bmp.getWidth() > 640 || bmp.getHeight() > 480 || extOrigin.equalsIgnoreCase("MPO")) {
							if (bmp.getWidth() == bmp.getHeight()) {
								bmp = BitmapUtil.ResizeBitmap(bmp, 480, 480, extOrigin);
							} else {
								bmp = BitmapUtil.ResizeBitmap(bmp, 640, 480, extOrigin);
							}
						} else {
							return CopyOriginalFile(mediaPath, modifyPathToOriginallyExtention(CopyPath, extOrigin, ext), false);
						}
					}else if( SettingsManager.getInstance().getOriginallySpecificSize()	== 0
							||
							SettingsManager.getInstance().getImageSizeTemplate() == 0)
					{
						// Same rule with a 1920x1080 bound: square images go to 1080x1080, others
						// to 1920x1080.
						if (bmp.getWidth() > 1920 || bmp.getHeight() > 1080 || extOrigin.equalsIgnoreCase("MPO")) {
							if (bmp.getWidth() == bmp.getHeight()) {
								bmp = BitmapUtil.ResizeBitmap(bmp, 1080, 1080, extOrigin);
							} else {
								bmp = BitmapUtil.ResizeBitmap(bmp, 1920, 1080, extOrigin);
							}
						} else {
							return CopyOriginalFile(mediaPath, modifyPathToOriginallyExtention(CopyPath, extOrigin, ext), false);
						}

					}

					// A null result from ResizeBitmap falls back to the full-size copy with the
					// resize-failed state.
					if (bmp == null){
						return CopyOriginalFile(mediaPath, modifyPathToOriginallyExtention(CopyPath, extOrigin, ext), true);
					}

					// The final size is read before recycle(), since the bitmap cannot be used
					// afterwards; these values become the EXIF width and length.
					int finalWidth = bmp.getWidth();
					int finalHeight = bmp.getHeight();
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The bitmap is compressed to JPEG at quality 100 in memory, then released
						// before writing, so its pixel memory can be reclaimed first.
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

						bmp.recycle();
						System.gc();

						// Any failure while compressing or writing falls back to copying the
						// original file with the resize-failed state.
						try (FileOutputStream fos = new FileOutputStream(CopyPath)) {
							fos.write(out.toByteArray());
						}
					} catch (Exception ex) {
						return CopyOriginalFile(mediaPath, modifyPathToOriginallyExtention(CopyPath, extOrigin, ext), true);
					}

					// The EXIF tags are written after the JPEG exists, because ExifInterface opens
					// the file at CopyPath.
					ExifInterface copyExif = new ExifInterface(CopyPath);
					ExifInterface originalExif;
					// A NEF or NRW source takes its tags from the raw cache file when no specific
					// size is set or the template is not 0; otherwise the tags come from mediaPath
					// through ExifInterface.
					if ((extOrigin.equalsIgnoreCase("NEF") || extOrigin.equalsIgnoreCase("NRW"))
							&&
							( SettingsManager.getInstance().getOriginallySpecificSize()	== -1
							||
							 SettingsManager.getInstance().getImageSizeTemplate() != 0
							)
						) {
						setExifFromRaw(mediaPath, copyExif);
					}else{
						// Only the listed tags are copied, each one only if the source has it;
						// width and length are set to the size actually written.
						originalExif = new ExifInterface(mediaPath);
						setExif(originalExif, copyExif, ExifInterface.TAG_DATETIME);
						setExif(originalExif, copyExif, ExifInterface.TAG_FLASH);
						setExif(originalExif, copyExif, ExifInterface.TAG_FOCAL_LENGTH);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_DATESTAMP);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_LATITUDE);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_LATITUDE_REF);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_LONGITUDE);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_LONGITUDE_REF);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
						setExif(originalExif, copyExif, ExifInterface.TAG_GPS_TIMESTAMP);
						setExifString(copyExif, ExifInterface.TAG_IMAGE_LENGTH,String.valueOf(finalHeight));
						setExifString(copyExif, ExifInterface.TAG_IMAGE_WIDTH ,String.valueOf(finalWidth));
						setExif(originalExif, copyExif, ExifInterface.TAG_MAKE);
						setExif(originalExif, copyExif, ExifInterface.TAG_MODEL);
						setExif(originalExif, copyExif, ExifInterface.TAG_ORIENTATION);
					}

					// saveAttributes rewrites the file at CopyPath with the new tags; an
					// IOException here is caught below as DeviceStorageFull.
					copyExif.saveAttributes();

					// 登録したファイルを見える状態に
					FileDetailUtil.insertContentResolver(generalContext, CopyPath);
				} else {
					// Unresized files are moved or copied as they are; a failed move or copy is
					// reported as DeviceStorageFull.
					if (!CopyFile(mediaPath, CopyPath)) {
						return TransferedState_DeviceStorageFull;
					}
				}
			} catch (IOException ex) {
				// Any IOException in either branch, including EXIF reads and writes, ends the copy
				// with DeviceStorageFull and skips the GPS step.
				ex.printStackTrace();
				return TransferedState_DeviceStorageFull;
			}

			// 位置情報をExif情報に付加
			GpsManager.getInstance(generalContext).writeLocationForExif(CopyPath);

			return transferedState;
		}

		private void setExifFromRaw(String rawFile, ExifInterface copyExif)
		{
			// Reads tags from the raw file through ExifAnalyzer and writes date, flash, size,
			// make, model and orientation into the new JPEG's EXIF.
			ExifAnalyzer	analyzer = new ExifAnalyzer(rawFile);
			analyzer.analyze();
			String captureDate;

			// Expects at least 19 characters with fields at fixed offsets, for example "2000:01:02
			// 03:04:05" is written in the same EXIF form. A shorter string throws.
			if((captureDate = analyzer.getCaptureDate()) != null){
				setExifString(copyExif, ExifInterface.TAG_DATETIME, String.format("%s:%s:%s %s:%s:%s",
						captureDate.substring(0, 4),
						captureDate.substring(5, 7),
						captureDate.substring(8, 10),
						captureDate.substring(11, 13),
						captureDate.substring(14, 16),
						captureDate.substring(17, 19)));
			}
			// Flash, size and orientation are always written, as the string form of the analyzer's
			// values.
			setExifString(copyExif, ExifInterface.TAG_FLASH,String.valueOf(analyzer.getFLASH()));
			setExifString(copyExif, ExifInterface.TAG_IMAGE_LENGTH,String.valueOf(analyzer.getImageHiehgt()));
			setExifString(copyExif, ExifInterface.TAG_IMAGE_WIDTH ,String.valueOf(analyzer.getImageWidth() ));

			String copyStrMake = null;
			String copyStrModel = null;
			// Make and model are written without their final character, so a non-empty value is
			// expected; a null value is skipped.
			if((copyStrMake = analyzer.getMake()) != null)
				setExifString(copyExif, ExifInterface.TAG_MAKE , copyStrMake.substring(0, copyStrMake.length()-1));

			if((copyStrModel = analyzer.getModel()) != null)
				setExifString(copyExif, ExifInterface.TAG_MODEL, copyStrModel.substring(0, copyStrModel.length()-1));

			setExifString(copyExif, ExifInterface.TAG_ORIENTATION, String.valueOf(analyzer.getOrientation()));
		}
		
		// NEF→JPGに変換したファイル名を元通りの拡張子へ変換する
		public String modifyPathToOriginallyExtention( String destPath, String extOrigin, String ext )
		{
			// If the written extension differs from the original one (ignoring case), the last
			// extension in destPath is replaced, e.g. "DSC_0001.JPG" with original "NEF" becomes
			// "DSC_0001.NEF"; otherwise the path is returned unchanged.
			if( !ext.equalsIgnoreCase(extOrigin) ){
				int posOfDot = destPath.lastIndexOf(".");
				if( posOfDot != -1 ){
					destPath = String.format("%s.%s", destPath.substring(0, posOfDot), extOrigin);
				}
			}

			return destPath;
		}

		/* =========================================================================================
		 * ファイルを元のサイズのままコピー
		 * @param srcPath  コピー元のPath
		 * @param destPath コピー先のPath
		 * @param isNefToJpgResizeFaild リサイズに失敗したか否か
		 * @return 転送状態
		 =========================================================================================*/
		private int CopyOriginalFile(String srcPath, String destPath, boolean isNefToJpgResizeFaild) {
			// Copies the source at full size to destPath, choosing "_1" up to "_9999" before the
			// extension if the name is taken, e.g. "DSC_0001.NEF" becomes "DSC_0001_1.NEF"; a path
			// that cannot be split at a dot gives DeviceStorageFull.
			if (new File(destPath).exists()) {
				String[] words;
			    try {
			    	words = destPath.split("\\.");
				} catch (Exception e) {
					return TransferedState_DeviceStorageFull;
				}

			    if (words.length < 2) {
			    	return TransferedState_DeviceStorageFull;
			    }

				for (int i = 1; i <= 9999; i++) {
					String path = String.format("%s_%d.%s", words[0], i, words[1]);
					File file = new File(path);
					if (!file.exists()) {
						destPath = path;
						break;
					}
				}
			}

			File srcFile = new File(srcPath);
			int posOfDot = srcPath.lastIndexOf(".");
			if( posOfDot != -1 ){
				// The source is first renamed to a .dat name, e.g. "transfer.NEF" back to
				// "transfer.dat", and the copy reads from that name.
				srcPath = String.format("%s.dat", srcPath.substring(0, posOfDot));
				File renameDatFile = new File(srcPath);
				srcFile.renameTo(renameDatFile);
			}

			// A failed move or copy reports DeviceStorageFull; otherwise the location is added to
			// the new file's EXIF.
			if (!CopyFile(srcPath, destPath)) {
				return TransferedState_DeviceStorageFull;
			}

			// 位置情報をExif情報に付加
			GpsManager.getInstance(generalContext).writeLocationForExif(destPath);

			// The flag only selects the result code: true marks a full-size copy made because
			// resizing failed.
			if( isNefToJpgResizeFaild ){
				return TransferedState_ResizeFaild_CopyOriginalSize;
			}else{
				return TransferedState_Success;
			}
		}




		/* =========================================================================================
		 * Exifのタグ値を設定する
		 * @param targetTag  exiftag
		 * @param copyExif   コピーするExifInterface
		 * @param originExif コピーの元になるExifInterface
		 =========================================================================================*/
		private void setExif(ExifInterface originExif,  ExifInterface copyExif, String targetTag) {

			// Copies one tag from origin to copy only when the origin has a value; a null argument
			// makes it a no-op.
			if ((originExif == null) || (copyExif == null) || (targetTag == null)) return;

			String strGetExif;

			if ((strGetExif = originExif.getAttribute(targetTag)) != null) copyExif.setAttribute(targetTag, strGetExif);
		}


		/* =========================================================================================
		 * Exifのタグ値を設定する
		 * @param targetTag  exiftag
		 * @param targetStr  tagに設定するstring
		 * @param copyExif   コピーするExifInterface
		 =========================================================================================*/
		private void setExifString(ExifInterface copyExif, String targetTag, String targetStr) {

			// Writes the tag only when every argument is non-null, so a missing analyzer value
			// leaves the tag as it was.
			if((copyExif == null) || (targetTag == null) || (targetStr == null)) return;

			copyExif.setAttribute(targetTag, targetStr);
		}


		/* =========================================================================================
		 * フォルダの最後に表示したものを記録します。
		 * @param folder
		 =========================================================================================*/
		public void setLastDisplayedFolder(String folder) {
			// Besides storing the folder, asks SettingsManager to save, so every capture copy
			// triggers a settings save.
			LastDisplayedFolder = folder;
			SettingsManager.getInstance().save();
		}


		/* =========================================================================================
		 * フォルダの最後に表示したものを取得します。
		 =========================================================================================*/
		public String getLastDisplayedFolder() {
			// Returns "" until the first capture copy sets it.
			return LastDisplayedFolder;
		}
	}

}
