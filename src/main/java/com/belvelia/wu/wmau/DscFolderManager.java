/*
 * Keeps one shared instance that lays out the app's folders on external storage, numbers the dated
 * folders that captures and transfers are saved into, and moves each transferred cache file into
 * place, resizing JPEGs and carrying Exif tags over when the settings ask for it. Initialize must
 * run first: it stores the Context, creates the folders and builds SaveFolderManager, whose
 * counters, date string and copy methods the transfer flow uses. The instance also holds
 * camera-side state: the handle-based folder list, the thumbnail folder list indexed by the
 * current folder number, and the selected storage slot, whose changes advance the transfer folder
 * counter.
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
 * 共通フォルダ管理クラス.
 */
public class DscFolderManager
{
	// ファイル種別.
 	public static final int FileFormat_MPO 		= 0;
	/**
	 * Each value is compared with the top five bits of an object handle as returned by getFormat;
	 * for example a handle whose top byte is 0x28 gives 5, a JPEG.
	 */
	public static final int FileFormat_RAW 		= 1;
	public static final int FileFormat_Dir 		= 2;
	public static final int FileFormat_Drop 	= 3;
	public static final int FileFormat_Wav 		= 4;
	public static final int FileFormat_Jpeg 	= 5;
	public static final int FileFormat_Tiff 	= 6;
	public static final int FileFormat_Script 	= 7;
	public static final int FileFormat_Dust 	= 8;
	public static final int FileFormat_Avi 		= 9;
	public static final int FileFormat_Undefined 		= 10;
	public static final int FileFormat_Mov 		= 11;

	/**
	 * FolderMode holds one of these; StorageFullCheck uses the transfer counter and D-prefixed
	 * folders only for MODE_DSCTRANSFER, and the capture counter for every other mode.
	 */
	public static final int MODE_PLAY = 0;						// 再生.
	public static final int MODE_SHARE = MODE_PLAY + 1;			// 画像選択(共有).
	public static final int MODE_TRANSFER = MODE_PLAY + 2;		// 取り込み.
	public static final int MODE_DSCTRANSFER = MODE_PLAY + 3;	// Camera本体の画像取り込み.

	// サブフォルダ.
	public static final String ComparePath_Nikon_WU = "Nikon_WU";
	/**
	 * These are relative to the external storage root and match the Capture and Card folders that
	 * InitializeFolderString builds; the UnderPath forms add a trailing slash.
	 */
	public static final String ComparePath_Capture = ComparePath_Nikon_WU + "/Capture";
	public static final String ComparePath_Card = ComparePath_Nikon_WU + "/Card";
	public static final String UnderPath_Card = ComparePath_Card + "/";
	public static final String UnderPath_Capture = ComparePath_Capture + "/";

	// フォルダ名称.
	private static String Folder_Sdcard;			// 外部ストレージのパス.
	private static String Folder_NCC;				// アプリ関連のファイルが置かれるフォルダ.
	private static String Folder_CacheTransfer;		// 取り込み用キャッシュフォルダ.
	private static String Folder_CacheThumbnail;	// サムネイル表示用ファイルを置くフォルダ.
	private static String Folder_CacheImage;		// ローカルビューワー用キャッシュフォルダ.
	private static String Folder_DCIM;				// 取り込み保存先フォルダ.
	private static String Folder_Capture;			// キャプチャ保存先フォルダ.

	/**
	 * Set once InitializeFolderString has filled the static folder paths, so later calls, such as
	 * the one in SearchLatestFolderNumber, keep the paths computed the first time.
	 */
	private static boolean isInitializeFolderString = false;
	/**
	 * Starts true and is cleared by Initialize when any folder cannot be created; nothing here
	 * sets it back to true.
	 */
	private static boolean isFolderCreateSuccess = true;

	private static final long Memory_GB = 1024 * 1024 * 1024;
	private static final long Memory_MB = 1024 * 1024;
	private static final long Memory_KB = 1024;
	/**
	 * Free space must exceed this 100 MB margin (104,857,600 bytes) for isExistAvailableMemory to
	 * report room.
	 */
	private static final long ExistAvailableMemory = Memory_MB * 100;

	// シングルトンインスタンス.
	private static final DscFolderManager dscFolderManager = new DscFolderManager();
	/**
	 * Stays null until Initialize; date formatting, media store registration and GpsManager all
	 * read it, so Initialize must run before any date string is built or any file is copied.
	 */
	private Context generalContext = null;
	// 初期化済みか否か.
	private boolean isInitialized = false;

	/**
	 * Caches the digit-only date string; GetDateString fills it on first use and then reuses it,
	 * and emptying it makes the next GetDateString call rebuild it.
	 */
	public StringBuffer dateStringBuffer = new StringBuffer(64);
	/**
	 * The date is formatted in this locale; it is captured from the default when the class loads
	 * and can be replaced through setSystemLocale.
	 */
	public Locale systemLocale = Locale.getDefault();
	// 現在のフォルダモード(取り込み、再生など).
	private int FolderMode;
	// 取り込み用フォルダ情報配列.
	private ArrayList<TransferInfo> TransferFolders;
	// 表示中のフォルダリストのListItem.
	private ListItem CurrentTransferFolderListItem = null;
	// 表示中のフォルダが変化したか否か.
	private boolean isChangedTransferFolder = false;
	// 取り込み中のフォルダ情報.
	private int arrayNum;
	/**
	 * Replaced wholesale by setTransferThumbnails; the constructor starts it as an empty list.
	 */
	private ArrayList<TransferInfo> TransferThumbnails;

	// 前に設定したストレージID.
	int previousStorageID;
	// metadata用扱う構造体.
	private HashMap<String, Integer> ThumbnailInfos;
	// サムネイル表示用画像を保持している配列.
	private ArrayList<ThumbnailInfo> fileHandleArray;

	/**
	 * Null until Initialize runs; setCurrentSlotIndex and previousStorageID read its transfer
	 * counter directly, so they also depend on Initialize having run.
	 */
	public SaveFolderManager SaveFolder;

	//thumbnail cache save_path
	public String thumbnailSavePath = "";

	//thumbnail save_path
	private String name;
	/**
	 * Holds the destination of the last createCachePath call, shared by every caller; getCachePath
	 * returns it.
	 */
	public String path;

	/**
	 * 再生中フォルダのファイル情報における構造体.
	 */
	public static class TransferInfo
	{
		/**
		 * A handle packs format, directory number and file number into bit fields that getFormat,
		 * getDirNum and getFileNum extract.
		 */
		int ObjectHandle;	// オブジェクトハンドル値.
		String FileName;	// ファイル名.
		/**
		 * Zero marks a top-level entry, where getTransferFolderPath stops recursing.
		 */
		int ParentHandle;	// 親オブジェクトのハンドル値.
	}

	/**
	 * 保存フォルダ管理.
	 */
	public class SaveFolderManager {
		//Capture用のフォルダを識別.
		private static final int TransferMode_Capture = 0;
		//Transfer用のフォルダを識別
		private static final int TransferMode_Transfer = 1;

		/**
		 * Filled by DscCopyCacheTransfer: transferedState takes one of the TransferedState codes,
		 * while folder and path stay null when the folder name lookup fails.
		 */
		public class DscCopyResult {
			public int transferedState;
			public String folder;
			public String path;
		}

		/**
		 * Next sequence number for capture and transfer folders of the current date; the
		 * constructor seeds each with the highest existing number plus one, and StorageFullCheck,
		 * setCurrentSlotIndex and previousStorageID adjust them.
		 */
		private int capture_count;
		private int transfer_count;
		private int TransferMode;
		public String dateString;
		/**
		 * The codes follow declaration order: Success 0, FolderFull 1, FileFull 2,
		 * DeviceStorageFull 3, ResizeFaild_CopyOriginalSize 4.
		 */
		public final int TransferedState_Success;
		public final int TransferedState_FolderFull;
		public final int TransferedState_FileFull;
		public final int TransferedState_DeviceStorageFull;
		public final int TransferedState_ResizeFaild_CopyOriginalSize;

		// 最後に表示していたフォルダ名.
		private String LastDisplayedFolder;

		/**
		 * コンストラクタ.
		 */
		public SaveFolderManager() {
			// Scans today's folders so numbering continues after existing ones: if C<date>_003 is
			// the highest, the next capture folder is 004. The scan needs the date string, which
			// needs generalContext, so Initialize sets the Context before constructing this.
			capture_count = SearchLatestFolderNumber(TransferMode_Capture) + 1;
			transfer_count = SearchLatestFolderNumber(TransferMode_Transfer) + 1;
			TransferMode = TransferMode_Capture;
			dateString = "";
			TransferedState_Success = 0;
			TransferedState_FolderFull = TransferedState_Success + 1;
			TransferedState_FileFull = TransferedState_FolderFull + 1;
			TransferedState_DeviceStorageFull = TransferedState_FileFull + 1;
			TransferedState_ResizeFaild_CopyOriginalSize = TransferedState_DeviceStorageFull + 1;
			LastDisplayedFolder = "";
		}

		/**
		 * 日付文字列初期化.
		 */
		private void InitializeDateString() {
			// The process default locale is switched to systemLocale only for the formatting and
			// restored right after it; the comparison is by reference, so an equal but distinct
			// Locale object still takes the switch path.
			Locale old = Locale.getDefault();
			Context context = generalContext;

			if(old != systemLocale) {
				Locale.setDefault(systemLocale);
				Resources resources =  generalContext.getResources();
				Configuration config = new Configuration(resources.getConfiguration());
				// From API 17 a separate Context carrying the locale is created and shared
				// resources are left alone; older releases update the app's Resources
				// configuration in place.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// Android 4.2.2 対応.
					config.setLocale(systemLocale);
					context = generalContext.createConfigurationContext(config);
				}
				else {
					config.locale = systemLocale;
					resources.updateConfiguration(config, null);
				}
			}
			//-----------------------------------------------------------------
			String date = DateFormat.getDateFormat(context).format(new Date());
			Locale.setDefault(old);

			// Splits on slash, dot, dash and space and drops them; single-digit fields get a
			// leading zero, so tokens 5 and 12 become 05 and 12 and are appended as 0512.
			StringTokenizer tokenizer = new StringTokenizer(date, "/.- ", false);
			StringBuffer tmp = new StringBuffer();
			while (true) {
				String token = "";

				try {
					// nextToken throws once the tokens run out, which is the only way out of this
					// loop.
					token = tokenizer.nextToken();
				}
				catch (Exception e) {
					break;
				}

				if (token.length() == 1) {
					token = "0".concat(token);
				}
				tmp.append(token);
			}

			// The buffer is refilled in place, so any existing reference to dateStringBuffer sees
			// the new value.
			dateStringBuffer.delete(0, dateStringBuffer.length());
			dateStringBuffer.append(tmp);
		}

		/**
		 * 日付文字列取得.
		 *
		 * @return
		 */
		public String GetDateString() {
			// The string is built only when the buffer is empty; after that every call returns the
			// same cached value until the buffer is emptied.
			if (dateStringBuffer.length() == 0) {
				InitializeDateString();
			}
			dateString = dateStringBuffer.toString();
			return dateString;
		}

		/**
		 * 保存フォルダ取得.
		 *
		 * @param TransferMode
		 * @return
		 */
		public String GetFolder(int TransferMode) {
			String date;
			String sequence;
			String folder = null;

			// Names are a prefix letter, the date digits, an underscore and a three-digit counter:
			// capture_count 7 gives C<date>_007 under the capture folder, while counters above 999
			// print with more digits. A counter of zero is raised to 1 first.
			if (TransferMode == TransferMode_Capture) {
				date = GetDateString();
				if (capture_count == 0) {
					capture_count = 1;
				}
				sequence = String.format("C%s_%03d", date, capture_count);
				folder = String.format("%s/%s", GetCaptureFolder(), sequence);
			}
			else {
				date = GetDateString();
				if (transfer_count == 0) {
					transfer_count = 1;
				}
				sequence = String.format("D%s_%03d", date, transfer_count);
				folder = String.format("%s/%s", GetTransferFolder(), sequence);
			}
			return folder;
		}

		/**
		 * 最新のフォルダ番号取得.
		 *
		 * @param TransferMode
		 * @return
		 */
		public int SearchLatestFolderNumber(int TransferMode) {
			// Makes sure the static folder paths are set before they are read.
			InitializeFolderString();

			String path;
			if (TransferMode == TransferMode_Capture) {
				path = GetCaptureFolder();
			}
			else {
				path = GetTransferFolder();
			}

			if (path == null) {
				return 0;
			}

			// listFiles returns null when the folder is missing or unreadable, which is counted as
			// no existing folders.
			File[] files = new File(path).listFiles();

			if (files == null) {
				return 0;
			}

			int number_max = 0;
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory() == false) {
					continue;
				}

				try {
					String filename = files[i].getName();
					// The delimiters are the characters C, D and underscore, so for D<date>_012
					// the first token is the date digits; only folders of the current date string
					// count, and GetFolderNumber then reads 12.
					StringTokenizer st2 = new StringTokenizer(filename, "CD_", false);
					if (st2.nextToken().equals(GetDateString())) {
						int number = GetFolderNumber(filename);

						if (number != -1) {
							if (number > number_max) {
								number_max = number;
							}
						}
					}
				} catch (Exception e) {
					// A name made only of delimiter characters makes nextToken throw; that entry
					// is skipped and the scan continues.
					e.printStackTrace();
				}
			}

			// Returns 0 when nothing matches, so the caller's +1 starts numbering at 1.
			return number_max;
		}

		/**
		 * フォルダ番号取得.
		 *
		 * @param str
		 * @return
		 */
		public int GetFolderNumber(String str) {
			// Parses the second underscore-separated field, so C<date>_042 gives 42; a name with
			// no second field, or a non-numeric one, falls to the catch and yields -1.
			if (str == null) {
				return -1;
			}
			try {
				StringTokenizer st2 = new StringTokenizer(str, "_", false);
				st2.nextToken();

				String number = st2.nextToken();
				return Integer.parseInt(number);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		/**
		 * ファイル数取得.
		 *
		 * @param path
		 * @param depth
		 * @return
		 */
		public int GetFileCount(String path, int depth) {
			// depth counts levels including path itself: 1 counts the direct entries of path,
			// files and folders alike, and 2 counts direct files plus the direct entries of each
			// subfolder. A folder with two files and one subfolder of five entries gives 3 at
			// depth 1 and 7 at depth 2; depth 0 or less returns 0.
			int count = 0;
			depth--;

			if (depth < 0) {
				return count;
			}

			if (depth == 0) {
				File[] files = new File(path).listFiles();

				if (files == null) {
					return 0;
				}
				count += files.length;
			}
			else if (depth > 0) {
				File[] files = new File(path).listFiles();

				if (files == null) {
					return 0;
				}

				for (int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {
						count += GetFileCount(files[i].getAbsolutePath(), depth);
					}
					else {
						count++;
					}
				}
			}

			return count;
		}

		/**
		 * ストレージフルチェック.
		 *
		 * @param numberToCopy 他のアプリからコピーの時に挿入するファイル数. 通常 = 0.
		 * @return
		 */
		public int StorageFullCheck(int numberToCopy) {
			// The folder follows the folder mode; transfers use nest 2 because
			// DscCopyCacheTransfer saves into a named subfolder inside the D folder.
			String date = GetDateString();
			String folder;
			int nest;

			if (getFolderMode() == MODE_DSCTRANSFER) {
				folder = GetFolder(TransferMode_Transfer);
				nest = 2;
			}
			else {
				folder = GetFolder(TransferMode_Capture);
				nest = 1;
			}

			// 空き容量が残っているか
			if (isExistAvailableMemory() == false) {
				// ストレージフル
				return TransferedState_DeviceStorageFull;
			}

			// Space is checked before the file count and before any counter change, so a full
			// device returns without touching the counters. The limit covers existing files plus
			// numberToCopy: 9,990 existing and 10 incoming make 10,000, over 9,999, so the result
			// is FileFull.
			if (numberToCopy + GetFileCount(folder, nest) > 9999) {
				return TransferedState_FileFull;
			}

			// フォルダ名追加(重複しないようにチェック)
			if (getFolderMode() == MODE_DSCTRANSFER) {
				// Once the counter passes 999 it is pulled back: scanning down from 999, it takes
				// each missing number until an existing folder is met. If 500 exists and 501 to
				// 999 do not, the counter becomes 501; if none exist it ends at 1. If 999 itself
				// exists the result is FolderFull and the counter is unchanged.
				if (transfer_count > 999) {
					for (int i=999; i>0; i--) {
						String sequence = String.format("D%s_%03d", date, i);
						folder = String.format("%s/%s", GetTransferFolder(), sequence);

						File file = new File(folder);

						// 999 のフォルダが存在する場合はフォルダフル
						if (file.exists()) {
							if (i == 999) {
								//フォルダが作成できない
								return TransferedState_FolderFull;
							}
							break;
						}
						transfer_count = i;
					}
				}
			}
			else {
				// Same pull-back as for transfers, using the C prefix, the capture folder and the
				// capture counter.
				if (capture_count > 999) {
					for (int i=999; i>0; i--) {
						String sequence = String.format("C%s_%03d", date, i);
						folder = String.format("%s/%s", GetCaptureFolder(), sequence);

						File file = new File(folder);

						// 999 のフォルダが存在する場合はフォルダフル
						if (file.exists()) {
							if (i == 999) {
								//フォルダが作成できない
								return TransferedState_FolderFull;
							}
							break;
						}
						capture_count = i;
					}
				}
			}

			return TransferedState_Success;
		}

		/**
		 * Set destination file path.
		 *
		 * @param folder path
		 * @param srcPath original file name
		 * @param bOriginallySize is original file size
		 * @return saving file full path
		 */
		private String makeCopyDestPath(String folder, String srcPath, boolean bOriginallySize) {
			String destPath;

			// A null source name yields null, which DscCopyCacheTransfer reports as FileFull.
			if (srcPath == null) {
				return null;
			}

			// With original size, NEF, NRW and MPO names are always saved as .JPG; when resizing
			// they are renamed only if a size template or a specific size is chosen, so with both
			// settings at their original defaults the source extension is kept.
			if (bOriginallySize) {
				if (MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("NEF") ||
					MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("NRW") ||
					MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("MPO")) {
					int ext_index = srcPath.lastIndexOf(".");
					if (ext_index != -1) {
						srcPath = String.format("%s.JPG", srcPath.substring(0, ext_index));
					}
				}
			}
			else // リサイズ保存
			{
				if (MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("NEF") ||
					MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("NRW") ||
					MimeTypeMap.getFileExtensionFromUrl(srcPath).equalsIgnoreCase("MPO")) {
					if ((SettingsManager.getInstance().getImageSizeTemplate() != SettingsManager.image_size_original) ||
						SettingsManager.getInstance().getOriginallySpecificSize() != SettingsManager.image_size_Default) {
						if (!bOriginallySize) {
							int ext_index = srcPath.lastIndexOf(".");
							if (ext_index != -1) {
								srcPath = String.format("%s.JPG", srcPath.substring(0, ext_index));
							}
						}
					}
				}
			}

			// The destination is the folder plus the possibly renamed source name, so DSC_0001.NEF
			// becomes <folder>/DSC_0001.JPG.
			destPath = String.format("%s/%s", folder, srcPath);

			// 取り込み先で同じ名前のファイルが存在する場合は、 名前を変えて対応する.
			// ファイル名_n.拡張子 とする.
			if (new File(destPath).exists()) {
				String[] array;
				try {
					array = srcPath.split("\\.");
				}
				catch (Exception e) {
					return null;
				}

				// A name without a dot cannot be numbered, so null is returned and reported as
				// FileFull.
				if (array.length < 2) {
					return null;
				}

				for (int j = 1; j < 10000; j++) {
					destPath = String.format("%s/%s_%d.%s", folder, array[0], j, array[1]);
					if (new File(destPath).exists()) {
						continue;
					}
					return destPath;
				}
			}
			return destPath;
		}

		/**
		 * 取り込みキャッシュを保存フォルダへコピー.
		 *
		 * @param path original file name
		 * @param index 未使用
		 * @param bOriginallySize is original file size
		 * @return copy result
		 */
		public DscCopyResult DscCopyCacheTransfer(String path, int index, boolean bOriginallySize) {
			DscCopyResult result = new DscCopyResult();
			// The final destination is the transfer folder, the dated D folder, the camera folder
			// name and then the file, as in <Card>/D<date>_003/<folderName>/DSC_0001.JPG.
			String transferFolder = GetFolder(SaveFolderManager.TransferMode_Transfer);
			// The name comes from the current transfer folder number. getFolderName gives null for
			// the "not set" sentinel 9999 and for a cleared folder list.
			String folderName = getFolderName(getInstance().getCurrentTransferFolderNum());
			if (folderName == null) {
				result.transferedState = TransferedState_DeviceStorageFull;
				return result;
			}
			String destFolder = String.format("%s/%s", transferFolder, folderName);
			String destPath = makeCopyDestPath(destFolder, path, bOriginallySize);
			result.path = destPath;
			result.folder = destFolder;
			// A null destination, from a null source name or a clashing name without a dot, is
			// reported as FileFull before any folder is created.
			if (destPath == null) {
				result.transferedState = TransferedState_FileFull;
				return result;
			}

			// The folder is created only after the name is settled; the result is not checked
			// here, so a failure shows up when the copy fails.
			mkdir(destFolder);

			// Every transfer reads the same fixed cache file, so each call works on whatever was
			// last written to transfer.dat.
			String cachePath = DscFolderManager.getInstance().GetCacheTransferPath();

			// RAW の場合はキャッシュファイルの拡張子を NEF に変更.
			if ((MimeTypeMap.getFileExtensionFromUrl(path).equalsIgnoreCase("NEF")||
				 MimeTypeMap.getFileExtensionFromUrl(path).equalsIgnoreCase("NRW")) &&
				 ((SettingsManager.getInstance().getImageSizeTemplate() != SettingsManager.image_size_original && !bOriginallySize) ||
					(SettingsManager.getInstance().getOriginallySpecificSize() != SettingsManager.image_size_Default &&
					 SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_original))) {
				File cacheFile = new File(cachePath);
				int index_ext = cachePath.lastIndexOf(".");
				if(index_ext != -1) {
					cachePath = String.format("%s.NEF", cachePath.substring(0, index_ext));
					cacheFile.renameTo(new File(cachePath));
				}
			}

			//コピー
			result.transferedState = CopyBitmap(cachePath, destPath, bOriginallySize, path);

			return result;
		}

		/**
		 * コピー.
		 *
		 * @param path
		 * @param saveFileName
		 * @return
		 */
		private boolean CopyFile(String path, String saveFileName) {
			// リネームして移動
			File cacheFile = new File(path);
			File saveFile = new File(saveFileName);
			try {
				// Renaming moves the cache without copying bytes; it can fail, for example across
				// file systems, and then a channel copy is tried, which leaves the cache file in
				// place.
				boolean renameResult = cacheFile.renameTo(saveFile);
				if (!renameResult) {
					// リネームが失敗した場合はコピー.
					FileInputStream inputStream = null;
					FileOutputStream outStream = null;
					try {
						inputStream = new FileInputStream(path);
						outStream = new FileOutputStream(saveFileName);
						FileChannel inChannel = inputStream.getChannel();
						FileChannel outChannel = outStream.getChannel();
						// transferTo copies from position 0 for the whole file size in a single
						// call.
						inChannel.transferTo(0, inChannel.size(), outChannel);

						inputStream.close();
						outStream.close();
					}
					catch (IOException e) {
						e.printStackTrace();
						// Whichever streams were opened are closed before failure is reported;
						// errors while closing are ignored.
						try { if (inputStream != null) { inputStream.close(); } if (outStream != null) { outStream.close(); } } catch (IOException closeError) { }
						return false;
					}
				}
			}
			catch (SecurityException e) {
				// ストレージフル
				e.printStackTrace();
				// Callers treat every false result as device storage full.
				return false;
			}

			//メディアストアにファイルを登録
			FileDetailUtil.insertContentResolver(
					generalContext, saveFileName);
			return true;
		}

		/**
		 * Copy jpeg file.
		 *
		 * @param path jpeg cache file path
		 * @param saveFileName destination file path
		 * @param bOriginalSize is original file size
		 * @param srcPath original file name
		 * @return 転送結果
		 */
		private int CopyBitmap(String path, String saveFileName, boolean bOriginalSize, String srcPath) {
			Bitmap bmp = null;
			int transferedState = TransferedState_Success;

			try {
				// destExt comes from the destination, already .JPG for a renamed RAW or MPO file,
				// while origExt keeps the camera file's own extension; they differ when
				// makeCopyDestPath renamed the file, and every fallback uses origExt to restore
				// the original extension.
				String destExt = getExtensionFromPath(saveFileName).toUpperCase();
				String origExt;
				int index_ext = srcPath.lastIndexOf(".");
				if (index_ext != -1) {
					origExt = srcPath.substring(index_ext + 1);
				}
				else {
					origExt = destExt;
				}

				// JPEG / MPO はリサイズ指定時のみリサイズして保存
				if (destExt.equalsIgnoreCase("JPG") || destExt.equalsIgnoreCase("JPEG") || destExt.equalsIgnoreCase("MPO")) {
					// リサイズ
					if ((SettingsManager.getInstance().getImageSizeTemplate() != SettingsManager.image_size_original && !bOriginalSize) ||
						SettingsManager.getInstance().getOriginallySpecificSize() != SettingsManager.image_size_Default) {
						// Resizing is on when a template is chosen without the original-size flag,
						// or whenever a specific size is set. VGA is tested first, so if either
						// setting asks for VGA the decode is bounded by 640; otherwise FullHD
						// bounds it by 1920. With neither, bmp stays null and the original is
						// copied.
						if (SettingsManager.getInstance().getOriginallySpecificSize() == SettingsManager.image_size_VGA ||
							SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_VGA) {
							bmp = BitmapUtil.ReadInSampleSizeBitmap(path, 640, 640, false);
						}
						else if (SettingsManager.getInstance().getOriginallySpecificSize() == SettingsManager.image_size_FullHD ||
								 SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_FullHD) {
							bmp = BitmapUtil.ReadInSampleSizeBitmap(path, 1920, 1920, true);
						}

						// Covers both a failed decode and a size setting that is neither VGA nor
						// FullHD; the original is copied under its own extension with the
						// resize-failed state.
						if (bmp == null) {
							// Resize failed, copy original size
							saveFileName = modifyPathToOriginallyExtention(saveFileName, origExt, destExt);
							transferedState = CopyOriginalFile(path, saveFileName, true);

							return transferedState;
						}

						if (SettingsManager.getInstance().getOriginallySpecificSize() == SettingsManager.image_size_VGA ||
							SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_VGA) {
							// Only images larger than 640x480, or any MPO, are scaled: square ones
							// to 480x480, others to 640x480. A smaller non-MPO image is copied
							// unchanged and reported as Success, since it already fits.
							if (bmp.getWidth() > 640 || bmp.getHeight() > 480 || origExt.equalsIgnoreCase("MPO")) {
								if (bmp.getWidth() == bmp.getHeight()) {
									bmp = BitmapUtil.ResizeBitmap(bmp, 480, 480, origExt);
								}
								else {
									bmp = BitmapUtil.ResizeBitmap(bmp, 640, 480, origExt);
								}
							}
							else {
								saveFileName = modifyPathToOriginallyExtention(saveFileName, origExt, destExt);
								transferedState = CopyOriginalFile(path, saveFileName, false);
								return transferedState;
							}
						}
						else if (SettingsManager.getInstance().getOriginallySpecificSize() == SettingsManager.image_size_FullHD ||
								SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_FullHD) {
							// Same rule at FullHD: images larger than 1920x1080, or any MPO, are
							// scaled, squares to 1080x1080 and others to 1920x1080, while smaller
							// ones are copied unchanged.
							if (bmp.getWidth() > 1920 || bmp.getHeight() > 1080 || origExt.equalsIgnoreCase("MPO")) {
								if (bmp.getWidth() == bmp.getHeight()) {
									bmp = BitmapUtil.ResizeBitmap(bmp, 1080, 1080, origExt);
								}
								else {
									bmp = BitmapUtil.ResizeBitmap(bmp, 1920, 1080, origExt);
								}
							}
							else {
								saveFileName = modifyPathToOriginallyExtention(saveFileName, origExt, destExt);
								transferedState = CopyOriginalFile(path, saveFileName, false);
								return transferedState;
							}
						}

						// A null result from ResizeBitmap falls back the same way as a failed
						// decode.
						if (bmp == null) {
							// Resize failed, copy original size
							saveFileName = modifyPathToOriginallyExtention(saveFileName, origExt, destExt);
							transferedState = CopyOriginalFile(path, saveFileName, true);
							return transferedState;
						}

						//Image size acquisition
						int ImageSizeW  = bmp.getWidth();
						// The final dimensions are read before the bitmap is recycled and are
						// later written into the Exif width and length tags.
						int ImageSizeH = bmp.getHeight();


						// JPEG保存
						FileOutputStream fos = null;
						try {
							// The image is encoded to memory at JPEG quality 100 and the bitmap
							// recycled before the file is opened, so the pixel memory is released
							// before the write.
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							bmp.recycle();
							System.gc();

							// ファイル書き込み
							fos = new FileOutputStream(saveFileName);
							fos.write(out.toByteArray());
							fos.close();
						}
						catch (Exception e) {
							try { if (fos != null) { fos.close(); } } catch (IOException closeError) { }
							// If encoding or writing fails, the original is copied instead under
							// its own extension and reported as resize-failed.
							saveFileName = modifyPathToOriginallyExtention(saveFileName, origExt, destExt);
							// 保存できない時は元サイズでコピー
							transferedState = CopyOriginalFile(path, saveFileName, true);
							return transferedState;
						}

						////////////////////////////////////////////////////////////////
						ExifInterface newExif = new ExifInterface(saveFileName);

						// Tags are copied from the cache file for non-RAW sources, and also for
						// RAW when a specific size is set and the template is FullHD; other RAW
						// cases take values parsed by ExifAnalyzer. In the copy branch width and
						// length come from the resized bitmap.
						if ((!origExt.equalsIgnoreCase("NEF") && !origExt.equalsIgnoreCase("NRW")) ||
							(SettingsManager.getInstance().getOriginallySpecificSize() != SettingsManager.image_size_Default &&
							 SettingsManager.getInstance().getImageSizeTemplate() == SettingsManager.image_size_FullHD)) {
							//Read cache Exif
							ExifInterface oldExif = new ExifInterface(path);

							//Exif reflection
							setExif(oldExif, newExif, ExifInterface.TAG_DATETIME);
							setExif(oldExif, newExif, ExifInterface.TAG_FLASH);
							setExif(oldExif, newExif, ExifInterface.TAG_FOCAL_LENGTH);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_DATESTAMP);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_LATITUDE);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_LATITUDE_REF);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_LONGITUDE);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_LONGITUDE_REF);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
							setExif(oldExif, newExif, ExifInterface.TAG_GPS_TIMESTAMP);
							setExifString(newExif, ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(ImageSizeH));
							setExifString(newExif, ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(ImageSizeW));
							setExif(oldExif, newExif, ExifInterface.TAG_MAKE);
							setExif(oldExif, newExif, ExifInterface.TAG_MODEL);
							setExif(oldExif, newExif, ExifInterface.TAG_ORIENTATION);
						}
						else {
							// RAW の場合は解析結果から設定
							setExifFromRaw(path, newExif);
						}
						// An IOException while writing the tags reaches the outer catch and is
						// reported as DeviceStorageFull.
						newExif.saveAttributes();

						// メディアストアにファイルを登録
						FileDetailUtil.insertContentResolver(
								generalContext, saveFileName);
					}
					else if (!CopyFile(path, saveFileName)) {
						// ストレージフル
						transferedState = TransferedState_DeviceStorageFull;
						return transferedState;
					}
				}
				else if (!CopyFile(path, saveFileName)) {
					// ストレージフル
					transferedState = TransferedState_DeviceStorageFull;
					return transferedState;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				return TransferedState_DeviceStorageFull;
			}

			// 位置情報書き込み処理.
			GpsManager gpsmGr = GpsManager.getInstance(generalContext);
			// Location is written only on paths that reach here or go through CopyOriginalFile;
			// the early failure returns skip it.
			gpsmGr.writeLocationForExif(saveFileName);

			return transferedState;
		}

		/**
		 * Parses the cache file with ExifAnalyzer and writes date, flash, size, make, model and
		 * orientation into the new JPEG's Exif; other tags stay unset.
		 */
		private void setExifFromRaw(String path, ExifInterface newExif) {
			ExifAnalyzer ea = new ExifAnalyzer(path);

			ea.analyze();

			String captureDate = ea.getCaptureDate();
			// The capture date is read at fixed positions 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18,
			// so it needs at least 19 characters; whatever separators it had become slashes in the
			// date part and colons in the time part.
			if (captureDate != null) {
				setExifString(newExif, ExifInterface.TAG_DATETIME,
							  String.format("%s/%s/%s %s:%s:%s",
								captureDate.substring(0, 4),
								captureDate.substring(5, 7),
								captureDate.substring(8, 10),
								captureDate.substring(11, 13),
								captureDate.substring(14, 16),
								captureDate.substring(17, 19)
							)
				);
			}
			setExifString(newExif, ExifInterface.TAG_FLASH, String.valueOf(ea.getFLASH()));
			setExifString(newExif, ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(ea.getImageHiehgt()));
			setExifString(newExif, ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(ea.getImageWidth()));
			String make = ea.getMake(); // 末尾の1文字を除去
			// A null make or model leaves that tag unset.
			if (make != null) {
				setExifString(newExif, ExifInterface.TAG_MAKE, make.substring(0, make.length() - 1));
			}
			String model = ea.getModel(); // 末尾の1文字を除去
			if (model != null) {
				setExifString(newExif, ExifInterface.TAG_MODEL, model.substring(0, model.length() - 1));
			}
			setExifString(newExif, ExifInterface.TAG_ORIENTATION, String.valueOf(ea.getOrientation()));	
		}

		/**
		 * Swaps the save path's extension back to the camera file's own when the two differ,
		 * ignoring case: a .JPG destination for DSC_0001.NEF becomes DSC_0001.NEF, while JPG to
		 * JPG is left unchanged.
		 */
		public String modifyPathToOriginallyExtention(String path, String currentExt, String destExt) {
			if (!destExt.equalsIgnoreCase(currentExt)) {
				int point = path.lastIndexOf(".");
				if (point != -1) {
					path = String.format("%s.%s", path.substring(0, point), currentExt);
				}
			}
			return path;
		}

		/**
		 * バッファリング＆コピー.
		 *
		 * @param path
		 * @param saveFileName
		 * @return
		 */
		private int CopyOriginalFile(String path, String saveFileName, boolean bModified) {
			// 取り込み先で同じ名前のファイルが存在する場合は、 名前を変えて対応する.
			// ファイル名_n.拡張子 とする.
			if (new File(saveFileName).exists()) {
				String[] array;
				try {
					// When the name is taken, _n is inserted before the extension, trying 1
					// upwards as in makeCopyDestPath; a path that does not split into at least two
					// parts is reported as DeviceStorageFull.
					array = saveFileName.split("\\.");
				}
				catch (Exception e) {
					return TransferedState_DeviceStorageFull;
				}

				if (array.length < 2) {
					return TransferedState_DeviceStorageFull;
				}

				for (int j = 1; j < 10000; j++) {
					String numberedPath = String.format("%s_%d.%s", array[0], j, array[1]);
					if (new File(numberedPath).exists()) {
						continue;
					}

					saveFileName = numberedPath;
					break;
				}
			}

			// キャッシュファイルの拡張子を .dat に変更
			File cacheFile = new File(path);
			// The cache file gets a .dat extension before it is moved, so transfer.NEF becomes
			// transfer.dat; its content is moved unchanged to saveFileName.
			int ext_index = path.lastIndexOf(".");
			if (ext_index != -1) {
				path = String.format("%s.dat", path.substring(0, ext_index));
				cacheFile.renameTo(new File(path));
			}
			if (!CopyFile(path, saveFileName))
			{
				// ストレージフル
				return TransferedState_DeviceStorageFull;
			}

			// 位置情報書き込み処理.
			GpsManager gpsmGr = GpsManager.getInstance(generalContext);
			gpsmGr.writeLocationForExif(saveFileName);

			// bModified separates a deliberate unchanged copy of an image that already fits from a
			// fallback after resizing failed.
			if (!bModified) {
				return TransferedState_Success;
			}

			return TransferedState_ResizeFaild_CopyOriginalSize;
		}

		/**
		 * A tag is copied only when the source has it, so tags absent from the source are never
		 * set on the new file.
		 */
		private void setExif(ExifInterface oldExif, ExifInterface newExif, String name) {
			if (oldExif == null || newExif == null || name == null) {
				return;
			}

			String string = oldExif.getAttribute(name);
			if (string != null) {
				newExif.setAttribute(name, string);
			}
		}

		private void setExifString(ExifInterface exif, String name, String str) {
			// Null values are skipped, so a missing analyzer result leaves that tag untouched.
			if ((exif == null)||(name == null)||(str == null)) {
				return;
			}
			exif.setAttribute(name, str);
		}

		public void setLastDisplayedFolder(String folder) {
			LastDisplayedFolder = folder;
			// Each change is persisted immediately through SettingsManager.save.
			SettingsManager.getInstance().save();
		}

		public String getLastDisplayedFolder() {
			if (LastDisplayedFolder.equals("")) {
				return LastDisplayedFolder;
			}
			return LastDisplayedFolder;
		}
	}

	/**
	 * サムネイル表示配列用.
	 */
	public static class ThumbnailInfo {
		public int folderHandle;
		public String folderName;
		public int fileNum;
		/**
		 * Both arrays are read with the same subIndex in getFileHandle and getThumbnailPathString.
		 */
		public int[] fileHandle;
		public String[] thumbnailPathString;

		public ThumbnailInfo() {
			folderHandle = 0;
			folderName = null;
			// 9999 marks a file count not yet set; getfileNum returns the same value when the list
			// is absent.
			fileNum = 9999;
			fileHandle = null;
			thumbnailPathString = null;
		}
	}

	/**
	 * コンストラクタ.
	 */
	private DscFolderManager()
	{
		// フォルダモード初期化.
		FolderMode = MODE_SHARE;
		// 取り込み用フォルダ作成用.
		TransferFolders = new ArrayList<TransferInfo>();
		// 取り込み中のフォルダアレイ数.
		arrayNum = 9999;
		// サムネイル用.
		TransferThumbnails = new ArrayList<TransferInfo>();
		// 前に設定したストレージID.
		previousStorageID = -1;
		// メタデータ用.
		ThumbnailInfos = new HashMap<String, Integer>();
		// サムネイル表示用画像を保持している配列.
		fileHandleArray = new ArrayList<ThumbnailInfo>();

		// This runs while the static instance is being built; the flag and folder fields are
		// declared above that instance, so their initializers have already run and the paths set
		// here are kept.
		InitializeFolderString();
	}

	/**
	 * このクラスの唯一のインスタンスを返す.
	 *
	 * @return インスタンス.
	 */
	public static DscFolderManager getInstance()
	{
		return dscFolderManager;
	}

	/**
	 * 初期化.
	 *
	 * @param context
	 */
	public void Initialize(Context context)
	{
		// The Context must be set before SaveFolderManager is built, since its constructor formats
		// the date with it.
		generalContext = context;

		// The || chain stops at the first failure, so later folders are not attempted here; each
		// getter tries mkdir again when it is called.
		if (mkdir(GetCacheTransferFolder()) == false
				|| mkdir(GetCacheThumbnailFolder()) == false
				|| mkdir(GetCacheImageFolder()) == false
				|| mkdir(GetCaptureFolder()) == false
				|| mkdir(GetDcimFolder()) == false) {
			isFolderCreateSuccess = false;
		}

		SaveFolder = new SaveFolderManager();

		// 初期化済み
		setInitialized(true);
	}

	/**
	 * Set initialized.
	 *
	 * @param bInitialized
	 */
	public void setInitialized(boolean bInitialized) {
		isInitialized = bInitialized;
	}

	/**
	 * Get initialized.
	 *
	 * @return Initialized flag.
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Get folder creation result.
	 *
	 * @return Created flag.
	 */
	public boolean isFolderCreate()
	{
		return isFolderCreateSuccess;
	}

	/**
	 * フォルダ名初期化
	 *
	 */
	public void InitializeFolderString()
	{
		// 初回だけ
		if (isInitializeFolderString == false)
		{
			// Computed once per process from the external storage root; every folder path ends
			// with a slash, so file names are appended directly, as in GetCacheTransferPath.
			Folder_Sdcard = Environment.getExternalStorageDirectory().getPath();

			// NCCフォルダ.
			Folder_NCC = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/";

			// キャッシュフォルダ.
			Folder_CacheTransfer = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/.Cache/Transfer/";
			Folder_CacheThumbnail = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/.Cache/Thumbnail/";
			Folder_CacheImage = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/.Cache/Image/";

			// キャプチャフォルダ.
			Folder_Capture = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/Capture/";

			// 取り込みフォルダ.
			Folder_DCIM = Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/Card/";

			isInitializeFolderString = true;
		}
	}

	/**
	 * フォルダ作成.
	 *
	 * @param path string
	 * @return true:success false:failure
	 */
	private boolean mkdir(String path)
	{
		File file = new File(path);
		if (file.exists()) {
			return true;
		}

		// mkdirs also creates any missing parent folders.
		return file.mkdirs();
	}

	/**
	 * ファイル削除.
	 *
	 * @param target
	 * @return
	 */
	public static boolean DeleteFile(File target)
	{
		if (target == null) {
			return false;
		}

		// Deletes depth-first and stops at the first child that cannot be removed, leaving the
		// rest; each entry's path is removed from ListItemManager before the entry itself is
		// deleted.
		if(target.isDirectory())
		{
			String[] children = target.list();
			// list() returns null when the folder cannot be read, which is counted as failure.
			if (children == null) {
				return false;
			}

		    for (int i = 0; i < children.length; i++)
		    {
		        boolean success = DeleteFile(new File(target, children[i]));
		        if (!success)
		        {
		            return false;
		        }
		    }
		}

		// リストから削除
		ListItemManager.getInstance().removePath(target.getAbsolutePath());

		// target is now a file or an empty folder
	    return target.delete();
	}
	/**
	 * メモリー残量判定.
	 *
	 * @return
	 */
	public boolean isExistAvailableMemory()
	{
		return isExistAvailableMemory(0);
	}

	/**
	 * メモリー残量判定（残量.
	 *
	 * @return
	 */
	public boolean isExistAvailableMemory(long FileSize)
	{
		// Available bytes are block size times free blocks, minus FileSize. For example 30,000
		// blocks of 4,096 bytes give 122,880,000 bytes, enough with nothing to add, but a
		// 20,000,000-byte file leaves 102,880,000, under the 104,857,600 margin, so the result is
		// false.
		StatFs stat = new StatFs(Folder_Sdcard);

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableMemory = blockSize * availableBlocks;
		availableMemory -= FileSize;

		return ExistAvailableMemory < availableMemory;
	}

	/**
	 * Transfer用のキャッシュフォルダ取得.
	 *
	 * @return
	 */
	public String GetCacheTransferFolder()
	{
		// Each path getter calls mkdir on every call, so callers get an existing folder even after
		// a cache was cleared.
		mkdir(Folder_CacheTransfer);
		return Folder_CacheTransfer;
	}

	/**
	 * Transfer用のキャッシュパス取得.
	 *
	 * @return
	 */
	public String GetCacheTransferPath() {
		mkdir(Folder_CacheTransfer);
		// One fixed cache file name serves every transfer.
		return Folder_CacheTransfer + "transfer.dat";
	}

	/**
	 * サムネイル用のキャッシュフォルダ取得.
	 *
	 * @return
	 */
	public String GetCacheThumbnailFolder()
	{
		mkdir(Folder_CacheThumbnail);
		return Folder_CacheThumbnail;
	}

	/**
	 * サムネイル表示用フォルダ内容削除.
	 *
	 * @return
	 */
	public void ClearCacheThumbnailFolder() {
		// Removes a Cache folder without the leading dot as well as the thumbnail cache, then
		// recreates only the thumbnail cache.
		DeleteFile(new File(Folder_Sdcard + "/" + ComparePath_Nikon_WU + "/Cache/"));
		DeleteFile(new File(Folder_CacheThumbnail));
		// サムネイルキャッシュフォルダを作り直し.
		mkdir(Folder_CacheThumbnail);
	}

	/**
	 * ローカルビューワー用のキャッシュフォルダ取得.
	 *
	 * @return
	 */
	public String GetCacheImageFolder()
	{
		mkdir(Folder_CacheImage);
		return Folder_CacheImage;
	}

	/**
	 * ローカルビューワー用のキャッシュフォルダ削除.
	 *
	 */
	public void ClearCacheImageFolder() {
		DeleteFile(new File(Folder_CacheImage));
		// キャッシュフォルダを作り直し.
		mkdir(Folder_CacheImage);
	}

	/**
	 * NCCのトップフォルダ取得.
	 *
	 * @return
	 */
	public String GetNccFolder()
	{
		mkdir(Folder_NCC);
		return Folder_NCC;
	}

	/**
	 * 検索対象フォルダか否か.
	 *
	 * @param file
	 * @param parent
	 * @return
	 */
	public boolean isSearchFolder(File file, File parent)
	{
		// ファイルが無ければ検索対象としない
		if (null == file) {
			return false;
		}

		// 対象フォルダでない場合は、検索対象とする
		if (0 != file.compareTo(new File(getInstance().GetNccFolder()))) {
			// Any file other than the app's top folder is searched; the top folder itself is
			// searched only when its given parent is the Capture or Card folder. File.compareTo
			// compares normalized path names, so the trailing slash on the folder strings does not
			// matter.
			return true;
		}

		// 親フォルダが無い場合は検索対象としない
		if (null == parent) {
			return false;
		}

		// 親フォルダがCaptureまたはDCIMの場合のみ対象とする
		if ((0 == parent.compareTo(new File(getInstance().GetCaptureFolder()))) ||
				(0 == parent.compareTo(new File(getInstance().GetDcimFolder())))) {
			return true;
		}

		return false;
	}

	/**
	 * NCCのトップフォルダかを返す.
	 *
	 * @return
	 */
	public boolean isAllFolder(String path)
	{
		// True for the app's top folder or the Capture folder, compared by path name.
		File file = new File(path);
		// 対象フォルダの場合は、対象となる
		if (0 == file.compareTo(new File(getInstance().GetNccFolder())))
			return true;

		// Capture の場合は、対象となる
		if (0 == file.compareTo(new File(getInstance().GetCaptureFolder())))
			return true;

		return false;
	}

	/**
	 * キャプチャフォルダ取得.
	 *
	 * @return
	 */
	public String GetCaptureFolder()
	{
		mkdir(Folder_Capture);
		return Folder_Capture;
	}

	/**
	 * キャプチャパス取得.
	 *
	 * @return
	 */
	public String GetCapturePath(String path) {
		mkdir(Folder_Capture);
		return Folder_Capture + path;
	}

	/**
	 * 取り込み先フォルダパス取得.
	 *
	 * @return
	 */
	public String GetDcimFolder()
	{
		mkdir(Folder_DCIM);
		return Folder_DCIM;
	}

	/**
	 * 取り込みフォルダパス取得.
	 *
	 * @return
	 */
	public String GetTransferFolder() {
		// Returns the same Card folder as GetDcimFolder.
		mkdir(Folder_DCIM);
		return Folder_DCIM;
	}

	/**
	 * 転送先パス＋ファイル名取得.
	 *
	 * @return
	 */
	public String GetTransferPath(String path) {
		mkdir(Folder_DCIM);
		// path is appended without a separator because Folder_DCIM already ends with one.
		return Folder_DCIM + path;
	}


	/**
	 * SDカードまでだけのパス取得.
	 *
	 * @return
	 */
	public String GetSdcardFolder()
	{
		mkdir(Folder_Sdcard);
		return Folder_Sdcard;
	}

	/**
	 * テストモード設定ファイルパス取得.
	 *
	 * @return
	 */
	public String GetTestmodeConfigPath()
	{
		mkdir(Folder_NCC);
		return Folder_NCC + "testmode.cfg";
	}

	/**
	 * NCC内部のデバッグログファイルパス取得.
	 *
	 * @return
	 */
	public String GetNccDebuglogPath()
	{
		mkdir(Folder_NCC);
		return Folder_NCC + "errlog_ncc.dat";
	}

	/**
	 * Android内部のデバッグログファイルパス取得.
	 *
	 * @return
	 */
	public String GetAndroidDebuglogPath() {
		mkdir(Folder_NCC);
		return Folder_NCC + "errlog_android.txt";
	}

	/**
	 * Set system locale
	 *
	 * @param locale system locale
	 */
	public void setSystemLocale(Locale locale) {
		systemLocale = locale;
	}

    /**
     * 拡張子を返す
     *
     * @param path ファイルパス
     */
    public static String getExtensionFromPath(String path) {
        Uri uri;
        try
        {
            // Going through a file Uri encodes the path before MimeTypeMap reads the extension;
            // any failure gives an empty string, which matches none of the type checks.
            uri = Uri.fromFile(new File(path));
        }
        catch (Exception e)
        {
            return "";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());

        return extension.toUpperCase();
    }

	/**
	 * 動画ファイルかどうか.
	 *
	 * @param strFilePath 動画ファイル
	 * @return 動画ファイルの場合、true
	 */
	public static boolean isVideoFile(String strFilePath) {
		String ext = getExtensionFromPath(strFilePath).toUpperCase();

		if (ext.equals("MOV")) {
			return true;
		}
		if (ext.equals("AVI")) {
			return true;
		}

		return false;
	}

	/**
	 * サウンドファイルかどうか
	 *
	 * @param strFilePath ファイル
	 * @return サウンドファイルの場合、true
	 */
	public static boolean isSoundFile(String strFilePath) {
		String ext = getExtensionFromPath(strFilePath).toUpperCase();

		if (ext.equals("WAV")) {
			return true;
		}

		return false;
	}

	/**
	 * フォルダモードセット.
	 *
	 * @param mode
	 */
	public void setFolderMode(int mode) {
		FolderMode = mode;
	}

	/**
	 * フォルダモード取得.
	 *
	 * @return
	 */
	public int getFolderMode() {
		return FolderMode;
	}

	/**
	 * フォルダリストセット.
	 *
	 * @param array
	 */
	public void setTransferFolders(ArrayList<TransferInfo> array) {
		TransferFolders = array;
	}

	/**
	 * フォルダリスト取得.
	 *
	 * @return
	 */
	public ArrayList<TransferInfo> getTransferFolders() {
		return TransferFolders;
	}

	/**
	 * フォルダリストから最新のフォルダの取得.
	 */
	public TransferInfo getLatestTransferFolder() {
		// Picks the entry with the highest directory number and keeps the first one on ties;
		// entries with directory number 0 are never picked, so an empty list, or one where every
		// number is 0, gives null.
		TransferInfo folder = null;
		int number = 0;
		for (int i=0; i<TransferFolders.size(); i++) {
			int dirNum = getDirNum(TransferFolders.get(i).ObjectHandle);
			if (number < dirNum) {
				number = dirNum;
				folder = TransferFolders.get(i);
			}
		}
		return folder;
	}

	/**
	 * フォルダリストから指定名のフォルダハンドルの取得.
	 *
	 * @param name
	 * @return
	 */
	public int getTransferFolderHandle(String name) {
		// The first entry with exactly this name wins; 0 means no match.
		for (int i=0; i<TransferFolders.size(); i++) {
			TransferInfo folder = TransferFolders.get(i);
			if (folder.FileName != null) {
				if (folder.FileName.equals(name)) {
					return folder.ObjectHandle;
				}
			}
		}
		return 0;
	}

	/**
	 * フォルダリストから指定ハンドルのパスを取得.
	 *
	 * @param handle
	 * @return
	 */
	public String getTransferFolderPath(int handle) {
		String path = "";
		// Builds the path recursively: an entry whose parent handle is 0 contributes an empty
		// string, and each deeper entry appends its FileName to its parent's result. An unknown
		// handle gives an empty string.
		for (int i=0; i<TransferFolders.size(); i++) {
			TransferInfo folder = TransferFolders.get(i);
			if (folder.ObjectHandle == handle) {
				if (folder.ParentHandle == 0) {
					return path;
				}
				path = getTransferFolderPath(folder.ParentHandle) + folder.FileName;
			}
		}
		return path;
	}

	/**
	 * フォルダリストから親フォルダ情報を取得.
	 *
	 * @param handle
	 * @return
	 */
	public TransferInfo getTransferParentFolderInfo(int handle) {
		for (int i=0; i<TransferFolders.size(); i++) {
			TransferInfo folder = TransferFolders.get(i);
			// Despite the name, the match is the first other entry that shares the handle's
			// directory number, as decided by isParentFolderHandle.
			if(isParentFolderHandle(folder.ObjectHandle, handle)) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * JPEGか否か.
	 *
	 * @param handle
	 * @return
	 */
	public boolean isJPG(int handle) {
		// Each of these type checks compares only the format bits; directory and file numbers are
		// ignored.
		if (getFormat(handle) == FileFormat_Jpeg) {
			return true;
		}
		return false;
	}

	/**
	 * RAWか否か.
	 *
	 * @param handle
	 * @return
	 */
	public boolean isRAW(int handle) {
		if (getFormat(handle) == FileFormat_RAW) {
			return true;
		}
		return false;
	}

	/**
	 * MOVか否か.
	 *
	 * @param handle
	 * @return
	 */
	public boolean isMOV(int handle) {
		if (getFormat(handle) == FileFormat_Mov) {
			return true;
		}
		return false;
	}

	/**
	 * MPOか否か
	 *
	 * @param handle
	 * @return
	 */
	public boolean isMPO(int handle) {
		if(getFormat(handle) == FileFormat_MPO) {
			return true;
		}
		return false;
	}

	/**
	 * NDFか否か.
	 *
	 * @param handle
	 * @return
	 */
	public boolean isNDF(int handle)
	{
		if (getFormat(handle) == FileFormat_Dust)
		{
			return true;
		}

		return false;
	}

	/**
	 * TIFFか否か.
	 *
	 * @param handle
	 * @return true: TIFF false: not TIFF
	 */
	public boolean isTiff(int handle)
	{
		if (getFormat(handle) == FileFormat_Tiff) {
			return true;
		}
		return false;
	}

	/**
	 * JPEGファイル名取得.
	 *
	 * @param handle
	 * @return
	 */
	public String getJpegNameFromHandle(int handle) {
		if (getFormat(handle) != FileFormat_Jpeg) {
			return null;
		}

		int number = getFileNum(handle);
		// The file number is printed without padding, so file number 3 gives DSC_3.jpg.
		return String.format("DSC_%s%s", number, ".jpg");
	}

	/**
	 * 対応している拡張子か否か.
	 *
	 * @param handle
	 * @return
	 */
	public boolean isSupportedExtFile(Integer handle) {

		// JPEG
		if (DscFolderManager.getInstance().isJPG(handle)) {
			// JPEGの場合.
			return true;
		}
		// RAW
		else if (DscFolderManager.getInstance().isRAW(handle)) {
			// RAWの場合.
			return true;
		}
		// MOV
		else if (DscFolderManager.getInstance().isMOV(handle)) {
			// MOVの場合.
			return true;
		}
		else if (DscFolderManager.getInstance().isMPO(handle)) {
			// MPO file
			return true;
		}
		// TIFF
		else if (DscFolderManager.getInstance().isTiff(handle)) {
			// Tiffの場合.
			return false;
		}

		// JPEG, RAW, MOV and MPO count as supported; TIFF is checked explicitly yet returns false,
		// as does every other format.
		return false;
	}

	/**
	 * フォルダか否か.
	 */
	public boolean isFolderHandle(int handle) {
		int fileNum = getFileNum(handle);
		int dirNum = getDirNum(handle);
		// Directory numbers from 100 with file number 0 are folders, directory 1 with file 0 is
		// the DCIM handle, and 100 upwards with a nonzero file number are files. For example
		// 0x28190003 has directory 100 and file 3, so it is a file handle.
		if ((100 <= dirNum) && (fileNum == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * DCIM か否か.
	 */
	public boolean isDCIMHandle(int handle) {
		int fileNum = getFileNum(handle);
		int dirNum = getDirNum(handle);
		if ((dirNum == 1) && (fileNum == 0)){
			return true;
		}
		return false;
	}

	/**
	 * ファイルハンドルか否か取得
	 */
	public boolean isFileHandle(int handle) {
		int fileNum = getFileNum(handle);
		int dirNum = getDirNum(handle);
		if ((100 <= dirNum) && (1 <= fileNum)) {
			return true;
		}
		return false;
	}

	/**
	 * 表示中のフォルダリストのList.Itemセット.
	 */
	public void setCurrentTransferFolderListItem(ListItem item) {

		// The flag is raised only when a different item object is set; isChangedTransferFolder
		// reads it and clears it.
		if (CurrentTransferFolderListItem != item) {
			setChangedTransferFolder(true);
		}

		CurrentTransferFolderListItem = item;
	}

	/**
	 * 表示中のフォルダリストのList.Item取得.
	 */
	public ListItem getCurrentTransferFolderListItem() {
		return CurrentTransferFolderListItem;
	}

	/**
	 * 表示中のフォルダの配列数セット.
	 */
	public void setCurrentTransferFolderNum(int num) {
		arrayNum = num;
	}

	/**
	 * 表示中のフォルダの配列数取得.
	 */
	public int getCurrentTransferFolderNum() {
		return arrayNum;
	}

	/**
	 * 表示中のフォルダが変化したか否か.
	 *
	 * @param flag
	 */
	public void setChangedTransferFolder(boolean flag) {
		isChangedTransferFolder = flag;
	}

	/**
	 * 表示中のフォルダが変化したか否か.
	 * @return true:変化した false:変化していない
	 */
	public boolean isChangedTransferFolder() {
		boolean result = isChangedTransferFolder;
		// Reading clears the flag, so each change is reported to a single caller.
		setChangedTransferFolder(false);
		return result;
	}

	/**
	 * photoをUpdateさせるためのListセット.
	 */
	public void setTransferThumbnails(ArrayList<TransferInfo> list) {
		TransferThumbnails = list;
	}

	/**
	 * photoをUpdateさせるためのList取得.
	 */
	public ArrayList<TransferInfo> getTransferThumbnails() {
		return TransferThumbnails;
	}

	/**
	 * カードのスロットID情報を取得.
	 */
	private PtpInterface.StorageInfoDataset[] SlotInfos = null;
	public void setSlotInfos(PtpInterface.StorageInfoDataset[] info) {
		SlotInfos = info;
	}
	public PtpInterface.StorageInfoDataset[] getSlotInfos() {
		return SlotInfos;
	}

	/**
	 * 表示中のスロットを設定.
	 */
	private int CurrentSlotIndex = 0;
	public void setCurrentSlotIndex(int index) {
		if (CurrentSlotIndex != index) {
			// On a slot switch, if the current D folder already exists the transfer counter moves
			// on, so files from different slots go to different folders; setting the same index
			// leaves the counter alone.
			String sequence = String.format("D%s_%03d", SaveFolder.GetDateString(),
					SaveFolder.transfer_count);
			String folder = String.format("%s/%s/",
				DscFolderManager.getInstance().GetTransferFolder(), sequence);
			File file = new File(folder);
			if (file.listFiles() != null) {
				SaveFolder.transfer_count++;
			}
		}
		CurrentSlotIndex = index;
	}

	/**
	 * 表示中のスロット番号を取得.
	 *
	 * @return
	 */
	public int getCurrentSlotIndex() {
		return CurrentSlotIndex;
	}

	/**
	 * 表示中のスロットIDを取得.
	 */
	public int getCurrentStorageID() {
		int StorageID = -1;
		// -1 is returned when no slot information is set or the array is empty.
		if (SlotInfos == null) {
			return StorageID;
		}

		if (SlotInfos.length > 0) {
			if (CurrentSlotIndex >= SlotInfos.length) {
				// An index past the end is clamped to the last slot and stored back, so index 2
				// with two slots becomes 1.
				CurrentSlotIndex = SlotInfos.length - 1;
			}
			StorageID = SlotInfos[CurrentSlotIndex].StorageID;
		}
		return StorageID;
	}

	/**
	 * 前に設定したストレージIDと表示中のストレージIDが異なっていたら
	 * 新規フォルダ番号にインクリメントする.
	 */
	public void previousStorageID() {
		int current = getCurrentStorageID();
		// Same folder advance as setCurrentSlotIndex, keyed on storage ID; previousStorageID
		// starts at -1 and is updated only here.
		if (current != previousStorageID) {
			String sequence = String.format("D%s_%03d", SaveFolder.GetDateString(),
					SaveFolder.transfer_count);
			String folder = String.format("%s/%s/",
				DscFolderManager.getInstance().GetTransferFolder(), sequence);
			File file = new File(folder);
			if (file.listFiles() != null) {
				SaveFolder.transfer_count++;
			}

		}
		previousStorageID = getCurrentStorageID();
	}

	/**
	 * CurrentStorage IDがカード挿入済みか否か.
	 *
	 * @return true:挿入済み false:未挿入
	 */
	public boolean isInsertedCurrentStorageID() {
		PtpInterface.ResultInfoDataset resultInfo = new PtpInterface.ResultInfoDataset();
		DscController ctrl = DscController.getInstance();
		// Asks DscController for the storage IDs it currently reports and checks whether the
		// selected slot's ID is among them.
		int[] infos = ctrl.GetStorageIDs(resultInfo);
		return isInsertedCurrentStorageID(infos);
	}

	/**
	 * CurrentStorage IDがカード挿入済みか否か  インスタンスあり版.
	 *
	 * @return true:挿入済み false:未挿入
	 */
	public boolean isInsertedCurrentStorageID(final PtpInterface.StorageInfoDataset[] info) {
		if ((info == null) || (info.length == 0)) {
			return false;
		}

		int[] storageIDs = new int[info.length];
		for (int i=0; i<info.length; i++) {
			storageIDs[i] = info[i].StorageID;
		}
		return isInsertedCurrentStorageID(storageIDs);

	}

	/**
	 * CurrentStorage IDがカード挿入済みか否か 配列版.
	 *
	 * @return true:挿入済み false:未挿入
	 */
	public boolean isInsertedCurrentStorageID(final int[] array) {
		boolean result = false;
		// A null or empty list means the card is not inserted.
		if ((array == null) || (array.length == 0)) {
			return result;
		}

		// The ID comes from the selected slot, so with no slot list it is -1 and matches only if
		// the array holds -1.
		final int cardID = DscFolderManager.getInstance().getCurrentStorageID();
		for (int i = 0; i < array.length; i++) {
			if (array[i] == cardID) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * スレッドでサムネイル取り込み時に、どのフォルダのサムネイル取り込み中なのか
	 * 識別するための構造体のセット.
	 */
	public void setThumbnailInfos(HashMap<String, Integer> infos) {
		ThumbnailInfos = infos;
	}

	/**
	 * スレッドでサムネイル取り込み時に、どのフォルダのサムネイル取り込み中なのか
	 * 識別するための構造体の取得.
	 */
	public HashMap<String, Integer> getThumbnailInfos() {
		return ThumbnailInfos;
	}

	/**
	 * 動画フォルダリストを設定.
	 *
	 * @param thumbnailInfo
	 */
	public void setFolderList(ArrayList<ThumbnailInfo> thumbnailInfo) {
		fileHandleArray = thumbnailInfo;
	}

	/**
	 * 動画フォルダリスト（１つ）を取得.
	 *
	 * @param number サムネイル表示用配列番号
	 */
	public ThumbnailInfo getFolderList(int number) {
		if (fileHandleArray != null) {
			// number must be a valid index, since ArrayList.get throws otherwise; only a null list
			// yields null.
			ThumbnailInfo info = fileHandleArray.get(number);
			if (info != null) {
				return info;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * サムネイル表示用参照配列の長さを取得.
	 *
	 * @return
	 */
	public int getFolderListLength() {
		if (fileHandleArray != null) {
			return fileHandleArray.size();
		}
		else {
			return 0;
		}
	}

	/**
	 * fileNameArrayのリストが存在するか.
	 *
     */
	public boolean isFolderListExist() {
		if ((fileHandleArray == null) || (fileHandleArray.size() == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * 指定されたインデックスのフォルダハンドルを取得.
	 *
	 * @param number
	 * @return
	 */
	public int getFolderHandle(int number) {
		if (fileHandleArray != null) {
			// As with getFolderList, number must be a valid index into the list.
			return fileHandleArray.get(number).folderHandle;
		}
		else {
			return 0;
		}
	}

	/**
	 * FolderListを空にする.
	 *
	 */
	public void clearFolderList() {
		// After this, the accessors that check for null return their defaults.
		fileHandleArray = null;
	}

	/**
	 * 指定されたインデックスのフォルダ名を取得.
	 *
	 * @param number
	 * @return
	 */
	public String getFolderName(int number) {
		// 9999 is the initial current folder number, meaning no folder is selected.
		if((number == 9999))
		{
			return null;
		}
		if(fileHandleArray == null)
		{
			return null;
		}
		return fileHandleArray.get(number).folderName;
	}

	/**
	 * 指定されたインデックスにファイル数をセット.
	 *
	 * @param index
	 * @param size
	 */
	public void setfileNum(int index, int size) {
		if (fileHandleArray != null) {
			fileHandleArray.get(index).fileNum = size;
		}
	}

	/**
	 * 指定されたインデックスのファイル数を取得.
	 *
	 * @param index
	 * @return
	 */
	public int getfileNum(int index) {
		if (fileHandleArray != null) {
			return fileHandleArray.get(index).fileNum;
		}
		else {
			return 9999;
		}
	}

	/**
	 * 指定されたインデックスのファイルの配列にファイルハンドル値をセット.
	 *
	 * @param index
	 * @param handle
	 */
	public void setFileHandle(int index, int[] handle){
		if (fileHandleArray != null) {
			fileHandleArray.get(index).fileHandle = handle;
		}

	}

	/**
	 * 指定されたインデックスのファイルの配列にサムネイルファイルキャッシュパスをセット.
	 *
	 * @param index
	 * @param thumbnailPathStrings
	 */
	public void setFileCachePath(int index, String[] thumbnailPathStrings){
		if (fileHandleArray != null) {
			fileHandleArray.get(index).thumbnailPathString = thumbnailPathStrings;
		}

	}

	/**
	 * 指定されたインデックスのMOVの配列に格納されてるファイルハンドルを返す.
	 *
	 * @param folderListNumber
	 * @param subIndex
	 * @return
	 */
	public int getFileHandle(int folderListNumber, int subIndex) {
		int handle = 0;

		if (fileHandleArray != null) {
			// subIndex must fall within the stored array; a missing array gives handle 0.
			if (fileHandleArray.get(folderListNumber).fileHandle != null) {
				handle = fileHandleArray.get(folderListNumber).fileHandle[subIndex];
			}
		}

		return handle;
	}

	/**
	 * 指定されたインデックスのMOVの配列を返す.
	 *
	 * @param folderListNumber
	 * @return
	 */
	public int[] getFileHandleList(int folderListNumber) {
		if (fileHandleArray != null) {
			return fileHandleArray.get(folderListNumber).fileHandle;
		}

		return null;
	}

	/**
	 * Bitmapキャッシュ保存パスの取得.
	 *
	 * @param folderListNumber
	 * @param subIndex 当該フォルダ内の動画ファイルインデックス.
	 */
	public String getThumbnailPathString(int folderListNumber, int subIndex)
	{
		String path = null;
		if (fileHandleArray != null) {
			// A missing path array gives null.
			if (fileHandleArray.get(folderListNumber).thumbnailPathString != null) {
				path = fileHandleArray.get(folderListNumber).thumbnailPathString[subIndex];
			}
		}

		return path;
	}

	//setThumbnailSaverPath
	public void setThumbnailSavePath(String path) {
		this.thumbnailSavePath = path;
	}

	//getThumbnailSavePath
	public String getThumbnailSavePath(String contentUrl) {
		// Returns the value last set by setThumbnailSavePath.
		return thumbnailSavePath;
	}

	/**
	 * Names the thumbnail after the handle in hexadecimal, so handle 0x28190003 gives 28190003.jpg
	 * under thumbnailSavePath, and stores it in the shared name and path fields that getCachePath
	 * returns. An existing file is deleted so the thumbnail is written fresh; false means that
	 * delete failed.
	 */
	public boolean createCachePath(int fileHandle) {

		// 保存先のパスを作成.
		name = String.format("%s.jpg", Integer.toHexString(fileHandle));
		path =
			String.format("%s/%s", thumbnailSavePath, name);

		// 既にファイルが存在している場合は削除する.
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		else {
			if (file.delete()) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	public String getCachePath() {
		return path;
	}

	/**
	 * ディレクトリ番号取得
	 */
	public int getDirNum(int handle) {
		// Bits 14 to 23 hold the directory number, 0 to 1023: 0x28190003 & 0x00FFC000 is
		// 0x00190000, which shifted right by 14 gives 100.
		return (handle & 0x00FFC000) >> 14; // 11111111 11000000 00000000
	}

	/**
	 * ファイル番号取得
	 */
	public int getFileNum(int handle) {
		// The low 14 bits hold the file number, 0 to 16383; 0x28190003 gives 3.
		return handle & 0x00003FFF; // 00000000 00111111 11111111
	}

	/**
	 * フォーマット取得
	 */
	public int getFormat(int handle) {
		// The top five bits hold the format: 0x28190003 masks to 0x28000000, which shifted right
		// by 27 gives 5, FileFormat_Jpeg. The shift is signed, so a handle with bit 31 set yields
		// a negative number that matches no format constant.
		return (handle & 0xF8000000) >> 27; // 11111000 00000000 00000000 00000000
	}

	/**
	 * フォルダハンドルが同階層か否か.
	 *
	 * @param handle1
	 * @param handle2
	 * @return true:同階層 false:同階層ではない
	 */
	public boolean isParentFolderHandle(int handle1, int handle2) {
		// Equal handles never match; any two different handles with the same directory number do,
		// whatever their format or file number.
		if (handle1 == handle2) {
			return false;
		}

		// フォルダ番号を取得.
		int dirHandle1 = getDirNum(handle1);
		int dirHandle2 = getDirNum(handle2);
		if (dirHandle1 == dirHandle2) {
			return true;
		}

		return false;
	}
}
