/*
 * Builds and shows detail dialogs, either for one image file or for the checked items of a list,
 * where checked folders are expanded into their files. Object info comes from TransferManager's
 * cache when it is there. Otherwise it is fetched one handle at a time through
 * DscController.GetObjectInfo, and GetFileInfoCallback caches each result and moves the work on.
 * The two public show methods set the target activity and the mode, reset the shared totals and
 * the handle queue, and then either post the result dialog to mHandler at once or post a progress
 * dialog and start the fetch chain. The static processing flag, the detail mode and the folder
 * totals tie the callback to whichever request started it, and cancel() clears the flag so a
 * pending chain stops without posting a dialog.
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

import com.belvelia.wu.wmau.ListDialog.TowColList;
import com.belvelia.wu.wmau.util.FileDetailUtil;

import java.io.File;
import java.util.ArrayList;

public class DscDetailView {
    private DscController dsc = DscController.getInstance();
    private DscFolderManager folderManager = DscFolderManager.getInstance();
    private TransferManager transManager = TransferManager.getInstance();
    /**
     * Target for every dialog this class shows; mHandler drops messages while it is null, and it
     * is cleared after a detail dialog is shown, so each dialog needs a fresh show call.
     */
    private Activity showFileDetailActivity = null;
    /**
     * Progress dialog created on the handler's thread; cancel() and the callback dismiss it when a
     * fetch finishes or is abandoned.
     */
    private ProgressDialog dialog = null;
    ListItemManager listItemManager = ListItemManager.getInstance();
    /**
     * Folder totals are zeroed by resetFolderDetailInfo and accumulated by analyzeFolderDetail,
     * either from cached info or from each fetched result.
     */
    private double total_filesize = 0;
    private int file_count = 0;
    private int folder_count = 0;
    /**
     * Hold formatted dates such as "YYYY/MM/DD hh:mm", or "-" when an item has no date; null means
     * no item has been seen yet.
     */
    private String oldest_file = null;
    private String latest_file = null;
    /**
     * Queue of handles whose info is not cached: handles_count grows together with objectHandles,
     * and handles_idx is the next one to request.
     */
    private int handles_count = 0;
    private int handles_idx = 0;
    ArrayList<Integer> objectHandles = new ArrayList<Integer>();
    static final int Message_ShowProgressDialog     = 0;
    static final int Message_ShowFileDetailDialog   = 1;
	static final int Message_ShowFolderDetailDialog = 2;
    // 処理状況
    private static boolean PocessingGetObjectInfo = false;
    private final int DetailMode_File = 0;
    private final int DetailMode_Folder = 1;
    /**
     * Stays -1 until a show method runs, so a callback arriving before then falls into the
     * callback's default branch and does nothing.
     */
    private int DetailMode = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so the
     * dialogs are built on that thread even when a message is sent from the info callback.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = showFileDetailActivity;
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case Message_ShowFileDetailDialog:
                {
                    FileDetailUtil.FileDetailInfo info = (FileDetailUtil.FileDetailInfo)msg.obj;
                    ArrayList<TowColList> list = new ArrayList<TowColList>();

                    // Blank date or location fields show "-" rather than an empty cell.
                    if (info.date == null || info.date.equals("")) {
                        info.date = "-";
                    }
                    if (info.location == null || info.location.equals("")) {
                        info.location = "-";
                    }
                    String resolution = "-";
                    // Resolution is shown only if either side is nonzero, for example width 4000
                    // and height 3000 gives "4000 × 3000".
                    if (info.width != 0 || info.height != 0) {
                        resolution = String.format("%d × %d", info.width, info.height);
                    }

                    list.add(new TowColList(activity.getString(R.string.N235_detail_item_filename), info.filename));
                    // Format is derived from the file name's extension, not from the file's
                    // content.
                    list.add(new TowColList(activity.getString(R.string.N236_detail_item_fileformat), getFileFormat(new File(info.filename))));
                    list.add(new TowColList(activity.getString(R.string.N237_detail_item_timestamp), info.date));
                    list.add(new TowColList(activity.getString(R.string.N239_detail_item_location), info.location));
                    list.add(new TowColList(activity.getString(R.string.N238_detail_item_resolution), resolution));
                    list.add(new TowColList(activity.getString(R.string.N240_detail_item_filesize), convertFilesizeToString(info.filesize)));
                    ListDialog.showTowColListDialog(activity, activity.getString(R.string.N231_image_detail), list);
                    // 一時変数にセットしているActivityをクリアする
                    showFileDetailActivity = null;
                    break;
                }
                case Message_ShowFolderDetailDialog:
                {
                    ArrayList<TowColList> list = new ArrayList<TowColList>();
                    list.add(new TowColList(activity.getString(R.string.N242_detail_folder_filecount), String.valueOf(file_count)));
                    list.add(new TowColList(activity.getString(R.string.N241_detail_folder_foldercount), String.valueOf(folder_count)));
                    // A null oldest or latest means no dated item was aggregated.
                    list.add(new TowColList(activity.getString(R.string.N243_detail_item_oldest), oldest_file == null ? "-" : oldest_file));
                    list.add(new TowColList(activity.getString(R.string.N244_detail_item_latest), latest_file == null ? "-" : latest_file));
                    list.add(new TowColList(activity.getString(R.string.N240_detail_item_filesize), convertFilesizeToString(total_filesize)));
                    ListDialog.showTowColListDialog(activity, activity.getString(R.string.N231_image_detail), list);
                    // 一時変数にセットしているActivityをクリアする
                    showFileDetailActivity = null;
                    break;
                }
                case Message_ShowProgressDialog:
                {
                    dialog = new ProgressDialog(activity);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Back-cancelling only clears the processing flag, so a result that arrives
                    // later dismisses nothing visible and posts no dialog.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessage(activity.getString(R.string.N013_message_processing_now));
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (isProcessingGetDetail()) {
                                setGetDetailProcess(false);
                            }
                        }
                    });
                    dialog.show();
                    break;
                }
            }
        }
    };

	/**
	 * ファイル詳細表示
	 * @param activity ダイアログを表示させるアクティビティ
	 * @param wu_path ファイルパス
	 * @return void
	 */
	public void showFileDetailInfo(Activity activity, String wu_path) {
        // A null path returns before any shared state is touched.
        if (wu_path == null) {
            return;
        }
        showFileDetailActivity = activity;
        // Cleared first so a callback left over from an earlier request cannot post this request's
        // dialog before the new state is set.
        PocessingGetObjectInfo = false;
        setDetailMode(DetailMode_File);
        // The Exif read supplies only the file name used to find the handle; the displayed values
        // come from object info.
        FileDetailUtil.FileDetailInfo info = FileDetailUtil.getFileDetailFromExif(wu_path);
        Message msg = new Message();
        PtpInterface.ObjectInfoDataset objInfo;
        // The name is parsed as a hex handle; 0 comes back if it does not belong to the current
        // transfer folder.
        int handle = getObjectHandle(info.filename);
        objInfo = transManager.getTransferedObjectInfo(handle);
        // Not cached, so the progress dialog is posted, the callback is installed and the flag is
        // set before the request is sent, so a fast reply still sees the flag as true.
        if (objInfo == null) {
            // 情報を保持していないので取得する
            msg.what = Message_ShowProgressDialog;
            mHandler.sendMessage(msg);
            dsc.setOnGetObjectInfoListener(new GetFileInfoCallback());
            setGetDetailProcess(true);
            dsc.GetObjectInfo(handle);
            return;
        }
        // 情報を保持済みのためそのまま利用する
        info = createFileDetailFromObjectInfo(objInfo);
        msg.what = Message_ShowFileDetailDialog;
        msg.obj  = info;
        mHandler.sendMessage(msg);
	}

	/**
	 * ファイル詳細・フォルダ詳細処理の中断
	 * @return void
	 */
    public void cancel() {
        // Detaching the listener and clearing the flag together mean that a result already on its
        // way neither requests another handle nor posts a detail dialog.
        dsc.setOnGetObjectInfoListener(null);
        setGetDetailProcess(false);
        NccBaseActivity.DismissDialog(dialog);
    }

	/**
	 * ファイル詳細・フォルダ詳細の処理中かどうか
	 * @return 処理中：true / 停止中：false
	 */
    private boolean isProcessingGetDetail() {
        return PocessingGetObjectInfo;
    }

	/**
	 * ファイル詳細・フォルダ詳細処理状態の設定
	 * @param get_object_info 処理中：true / 停止中：false 
	 * @return void
	 */
    private void setGetDetailProcess(boolean get_object_info) {
        PocessingGetObjectInfo = get_object_info;
    }

	/**
	 * ファイル詳細の表示モードをセットする
	 * @param mode 表示モード
	 * @return void
	 */
    private void setDetailMode(int mode) {
        DetailMode = mode;
    }

    /**
     * ファイル詳細の表示モードを取得する
     * @return 表示モード
     */
    private int getDetailMode() {
        return DetailMode;
    }

    /**
     * オブジェクトハンドルからサムネイルパスを取得する
     * @param object_handle オブジェクトハンドル
     * @return サムネイルパス
     */
    private String getItemPath(int object_handle) {
        // When the handle is not a transfer folder the result is empty, and the path falls back to
        // the thumbnail cache as the lowercase hex handle plus ".jpg", for example handle 6699
        // gives ".../1a2b.jpg".
        String wu_path = folderManager.getTransferFolderPath(object_handle);
        if (wu_path.equals("")) {
            // フォルダでない場合、キャッシュ内を参照する
            String file_name = String.format("%s.jpg", Integer.toHexString(object_handle));
            wu_path = String.format("%s/%s", FolderManager.getInstance().GetCacheThumbnailFolder(), file_name);
        }
        return wu_path;
    }

	/**
	 * 受信したオブジェクト情報からファイル詳細情報を作成する
	 * @param objectInfo オブジェクト情報
	 * @return ファイル詳細情報
	 */
    private FileDetailUtil.FileDetailInfo createFileDetailFromObjectInfo(PtpInterface.ObjectInfoDataset objectInfo) {
        FileDetailUtil.FileDetailInfo fileDetail = new FileDetailUtil.FileDetailInfo();

        // CaptureDate must have at least 13 characters in the form "YYYYMMDDThhmm...": characters
        // 0-8 and 9-13 become "YYYY/MM/DD hh:mm", and index 8, the separator, is skipped. The
        // zero-padded result sorts lexicographically in time order, which analyzeFolderDetail
        // relies on.
        if (objectInfo != null) {
            // 引数で渡したオブジェクト情報をもとに「ファイル名」「サイズ」「日時」「幅」「高さ」をセットする
            fileDetail.filename = objectInfo.Filename;
            fileDetail.filesize = objectInfo.ObjectCompressedSize;
            fileDetail.date = String.format("%s/%s/%s %s:%s",
                    objectInfo.CaptureDate.substring(0, 4), objectInfo.CaptureDate.substring(4,6), objectInfo.CaptureDate.substring(6,8),
                    objectInfo.CaptureDate.substring(9, 11), objectInfo.CaptureDate.substring(11, 13));
            fileDetail.width = objectInfo.ImagePixWidth;
            fileDetail.height = objectInfo.ImagePixHeight;
        } else {
            // オブジェクト情報をもとに取得できないため初期値を設定する
            fileDetail.filename = "";
            fileDetail.filesize = 0;
            fileDetail.date = "";
            fileDetail.width = 0;
            fileDetail.height = 0;
        }
        return fileDetail;
    }

    /**
     * オブジェクト情報取得コールバック
     */
    private class GetFileInfoCallback implements DscController.OnGetObjectInfoListener {
        @Override
        public void onGetObjectInfo(boolean success, int objectHandle, PtpInterface.ObjectInfoDataset objectInfo) {
            Message msg = new Message();
            if (success) {
                // 取得成功した情報を保持する
                transManager.putTransferedObjectInfo(objectHandle, objectInfo);
            } else {
                // オブジェクト情報の取得に失敗したためnullを設定する
                objectInfo = null;
            }

            // オブジェクト情報をもとにファイル詳細情報を作成する
            FileDetailUtil.FileDetailInfo fileDetail = createFileDetailFromObjectInfo(objectInfo);

            switch (getDetailMode()) {
                // ファイル詳細表示の場合
                case DetailMode_File: {
                    // 終了の場合はオブジェクト情報を所得した結果をもとにファイル詳細を表示するためのデータを作成しダイアログ表示
                    // プログレスダイアログ解除
                    NccBaseActivity.DismissDialog(dialog);
                    dialog = null;
                    // オブジェクト情報取得処理の中断
                    dsc.setOnGetObjectInfoListener(null);
                    if (isProcessingGetDetail()) {
                        msg.what = Message_ShowFileDetailDialog;
                        msg.obj = fileDetail;
                        mHandler.sendMessage(msg);
                    }
                    setGetDetailProcess(false);
                    break;
                }
                // フォルダ詳細表示の場合
                case DetailMode_Folder: {
                    String wu_path;
                    File detail_file;
                    // Only successful results are aggregated, but a failed one still moves the
                    // queue on, so one bad handle does not stall the chain.
                    if (success) {
                        wu_path = getItemPath(objectHandle);
                        detail_file = new File(wu_path);
                        analyzeFolderDetail(detail_file, fileDetail);
                    }
                    // Requests are chained so only one is outstanding at a time. For example, with
                    // queue [h1,h2,h3] the show method requests h1 (idx 1), and the callbacks
                    // request h2 and then h3; the callback for h3 sees idx 3 equal to count 3 and
                    // finishes.
                    if (handles_idx < handles_count) {
                        if (isProcessingGetDetail()) {
                            int handle = objectHandles.get(handles_idx++);
                            dsc.GetObjectInfo(handle);
                        }
                    } else {
                        // 終了の場合は蓄積したデータをもとにフォルダ詳細を表示するためのデータを作成しダイアログ表示
                        // プログレスダイアログ解除
                        NccBaseActivity.DismissDialog(dialog);
                        dialog = null;
                        // オブジェクト情報取得処理の中断
                        dsc.setOnGetObjectInfoListener(null);
                        // A cancel during the chain suppresses the summary, though the totals so
                        // far stay in the fields until the next reset.
                        if (isProcessingGetDetail()) {
                            // 取得した情報をもとにフォルダ詳細を表示する
                            Message msg2 = new Message();
                            msg2.what = Message_ShowFolderDetailDialog;
                            mHandler.sendMessage(msg2);
                        }
                        setGetDetailProcess(false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * フォルダ詳細表示
     * @param activity ダイアログを表示させるアクティビティ
     * @param adapter リストアダプタ
     * @return void
     */
    public void showFolderDetailInfo(final Activity activity, final ArrayAdapter<ListItem> adapter) {
        // Must be set before the loop, because the loop checks this activity's class.
        showFileDetailActivity = activity;

        PocessingGetObjectInfo = false;
        setDetailMode(DetailMode_Folder);
        // 必要な変数を初期化して一時保持用領域を確保する
        resetFolderDetailInfo();
        // オブジェクト情報取得コールバックを設定
        dsc.setOnGetObjectInfoListener(new GetFileInfoCallback());
        // Clears handles left from an earlier run; the index and count are reset right after to
        // match the empty queue.
        allocateSaveObjectHandlesMemory();
        handles_count = 0;
        handles_idx = 0;
        for (int idx = 0; idx < adapter.getCount(); idx++) {
            ListItem listItem = adapter.getItem(idx);
            if (listItem == null) {
                continue;
            }
            if (listItem.checked) {
                // 選択されているファイルパスからファイル詳細情報を取得する
                FileDetailUtil.getFileDetailFromExif(listItem.path);
                // Outside the thumbnail screen, the adapter position is taken as the current
                // transfer folder number, which the folder expansion and getObjectHandle then
                // read.
                if (!(showFileDetailActivity.getClass() == NccThumbnailActivity.class)) {
                    folderManager.setCurrentTransferFolderNum(idx);
                }
                //　オブジェクト情報取得処理
                checkHandleToGetObjectInfo(listItem);
            }
        }
        // When every checked item was already cached, the summary is posted at once with no
        // progress dialog and the flag stays false.
        if (handles_count != 0) {
            // プログレスダイアログ表示
            Message msg = new Message();
            msg.what = Message_ShowProgressDialog;
            mHandler.sendMessage(msg);
            // The flag is set before the first request for the same reason as in the file path.
            setGetDetailProcess(true);
            int handle = objectHandles.get(handles_idx++);
            dsc.GetObjectInfo(handle);
        } else {
            Message msg = new Message();
            msg.what = Message_ShowFolderDetailDialog;
            mHandler.sendMessage(msg);
        }
    }

	/**
	 * フォルダ詳細情報の初期化
	 * 
	 * @return void
	 */
    private void resetFolderDetailInfo() {
        total_filesize = 0;
        file_count = 0;
        folder_count = 0;
        oldest_file = null;
        latest_file = null;
    }

	/**
	 * オブジェクトハンドルの一時記憶領域の確保
	 * 
	 * @return void
	 */
    private void allocateSaveObjectHandlesMemory() {
        objectHandles.clear();
    }

	/**
	 * 指定されたファイル情報をもとに内蔵メモリ/カメラからオブジェクトハンドルを取得してオブジェクト情報を受信するか検討する
	 * 
	 * @param listItem ファイル情報
	 * @return void
	 */
    private void checkHandleToGetObjectInfo(ListItem listItem) {
        // ファイル詳細（Exif）取得
        FileDetailUtil.FileDetailInfo fileDetail = FileDetailUtil.getFileDetailFromExif(listItem.path);
        checkTransferedObjectInfo(listItem, fileDetail);
    }

	/**
	 * 
	 * JPEGファイルの集合が渡された場合に内蔵メモリ/カメラからオブジェクトハンドルを取得してオブジェクト情報を受信するか検討する
	 * 
	 * 
	 * @param listItem ファイル情報
	 * @param fileDetail オブジェクト情報
	 * @return void
	 */
    private void checkTransferedObjectInfo(ListItem listItem, FileDetailUtil.FileDetailInfo fileDetail) {
        int idx;
        File detail_file;
        ArrayList<ListItem> list = new ArrayList<ListItem>();

        // A checked folder counts once and is replaced by one item for each file in the current
        // transfer folder, built from the manager's thumbnail path; a plain file is used as it is.
        if (listItem.directory) {
            folder_count++;
            //listItem　を　Foldermanageにセット
            folderManager.setCurrentTransferFolderListItem(listItem);

            //FolderManagerからループカウンタ分のデータを取り出す
            ArrayList<ListItem> listItems = new ArrayList<ListItem>();
            for(int i = 0; i < folderManager.getfileNum(folderManager.getCurrentTransferFolderNum()); i++){
                ListItem item = new ListItem();
                item.path = folderManager.getThumbnailPathString(folderManager.getCurrentTransferFolderNum(), i);
                item.objectHandle = folderManager.getFileHandle(folderManager.getCurrentTransferFolderNum(), i);
                item.transfered = false;
                listItems.add(item);
            }

            list.addAll(listItems);
        } else {
            list.add(listItem);
        }

        // Each item is aggregated now if its info is cached, or else queued for the callback, so
        // the totals end up mixing both sources.
        for (idx = 0; idx < list.size(); idx++) {
            // ファイル詳細（Exif）取得
            fileDetail = FileDetailUtil.getFileDetailFromExif(list.get(idx).path);

            detail_file = new File(list.get(idx).path);

            // The handle comes from the Exif file name, not from the item's objectHandle field.
            int object_handle = getObjectHandle(fileDetail.filename);
            PtpInterface.ObjectInfoDataset objInfo;
            objInfo = transManager.getTransferedObjectInfo(object_handle);
        
            if (objInfo != null) { 
                //オブジェクト情報を保持している
                fileDetail = createFileDetailFromObjectInfo(objInfo);

                // ファイル詳細情報の集計を行う
                analyzeFolderDetail(detail_file, fileDetail);
            } else { 
                //オブジェクト情報を保持していない(ブランク）
                objectHandles.add(object_handle);
                handles_count++;
            }
        }
    }

	/**
	 * ファイル詳細情報の集計を行う
	 * 
	 * @param detail_file 対象ファイル
	 * @return void
	 */
    private void analyzeFolderDetail(File detail_file, FileDetailUtil.FileDetailInfo fileDetail) {
    	
    		//detail_fileはnullでなく、　transファイルネームチェック
        if (detail_file.isDirectory() == false) {
            String folder_name = detail_file.getName();
            int hFolder = folderManager.getTransferFolderHandle(folder_name);
            if (hFolder == 0) {
                if (detail_file.isFile() == true) {
                    file_count++;
                    total_filesize += fileDetail.filesize;
                }
            }
        }
        // An item with a null date adds to the counts only, never to the date range.
        if (fileDetail.date == null) {
            return;
        }
        // The first item with an empty date marks both ends "-" so the dialog shows a placeholder.
        if (fileDetail.date.equals("") && oldest_file == null) {
            oldest_file = "-";
            latest_file = "-";
        }
        if (oldest_file == null) {
            oldest_file = fileDetail.date;
        } else {
            // "-" sorts before any digit, so the less-than test could never replace a placeholder
            // oldest; the extra branch lets the first real date replace it.
            if (fileDetail.date != "") {
                if (fileDetail.date.compareTo(oldest_file) < 0) {
                    oldest_file = fileDetail.date;
                } else if (oldest_file == "-") {
                    oldest_file = fileDetail.date;
                }
            }
        }
        if (latest_file == null) {
            latest_file = fileDetail.date;
        } else {
            // Here "-" needs no special case, because any date starting with a digit compares
            // greater and replaces it.
            if (fileDetail.date.compareTo(latest_file) > 0) {
                latest_file = fileDetail.date;
            }
        }
    }

	/**
	 * ファイル詳細表示時のファイルフォーマットを設定する
	 * 
	 * @param file_name ファイル
	 * @return ファイル識別の種別
	 */
    private static String getFileFormat(File file_name) {
        Uri url = Uri.fromFile(file_name);
        // MimeTypeMap gives an empty string when there is no extension; "jpg" and "jpeg" in any
        // case map to "JPEG", and others are upper-cased, so "img.png" gives "PNG".
        String formatString = MimeTypeMap.getFileExtensionFromUrl(url.getPath());
        String format;
        // JPGとJPEGは区別せず同じ種別
        if ((formatString.compareToIgnoreCase("jpg") == 0) || (formatString.compareToIgnoreCase("jpeg") == 0)) {
            format = "JPEG";
        } else {
            format = formatString.toUpperCase();
        }
        return format;
    }

	/**
	 * ファイルのサイズを文字列へ変換する
	 * 
	 * @param filesize ファイルサイズ
	 * @return サイズの文字列
	 */
    private static String convertFilesizeToString(double filesize) {
        // Divides by 1024 while the quotient stays at least 1, moving the unit from B up through
        // TB. For example, 1536 gives 1.5, so KB; 1.5/1024 is below 1, so the result is "1.50 KB".
        // Values below 1024, including 0, stay in B, as in "500.00 B".
        int idx = 0;
        String unit = "B";
        double temp_filesize = filesize;
        while (true) {
            filesize = temp_filesize / 1024;
            if (filesize < 1) {
                break;
            }
            switch (idx) {
            case 0:
                unit = "KB";
                break;
            case 1:
                unit = "MB";
                break;
            case 2:
                unit = "GB";
                break;
            case 3:
                unit = "TB";
                break;
            default:
                break;
            }
            idx++;
            temp_filesize = filesize;
        }
        return String.format("%.2f %s", temp_filesize, unit);
    }

	/**
	 * ファイルパスから内蔵メモリ/カメラ上でのオブジェクトハンドルを取得する
	 * 
	 * @param wu_path ファイルパス
	 * @return オブジェクトハンドル
	 */
    private static int getObjectHandle(String wu_path) {
        DscFolderManager manager = DscFolderManager.getInstance();
        int handle = 0;

        // 拡張子有り = ファイル
        if (DscFolderManager.getExtensionFromPath(wu_path).equals("") != true) {
            handle = Integer.valueOf(wu_path.replaceAll(".jpg", ""),16);
            int hFolder = manager.getFolderHandle(manager.getCurrentTransferFolderNum());
            if (hFolder == 0) {
                return handle;
            } else {
                // handleの親ハンドルがhFolderかどうかを判定する
                if (manager.isParentFolderHandle(hFolder, handle) == true) {
                    return handle;
                }
            }
        } else {
            // 拡張子なし = フォルダ
            return manager.getTransferFolderHandle(wu_path);
        }
        return 0;
    }

}
