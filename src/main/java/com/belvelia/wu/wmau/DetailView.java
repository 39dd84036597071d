/*
 * Builds the detail dialogs for one file or for the checked items of a list. In local mode the
 * details come from FileDetailUtil's EXIF reading and from folder listings. In transfer mode each
 * object's ObjectInfo is taken from TransferManager's cache, or else requested from the camera
 * through DscController. Requests go one handle at a time, and GetFileInfoCallback chains the next
 * one and finally posts the dialog. All UI work goes through mHandler messages.
 * showFileDetailActivity must be set before a message arrives, and it is cleared once a dialog is
 * shown. The static PocessingGetObjectInfo flag lets cancel() or the progress dialog's cancel stop
 * both the chain and the final dialog.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;

import com.belvelia.wu.wmau.PtpInterface.ObjectInfoDataset;
import com.belvelia.wu.wmau.util.FileDetailUtil;
import com.belvelia.wu.wmau.util.FileDetailUtil.FileDetailInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DetailView {
	static final int Message_ShowProgressDialog = 0;
	static final int Message_ShowFileDetailDialog = 1;
	static final int Message_ShowFolderDetailDialog = 2;
	
	private DscController dsc = DscController.getInstance();
	private FolderManager folderManager = FolderManager.getInstance();
	private TransferManager transManager = TransferManager.getInstance();
	private Activity showFileDetailActivity = null; // Also use this value is flag of getting detail or not now.
	private ProgressDialog dialog = null; 
	ListItemManager listItemManager = ListItemManager.getInstance();

	// processing getting detail information when on.
	private static boolean PocessingGetObjectInfo = false;

	// Folder detail information
	private double total_filesize = 0;
	private int file_count = 0;
	private int folder_count = 0;
	/**
	 * Date strings are compared lexically, so the order is chronological only for one fixed-width
	 * format such as "YYYY/MM/DD hh:mm"; "-" marks that no date was found.
	 */
	private String oldest_file = null;
	private String latest_file = null;

	// get file info using object handles
	private int handles_count = 0;
	/**
	 * handles_idx is the next index in objectHandles to request, and handles_count is how many
	 * handles were queued.
	 */
	private int handles_idx = 0;
	ArrayList<Integer> objectHandles = new ArrayList<Integer>();
	
	// Detail mode
	private final int DetailMode_File = 0;
	private final int DetailMode_Folder = 1;
	/**
	 * Stays -1 until a show method picks a mode; a reply arriving at -1 matches neither case in
	 * the callback.
	 */
	private int DetailMode = -1;
	
	public void showFileDetailInfo(Activity activity, String filename) {
		// Only support 1 file now.
		if (filename != null) {
			this.showFileDetailActivity = activity;
			DetailView.PocessingGetObjectInfo = false;
			this.setDetailMode(DetailMode_File);
			
			// Even in transfer mode the EXIF read is needed, because its filename yields the
			// object handle.
			FileDetailInfo info = FileDetailUtil.getFileDetailFromExif(filename);
			
			Message msg = new Message();
			// Get detail info from Camera when camera mode.
			if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
				// Transfer mode reads details from the camera; a cached ObjectInfo avoids a round
				// trip, otherwise the request is asynchronous and the dialog is shown from
				// GetFileInfoCallback.
				int ObjectHandle = getObjectHandle(info.filename);
				ObjectInfoDataset oid = this.transManager.getTransferedObjectInfo(ObjectHandle);
				
				if(oid == null) {
					// No cache. So DSC get oid from camera now.
					msg.what = Message_ShowProgressDialog;
					mHandler.sendMessage(msg);
					// The listener and the flag are set before the request, so the reply finds the
					// flag on and posts the file dialog from the callback.
					this.dsc.setOnGetObjectInfoListener(new GetFileInfoCallback());
					setGetDetailProcess(true);
					this.dsc.GetObjectInfo(ObjectHandle);
					return;
				}
				info = createFileDetailFromObjectInfo(oid); 
			}

			msg.what = Message_ShowFileDetailDialog;
			msg.obj = info;
			mHandler.sendMessage(msg);	
		}		
	}

	/**
	 * After this, a pending reply finds the flag off and neither chains another request nor posts
	 * a dialog.
	 */
	public void cancel() {
		this.dsc.setOnGetObjectInfoListener(null);
		this.setGetDetailProcess(false);
		NccBaseActivity.DismissDialog(this.dialog);
	}
	
	private boolean isProcessingGetDetail() {
		return PocessingGetObjectInfo;
	}
	
	/**
	 * The flag is static, so it is shared by every DetailView instance.
	 */
	@SuppressWarnings("static-access")
	private void setGetDetailProcess(boolean flag) {
		this.PocessingGetObjectInfo = flag;
	}
	
	private void setDetailMode(int mode) {
		this.DetailMode = mode;
	}
	
	private int getDetailMode() {
		return this.DetailMode;
	}
	
	/**
	 * Messages are handled on the thread whose Looper this Handler was created on. A message that
	 * arrives while no activity is set is dropped.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity currentActivity = DetailView.this.showFileDetailActivity;
			if(currentActivity == null) {
				return;
			}
			
			switch (msg.what) {
			case Message_ShowProgressDialog: {
				DetailView.this.dialog = new ProgressDialog(currentActivity);
				DetailView.this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				DetailView.this.dialog.setCancelable(true);
				DetailView.this.dialog.setCanceledOnTouchOutside(false);
				DetailView.this.dialog.setMessage(currentActivity.getString(R.string.N013_message_processing_now));
				DetailView.this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Flag off "getting detail now" 
						if(DetailView.this.isProcessingGetDetail()) {
							// Cancelling only clears the flag; the callback still runs when the
							// reply arrives, but it then skips the dialog.
							DetailView.this.setGetDetailProcess(false);
						}						
					}
				});
				DetailView.this.dialog.show();
				break;
			}

			case Message_ShowFileDetailDialog: {
				FileDetailInfo fileInfo = (FileDetailInfo) msg.obj;

				ArrayList<ListDialog.TowColList> fileDetailList = new ArrayList<ListDialog.TowColList>();
				// Missing values are written as "-" into the received info object itself.
				if ((fileInfo.date == null) || (fileInfo.date.equals(""))) {
					fileInfo.date = "-";
				}
				if ((fileInfo.location == null) || (fileInfo.location.equals(""))) {
					fileInfo.location = "-";
				}

				String resolution = "-";
				// The size is shown when either side is nonzero; 4000 and 3000 give "4000 × 3000".
				if ((fileInfo.width != 0) || (fileInfo.height != 0)) {
					resolution = String.format("%d \u00d7 %d", fileInfo.width, fileInfo.height);
				}
				
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N235_detail_item_filename), fileInfo.filename));
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N236_detail_item_fileformat), getFileFormat(new File(fileInfo.filename))));
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N237_detail_item_timestamp), fileInfo.date));
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N239_detail_item_location), fileInfo.location));
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N238_detail_item_resolution), resolution));
				fileDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N240_detail_item_filesize), convertFilesizeToString(fileInfo.filesize)));

				ListDialog.showTowColListDialog(currentActivity, currentActivity.getString(R.string.N231_image_detail), fileDetailList);
				// Clearing the activity ends this request, so later messages are ignored until the
				// next show call.
				DetailView.this.showFileDetailActivity = null;
				break;
			}

			case Message_ShowFolderDetailDialog: {
				ArrayList<ListDialog.TowColList> folderDetailList = new ArrayList<ListDialog.TowColList>();
				// The folder totals are read when the message is handled, so they must be complete
				// before it is sent.
				folderDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N242_detail_folder_filecount), String.valueOf(file_count)));
				folderDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N241_detail_folder_foldercount), String.valueOf(folder_count)));
				folderDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N243_detail_item_oldest), oldest_file));
				folderDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N244_detail_item_latest), latest_file));
				folderDetailList.add(new ListDialog.TowColList(currentActivity.getString(R.string.N240_detail_item_filesize), convertFilesizeToString(total_filesize)));
				ListDialog.showTowColListDialog(currentActivity, currentActivity.getString(R.string.N231_image_detail), folderDetailList);
				DetailView.this.showFileDetailActivity = null;
				break;
			}
			}
		}
	};

	private FileDetailInfo createFileDetailFromObjectInfo(ObjectInfoDataset oid) {
		FileDetailInfo info = new FileDetailInfo();
		
		if(oid != null) {
			info.filename = oid.Filename;
			info.filesize = oid.ObjectCompressedSize;
			// CaptureDate is sliced as "YYYYMMDDThhmm...": "20140305T1422" gives "2014/03/05
			// 14:22". A value shorter than 13 characters, as a folder may have, leaves the date empty.
			if (oid.CaptureDate != null && oid.CaptureDate.length() >= 13) {
				info.date = String.format("%s/%s/%s %s:%s", oid.CaptureDate.substring(0, 4),
															oid.CaptureDate.substring(4, 6),
															oid.CaptureDate.substring(6, 8),
							  								oid.CaptureDate.substring(9, 11),
							  								oid.CaptureDate.substring(11, 13));
			}
			info.width = oid.ImagePixWidth;
			info.height = oid.ImagePixHeight;
		} else {
			// A null dataset, which a failed camera reply produces, gives an empty record with
			// size 0 and no dimensions.
			info.filename = "";
			info.filesize = 0;
			info.date = "";
			info.width = 0;
			info.height = 0;
		}
		return info;
	}

	// Collect detail information of the checked items in the list.
	public void showFolderDetailInfo(Activity activity, ArrayAdapter<ListItem> adapter) {
		// Resets the flag and the totals, then walks the checked items. In transfer mode it also
		// clears the handle queue and sets the listener before any request is sent.
		this.showFileDetailActivity = activity;
		DetailView.PocessingGetObjectInfo = false;
		this.setDetailMode(DetailMode_Folder);

		resetFolderDetailInfo();
		if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
			this.dsc.setOnGetObjectInfoListener(new GetFileInfoCallback());
			allocateSaveObjectHandlesMemory();
			handles_count = 0;
			handles_idx = 0;
		}
		
		int count = adapter.getCount();
		for (int idx = 0; idx < count; idx++) {
			ListItem item = adapter.getItem(idx);
			if (item != null) {
				if (item.checked) {
					// Read for every checked item, but only the local branch uses it; the transfer
					// branch reads EXIF again itself.
					FileDetailInfo fileInfo = FileDetailUtil.getFileDetailFromExif(item.path);
					if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
						checkHandleToGetObjectInfo(item);
					} else {
						File file = new File(item.path);
						// The item itself is analyzed first; a directory is then counted as a
						// folder and each file SearchFolder returns for it is analyzed.
						analyzeFolderDetail(file, fileInfo);
						if (file.isDirectory() == true) {
							folder_count = folder_count + 1;
							ListItem[] listItems = SearchFolder.GetFileList(item.path, SearchFolder.Mode_LastModified, 10);
							if (listItems != null) {
								for (int i = 0; i < listItems.length; i++) {
									FileDetailInfo info = FileDetailUtil
											.getFileDetailFromExif(listItems[i].path);
									File f = new File(listItems[i].path);
									analyzeFolderDetail(f, info);
								}
							}
						}
					}
				}
			}
		}
		
		// for Transfer Mode
		if ((folderManager.getFolderMode() != FolderManager.MODE_TRANSFER) || (handles_count == 0)) {
			// Local mode, or transfer mode with every ObjectInfo already cached, has complete
			// totals now.
			Message msg = new Message();
			msg.what = Message_ShowFolderDetailDialog;
			mHandler.sendMessage(msg);
			return;
		}

		// Use Progress dialog
		Message msg = new Message();
		msg.what = Message_ShowProgressDialog;
		mHandler.sendMessage(msg);

		// Start get_ObjectInfo until fetching all data
		this.setGetDetailProcess(true);
		// Only the first request is sent here; GetFileInfoCallback sends the rest by advancing
		// handles_idx.
		int handle = objectHandles.get(handles_idx++);
		this.dsc.GetObjectInfo(handle);
	}
	
	private void resetFolderDetailInfo() {
		total_filesize = 0;
		file_count = 0;
		folder_count = 0;
		oldest_file = null;
		latest_file = null;
	}

	private void allocateSaveObjectHandlesMemory() {
		objectHandles.clear();
	}
	
	private void checkHandleToGetObjectInfo(ListItem item) {
		FileDetailInfo info = FileDetailUtil.getFileDetailFromExif(item.path);
		checkTransferedObjectInfo(item, info);
	}

	/**
	 * For a directory, it first becomes the current transfer folder so that the cache thumbnail
	 * folder lists its files. Each file without cached ObjectInfo is queued for a request, and
	 * each cached one is counted at once.
	 */
	private void checkTransferedObjectInfo(ListItem item, FileDetailInfo info) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		
		if(item.directory == true) {		
				folder_count = folder_count + 1;
				//Get file nums when set TransferFolder
				folderManager.setCurrentTransferFolderListItem(item);		
				ListItem[] listItems = SearchFolder.GetFileList(
						folderManager.GetCacheThumbnailFolder(), SearchFolder.Mode_Transfer, 10);
				if (listItems != null) {
					items.addAll(new ArrayList<ListItem>(Arrays.asList(listItems)));
				}
		} else {
			items.add(item);
		}
		
		for(int i=0; i<items.size(); i++) {
			FileDetailInfo fd = FileDetailUtil.getFileDetailFromExif(items.get(i).path);
			File f = new File(items.get(i).path);
			// Returns 0 for a file outside the current transfer folder, and that 0 is then looked
			// up and queued like any other handle.
			int objectHandle = getObjectHandle(fd.filename);
			
			ObjectInfoDataset oid = this.transManager.getTransferedObjectInfo(objectHandle);
			
			// 各ハンドルについてTransfer状況を確認
			if(oid == null) {
				//対象が存在しないのでObjectInfoをGetしにいく内部フラグを上げる
				this.objectHandles.add(objectHandle);
				handles_count++;
			} else {
				//取得済みのObjectInfoがあるので即会計
				FileDetailInfo fileInfo = this.createFileDetailFromObjectInfo(oid);
				analyzeFolderDetail(f, fileInfo);
			}
		}
	}

	/**
	 * Counts only regular files whose names are not transfer-folder names. An empty date sets both
	 * bounds to "-" only while no date has been seen yet. A later dated file replaces the "-" in
	 * oldest_file through the else branch, and in latest_file because digits sort after "-". For
	 * example, dates "2014/03/05 14:22" then "2013/01/01 09:00" leave oldest "2013/01/01 09:00"
	 * and latest "2014/03/05 14:22".
	 */
	private void analyzeFolderDetail(File f, FileDetailInfo info) {
		// Calc total_filesize and file_count except folder and folder in transferred.
		if(f.isDirectory() == false) {
			if((folderManager.getTransferFolderHandle(f.getName()) == 0) && (f.isFile() == true)) {
				file_count = file_count + 1;
				total_filesize = total_filesize + info.filesize;
			}
		}
		
		if (info.date == null) {
			return;
		}

		// oldest file date
		if ((info.date.equals("")) && (oldest_file == null)) {
			// In case of all files are not included exif data when empty folder.
			oldest_file = "-";
			latest_file = "-";
		}

		if (oldest_file == null) {
			oldest_file = info.date;
		} else {
			if (info.date != "") {
				if (info.date.compareTo(oldest_file) < 0) {
					oldest_file = info.date;
				} else if (oldest_file == "-") {
					// In case of getting file first
					oldest_file = info.date;
				}
			}
		}

		// latest file date
		if (latest_file == null) {
			latest_file = info.date;
		} else if(info.date.compareTo(latest_file) > 0) {
			latest_file = info.date;
		}
	}


	/**
	 * A "jpg" or "jpeg" extension in any case becomes "JPEG", and any other extension is
	 * upper-cased, so "png" gives "PNG".
	 */
	private static String getFileFormat(File file) {
		final String url = Uri.fromFile(file).getPath();
		String file_format = MimeTypeMap.getFileExtensionFromUrl(url);

		int ret = file_format.compareToIgnoreCase("jpg");
		if (ret != 0) {
			ret = file_format.compareToIgnoreCase("jpeg");
		}
		if (ret == 0) {
			file_format = "JPEG";
		} else {
			file_format = file_format.toUpperCase();
		}

		return file_format;
	}

	/**
	 * The loop divides once past the chosen unit and then multiplies back. For 1536, the first
	 * step gives 1.5, so the unit is "KB". The second step gives about 0.0015 and stops, and
	 * 0.0015 × 1024 gives "1.50 KB". For 500, the first step is already below 1, so the result is
	 * "500.00 B".
	 */
	private static String convertFilesizeToString(double filesize) {
		double size;
		int count;
		size = filesize;
		count = 0;
		String metric = "B";

		while (true) {
			size = size / 1024;
			if (size < 1) {
				break;
			}

			switch (count) {
			case 0:
				metric = "KB";
				break;
			case 1:
				metric = "MB";
				break;
			case 2:
				metric = "GB";
				break;
			case 3:
				metric = "TB";
				break;
			default:
				break;
			}

			count++;
		}

		return String.format("%.2f %s", size * 1024, metric);
	}

	private static int getObjectHandle(String filename) {
		
		// Folder names have no extension; look up their handle directly
		FolderManager folderManager = FolderManager.getInstance();
		String extension = FolderManager.getExtensionFromPath(filename);
		if (extension.equals("")) {
			return folderManager.getTransferFolderHandle(filename);
		}

		// E.g. filename of .JPG
		// 000A1400.jpg
		int ObjectHandle = 0;
		// A file's name is its handle in hex, so "000A1400.jpg" gives 0xA1400 = 660480; a non-hex
		// name throws NumberFormatException.
		ObjectHandle = Integer.valueOf(filename.replaceAll(".jpg", ""), 16);
		ListItem item = folderManager.getCurrentTransferFolderListItem();
		if (item == null) {
			return ObjectHandle;
		} else {
			// Check that the file belongs to the current folder
			if (folderManager.isParentFolderHandle(
					item.objectHandle, ObjectHandle)) {
				return ObjectHandle;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Reverses getObjectHandle for files: handle 660480 gives "a1400.jpg" in the cache thumbnail
	 * folder, written in lower case without leading zeros.
	 */
	private String getItemPath(int objectHandle) {
		String path = this.folderManager.getTransferFolderPath(objectHandle);
		if (path.equals("")) {
			// Not a folder, so build the path of its cached thumbnail.
			String filename = String.format("%s.jpg", Integer.toHexString(objectHandle));
			path = String.format("%s/%s", FolderManager.getInstance().GetCacheThumbnailFolder() , filename);
		}
		return path;
	}
		
	/**
	 * In file mode, one reply ends the request. In folder mode, each reply adds to the totals and
	 * sends the next queued request until the queue is used up.
	 */
	private class GetFileInfoCallback implements DscController.OnGetObjectInfoListener {
		@Override
		public void onGetObjectInfo(boolean result, int objectHandle,
				ObjectInfoDataset oid) {
			FileDetailInfo info;
			File f;
			Message msg = new Message();

			ObjectInfoDataset oidr = oid;
			if(result == false) {
				oidr = null;
			}else{
				// A successful reply is cached, so later detail requests for the same handle need
				// no camera round trip.
				transManager.putTransferedObjectInfo(objectHandle, oidr);
			}
			info = createFileDetailFromObjectInfo(oidr);

			switch (getDetailMode()) {
			case DetailMode_File:
				// single file
				NccBaseActivity.DismissDialog(dialog);
				dialog = null;
				dsc.setOnGetObjectInfoListener(null);
				if (DetailView.this.isProcessingGetDetail()) {
					msg.what = Message_ShowFileDetailDialog;
					msg.obj = info;
					mHandler.sendMessage(msg);
				}
				DetailView.this.setGetDetailProcess(false);
				break;
			case DetailMode_Folder:
				// multi=files in folder
				if (result) {
					String itemPath = getItemPath(objectHandle);
					f = new File(itemPath);
					// A failed reply is left out of the totals, but the chain still goes on.
					analyzeFolderDetail(f, info);
				}
				
				if (handles_idx < handles_count) {
					// continue GetObjectInfo
					if (DetailView.this.isProcessingGetDetail()) {
						int handle = objectHandles.get(handles_idx++);
						dsc.GetObjectInfo(handle);
					}
				} else {
					// all finished and show dialog for detail
					NccBaseActivity.DismissDialog(dialog);
					dialog = null;
					dsc.setOnGetObjectInfoListener(null);
					if (DetailView.this.isProcessingGetDetail()) {
						msg = new Message();
						msg.what = Message_ShowFolderDetailDialog;
						mHandler.sendMessage(msg);
					}
					DetailView.this.setGetDetailProcess(false);
				}
				break;
			}
		}
	}
}
