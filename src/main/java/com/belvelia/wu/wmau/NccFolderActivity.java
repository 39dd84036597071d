/*
 * Shows a list of picture folders, either folders on a connected camera (transfer mode) or folders
 * under the local capture or share directory, and lets the user select folders to delete, share,
 * rotate, inspect or transfer. ThreadLoadFolder builds the static list and the adapter off the
 * main thread, then asks mHandler to show a progress dialog, attach the adapter and dismiss the
 * dialog. Selection state lives in each ListItem.checked, and visibleCheckbox and isDisplayMenu
 * pick which bars and checkbox images are visible. Footer enabling, the count label and every
 * action button read the checked items. In transfer mode onResume opens a camera session and
 * DscCallback reacts to it, while onPause closes it; errors are sent to mErrorHandler, usually
 * after setting returnActivity.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NccFolderActivity extends NccBaseActivity implements View.OnClickListener, View.OnTouchListener, DscController.OnTransferedStateListener{
	/**
	 * Message codes for mHandler; ThreadLoadFolder sends both so that its view and dialog changes
	 * run on the handler's thread rather than on the loader thread.
	 */
	static final int Message_SetList = 0;
	static final int Message_ShowProgress = 1;
	
	/**
	 * Created while the activity is constructed, so it runs on that thread. Message_SetList
	 * attaches the adapter that ThreadLoadFolder built. Message_ShowProgress shows the progress
	 * dialog only if the activity is still valid and the dialog is not already up, and hooks
	 * progressCallback so that cancelling the dialog ends the activity.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Message_SetList:
				listView.setAdapter(adapter);
				break;
			case Message_ShowProgress:
				if(isValidActivity() && !progressDialog.isShowing()){
					progressDialog.setMessage(getString(R.string.N013_message_processing_now));
					progressDialog.setOnCancelListener(progressCallback);
					progressDialog.show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Static, so it is shared by every instance of this activity; onResume resets it to false
	 * unless isDoneOnNewIntent is set.
	 */
	private static boolean isDisplayMenu;
	/**
	 * True while row checkboxes are shown (selection mode); setListItemState, the item click
	 * handler and the touch handler all branch on it.
	 */
	private boolean visibleCheckbox;
	private ListView listView;
	/**
	 * Taken from the "Folder" intent extra in onCreate and passed to the loader thread.
	 */
	private static String cur_folder_name;
	/**
	 * Filled by ThreadLoadFolder and wrapped by the adapter, so the delete handler can remove
	 * entries from it directly and then notify the adapter.
	 */
	public static ArrayList<ListItem> list;
	private FolderListAdapter adapter;
	/**
	 * Static; set in onCreate and also attached by the adapter to every row view it inflates, so
	 * row presses reach ListViewCallback.onTouch.
	 */
	private static ListViewCallback listViewCallback;
	private NccFolderActivity activity = null;
	private TextView itemCountView;
	/**
	 * Path of the image used as the "ALL" entry's thumbnail; after a delete, its absence triggers
	 * updateAllFolderImage.
	 */
	private String ALLFolder_pathImage;
	private AlertDialog alertDialog;
	private ProgressCallback progressCallback = new ProgressCallback();
	private DscCallback dscCallback = new DscCallback();
	/**
	 * Set by procMenuMoreShowDetail; onPause cancels it in transfer mode.
	 */
	DetailView detailView = null;
	private NccTransferDialog transferDialog;
	private TransferDialogCallback transferDialogCallback = new TransferDialogCallback();
	/**
	 * Path of the folder last opened by a plain item click, published through ListItemManager for
	 * NccThumbnailActivity.
	 */
	private String tempPath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncc_folder_dialog);
		activity = this;
		
		Intent intent = getIntent();
		cur_folder_name = intent.getStringExtra("Folder");
		
		// All four bars start hidden; only the transfer bar is shown again here, and later
		// displayMenu calls decide the final combination.
		findViewById(R.id.linearLayout_selectbar).setVisibility(View.GONE);
		findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
		findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
		findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);

		if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
		{
			findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.VISIBLE);
		}else
		{
			findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
		}
		
		// Nothing is checked yet, so the footer actions start disabled; setFooterState enables
		// them once a folder is checked.
		findViewById(R.id.textView_share).setEnabled(false);
		findViewById(R.id.textView_delete).setEnabled(false);
		findViewById(R.id.textView_more).setEnabled(false);
		findViewById(R.id.textView_more2).setEnabled(false);
		
		TextView title = (TextView)findViewById(R.id.textView_title);
		itemCountView = (TextView)findViewById(R.id.textView_item_count);
		
		listView = (ListView)findViewById(R.id.ListView_folder);
		listViewCallback = new ListViewCallback();
		listView.setOnItemClickListener(listViewCallback);
		listView.setOnItemLongClickListener(listViewCallback);
		listView.setOnTouchListener(listViewCallback);
		listView.setScrollingCacheEnabled(false);

		visibleCheckbox = false;
		
		findViewById(R.id.frameLayout_select_all).setOnTouchListener(this);
		findViewById(R.id.frameLayout_select_all).setOnClickListener(this);
		findViewById(R.id.frameLayout_unselect_all).setOnTouchListener(this);
		findViewById(R.id.frameLayout_unselect_all).setOnClickListener(this);
		
		findViewById(R.id.textView_share).setOnClickListener(this);
		findViewById(R.id.textView_delete).setOnClickListener(this);
		findViewById(R.id.textView_more).setOnClickListener(this);
		findViewById(R.id.textView_more2).setOnClickListener(this);
		findViewById(R.id.textView_transfer).setOnClickListener(this);
		findViewById(R.id.linearLayout_transfer_bar).setOnClickListener(this);
		
		setPendingTransition(true);
		
		// Loading runs on its own thread; the adapter only reaches the ListView when the thread
		// posts Message_SetList.
		ThreadLoadFolder thread = new ThreadLoadFolder();
		thread.setPath(cur_folder_name);
		thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if((isPauseByNFC() == false) && folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
			if(detailView != null){
				detailView.cancel();
				detailView = null;
			}
			
			dsc.CloseSession();
			dsc.setOnSessionOpenedListener(null);
			dsc.setOnPTPClosedListener(null);
			dsc.setOnStoreRemovedListener(null);
			DismissDialog(transferDialog);
		}
		
		setPauseByNFC(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isDoneOnNewIntent == false){
			isDisplayMenu = false;
			visibleCheckbox = false;
			returnActivity = null;
			if(adapter != null){
				setCheckedItemAll(false);
				displayMenu();
				displaySelect();
				setFooterState();
				adapter.notifyDataSetChanged();
			}
			
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				findViewById(R.id.linearLayout2).setBackgroundColor(0xff2c2c2c);
				findViewById(R.id.linearLayout_slotbar).setVisibility(View.VISIBLE);
				
				int index = folderManager.getCurrentSlotIndex();
				PtpInterface.StorageInfoDataset[] slots = folderManager.getSlotInfos();
				String currentSlotName;
				// The slot label is the slot title string directly followed by the storage name,
				// with no separator; with no slot info the label is empty.
				if(slots != null && slots.length >= 1){
					String slotTitle = getStringEx(R.string.N234_dlg_change_slot_title);
					currentSlotName = String.format("%s%s", slotTitle, slots[index].getStorageName());
				}else{
					currentSlotName = "";
				}
				TextView vSlotName = (TextView)findViewById(R.id.textView_slot);
				vSlotName.setText(currentSlotName);
				((TextView)findViewById(R.id.textView_title)).setText(getStringEx(R.string.N473_pictures_on_camera));
				// A camera already detected as gone is reported through mErrorHandler with
				// NccBrowseActivity as the return target, and the method returns before any
				// listener is registered or session opened.
				if(dsc.getDscDetectDisconnected()){
					returnActivity = NccBrowseActivity.class;
					Message msg = new Message();
   					msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
   					msg.what = Message_ShowErrorMessage;
   					mErrorHandler.sendMessage(msg);
   					return;
				}
				dsc.setOnSessionOpenedListener(dscCallback);
				dsc.setOnPTPClosedListener(dscCallback);
				dsc.setOnStoreRemovedListener(dscCallback);
				
				dsc.setOnTransferedStateListener(this);
				dsc.OpenSession(activity);
			}else{
				findViewById(R.id.linearLayout2).setBackgroundColor(0xffdddddd);
				findViewById(R.id.linearLayout_slotbar).setVisibility(View.GONE);
				((TextView)findViewById(R.id.textView_title)).setText(getStringEx(R.string.N474_pictures_on_smart_device));
			}
		}
		// Cleared on every resume, so an onNewIntent skips only the next reset.
		isDoneOnNewIntent = false;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetConfiguration(newConfig);
		
		if(adapter == null){
			return;
		}
		adapter.notifyDataSetChanged();
	}
	
	public void SetConfiguration(Configuration config) {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		int orientation = config.orientation;
	}
	
	/**
	 * Bar choice: menu shown in transfer mode gives the more bar; menu shown in local mode gives
	 * the action bar; no menu in transfer mode gives the transfer bar; no menu in local mode hides
	 * all three.
	 */
	public void displayMenu(){
		if(isDisplayMenu){
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_more_bar).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.linearLayout_action_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
			}
		}else{
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
				
			}else{
				findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
			}
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * In selection mode the select-all/unselect-all bar takes the place of the folder name header;
	 * the adapter redraw updates the row checkboxes to match.
	 */
	public void displaySelect(){
		if(visibleCheckbox){
			findViewById(R.id.linearLayout_foldername).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_selectbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linearLayout_foldername).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout_selectbar).setVisibility(View.GONE);
		}
		
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * In transfer mode checkboxes are forced on; in local mode they toggle, and checks are cleared
	 * when leaving a shown menu. isDisplayMenu toggles in both modes. Example: local mode with
	 * both flags false gives both true, so the action bar and select bar appear.
	 */
	public void changeSelectMode(){
		if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
			visibleCheckbox = true;
		}else{
			if(isDisplayMenu){
				setCheckedItemAll(false);
			}
			visibleCheckbox = visibleCheckbox ? false : true;
		}
		isDisplayMenu = isDisplayMenu ? false : true;
		displayMenu();
		displaySelect();
		setFooterState();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			if(isDisplayMenu == false){
				changeSelectMode();
			}
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	@Override
	public boolean onBackKeyTap(boolean isPushedMenuKey) {
		if(isPushedMenuKey){
			if(isDisplayMenu == false){
				changeSelectMode();
			}
			return true;
		}
		
		if(visibleCheckbox){
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				if(isDisplayMenu){
					isDisplayMenu = isDisplayMenu ? false : true;
					displayMenu();
				}else{
					if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
						visibleCheckbox = false;
					}else{
						int countCheckedItems = getCheckedItemCount();
						if(countCheckedItems > 0){
							setCheckedItemAll(false);
						}else{
							visibleCheckbox = false;
						}
					}
					displaySelect();
				}
			}else{
				changeSelectMode();
			}
			return true;
		}else{
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				if(listItemManager.list.size() == 0){
					returnActivity = NccBrowseActivity.class;
					finishActivity();
				}
			}
		}
		
		return super.onBackKeyTap(isPushedMenuKey);
	}
	
	/**
	 * A finger lift anywhere on the activity redraws the rows, putting any pressed-checkbox image
	 * back to its normal state.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
		{
			switch (v.getId()) {
			default:
				break;
			}
			View view = findViewById(Resources.ID_NULL);
			if(view != null){
				view.setBackgroundResource(Resources.ID_NULL);
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(this.adapter == null){
			return;
		}
		if(alertDialog != null && alertDialog.isShowing())
			return;
		switch (v.getId()) {
		// setCheckedItemAll skips the "ALL" entry and refreshes the count label; setFooterState
		// then enables the footer actions.
		case R.id.frameLayout_select_all:
			setCheckedItemAll(true);
			setFooterState();
			adapter.notifyDataSetChanged();
			break;
		case R.id.frameLayout_unselect_all:
			setCheckedItemAll(false);
			setFooterState();
			adapter.notifyDataSetChanged();
			break;

		case R.id.textView_delete:
		{
			int countCheckedItems = getCheckedItemCount();
			if(countCheckedItems == 0)
				break;
			// After confirmation, every checked folder is deleted from disk and removed from the
			// list; afterwards the list, count label and footer are refreshed and selection mode
			// is toggled off.
			alertDialog = new AlertDialog.Builder(NccFolderActivity.this)
			.setMessage(getString(R.string.N177_dlg_delete_folders_msg))
			.setPositiveButton(
					getString(R.string.N246_btn_yes),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ListItem item = null;
					for(int i = 0; i < adapter.getCount(); i++){
						item = adapter.getItem(i);
						if(item != null && item.checked){
							// FolderManager.DeleteFile receives the folder path taken from the
							// checked item.
							FolderManager.DeleteFile(new File(item.path));
							// If the file used as the "ALL" thumbnail went with the deleted
							// folder, a new thumbnail is chosen from what remains.
							if(ALLFolder_pathImage != null){
								if(!new File(ALLFolder_pathImage).exists()){
									updateAllFolderImage();
								}
							}
							
							// Both stored "last displayed folder" values are cleared when they
							// point at a path that no longer exists; the settings copy is only
							// saved when it was non-empty.
							if(!new File(folderManager.SaveFolder.getLastDisplayedFolder()).exists()){
								folderManager.SaveFolder.setLastDisplayedFolder("");
							}
							
							if(!new File(SettingsManager.getInstance().lastDisplayedFolder).exists()
									&& !SettingsManager.getInstance().lastDisplayedFolder.equals("")){
								SettingsManager.getInstance().lastDisplayedFolder = "";
								SettingsManager.getInstance().save();
							}
							
							// Removing shifts the next item into index i, so i is stepped back to
							// examine it. Example: checked items at 1 and 2; removing 1 moves the
							// old item 2 to 1, i returns to 1 and that item is removed too.
							list.remove(i);
							i--;
						}
					}
					
					adapter.notifyDataSetChanged();
					updateItemCount();
					setFooterState();
					
					Toast.makeText(activity, getString(R.string.N178_dlg_complete_delete_msg), Toast.LENGTH_SHORT).show();
					changeSelectMode();
				}
			}
			)
			.setNegativeButton(
					getString(R.string.N247_btn_no),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}
			).create();
			
			// The confirmation can be dismissed with back but not by touching outside it; "No"
			// simply closes it.
			alertDialog.setCancelable(true);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			
			break;	
		}

		case R.id.textView_more:
		case R.id.textView_more2:
		{
			boolean isAllJPEG;
			CharSequence[] items = null;
			PtpInterface.StorageInfoDataset[] slots;
			String title;
			
			// Transfer-mode menu entries: with more than one slot and some checks, detail plus
			// change slot; with more than one slot and no checks, change slot only; with a single
			// slot, detail only.
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				slots = folderManager.getSlotInfos();
				if(slots.length > 1 && getCheckedItemCount() != 0){
					items = new CharSequence[] {getString(R.string.N231_image_detail), getString(R.string.N234_dlg_change_slot_title) };
					title = getString(R.string.N225_play_menu_more);
					showListDialog(title, items);
				} else if(slots.length > 1){
					items = new CharSequence[] {getString(R.string.N234_dlg_change_slot_title) };
					title = getString(R.string.N225_play_menu_more);
					showListDialog(title, items);
				}else {
					items = new CharSequence[] {getString(R.string.N231_image_detail) };
					title = getString(R.string.N225_play_menu_more);
					showListDialog(title, items);
				}
				
			}else{
				ListItem item = null;
				String ext = null;
				isAllJPEG = true;
		
				// Stops at the first checked item whose extension is neither JPG nor JPEG; with no
				// checked items isAllJPEG stays true.
				for(int i = 0; i < adapter.getCount(); i++){
					item = adapter.getItem(i);
					if(item != null && item.checked){
						ext = FolderManager.getExtensionFromPath(item.path).toUpperCase();
						if(!ext.equalsIgnoreCase("JPG") && !ext.equalsIgnoreCase("JPEG")){
							isAllJPEG = false;
							break;
						}
					}
				}
				
				
				// When all checked items are JPEG the rotate entries follow the detail entry.
				if(isAllJPEG){
					items = new CharSequence[3];
					items[0] = getString(R.string.N231_image_detail);
					items[1] = getString(R.string.N232_rotate_left);
					items[2] = getString(R.string.N233_rotate_right);
				}else{
					items = new CharSequence[] {getString(R.string.N231_image_detail)};
				}
				title = getString(R.string.N225_play_menu_more);
				showListDialog(title, items);
			}
			break;
		}
			
		// Collects the non-directory files under each checked folder (search depth 10) into one
		// path list and hands it to the share activity.
		case R.id.textView_share:
			if(adapter.getCount() > 0){
				ArrayList<String> paths = new ArrayList<String>();
				
				for(int i = 0; i < adapter.getCount(); i++){
					ListItem item = adapter.getItem(i);
					if(item != null && item.checked){
						ListItem[] files = SearchFolder.GetFileList(item.path, SearchFolder.Mode_String, 10);
						if(files != null && files.length != 0){
							for(int j = 0; j < files.length; j++){
								if(!files[j].directory){
									paths.add(files[j].path);
								}
							}
						}
					}
				}
				
				startShareActivity(paths, START_IMAGE_SHARE);
			}
			break;			

		case R.id.textView_transfer:{
			// A transfer dialog that is already open absorbs the click.
			if(transferDialog != null && transferDialog.isShowing())return;
			
			
			// Thumbnail cache folder; mkdir is attempted each time and its result is not checked.
			File folder = new File(folderManager.GetCacheThumbnailFolder());
			folder.mkdir();
			String cacheFolder = folder.getPath();
			
			ArrayList<Integer> checkedObjectHandle = new ArrayList<Integer>();
			ArrayList<String> checkedFilePath = new ArrayList<String>();
			ArrayList<Boolean> corruptedThumbnail = new ArrayList<Boolean>();
			
			HashMap<String, Integer> thumbnailInfos = folderManager.getThumbnailInfos();
			ArrayList<FolderManager.TransferInfo> transferThumbnails = folderManager.getTransferThumbnails();
			// Nothing is transferred unless both the thumbnail handle map and the transfer
			// thumbnail list are non-empty.
			if(thumbnailInfos == null || transferThumbnails == null || 
			   thumbnailInfos.size() <= 0 || transferThumbnails.size() <= 0){
				break;
			}
			
			// Builds three parallel lists with one entry per camera file whose parent folder is
			// checked: its object handle, its cache path and its corrupted flag. The same index in
			// each list refers to the same file.
			for(int i = 0; i < adapter.getCount(); i++){
				ListItem item = adapter.getItem(i);
				
				if(item == null){
					continue;
				}

				int parentHandle = item.objectHandle;
				if(item.checked){
					for(int j = 0; j < transferThumbnails.size(); j++){
						if(folderManager.isParentFolderHandle(parentHandle, transferThumbnails.get(j).ObjectHandle)){
							checkedObjectHandle.add(transferThumbnails.get(j).ObjectHandle);
							// Cache file name is the object handle in lower-case hex plus ".jpg";
							// e.g. handle 255 becomes "ff.jpg" under the cache folder.
							String filename = String.format("%s.jpg", Integer.toHexString(transferThumbnails.get(j).ObjectHandle));
							String filepath = String.format("%s/%s", cacheFolder, filename);
							checkedFilePath.add(filepath);
							// The corrupted flag is copied from the folder item's unknown field,
							// so every file of one folder gets the same value.
							corruptedThumbnail.add(item.unknown);
						}
					}
				}
			}
			
			if(checkedObjectHandle.size() > 0){
				// The free-space check is passed the number of files to receive; a non-zero result
				// is reported through onTransferedState and no dialog is opened.
				int ret = folderManager.SaveFolder.StorageFullCheck(checkedFilePath.size());
				if(ret != 0){
					onTransferedState(ret);
				}else{
					if(isValidActivity()){
						transferDialog = new NccTransferDialog(NccFolderActivity.this);
						transferDialog.setCancelable(true);
						transferDialog.setOnTransferDialogListener(transferDialogCallback);
						transferDialog.setObjectHandles(
							checkedObjectHandle.toArray(new Integer[(checkedObjectHandle.size())]),
							checkedFilePath,
							corruptedThumbnail,
							activity);
						transferDialog.show();
					}
				}
			}
			break;
		}
		}
		

	}
	
	@Override
	public void onTransferedState(int state) {
		Message msg = new Message();
		msg.what = Message_ShowErrorMessage;
		if(state == 1){
			msg.obj = new Integer(R.string.N160_message_error_not_create_folder);
			mErrorHandler.sendMessage(msg);
		}else if(state == 2){
			msg.obj = new Integer(R.string.N161_message_error_folder_full);
			mErrorHandler.sendMessage(msg);
		}else if(state == 3){
			msg.obj = new Integer(R.string.N126_message_error_device_store_full);
			mErrorHandler.sendMessage(msg);
		}
	}
	
	class TransferDialogCallback implements NccTransferDialog.OnTransferDialogListener{
		/**
		 * When every file arrived, shows success, or the resize error when errorCode is
		 * resizeFaild. When a transfer is cancelled by any of the three cancel codes, shows the
		 * cancel message; any other error sends the user back to NccBrowseActivity.
		 */
		@Override
		public void onClosed(boolean isAllReceived, int errorCode) {
			if(isAllReceived == true){
				Message msg = new Message();
				if(errorCode == NccTransferDialog.resizeFaild){
					msg.obj = new Integer(R.string.N507_message_error_resize_file);
				}else{
					msg.obj = new Integer(R.string.N159_message_transfer_successfull);
				}
				msg.what = Message_ShowMessage;
				mErrorHandler.sendMessage(msg);
			}else{
				switch(errorCode){
				case NccTransferDialog.cancelWithMessage:
				case NccTransferDialog.cancelWithNoMessage:
				case NccTransferDialog.cancelWithBackKey:
				{
	   				Message msg = new Message();
					msg.obj = new Integer(R.string.N503_message_cancel_transfer);
					msg.what = Message_ShowMessage;
					mErrorHandler.sendMessage(msg);
					break;
				}
				default:
					returnActivity = NccBrowseActivity.class;
					finishActivity();
					break;
				}
			}
		}
	}

	
	/**
	 * With nothing checked, share, delete and more are disabled, and more2 stays enabled only in
	 * transfer mode with more than one slot, since changing slot needs no selection. With any
	 * check, all four are enabled.
	 */
	private void setFooterState(){
		int count = getCheckedItemCount();
		if(count == 0){
			findViewById(R.id.textView_share).setEnabled(false);
			findViewById(R.id.textView_delete).setEnabled(false);
			findViewById(R.id.textView_more).setEnabled(false);
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
				PtpInterface.StorageInfoDataset[] slotInfo = folderManager.getSlotInfos();
				if(slotInfo != null){
				   if(slotInfo.length <= 1)
					findViewById(R.id.textView_more2).setEnabled(false);
				   else 
					findViewById(R.id.textView_more2).setEnabled(true);
				}	
				else 
					findViewById(R.id.textView_more2).setEnabled(false);
			}else{
				findViewById(R.id.textView_more2).setEnabled(false);
			}
			

		}else{
			findViewById(R.id.textView_share).setEnabled(true);
			findViewById(R.id.textView_delete).setEnabled(true);
			findViewById(R.id.textView_more).setEnabled(true);
			findViewById(R.id.textView_more2).setEnabled(true);
		}
	}
	
	/**
	 * Sets the four checkbox images of one row; the "ALL" entry never shows any. The pressed
	 * ("clicked") images are always hidden here and only appear while ListViewCallback.onTouch
	 * holds a row down.
	 */
	private void setListItemState(View rootView, ListItem item){
		ViewHolder holder = (ViewHolder)rootView.getTag();
		if(folderManager.isAllFolder(item.path)){
			holder.checkbox_clicked.setVisibility(View.GONE);
			holder.checkbox_normal.setVisibility(View.GONE);
			holder.checked_clicked.setVisibility(View.GONE);
			holder.checked_normal.setVisibility(View.GONE);
			return;
		}

		// A checked row shows the checkbox and the check mark in selection mode; outside selection
		// mode the check mark stays visible only in transfer mode.
		if(item.checked){
			if(visibleCheckbox){
				holder.checkbox_clicked.setVisibility(View.GONE);
				holder.checkbox_normal.setVisibility(View.VISIBLE);
				holder.checked_clicked.setVisibility(View.GONE);
				holder.checked_normal.setVisibility(View.VISIBLE);
			} else{
				holder.checkbox_clicked.setVisibility(View.GONE);
				holder.checkbox_normal.setVisibility(View.GONE);
				holder.checked_clicked.setVisibility(View.GONE);	

				if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER){
					holder.checked_normal.setVisibility(View.VISIBLE);
				}else{
					holder.checked_normal.setVisibility(View.GONE);
				}
			}
		} else {

			if(visibleCheckbox){
				holder.checkbox_clicked.setVisibility(View.GONE);
				holder.checkbox_normal.setVisibility(View.VISIBLE);
				holder.checked_clicked.setVisibility(View.GONE);
				holder.checked_normal.setVisibility(View.GONE);
			} else{
				holder.checkbox_clicked.setVisibility(View.GONE);
				holder.checkbox_normal.setVisibility(View.GONE);
				holder.checked_clicked.setVisibility(View.GONE);
				holder.checked_normal.setVisibility(View.GONE);
			}
			
		}


	}

	/**
	 * The "ALL" entry is never checked or unchecked; the count label is refreshed afterwards.
	 */
	private void setCheckedItemAll(boolean checked){
		if(adapter == null)return;
		
		for(int i = 0; i < adapter.getCount(); i++){
			ListItem item = adapter.getItem(i);
			if(item != null){
				if(!folderManager.isAllFolder(item.path)){
					item.checked = checked;
				}
			}
		}
		updateItemCount();
	}
	
	/**
	 * Counts the checked items, writes them to the count label and returns the count. In local
	 * modes it also rewrites the "ALL" entry's file count as the sum of the other folders' counts,
	 * e.g. folders of 3 and 5 files give "ALL" 8.
	 */
	private int updateItemCount(){
		if(adapter == null)
			return 0;
		
		ListItem allFolder = null;
		if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
			allFolder = null;
		else if(adapter.getCount() > 0 && folderManager.isAllFolder(adapter.getItem(0).path))
			allFolder = adapter.getItem(0);
		
		int fileCount = 0;
		int checkedItemCount = 0;
		for(int i = 0; i < adapter.getCount(); i++){
			ListItem item = adapter.getItem(i);
			
			if(item == null)
				continue;
			
			// Index 0 is the "ALL" entry in local modes when the list starts with one, so it is
			// skipped when summing and then receives the total of the other folders' counts;
			// otherwise (and in mode 2) no sum is made.
			if(allFolder != null && i > 0){
				fileCount += item.folder_fileCount;
			}

			if(item.checked){
				checkedItemCount++;
			}
		}
		
		if(allFolder != null){
			allFolder.folder_fileCount = fileCount;
		}

		String text = "";
		// If the "items" string is missing the label falls back to the bare number, e.g. "2 " for
		// two checked folders.
		try{
			text = getString(R.string.N227_items);
		}catch(Resources.NotFoundException e){
		}
		
		String str;
		// An empty label is shown when nothing is checked, rather than "0 items".
		if(checkedItemCount == 0){
			str = "";
		}else{
			str = String.format("%d %s", checkedItemCount, text);
		}
		itemCountView.setText(str);
		return checkedItemCount;
	}
	
	/**
	 * Same count as updateItemCount, without touching the label or the "ALL" entry.
	 */
	private int getCheckedItemCount() {
		if(adapter == null)return 0;
		
		int checkedItemCount = 0;
		for(int i = 0; i < adapter.getCount(); i++){
			ListItem item = adapter.getItem(i);
			
			if(item == null)
				continue;
			
			if(item.checked){
				checkedItemCount++;
			}
		}

		return checkedItemCount;
	}

	
	/**
	 * Only play and share modes have an "ALL" entry. The entry at index 0 is given the first
	 * non-directory file found under the root (search depth 10), and its image is reset to ""
	 * first so that the entry shows no picture when no file remains.
	 */
	private void updateAllFolderImage(){
		if(adapter == null)return;
		String path;
		if(folderManager.getFolderMode() == FolderManager.MODE_PLAY){
			path = FolderManager.getInstance().GetCaptureFolder();
		} else if(folderManager.getFolderMode() == FolderManager.MODE_SHARE){
			path = FolderManager.getInstance().GetNccFolder();
		} else{
			return;
		}
		File folder = new File(path);

		ListItem item = adapter.getItem(0);
		if(item == null)return;

		item.folder_pathImage = "";
		if(folder.isDirectory()){
			ListItem[] files = SearchFolder.GetFileList(path, SearchFolder.Mode_LastModified, 10);
			if(files != null && files.length != 0){
				for(int j = 0; j < files.length; j++){
					if(!files[j].directory){
						if(item.folder_pathImage.equals("")){
							item.folder_pathImage = files[j].path;
							ALLFolder_pathImage = item.folder_pathImage;
						}
					}
				}
			}
		}
	}

	/**
	 * Session callbacks registered in onResume. Each failure clears the thumbnail cache or reports
	 * an error, then sends the user back to NccBrowseActivity through mErrorHandler.
	 */
	private class DscCallback implements DscController.OnSessionOpenedListener, DscController.OnPTPClosedListener, DscController.OnStoreRemovedListener{
		@Override
		public void onSessionOpened(boolean isSuccess){
			PtpInterface.ResultInfoDataset result = new PtpInterface.ResultInfoDataset();
			// No storage after opening means failure: a result code below -1 is reported as a
			// disconnected camera, anything else as a storage error. With storage present, camera
			// events are switched on.
			PtpInterface.StorageInfoDataset[] datasets = dsc.GetStorageInfo(result);
			if(datasets == null || datasets.length == 0){
   				folderManager.ClearCacheThumbnailFolder();
   				Message msg = new Message();
   				if(result.result < -1){
					msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
   				}else{
   					msg.obj = new Integer(R.string.N127_message_error_store_error);
   				}
   				msg.what = Message_ShowErrorMessage;
   				returnActivity = NccBrowseActivity.class;
   				mErrorHandler.sendMessage(msg);
			}else{
				dsc.EnableGetEvent(true);
			}
		}
		
		@Override
		public void onPTPClosed(){
   			Message msg = new Message();
   			msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
   			msg.what = Message_ShowErrorMessage;
   			returnActivity = NccBrowseActivity.class;
   			mErrorHandler.sendMessage(msg);
			NotificationController.DisconnectedPTP(activity);
		}
		
		@Override
		public void onStoreRemovedListener(int storeId) {
			if(FolderManager.getInstance().isInsertedCurrentStorageID() == false){
   				folderManager.ClearCacheThumbnailFolder();
   				Message msg = new Message();
   				msg.obj = new Integer(R.string.N127_message_error_store_error);
   				msg.what = Message_ShowErrorMessage;
	   			returnActivity = NccBrowseActivity.class;
	   			mErrorHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Row view builder for the folder list, reusing recycled rows through the ViewHolder tag.
	 */
	public class FolderListAdapter extends ArrayAdapter<ListItem>{
		private int resourceId;
		public FolderListAdapter(Context context, int textViewResourceId, List<ListItem> objects){
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = null;
			// A fresh holder is allocated on every call but is replaced by the tagged one when a
			// row is recycled.
			ViewHolder holder = new ViewHolder();
			ListItem item = getItem(position);
			if(convertView == null){
				LayoutInflater inflater;
				inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(inflater == null){
					return new View(getContext());
				}
				
				view = inflater.inflate(R.layout.folder_list_item, null);
				view.setOnTouchListener(listViewCallback);
				
				holder.checkbox_clicked = (ImageView)view.findViewById(R.id.imageView_checkbox_clicked);
				holder.checkbox_normal = (ImageView)view.findViewById(R.id.imageView_checkbox_normal);
				holder.checked_clicked = (ImageView)view.findViewById(R.id.imageView_checked_clicked);
				holder.checked_normal = (ImageView)view.findViewById(R.id.imageView_checked_normal);

				if(item != null && folderManager.isAllFolder(item.path)){
					holder.isValidCheckbox = false;
				}else{
					holder.isValidCheckbox = true;
				}
				
				view.setTag(holder);
			}else{
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			

			int viewWidth = parent.getWidth();
			int viewHeight = parent.getHeight();
			// Before the list has been laid out its size is zero and the row is returned unfilled;
			// later adapter redraws fill it.
			if(viewWidth == 0 || viewHeight == 0){
				return view;
			}
			
			if(item == null)
				return view;
			
			Drawable d = activity.getResources().getDrawable(R.drawable.folder_background_list_item);

			ImageView imageViewFolder = (ImageView)view.findViewById(R.id.imageView_folder);
			// 3.5dp converted to pixels for the current screen density.
			int inset = (int) (3.5F * activity.getResources().getDisplayMetrics().density);
			FrameLayout frameLayoutFolder = (FrameLayout)view.findViewById(R.id.frameLayout_folder);
			
			// The folder image width is the background drawable height minus 3.5dp on each side;
			// e.g. at density 2.0, inset is 7 and a 100px drawable gives 86px.
			int size = d.getIntrinsicHeight() - inset * 2;

			imageViewFolder.getLayoutParams().width = size;
			
			String folderName;
			int folderFileCount;
			// Camera folders get the camera-style background and light text. Their file count is
			// recounted on every draw as the number of transfer thumbnails whose parent handle
			// matches this folder, and the result is stored back into the item.
			if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
			{
				//image background and text color
				((LinearLayout)view.findViewById(R.id.linearLayout_root)).setBackgroundResource(R.drawable.btn_listbgi_camera);
				((TextView)view.findViewById(R.id.textView_foldername)).setTextColor(0xffdddddd);
				
				//set file count
				ArrayList<FolderManager.TransferInfo> transferThumbnails = folderManager.getTransferThumbnails();
				int count = 0;
				for(int i = 0; i < transferThumbnails.size(); i++){
					if(folderManager.isParentFolderHandle(item.objectHandle, transferThumbnails.get(i).ObjectHandle)){
						count++;
					}
				}
				item.folder_fileCount = count;
				folderFileCount = count;
				
				folderName = item.path;
				imageViewFolder.setImageResource(R.drawable.bgi_thum_folder);

			}else{				
				//image background and text color
				((LinearLayout)view.findViewById(R.id.linearLayout_root)).setBackgroundResource(R.drawable.btn_listbgi_device);
				((TextView)view.findViewById(R.id.textView_foldername)).setTextColor(0xff333333);
				
				//set foldername
				if(item.displayName.length() == 0){
					folderName = item.path;
					File file = new File(folderName);
					if(file.isFile()){
						return view;
					}
					folderName = file.getName();
				}else{
					folderName = item.displayName;
				}
				
				//set thumbnail image
				if(item.folder_pathImage.length() > 0){
					Bitmap bitmap = ImageCache.getImage(item.folder_pathImage);
					if(bitmap == null){
						bitmap = BitmapUtil.ReadInSampleSizeBitmap(item.folder_pathImage, size, size, false);
					}
					if(bitmap != null){
						bitmap = BitmapUtil.RotateBitmap(bitmap, item.folder_pathImage);
					}
					imageViewFolder.setImageBitmap(bitmap);
				}else{
					imageViewFolder.setImageBitmap(null);
				}
				
				//set file count
				folderFileCount = item.folder_fileCount;
			}
			
			((TextView)view.findViewById(R.id.textView_foldername)).setText(folderName + " ( " + folderFileCount + " )");
			// The row label reads "name ( count )", e.g. "ALL ( 8 )"; checkbox images are set last
			// so they follow the current selection flags.
			setListItemState(view, item);

			return view;
		}
	}
	
	/**
	 * Click, long-click and touch handling shared by the ListView and every row view.
	 */
	public class ListViewCallback implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {
		private View touchedView = null;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FolderListAdapter adapter = (FolderListAdapter)parent.getAdapter();
			
			ListItem item = (ListItem) parent.getItemAtPosition(position);
			// In selection mode a click toggles the check of any row but "ALL"; outside it, a
			// folder with a non-zero file count opens NccThumbnailActivity and this activity
			// finishes, while empty folders do nothing.
			if(visibleCheckbox){
				if(folderManager.isAllFolder(item.path)){
					return;
				}
				item.checked = item.checked ? false : true;
				setListItemState(view, item);
				adapter.notifyDataSetChanged();
				setFooterState();
			}else{
				//選択されたアイテムをtempPathに格納し、NccThumbnailActivityで呼び出す
				if(item.folder_fileCount != 0){
					Intent intent = new Intent(NccFolderActivity.this, NccThumbnailActivity.class);
					ListItem item1 = adapter.getItem(position);
					if (item1 != null) {
						tempPath = item1.path;
					}
					// The folder path goes to NccThumbnailActivity through ListItemManager and
					// FolderManager rather than as an intent extra.
					ListItemManager.getInstance().folderPath = tempPath;

					folderManager.setCurrentTransferFolderListItem(item);
					StartActivity(intent);
					finish();
				}
			}
			updateItemCount();
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			ListItem item = (ListItem) parent.getItemAtPosition(position);

			if(folderManager.isAllFolder(item.path) == false){
				item.checked = item.checked ? false : true;
			}
			setListItemState(view, item);
			setFooterState();
			updateItemCount();
			
			if (visibleCheckbox == false){
				if(folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
					isDisplayMenu = true;
               	changeSelectMode();
			}

			return true;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(adapter == null || listView == null)return false;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(v != listView){
					touchedView = v;
					
					int position = listView.getPositionForView(touchedView);
					ListItem item = adapter.getItem(position);

					if(item != null){
						if(visibleCheckbox && !folderManager.isAllFolder(item.path)){
							View currentCheckbox_clicked = touchedView.findViewById(R.id.imageView_checkbox_clicked);
							View currentCheckbox_normal = touchedView.findViewById(R.id.imageView_checkbox_normal);
							currentCheckbox_clicked.setVisibility(View.VISIBLE);
							currentCheckbox_normal.setVisibility(View.GONE);
						}
					}
				}
			}else{
				if(touchedView != null){
					int position = listView.getPositionForView(touchedView);
					ListItem item = adapter.getItem(position);
					if(item != null){
						if(visibleCheckbox && !folderManager.isAllFolder(item.path)){
							View currentCheckbox_clicked = touchedView.findViewById(R.id.imageView_checkbox_clicked);
							View currentCheckbox_normal = touchedView.findViewById(R.id.imageView_checkbox_normal);
							currentCheckbox_clicked.setVisibility(View.GONE);
							currentCheckbox_normal.setVisibility(View.VISIBLE);
						}
						touchedView = null;
					}
				}
			}

			return false;
		}
		
	}
	/**
	 * Row image views looked up once at inflation and kept in the row's tag.
	 */
	static class ViewHolder {
		ImageView checkbox_clicked;
		ImageView checkbox_normal;
		ImageView checked_clicked;
		ImageView checked_normal;
		boolean isValidCheckbox = false;
	}
	
	/**
	 * Loader thread: it asks for the progress dialog, fills a new list according to the folder
	 * mode and builds the adapter on it. It then posts Message_SetList and, after a 500 ms pause,
	 * posts the dialog dismissal to mHandler.
	 */
	public class ThreadLoadFolder extends Thread{
		public void setPath(String path){
		}
		
		@Override
		public void run(){
			list = new ArrayList<ListItem>();
			
			Message msg = new Message();
			msg.what = Message_ShowProgress;
			mHandler.sendMessage(msg);
			
			try {
				this.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Camera folders become one item each, path set to the camera file name and
			// objectHandle kept for matching thumbnails; entries with a null name are skipped.
			if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
				ArrayList<FolderManager.TransferInfo> transferFolders = folderManager.getTransferFolders();
				for(int i = 0; i < transferFolders.size(); i++){
					if(transferFolders.get(i).FileName != null){
						ListItem item = new ListItem();
						
						item.directory = true;
						item.objectHandle = transferFolders.get(i).ObjectHandle;
						item.path = transferFolders.get(i).FileName;
						list.add(item);
					}
	    		}
			}else if(folderManager.getFolderMode() == FolderManager.MODE_PLAY){
				AddAllFolder(FolderManager.getInstance().GetCaptureFolder());
				AddFileList(FolderManager.getInstance().GetCaptureFolder(), 1);
			} else {
				AddAllFolder(FolderManager.getInstance().GetNccFolder());
				AddFileList(FolderManager.getInstance().GetNccFolder(), 2);
			}
			adapter = new FolderListAdapter(getApplicationContext(),R.layout.folder_list_item, list);

			msg = new Message();
			msg.what = Message_SetList;
			mHandler.sendMessage(msg);

			try {
				this.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mHandler.post(new Runnable() {
				public void run() {
					DismissDialog(progressDialog);
				}
			});
		}

		/**
		 * Adds the "ALL" entry only when the root exists and its search (depth 10) returns
		 * something. Its count is every non-directory file found, and its image is the first such
		 * file in search order.
		 */
		private void AddAllFolder(String ALL_folder) {
			//読み込むフォルダが存在しない
			File folder = new File(ALL_folder);
			if(folder.isDirectory() == false)
				return;
				
			ListItem[] files = SearchFolder.GetFileList(ALL_folder, SearchFolder.Mode_LastModified, 10);
			if(files == null || files.length == 0)
				return;

			ListItem item = new ListItem();
			
			item.folder_pathImage = "";
			item.folder_fileCount = 0;
			item.path = ALL_folder;
			item.directory = true;
			item.displayName = "ALL";
			for(int j = 0; j < files.length; j++){
				if(!files[j].directory){
					if(files[j].directory)continue;
						item.folder_fileCount++;
						if(item.folder_pathImage.equals("")){
							item.folder_pathImage = files[j].path;
							ALLFolder_pathImage = item.folder_pathImage;
						}
				}
			}
			list.add(item);
		}

		/**
		 * Adds one item per directory found under path up to maxDepth, skipping the capture and
		 * transfer folders themselves. Each item gets the file count and first image of its own
		 * subtree (depth 10); files lying directly in path are not listed. Example: a root holding
		 * folder A with 3 images gives one item A (3).
		 */
		private void AddFileList(String path, int maxDepth) {
			//読み込むフォルダが存在しない
			File folder = new File(path);
			if(folder.isDirectory() == false)
				return;
			
			ListItem[] files = SearchFolder.GetFileList(path, SearchFolder.Mode_LastModified, maxDepth);
			if(files == null || files.length == 0)
				return;
			File captureFolder = new File(folderManager.GetCaptureFolder());
			File transferFolder = new File(folderManager.GetTransferFolder());
			for(int i = 0; i < files.length; i++){
				ListItem item = new ListItem();
				if(files[i].directory){
					File target = new File(files[i].path);
					if(target.equals(captureFolder) || target.equals(transferFolder))continue;
					
					item.path = files[i].path;
					item.directory = true;
					item.folder_pathImage = "";
					item.folder_fileCount = 0;
					
					ListItem[] subFiles = SearchFolder.GetFileList(item.path, SearchFolder.Mode_LastModified, 10);
					if(subFiles == null || subFiles.length == 0){
					}else{
						item.folder_pathImage = "";
						for(int j = 0; j < subFiles.length; j++){
							if(!subFiles[j].directory){
								item.folder_fileCount++;
								if(item.folder_pathImage.equals("")){
									item.folder_pathImage = subFiles[j].path;
								}
							}
						}
					}
					list.add(item);
				}
			}
		}
		 
	}
	
	/**
	 * Slot chooser: the spinner starts on the current slot, and only a different choice on OK
	 * changes anything. A change sets the new slot index and clears the current transfer folder,
	 * then either opens NccThumbnailActivity if the session is fully open or shows the
	 * not-connected message.
	 */
	private void showSpinnerDialog(Activity activity, String title,	String[] items) {

		final Spinner spn = new Spinner(activity);
		
		AlertDialog dialog = new AlertDialog.Builder(activity).create();

		ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,items);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setPrompt(title);
		spn.setAdapter(mAdapter);
		spn.setSelection(folderManager.getCurrentSlotIndex());

		dialog.setTitle(title);
		dialog.setView(spn);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.N252_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent;
				if(folderManager.getCurrentSlotIndex() != spn.getSelectedItemPosition()){
					folderManager.setCurrentSlotIndex(spn.getSelectedItemPosition());
					folderManager.setCurrentTransferFolderListItem(null);
					if(dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion){
						intent = new Intent(activity, NccThumbnailActivity.class);
						if(intent != null){
							StartActivity(intent);
							finish();
						}
					}else{
					showMessage(null, getString(R.string.N011_message_error_unconnected_camera));
					}
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.N251_btn_cancel),  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		if(isValidActivity()){
			dialog.show();
		}
	}
	
	/**
	 * A choice is matched by comparing its label with the resource strings rather than by
	 * position, so the different item arrays built in onClick share one handler.
	 */
	private void showListDialog(String tittle,final CharSequence[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CenteredTitleDialog);
		builder.setTitle(tittle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(items[which].equals(getString(R.string.N234_dlg_change_slot_title))){
					procMenuMoreChangeSlot();	
				} else if (items[which].equals(getString(R.string.N231_image_detail))) {
					procMenuMoreShowDetail();
				} else if (items[which].equals(getString(R.string.N232_rotate_left)) || items[which].equals(getString(R.string.N233_rotate_right))) {
					if(adapter != null) return;
					
					boolean isLeftRotate = items[which].equals(getString(R.string.N232_rotate_left)) ? true : false;
					int direction = isLeftRotate ? BitmapUtil.ROTATE_TO_LEFT : BitmapUtil.ROTATE_TO_RIGHT;
					for(int i = 0; i < adapter.getCount(); i++){
						ListItem item = adapter.getItem(i);
						if(item != null && item.checked){
							BitmapUtil.SetExifRotateInfo(direction, item);
						}
					}
					
				}
			}
		});

		alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * Builds the spinner labels in the same "title + storage name" format as the slot bar; with
	 * one slot or fewer nothing is shown.
	 */
	private void procMenuMoreChangeSlot(){
		PtpInterface.StorageInfoDataset[] slotInfos = folderManager.getSlotInfos();
		if(slotInfos.length > 1){
			String[] slots = new String[slotInfos.length];
			for(int i = 0; i < slotInfos.length; i++){
				String slotTitle = getStringEx(R.string.N234_dlg_change_slot_title);
				slots[i] = String.format("%s%s", slotTitle, slotInfos[i].getStorageName());
			}
			showSpinnerDialog(activity, getString(R.string.N234_dlg_change_slot_title), slots);
		}
	}
	
	/**
	 * Details need at least one checked folder; the DetailView is kept so onPause can cancel it.
	 */
	private void procMenuMoreShowDetail(){
		int checkedItemCount = getCheckedItemCount();
		if(checkedItemCount != 0){
			detailView = new DetailView();
			detailView.showFolderDetailInfo(this, adapter);
		}
		
	}
	
/**
 * Cancelling the loading progress dialog ends the activity; the identity check ignores any other
 * dialog that reports a cancel here.
 */
class ProgressCallback implements DialogInterface.OnCancelListener{
		
		@Override
		public void onCancel(DialogInterface dialog){
			if(dialog == progressDialog){
				finishActivity();
			}
		}
	}
	
}
