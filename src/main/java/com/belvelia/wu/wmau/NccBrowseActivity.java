/*
 * Shows a two-entry browse menu, pictures on the camera and pictures on the smart device, and
 * opens the thumbnail screen in the folder mode that matches the tapped entry. When the module
 * supports pick-up transfer and the camera is connected with device info, onCreate opens a PTP
 * session. DscCallback then fetches the transfer list and posts messages to mHandler, which shows
 * the transfer dialog. TransferDialogCallback closes the session and reports the result through
 * mErrorHandler. While the activity is resumed, ThreadInit polls the connection state and posts
 * refreshes so the camera row is dimmed or restored.
 */
package com.belvelia.wu.wmau;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.util.GpsManager;

import java.util.ArrayList;
import java.util.List;

// ブラウズメニュー画面
public class NccBrowseActivity extends NccBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Reference to this activity, used from the inner classes and passed to OpenSession and the
	 * transfer dialog.
	 */
	private NccBrowseActivity activity = this;
	private ProgressDialog loadingDialog;
	private NccTransferDialog transferDialog;
	/**
	 * Replaced with a new thread on each onResume that runs the main block, and stopped in
	 * onPause.
	 */
	private ThreadInit threadinit = null;
	private BrowseMenuListAdapter adapter;
	private DscCallback dscCallback = new DscCallback();
	private TransferDialogCallback transferDialogCallback = new TransferDialogCallback();
	/**
	 * Set true once the transfer dialog is shown, and cleared when it closes or when the user
	 * navigates away. onResume uses it to report a disconnect that happened during a transfer.
	 */
	private boolean isPicupTransferMode = false;
	/**
	 * Set by the first tap and blocks further taps. It is cleared in onResume or when the message
	 * dialog that the tap opened is dismissed.
	 */
	private boolean multiTouchBarrier = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transferDialog = new NccTransferDialog(this);
		loadingDialog = new ProgressDialog(this);
		// Back can cancel the spinner, but a touch outside it cannot.
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.N013_message_processing_now));
		// The session attempt is made only on creation, not on each start or resume.
		executeOpenSession();
	}
	
	private void executeOpenSession(){
		// All three conditions must hold; otherwise no session is opened and no spinner is shown.
		if(ModulesManager.getInstance().getModule().isSupportedPicupTransfer() && (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) && (dsc.isGotDeviceInfo())){
			// The listener is registered before OpenSession so the open result reaches
			// dscCallback.
			dsc.setOnSessionOpenedListener(dscCallback);
			transferDialog.setOnTransferDialogListener(transferDialogCallback);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.show();  // 処理中です ダイアログ表示
			dsc.OpenSession(activity);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The layout is set in onStart, so every start rebuilds the list and registers the
		// listeners again.
		setContentView(R.layout.ncc_home_dialog);

		ListView listView = (ListView) findViewById(R.id.listView_item);

		// リストビュー用アダプタ作成(※)
		ArrayList<BrowseMenuListItem> adapterItem = new ArrayList<BrowseMenuListItem>();
		// The order of the adds must match the ListItemPosition constants (camera 0, device 1),
		// because onItemClick and getView switch on position.
		adapterItem
				.add(new BrowseMenuListItem(
						R.drawable.ico_menu_browse_camera,
						R.string.N473_pictures_on_camera));
		adapterItem.add(new BrowseMenuListItem(
				R.drawable.ico_menu_browse_device,
				R.string.N474_pictures_on_smart_device));
		
		adapter = new BrowseMenuListAdapter(getApplicationContext(),
				R.layout.top_menu_list_item, adapterItem);

		// リストビューにアダプタを設定。
		listView.setAdapter(adapter);

		// ※
		// リストのちらつきを抑える。
		listView.setCacheColorHint(0);
		listView.setScrollingCacheEnabled(false);

		// リスナ定義
		listView.setOnItemClickListener(this);
		findViewById(R.id.imageView_connection).setOnClickListener(this);

		// The home layout is reused: settings and the top bar are hidden and the browse bar is
		// shown.
		findViewById(R.id.imageView_setting).setVisibility(View.GONE);
		findViewById(R.id.topBartext).setVisibility(View.GONE);
		findViewById(R.id.browseBartext).setVisibility(View.VISIBLE);

		// 前回表示されていたフォルダをクリア
		dscFolderManager.setCurrentTransferFolderNum(9999);
		dscFolderManager.clearFolderList();
		ImageCache.clearCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When isDoneOnNewIntent is set, this block is skipped once and the flag is cleared below.
		if (!isDoneOnNewIntent) {
			DismissDialog(transferDialog);
			
			// If the camera dropped while a pick-up transfer was active, the disconnect error is
			// shown once and the mode is cleared so it is not shown again.
			if((dsc.getOpenState() != DscController.PTPOpenState.OpenCompletion || !dsc.isGotDeviceInfo()) && isPicupTransferMode){
				isPicupTransferMode = false;
				Message nmessage = new Message();
				nmessage.obj = new Integer(
						R.string.N009_message_error_disconnected_camera);
				nmessage.what = Message_ShowMessage;
				mErrorHandler.sendMessage(nmessage);
			}

			// A Thread cannot be restarted, so a new poller is created on each resume.
			threadinit = new ThreadInit();
			threadinit.start();
			
			findViewById(R.id.root).setBackgroundColor(0xffdddddd);
		}
	
		isDoneOnNewIntent = false;
		// Clearing the barrier here lets the menu take taps again after returning from a started
		// screen.
		multiTouchBarrier = false;
	}
	
	@Override
	public void onPause() {
		// Teardown runs only when the pause is not flagged as NFC: the listener is removed,
		// polling stops, the dialogs close and the transfer list lock is released.
		if (!isPauseByNFC()){
			dsc.setOnSessionOpenedListener(null);
			threadinit.terminateThread();
			DismissDialog(loadingDialog);
			DismissDialog(transferDialog);
			dsc.SetTransferListLock(0);
		}
		// The flag is set true after the check on every pause.
		setPauseByNFC(true);
		super.onPause();
	}
	
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		
		// アプリケーション自身のストレージのパーミッションを確認
		if(!isGrantedStoragePermission()){
			showMessage(null, getString(R.string.N516_message_error_storage_permission));
			return;
		}
		
		if(multiTouchBarrier){
			return; // 処理激重につき瞬間的な多重押下は許可しない
		}
		multiTouchBarrier = true;
		
		boolean isTransitioning = false;
		Intent intent = null;
		switch (position) {
		case NccBrowseActivity.ListItemPosition_PictureOnSmartDevice: // デバイス上の画像リストの画面を表示
			// The device entry always transitions, setting share mode in both folder managers and
			// recording the NCC folder as the last one displayed.
			ListItemManager.getInstance().folderPath = "";
			activity.folderManager.setFolderMode(FolderManager.MODE_SHARE);
			activity.dscFolderManager.setFolderMode(DscFolderManager.MODE_SHARE);
			activity.folderManager.SaveFolder.setLastDisplayedFolder(FolderManager.getInstance().GetNccFolder());
			intent = new Intent(NccBrowseActivity.this,
					NccThumbnailActivity.class);
			isTransitioning = true;
			break;
		case NccBrowseActivity.ListItemPosition_PictureOnCamera: // カメラ上の画像リストの画面を表示
			// 接続状態の場合のみ遷移させる
			if ((dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion)
					&& (dsc.isGotDeviceInfo())) {
				dsc.setDscDetectDisconnected(false);
				ListItemManager.getInstance().folderPath = "";
				FolderManager.getInstance().setCurrentTransferFolderListItem(
						null);
				activity.folderManager.setFolderMode(FolderManager.MODE_TRANSFER);
				activity.dscFolderManager.setFolderMode(DscFolderManager.MODE_DSCTRANSFER);

				NccThumbnailActivity.setFromTop(true);
				intent = new Intent(NccBrowseActivity.this,
						NccThumbnailActivity.class);

				// ◆SettingsManager設定SL2
				SettingsManager sm = SettingsManager.getInstance();
				// The GPS template is taken from the transfer setting before it is checked.
				sm.setGpsInfoTemplate(sm.gpsInfo_transfer);

				// 位置情報表示設定が無効 && (ユーザが位置情報を有効にしていない || パーミッション付与されていない)
				if ((sm.getGpsInfoTemplate() == 0)
						&& !(GpsManager.getInstance(this).isEnabledGps()
								&& GpsManager.isGrantedLocationPermission(this))) {
					// 警告ダイアログを出してから遷移する
					isTransitioning = false;
				} else {
					isTransitioning = true;
				}
			} else {
				// No transition follows, and the barrier is released only when this message is
				// dismissed.
				showMessage(null, getString(R.string.N011_message_error_unconnected_camera));
				messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						multiTouchBarrier = false;
					}
				});
			}
			break;
		default:
			break;
		}
		if (intent != null) {
			
			/*
			 *  カメラ上の画像リストを選択時は ストレージ満杯の場合遷移しない（ダイアログ出す）
			 */
			if( !folderManager.isExistAvailableMemory() && position == NccBrowseActivity.ListItemPosition_PictureOnCamera ){
				showMessage(null, getString(R.string.N126_message_error_device_store_full));
				messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						multiTouchBarrier = false;
					}
				});
			}else{
				// Removing the listener stops a later session result from reaching dscCallback
				// after leaving this screen.
				dsc.setOnSessionOpenedListener(null);
				isPicupTransferMode = false;
				if (isTransitioning == true) {
					// The barrier stays set here and is cleared by onResume on return.
					StartActivity(intent);
				} else {
					// The warning dialog receives the intent, and dismissing it releases the
					// barrier.
					showMessageGpsWarning(intent);
					messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							multiTouchBarrier = false;
						}
					});
				}
			}
		}
	}

	/**
	 * ボタン押下
	 * 
	 * @param v
	 *            押下したボタン
	 */
	public void onClick(View v) {
		// The same barrier as the list, so a list tap and a button tap cannot both go through.
		if(multiTouchBarrier){
			return; // 処理激重につき瞬間的な多重押下は許可しない
		}
		multiTouchBarrier = true;
		switch (v.getId()) {
		case R.id.imageView_connection:
			// Wifi設定画面（システム設定画面）へ遷移
			Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			// The Wi-Fi settings screen is opened in a new, cleared task; the barrier stays set
			// until onResume.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			StartActivity(i);
			break;
		}
	}

	/**
	 * TOPメニューでのカメラ矢印（→）の表示チェック用スレッド
	 * 
	 */

	class ThreadInit extends Thread {
		// Set before the thread starts, so a terminateThread that comes before run is kept.
		private volatile boolean loopflg = true;

		/**
		 * Polls every second and posts a refresh only when the open state or the device-info flag
		 * changes.
		 */
		@Override
		public void run() {
			// Baseline values taken at start, so the first pass posts nothing unless the state has
			// already changed.
			int oldOpenState = dsc.getOpenState();
			boolean oldIsGotDeviceInfo = dsc.isGotDeviceInfo();
			while (loopflg) {
				final int newOpenState = dsc.getOpenState();
				final boolean newIsGotDeviceInfo = dsc.isGotDeviceInfo();
				if ((oldOpenState != newOpenState) || (oldIsGotDeviceInfo != newIsGotDeviceInfo)) {
					oldOpenState = newOpenState;
					oldIsGotDeviceInfo = newIsGotDeviceInfo;
					
					// The refresh is posted to mHandler so notifyDataSetChanged runs on the UI
					// thread, and getView recomputes the camera row's dimming.
					mHandler.sendEmptyMessage(NccBrowseActivity.Message_RefreshMenuList);
					
				}

				try {
					// Because of this sleep, a stop request can take up to one interval to end the
					// loop.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * スレッドを終了させる
		 * 
		 */
		public void terminateThread() {
			// The loop exits at its next check after the current sleep.
			loopflg = false;
		}
	}

	/**
	 * Handles the session-open result: it locks the transfer list, fetches the handles and either
	 * shows the transfer dialog or releases the lock and closes the session.
	 */
	public class DscCallback implements DscController.OnSessionOpenedListener {
		@Override
		public void onSessionOpened(boolean success) {
			if (success) {
				// If the lock fails, the session is closed and a failure message is shown without
				// fetching the list.
				if(!dsc.SetTransferListLock(3)){
					dsc.CloseSession();
					mHandler.sendEmptyMessage(Message_FailedTransferListAction);
					return;
				}
				PtpInterface.ResultInfoDataset resultInfoDataset = new PtpInterface.ResultInfoDataset();
				int[] handles = dsc.GetTransferList(resultInfoDataset);
				// A null list ends quietly: the lock is released, the session is closed and only
				// the spinner is hidden.
				if( handles == null ){
					dsc.SetTransferListLock(0);
					dsc.CloseSession();
					mHandler.sendEmptyMessage(Message_hideSpiner);
				}else if( resultInfoDataset.result == PtpInterface.ResponseCode.Incomplete_Transfer || resultInfoDataset.result == PtpInterface.ResponseCode.Store_Not_Available ){
					// カメラが対応していない
					dsc.SetTransferListLock(0);
					dsc.CloseSession();
					mHandler.sendEmptyMessage(Message_FailedTransferListAction);
				}else{
					// For a non-empty list the lock and session stay held until
					// TransferDialogCallback releases them.
					if( handles.length > 0 ){
						Message msg = new Message();
						msg.obj = handles;
						msg.what = NccBrowseActivity.Message_showTransferDialog;
						mHandler.sendMessage(msg);
					}else{
						dsc.SetTransferListLock(0);
						dsc.CloseSession();
						mHandler.sendEmptyMessage(Message_hideSpiner);
					}
				}
			}else{
				// On a failed open the spinner is hidden, and then the failure message is queued.
				mHandler.sendEmptyMessage(Message_hideSpiner);
				mHandler.sendEmptyMessage(Message_FailedTransferListAction);
			}
		}

	}
	
	/**
	 * On every close it resets the mode, releases the lock and closes the session, then picks the
	 * message from transferIsFinished and reason.
	 */
	class TransferDialogCallback implements NccTransferDialog.OnTransferDialogListener {
		@Override
		public void onClosed(boolean transferIsFinished, int reason) { // ダイアログが閉じられたら通知先が呼ばれる。
			isPicupTransferMode = false;
			dsc.SetTransferListLock(0);
			dsc.CloseSession();
			if( transferIsFinished ){ // 完了パターン
				Message msg = new Message();
				msg.what = NccBrowseActivity.Message_ShowCompleteDialog;
				// reason is passed on so the handler can tell a resize error from a success.
				msg.obj = new Integer(reason);
				mHandler.sendMessage(msg);
			}else{
				switch( reason ){ // 処理を中断したパターン
				case NccTransferDialog.cancelWithMessage: // ダイアログが閉じられた
					mHandler.sendEmptyMessage(Message_ShowCancelDialog);
					break;
				// Back returns to the top activity. Any reason other than these two cases shows
				// nothing.
				case NccTransferDialog.cancelWithBackKey:
					returnActivity = NccTopActivity.class;
					finishActivity(); // 終了選択時
					return;
				}
			}
		}
	}

	/**
	 * Holds resource IDs; the text is resolved in getView.
	 */
	public class BrowseMenuListItem {
		// アイコン
		int MenuIcon;
		// 表示する文字列
		int MenuString;

		public BrowseMenuListItem(int MenuIcon, int MenuString) {
			this.MenuIcon = MenuIcon;
			this.MenuString = MenuString;
		}
	}

	public class BrowseMenuListAdapter extends ArrayAdapter<BrowseMenuListItem> {

		private LayoutInflater layoutinflator;
		private int resourceId = -1;

		/**
		 * TOPメニューでのリストアダプタクラス
		 * 
		 * @param context
		 *            コンテキスト
		 * @param textViewResourceId
		 *            リソースID
		 * @param objects
		 *            リストのアイテム
		 */

		public BrowseMenuListAdapter(Context context, int textViewResourceId,
				List<BrowseMenuListItem> objects) {
			super(context, textViewResourceId, objects);

			this.resourceId = textViewResourceId;
		}

		/**
		 * 動的な要素のセット.
		 * 
		 * @param position
		 *            リストのポジション
		 * @param convertView
		 *            リストビューコンポーネント
		 * @param parent
		 *            親
		 * @return リストの各要素
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when none is given.
			View view = convertView;
			// Viewの再利用
			if (view == null) {
				// レイアウトインフレーターを取得
				layoutinflator = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Without an inflater, an empty View is returned in place of the row.
				if (layoutinflator == null) {
					return new View(this.getContext());
				}
				// 該当の行のレイアウトをセット
				view = layoutinflator.inflate(R.layout.top_menu_list_item, null);
			}

			// 該当行のデータを取得
			BrowseMenuListItem item = this.getItem(position);

			// ウィジェットを取得
			ImageView icon = (ImageView) view
					.findViewById(R.id.imageView_menuIcon);
			TextView tvmain = (TextView) view
					.findViewById(R.id.textView_menuString);

			boolean isActive = true;

			// Only the two known positions are styled; any other row is returned unchanged.
			switch (position) {
			case NccBrowseActivity.ListItemPosition_PictureOnCamera:
			case NccBrowseActivity.ListItemPosition_PictureOnSmartDevice:
				if (item == null) {
					return view;
				}
				icon.setImageResource(item.MenuIcon);
				if (position == NccBrowseActivity.ListItemPosition_PictureOnCamera) {
					// The camera row is active only while connected with device info; the same
					// check also updates the connection icon in the bar.
					isActive = ((dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) && dsc
							.isGotDeviceInfo());
					updateDscConnectionIcon(R.id.imageView_connection,
							isActive);
				}
				if (isActive) {
					icon.setAlpha(255);
					tvmain.setTextColor(Color.argb(255, 0, 0, 0));
				} else {
					// 255 * 30 / 100 is 76 in integer division, about 30% opacity for the inactive
					// icon and text.
					icon.setAlpha(255 * 30 / 100);
					tvmain.setTextColor(Color.argb(255 * 30 / 100, 0, 0, 0));
				}

				tvmain.setText(getStringEx(item.MenuString));
				view.setEnabled(true);
				break;
			default:
			}

			return view;
		}
	}
	
	/**
	 * Created during construction on the main thread, so it handles messages there and can touch
	 * views and dialogs.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = 0;
			switch (msg.what) {
			case Message_RefreshMenuList:
				adapter.notifyDataSetChanged();
				break;
			case Message_hideSpiner:
				DismissDialog(loadingDialog);
				break;
			case Message_showTransferDialog:
				// The int[] handles are boxed into Integer[] for the transfer dialog.
				int[] priorityHandles = (int[])msg.obj;
				List<Integer> handleList = new ArrayList<Integer>();
				for( int i = 0; i < priorityHandles.length; i++ ){
					handleList.add(priorityHandles[i]);
				}
				isPicupTransferMode = true;
				DismissDialog(loadingDialog);
				transferDialog.setObjectHandlesPicupTransfer(handleList.toArray(new Integer[handleList.size()]), NccBrowseActivity.this.activity);
				transferDialog.setCancelable(true);
				transferDialog.show();
				break;
			case Message_ShowCancelDialog:
				Message nmessage = new Message();
				nmessage.obj = new Integer(
						R.string.N503_message_cancel_transfer);
				nmessage.what = Message_ShowMessage;
				mErrorHandler.sendMessage(nmessage);
				break;
			case Message_ShowCompleteDialog:
				// state holds the reason passed from TransferDialogCallback.
				state = ((Integer)msg.obj).intValue();
				nmessage = new Message();
				if( state == NccTransferDialog.resizeFaild ){ // リサイズエラーがあった場合エラーダイアログ出す
					nmessage.obj = new Integer(R.string.N507_message_error_resize_file);
				}else{
					nmessage.obj = new Integer(R.string.N159_message_transfer_successfull);
				}
				nmessage.what = Message_ShowMessage;
				mErrorHandler.sendMessage(nmessage);
				break;
			case Message_ShowFailedDialog:
				nmessage = new Message();
				nmessage.obj = new Integer(
						R.string.N162_message_error_transfer);
				nmessage.what = Message_ShowMessage;
				mErrorHandler.sendMessage(nmessage);
				break;
			case Message_FailedTransferListAction:
				DismissDialog(loadingDialog); // 接続を取得するまでのループ処理中に転送オブジェクト一覧取得エラーが発生して処理を中断するパターンまで来る必要があるため、Loadingダイアログを消す必要がある。
				Message fmessage = new Message();
				fmessage.obj = new Integer(
						R.string.N495_failed_transferListAction);
				fmessage.what = Message_ShowMessage;
				mErrorHandler.sendMessage(fmessage);
				break;
			}
		}
	};

	/**
	 * Must match the add order in onStart.
	 */
	private static final int ListItemPosition_PictureOnCamera = 0;
	private static final int ListItemPosition_PictureOnSmartDevice = 1;
	/**
	 * Codes for mHandler; each one selects a case in handleMessage.
	 */
	static final int Message_RefreshMenuList = 1;
	static final int Message_hideSpiner = 2;
	static final int Message_showTransferDialog = 3;
	static final int Message_ShowCancelDialog = 4;
	static final int Message_ShowCompleteDialog = 5;
	static final int Message_ShowFailedDialog = 6;
	static final int Message_FailedTransferListAction = 7;

}
