/*
 * Shows picture thumbnails in a grid, either from a device folder or from a camera reached over a
 * PTP session (transfer mode). onResume picks a folder and calls load. Once listItemManager has
 * built the list, ThreadLoadThumbnail creates the BitmapAdapter and attaches it on the UI thread.
 * Outside transfer mode that thread also decodes thumbnails in the background, newest getView
 * requests first. In transfer mode DscCallback lists the camera's folders and fetches their
 * thumbnails into a cache folder, which is then loaded. Selection mode, the footer bars and the
 * share, delete, rotate, detail and transfer actions all act on the items' checked flags.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Several fields used here are not declared in this class, such as folderManager, dsc,
 * listItemManager, progressDialog, mErrorHandler, returnActivity and mapExtResouceId; they are
 * inherited. The activity itself listens for clicks and touches on the footer and select bars. In
 * transfer mode it also receives the camera's transfer-state results.
 */
public class NccThumbnailActivity extends NccBaseActivity implements View.OnClickListener, View.OnTouchListener,
        DscController.OnTransferedStateListener
{

    /**
     * Lets inner and anonymous classes reach the outer instance, for example to call
     * isValidActivity or finish from the loader thread.
     */
    private NccThumbnailActivity activity = this;

    // Message ID 定義
    final static int Message_GetThumbnail = 0;
    final static int Message_Exit = 1;
    final static int Message_ShowProgress = 2;
    final static int Message_StoreNotAvailable = 3;

    /**
     * Static, so it outlives the instance. onPause clears it on any pause not caused by NFC.
     */
    private static boolean fromTop = false;

    /**
     * Static and shared by all instances. onResume resets it and changeSelectMode flips it. While
     * it is true, the menu key and a long back tap do nothing.
     */
    private static boolean isDisplayMenu = false; // true:選択メニュー表示フラグ

    /**
     * Made in onCreate on the UI thread. The loader and rotate threads post their view updates
     * through it.
     */
    private Handler handler = null;

    private GridView gridView = null;
    
    /**
     * Columns and rows of the grid, kept as floats because landscape rows can be fractional, for
     * example 3.372. SetConfiguration overwrites these defaults. getView and LoadThumbnail divide
     * the grid size by them to size cells and decodes.
     */
    private float col = 4;
    private float row = 6;
    
    /**
     * Receives every touch event on the grid and its rows; TouchChanger describes how it rescales
     * movement.
     */
    private final TouchChanger changer = new TouchChanger();
    
    /**
     * Folder whose list was last loaded. The loader thread sets it; it feeds the title, and
     * onResume compares against it to skip a reload.
     */
    private String currentPath = "";
    /**
     * Cache folder for camera thumbnails. dsc writes fetched thumbnails here, and in transfer mode
     * the grid lists this folder instead of a device folder.
     */
    private String thumbnailSavePath = "";

    /**
     * Receives the camera session, folder and thumbnail events once onResume registers it in
     * transfer mode.
     */
    private DscCallback dscCallback = new DscCallback();
    
    private TextView titleView = null;
    private TextView itemCountView = null; // 選択アイテム数
    
    /**
     * Holds the current mode, the grid geometry for that mode and the checkbox flag; most view
     * decisions read it.
     */
    private ThumbnailState thumbnailState = new ThumbnailState();

    private boolean isNeedFinish = true;

    /**
     * Kept so onPause can cancel an open detail view when leaving the screen in transfer mode.
     */
    DetailView detailView = null;

    private ProgressCallback progressCallback = new ProgressCallback();

    /**
     * Camera object information from folderManager.getThumbnailInfos(). The transfer button does
     * nothing while it is empty.
     */
    private HashMap<String, Integer> objectInfos = new HashMap<String, Integer>();

    private ListItemManagerCallback listItemManagerCallback = new ListItemManagerCallback();

    /**
     * Number shown in brackets in the title. The loader sets it to the list size, onResume resyncs
     * it from the adapter, and each successful delete lowers it by one.
     */
    private int fileCount = 0;

    /**
     * Progress text for a slot change, read when the slot dialog's OK button is pressed.
     */
    private String spinnerMessage = null;

    public static void setFromTop(boolean flag)
    {
        NccThumbnailActivity.fromTop = flag;
    }

    public boolean getFromTop()
    {
        return NccThumbnailActivity.fromTop;
    }

    /**
     * Last delete or list dialog created; onClick ignores taps while it is showing.
     */
    private AlertDialog alertDialog;

    private Context context;
    
    /**
     * Builds the views once. The mode is taken from folderManager before anything else, and the
     * handler is created here so it belongs to the UI thread. The thumbnail cache folder is
     * created and handed to dsc before any camera fetch. Loading itself waits for onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ncc_thumbnail_dialog);

        thumbnailState.setMode(folderManager.getFolderMode());

        context = this;
        handler = new Handler();
        titleView = (TextView)findViewById(R.id.textView_title);
        itemCountView = (TextView)findViewById(R.id.textView_item_count);
        
        // gridViewCallback is static, so each new instance replaces the shared listener. It must
        // exist before the grid and the adapter's rows register it.
        gridViewCallback = new GridViewCallback();
        gridView = (GridView)findViewById(R.id.gridView_thumbnail);
        gridView.setOnItemClickListener(gridViewCallback);
        gridView.setOnItemLongClickListener(gridViewCallback);
        gridView.setOnTouchListener(gridViewCallback);
        gridView.setOnScrollListener(gridViewCallback);
        gridView.setOnFocusChangeListener(gridViewCallback);

        // mkdir makes only the last folder level and returns false when the folder already exists.
        // The result is not checked, and the path is used either way.
        File file = new File(folderManager.GetCacheThumbnailFolder());
        file.mkdir();
        thumbnailSavePath = file.getPath();
        dsc.SetThumbnailSavePath(thumbnailSavePath);

        findViewById(R.id.frameLayout_select_all).setOnTouchListener(this);
        findViewById(R.id.frameLayout_select_all).setOnClickListener(this);
        findViewById(R.id.frameLayout_unselect_all).setOnTouchListener(this);
        findViewById(R.id.frameLayout_unselect_all).setOnClickListener(this);
        findViewById(R.id.textView_share).setOnClickListener(this);
        findViewById(R.id.textView_delete).setOnClickListener(this);
        findViewById(R.id.textView_more).setOnClickListener(this);
        findViewById(R.id.textView_more2).setOnClickListener(this);
        findViewById(R.id.imageView_folder).setOnClickListener(this);
        findViewById(R.id.button_capture).setOnClickListener(this);
        

        // Stays disabled until the loader thread has attached an adapter and enables it.
        findViewById(R.id.button_capture).setEnabled(false);
        
        findViewById(R.id.textView_transfer).setOnClickListener(this);
        findViewById(R.id.linearLayout_transfer_bar).setOnClickListener(this);
        
    }
    
    /**
     * terminateThread only sets a flag, so the loader stops at its next loop pass rather than at
     * once. Clearing the list listener keeps a late list completion from starting a new loader for
     * this instance. The shared image cache is then emptied.
     */
    @Override
    protected void onDestroy()
    {

        super.onDestroy();

        if (threadLoadThumbnail != null)
        {
            activity.threadLoadThumbnail.terminateThread();
        }
        
        listItemManager.setOnMakeListListener(null);

        ImageCache.clearCache();

    }

    /**
     * Pauses caused by NFC skip the teardown. Otherwise, in transfer mode, an open detail view is
     * cancelled, an open PTP session is closed and the transfer dialog is dismissed, so onResume
     * must reopen the session. The NFC flag is set again after every pause, whichever branch ran.
     */
    @Override
    protected void onPause()
    {

        super.onPause();

        if (!isPauseByNFC())
        {
            NccThumbnailActivity.setFromTop(false);

            // 撮影機器モードの場合
            if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
            {
                if (detailView != null)
                {
                    detailView.cancel();
                    detailView = null;
                }
                
                if (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion)
                {
                    dsc.CloseSession();
                }
                
                DismissDialog(transferDialog);
            }

            returnActivity = null;
            setPendingTransition(true);
        }
        setPauseByNFC(true);

    }

    /**
     * Decides what to show. A resume right after onNewIntent only clears that flag. Otherwise the
     * selection state is reset and the mode refreshed. The transfer or device branch then either
     * reloads the grid or just redraws it.
     */
    @Override
    protected void onResume()
    {

        super.onResume();

        if (isDoneOnNewIntent)
        {
            isDoneOnNewIntent = false;

            return;

        }

        // Frees the full-size image state left by NccImageActivity before thumbnails are decoded
        // again.
        NccImageActivity.recycleBitmap();
        NccImageActivity.resetLoadPath();
        
        thumbnailState.visibleCheckbox = false;
        isDisplayMenu = false;
        
        // Runs before the mode is refreshed below, so it clears checks according to the mode of
        // the previous visit. Checks made in transfer mode are kept.
        if (thumbnailState.getMode() != FolderManager.MODE_TRANSFER && adapter != null)
        {
            setCheckedItemAll(false);
            setFooterState();
        }

        // Target for the back key; a disconnect below sets the same value again.
        returnActivity = NccBrowseActivity.class;

        thumbnailState.setMode(folderManager.getFolderMode());

        setTitleText();
        
        // メニュー表示／非表示
        displayMenu();
        setFooterState();
        
        isNeedFinish = true;

        // 撮影機器の内容を表示との切替
        if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
        {
            findViewById(R.id.root).setBackgroundColor(0xff2c2c2c);
            ((TextView)findViewById(R.id.textView_modelTitle)).setText(getStringEx(R.string.N473_pictures_on_camera));

            { // 切断されていたらメッセージを出して前の画面に戻る
                // A camera disconnect found on resume drops the current folder and shows the
                // error; nothing else in this branch runs.
                if (dsc.getDscDetectDisconnected())
                {
                    folderManager.setCurrentTransferFolderListItem(null);
                    returnActivity = NccBrowseActivity.class;
                    Message message = new Message();
                    message.obj = new Integer(R.string.N009_message_error_disconnected_camera);
                    message.what = Message_ShowErrorMessage;
                    mErrorHandler.sendMessage(message);
                    
                    return;
                }
            }

            // The spinner's cancel goes to progressCallback, which in this mode cancels the camera
            // thumbnail fetch.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(progressCallback);
            
            currentPath = thumbnailSavePath;
            
            // Listeners are registered before OpenSession so the session-opened event reaches
            // dscCallback. That callback starts the folder listing when no folder has been chosen.
            dsc.setOnSessionOpenedListener(dscCallback);
            dsc.setOnPTPClosedListener(dscCallback);
            dsc.setOnStoreRemovedListener(dscCallback);
            dsc.setOnGetFolderInfoListener(dscCallback);
            dsc.setOnGetThumbnailDataListener(dscCallback);
            dsc.setOnTransferedStateListener(this);
            dsc.OpenSession(activity);

            // Three cases. With no folder chosen yet, progress shows and the grid waits for the
            // camera chain. A changed folder reloads the cache folder from the top. The same
            // folder only redraws with fresh objectInfos.
            if (folderManager.getCurrentTransferFolderListItem() == null)
            {
                progressDialog.setMessage(getString(R.string.N013_message_processing_now));

                progressDialog.show();
                if (adapter != null)
                    adapter.clear();
            }
            else if (folderManager.isChangedTransferFolder() == true)
            {
                gridViewCallback.resetFirstPosition();
                if (adapter != null)
                    adapter.clear();

                objectInfos = folderManager.getThumbnailInfos();
                
                load(thumbnailSavePath);
            }
            else
            {
                objectInfos = folderManager.getThumbnailInfos();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        } else
        {
            findViewById(R.id.root).setBackgroundColor(0xffdddddd);
            ((TextView)findViewById(R.id.textView_modelTitle)).setText(getStringEx(R.string.N474_pictures_on_smart_device));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(progressCallback);

            // Device mode starts from the folder listItemManager last listed. A folder that no
            // longer exists counts as none.
            String path = listItemManager.folderPath;
            boolean isLoad = true; // 再描画

            File f = new File(path);
            if (!f.exists())
                path = "";

            if (path.equals(""))
            {
                // With no folder, SaveFolder's last displayed folder is tried first.
                path = folderManager.SaveFolder.getLastDisplayedFolder();

                // That folder is replaced when it is empty, equals the GetNccFolder folder, or no
                // last thumbnail path is saved. Play mode then reloads settings and uses their
                // last displayed folder, or the capture folder if that folder is gone. The other
                // modes use the GetNccFolder folder.
                if ((path.equals("")) || (path.equals(folderManager.getFolderMode()))
                                || (path.equals(folderManager.GetNccFolder()))
                                || SettingsManager.getInstance().lastThumbnailPath.equals(""))
                {
                    if (folderManager.getFolderMode() != FolderManager.MODE_PLAY)
                    {
                        path = folderManager.GetNccFolder();
                    } else
                    {
                        SettingsManager.getInstance().load();

                        path = SettingsManager.getInstance().lastDisplayedFolder;

                        File file = new File(path);
                        if (!file.exists())
                            path = folderManager.GetCaptureFolder();
                    }
                }
            } else
            {
                // Returning to the folder already shown keeps the list and scroll position: the
                // grid only redraws and the count is resynced. A pending rebuild request in
                // listItemManager still forces a reload, and the request is consumed here.
                if (path.equals(currentPath))
                {
                    // 同じフォルダでリスト構造が変わっていなければ描画しない
                    if (listItemManager.getList() != null && listItemManager.getList().size() != 0)
                    {
                        if (adapter != null)
                        {
                            fileCount = adapter.getCount();
                            adapter.notifyDataSetChanged();
                        }

                        setTitleText();

                        if (!listItemManager.isRequestMakeListItem())
                            isLoad = false;
                        else
                            listItemManager.setRequestMakeListItem(false);
                    }
                }
            }

            if (isLoad)
            {
                // A reload starts from the top with an empty grid. In play mode the folder is also
                // saved as the last displayed one.
                gridViewCallback.resetFirstPosition();

                if (adapter != null)
                    adapter.clear();

                load(path);
                if (folderManager.getFolderMode() == FolderManager.MODE_PLAY)
                    folderManager.SaveFolder.setLastDisplayedFolder(path);
            }
        }
        
        isDoneOnNewIntent = false;
        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key enters or leaves selection mode and is always consumed; other keys go to
		// the base class.
		if(keyCode == KeyEvent.KEYCODE_MENU){

			// 選択メニュー表示中は、メニューボタンを無効にする
			if (!isDisplayMenu) {
				changeSelectMode();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onBackKeyTap(boolean longTap) {
		// A short tap steps out of selection. In transfer mode it first closes the more bar, then
		// hides the checkboxes but keeps the checks. In device modes changeSelectMode leaves
		// selection and clears the checks. Without checkboxes, transfer mode finishes, play mode
		// starts the capture screen, and the base class handles the rest. A long tap toggles
		// selection mode like the menu key.
		if (!longTap) {
			if (thumbnailState.visibleCheckbox == true) {
				
				if(folderManager.getFolderMode()==FolderManager.MODE_TRANSFER){
					if(isDisplayMenu){
						isDisplayMenu=!isDisplayMenu;
						displayMenu();
					}
					else{
						if(folderManager.getFolderMode()==FolderManager.MODE_TRANSFER){
							thumbnailState.visibleCheckbox=false;
						}
						else{
							if(getCheckedItemCount()>0){
								setCheckedItemAll(false);
							}
							else{	
								thumbnailState.visibleCheckbox = false;
							}
						}
						displaySelect();
					}
				}
				else{
					changeSelectMode();
				}
			} else {
				// カメラ接続モード時のみ切断
				if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
					finish();
				}

				if (thumbnailState.getMode()==FolderManager.MODE_PLAY){
	                StartActivity(new Intent(this, NccCaptureActivity.class));
				}
				
				return super.onBackKeyTap(longTap);
			}
			return true;
		}

		if (!isDisplayMenu) {
			changeSelectMode();
		}
		
		return true;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rotation is handled in place. The grid is laid out again and redrawn so getView resizes
        // the cells for the new column count.
        super.onConfigurationChanged(newConfig);

        SetConfiguration(newConfig);
        if(adapter != null) adapter.notifyDataSetChanged();
    }
    
    public void SetConfiguration(Configuration newConfig)
    {
        // Landscape swaps the axes: columns take base_row and rows take base_col_land. With the
        // default setting that gives 4 columns by 6 rows in portrait and 6 columns by 3.372 rows
        // in landscape. The column count is truncated to an int for the grid. The side margins are
        // then set, and the grid scrolls back to the first position recorded by onScroll.
        float left_right_margin;
        // 横持ち
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            col = thumbnailState.base_row;
            row = thumbnailState.base_col_land;
            // 余白入れとく
            left_right_margin = dpToPixel(56);
        }
        // 縦持ち
        else
        {
            col = thumbnailState.base_col_port;
            row = thumbnailState.base_row;
            // 余白入れとく
            left_right_margin = dpToPixel(8);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
        params.setMargins((int)left_right_margin,0,(int)left_right_margin,0);
        
        gridView.setLayoutParams(params);
        gridView.setNumColumns((int)col);
        gridView.setSelection(gridViewCallback.getFirstPosition());        
    }

    /**
     * Worker thread that writes the chosen rotation into the EXIF data of every checked item
     * through BitmapUtil. It then redraws the grid and closes the progress dialog on the UI
     * thread. The thumbnails turn because getView applies RotateBitmap by path on each draw.
     */
    public class rotateThumbnail extends Thread
    {

        ListItem listItem = null;

        Bitmap bmp = null;

        int rotation;

        public void setRotate(int rotat)
        {

            rotation = rotat;

        }

        @Override
        public void run()
        {

            // Sent as a message so the dialog is created on the UI thread rather than on this
            // worker.
            mHandler.sendEmptyMessage(Message_ShowProgress);

            for (int i = 0; i < adapter.getCount(); i++)
            {

                listItem = adapter.getItem(i);

                if (listItem == null)
                {

                    continue;

                }

                if (listItem.checked)
                {

                    BitmapUtil.SetExifRotateInfo(rotation, listItem);

                }
            }
            // Posted back because views and the dialog may only be touched on the UI thread.
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {

                    adapter.notifyDataSetChanged();
                    DismissDialog(progressDialog);

                }
            });

        }

    }

    public void displayMenu()
    {
        // Shows one footer bar for the current mode and menu flag. In transfer mode that is the
        // more bar while the menu is on and the transfer bar otherwise. In device modes it is the
        // action bar while the menu is on and no bar otherwise. The select bar is then updated to
        // match.
        if (isDisplayMenu)
        {
        	if (thumbnailState.getMode()==FolderManager.MODE_TRANSFER) {
            	findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_more_bar).setVisibility(View.VISIBLE);
        	}else{
                findViewById(R.id.linearLayout_action_bar).setVisibility(View.VISIBLE);
            	findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
        	}
        }
        else
        {
        	if (thumbnailState.getMode()==FolderManager.MODE_TRANSFER) {
            	findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.VISIBLE);
            	findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
        	}else{
            	findViewById(R.id.linearLayout_action_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_transfer_bar).setVisibility(View.GONE);
            	findViewById(R.id.linearLayout_more_bar).setVisibility(View.GONE);
        	}
        }

        displaySelect();
    }
    
    public void displaySelect()
    {
        // With checkboxes on, the select bar (select all, unselect all, count) replaces the folder
        // name bar. Otherwise the folder bar returns, and the capture button shows only in modes
        // other than transfer and share. The redraw lets getView repaint each row's check images.
        if (thumbnailState.visibleCheckbox)
        {
            findViewById(R.id.linearLayout_foldername).setVisibility(View.GONE);
            findViewById(R.id.linearLayout_selectbar).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.linearLayout_foldername).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayout_selectbar).setVisibility(View.GONE);
            
            if(thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
            {
            	findViewById(R.id.button_capture).setVisibility(View.GONE);
            }
            else if(thumbnailState.getMode() == FolderManager.MODE_SHARE)
            {
            	findViewById(R.id.button_capture).setVisibility(View.GONE);
            }
            else
            {
            	findViewById(R.id.button_capture).setVisibility(View.VISIBLE);
            }
        }

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public void changeSelectMode()
    {

        // In transfer mode the checkboxes stay on and only the more bar toggles. In device modes,
        // leaving selection (menu flag true) first clears every check, then both the checkbox and
        // menu flags flip, so from onResume's false and false they stay equal. The bars, footer
        // and count are refreshed afterwards.
        if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
        {

            thumbnailState.visibleCheckbox = true;

        } else
        {

            if (isDisplayMenu)
            {

                setCheckedItemAll(false);

            }
            thumbnailState.visibleCheckbox = !thumbnailState.visibleCheckbox;
        }
        isDisplayMenu = !isDisplayMenu;

        displayMenu();
        displaySelect();
        setFooterState();
        updateItemCount();
    }
    
    /**
     * Static and replaced in each onCreate. Rows created by the static adapter register whichever
     * instance is current.
     */
    private static GridViewCallback gridViewCallback;
    
    /**
     * A single object serves the grid. A tap opens or toggles an item, and a press scales the row
     * up while release scales it down. A long click toggles the item and, when the shrink
     * animation ends, enters selection mode. The object also tracks scroll state and position for
     * the loader thread and for rotation.
     */
    public class GridViewCallback implements AdapterView.OnItemClickListener,
                                             AdapterView.OnItemLongClickListener,
                                             View.OnTouchListener,
                                             AbsListView.OnScrollListener,
                                             View.OnFocusChangeListener,
                                             Animation.AnimationListener
    {
        /**
         * Read by the loader thread, which holds back visible-row refreshes while this is true.
         */
        private boolean isBusyScroll = false; // スクロール中フラグ
        /**
         * Updated on every scroll and restored by SetConfiguration after rotation.
         */
        private int firstPosition = 0; // gridViewの表示位置記憶
        
        public GridViewCallback()
        {
            
        }
        
        public boolean isBusyScroll()
        {
            
            return isBusyScroll;
            
        }

        public void resetFirstPosition()
        {
            // Used before a fresh load so the new list starts at its top.
            firstPosition = 0;
            gridView.setSelection(firstPosition);
        }

        public int getFirstPosition()
        {
            return firstPosition;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int idx,
                                long id)
        {

            // Folders open in place through load. In selection mode a tap toggles the file and
            // updates the footer and count. Otherwise MOV, AVI and WAV files go to the share
            // activity for playback in device modes and do nothing in transfer mode. Other files
            // open NccImageActivity with the mode passed as ImageMode. In transfer mode that needs
            // a readable thumbnail; in device modes it needs an extension marked valid in
            // mapExtResouceId.
            ListItem item = (ListItem)parent.getItemAtPosition(idx);

            if (item.directory)
            {
                load(item.path);
            } else
            {
                if (thumbnailState.visibleCheckbox)
                {
                    item.checked = !item.checked;
                    setListItemState(view, item);
                    setFooterState();
                } else
                {
                    // Tells the viewer which entry to start from.
                    listItemManager.listIndex = idx;
                    listItemManager.imagePath = item.path;
                    // Upper-cased so that, for example, clip.mov counts as MOV.
                    String ext = FolderManager.getExtensionFromPath(item.path).toUpperCase();

                    if (ext.equals("MOV") || ext.equals("AVI") || ext.equals("WAV"))
                    {
                        if (thumbnailState.getMode() != FolderManager.MODE_TRANSFER)
                        {
                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(item.path);

                            startShareActivity(pathList, START_IMAGE_PLAY);
                        }
                    } 
                    else
                    {
                        Intent intent = new Intent(NccThumbnailActivity.this, NccImageActivity.class);
                        switch (thumbnailState.getMode())
                        {
                            case FolderManager.MODE_PLAY:
                                intent.putExtra("ImageMode", IMAGE_MODE_PLAY);
                                break;

                            case FolderManager.MODE_SHARE:
                                intent.putExtra("ImageMode", IMAGE_MODE_SHARE);
                                break;

                            case FolderManager.MODE_TRANSFER:
                                intent.putExtra("ImageMode", IMAGE_MODE_TRANSFER);
                                break;

                            default:
                                break;
                        }

                        if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                        {
                            // デバイスモードの時は、サムネイルが取得できたものはデコード可能か否かに関わらず
                            // 開くようにする。
                            if (item.unknown == false)
                            {
                                StartActivity(intent);
                            }
                        } else
                        {
                            String extName = FolderManager.getExtensionFromPath(item.path);
                            ExtInfo extInfo;

                            if (mapExtResouceId.containsKey(extName))
                            {
                                extInfo = mapExtResouceId.get(extName);
                            } else
                            {
                                // Extensions missing from the map get an ExtInfo with every flag
                                // false, so the file is not opened.
                                extInfo = new ExtInfo(0, false, false, false);
                            }

                            if (extInfo.valid == true)
                            {
                                StartActivity(intent);
                            }
                        }
                        // Set whether or not the viewer was started.
                        isNeedFinish = false;
                        activity.setPendingTransition(true);
                    }
                }
                
                updateItemCount();
            }
        }

        /**
         * Row under the finger from ACTION_DOWN until endTouch or a long click clears it.
         */
        private View touchedView = null;
        /**
         * Marks that the current press became a long click, so the end of the next shrink
         * animation switches to selection mode. Each ACTION_DOWN on a row clears it.
         */
        boolean isLongClicked = false;
        private void setViewScaleAnimation(float startScale, float endScale, int duration)
        {
            // Scales touchedView about its centre and keeps the end scale. Only shrinking
            // animations, such as 1.05 to 1.00 on release, get the listener, so onAnimationEnd
            // never fires for the grow on press. A null touchedView means no animation.
            if(this.touchedView != null)
            {
                Animation animation = new ScaleAnimation(startScale, endScale, startScale, endScale, touchedView.getWidth()/2, touchedView.getHeight()/2);
                animation.setFillAfter(true);
                animation.setDuration(duration);
                if(startScale > endScale)
                {
                    animation.setAnimationListener(gridViewCallback);
                }
                this.touchedView.startAnimation(animation);
            }
        }
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view,
                                       int idx,
                                       long id)
        {
            // Shrinks the row back over 100 ms, toggles the item and redraws the row. touchedView
            // is cleared first, so the endTouch call that follows finds nothing and starts no
            // second animation. Returning true consumes the long click, so no item click follows.
            // Footer, count and selection mode are updated when the shrink animation ends.
            isLongClicked = true;
            setViewScaleAnimation(1.05f, 1.00f, 100);
            this.touchedView = null;
            
            ListItem item = (ListItem)parent.getItemAtPosition(idx);

            item.checked = !item.checked;

            endTouch();
            
            setListItemState(view, item);
            return true;
        }

        public boolean onTouch(View v, MotionEvent event)
        {
            // Registered on the grid and on every row. A press on a row grows it and, in selection
            // mode, shows the pressed checkbox. Any action other than press or move, such as
            // release or cancel, ends the touch. Each event also passes through changer.
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if(v != gridView)
                    {
                        isLongClicked = false;
                        this.touchedView = v;
                        setViewScaleAnimation(1.00f, 1.05f, 200);
                        if (thumbnailState.visibleCheckbox)
                        {
                            v.findViewById(R.id.imageView_checkbox_clicked).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.imageView_checkbox_normal).setVisibility(View.GONE);
                        }
    
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    endTouch();
                    break;
            }
            changer.setOnTouch(event);

            // リスナにこないとスクロールしないようにonTouch内ではtrueを返さない
            return false;
        }

        public void endTouch()
        {
            // Puts the checkbox back to normal, shrinks the row over 200 ms with the listener
            // attached, and forgets the row. With no row pressed it does nothing.
            if(this.touchedView != null)
            {
                if (thumbnailState.visibleCheckbox)
                {
                    this.touchedView.findViewById(R.id.imageView_checkbox_clicked).setVisibility(View.GONE);
                    this.touchedView.findViewById(R.id.imageView_checkbox_normal).setVisibility(View.VISIBLE);
                }
                setViewScaleAnimation(1.05f, 1.00f, 200);
                this.touchedView = null;
            }
        }
        
        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount)
        {            
            // Keeps the first visible index so SetConfiguration can scroll back to it after
            // rotation.
            firstPosition = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view,
                                         int scrollState)
        {
            // Touch scrolling and flinging both count as busy. While busy, the loader thread
            // neither refreshes the grid nor shortens its pause for visible requests.
            switch (scrollState)
            {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // スクロールしていない
                    isBusyScroll = false;
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // タッチ中スクロール
                    isBusyScroll = true;
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 慣性スクロール
                    isBusyScroll = true;
                    break;
                    
                default:
                    break;
            }
        }
        
        public void onFocusChange(View v, boolean hasFocus)
        {
            // フォーカス状態をクリックからノーマルへ
            if (v == null)
                return;
 
            View checkbox_clicked = v.findViewById(R.id.imageView_checkbox_clicked);
            View checkbox_normal = v.findViewById(R.id.imageView_checkbox_normal);

            if (checkbox_clicked == null || checkbox_normal == null)
                return;
            
            if (hasFocus && thumbnailState.visibleCheckbox)
            {
                checkbox_clicked.setVisibility(View.GONE);
                checkbox_normal.setVisibility(View.VISIBLE);
            }
        }
        
        public void onAnimationEnd(Animation animation)
        {
            // Acts only for scale animations that follow a long click. It updates the footer and
            // count, and if checkboxes were off it enters selection mode through changeSelectMode.
            // In device modes that flips both the checkbox and menu flags from false to true.
            if(animation.getClass() == ScaleAnimation.class && isLongClicked)
            {
                setFooterState();
                updateItemCount();
                if(!thumbnailState.visibleCheckbox)
                {
                    // 長押しで選択モードに変わったときは選択メニューを表示する
                    if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
                    {
                        isDisplayMenu = true;
                    }

                    changeSelectMode();
                }
            }
        }
        
        public void onAnimationRepeat(Animation animation)
        {
        }
        
        public void onAnimationStart(Animation animation)
        {
        }
        
    }
    
    void LoadThumbnail(ListItem listItem)
    {
        // Runs on the loader thread; empty paths and folders are skipped. A file that already has
        // a small thumbnail is only marked, and getView reads it later. Otherwise a bitmap about
        // one cell in size is decoded and stored in ImageCache under its path, and unknown records
        // whether decoding failed. loaded is set either way, so getView does not request the file
        // again.
        if (listItem.path.length() == 0)
        {
            return;
        }
        
        if (listItem.directory)
        {
            return;
        }
        
        boolean hasSmallThumbnail = BitmapUtil.hasSmallThumbnail(listItem.path);

        if (hasSmallThumbnail == true) { // サムネイル取得済みの場合
            listItem.hasThumbnail = true;
            listItem.loaded = true;
            return;
            
        } else {
            // Target size is one cell, and both sides become 320 if either exceeds 320. A 1080 by
            // 1600 grid with 4 columns and 6 rows gives 270 by 266, which is kept. A 2560 wide
            // grid with 6 columns gives 426 wide, so both sides become 320.
            int height = gridView.getHeight();
            int width = (int) (gridView.getWidth() / col);

            height = (int)(height / row);
            if (height > 320 || width > 320)
            {
                height = width = 320;
            }
            
            Bitmap bitmap = null;

            if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER) {
                // デバイスモードの時は動画も含め撮影画像からサムネイルを生成する
                bitmap = BitmapUtil.ReadInSampleSizeBitmap(listItem.path, width, height, false);
            } else {
                // 撮影画像からはミニサムネイル形式の縮小版イメージを使用する。
                bitmap = BitmapUtil.ReadThumbnail(listItem.path, width, height);
                
                // ミニサムネイル形式の縮小版イメージが取得できなかった場合、サンプリングにより描画する
                if (bitmap == null) {
                    bitmap = BitmapUtil.ReadInSampleSizeBitmap(listItem.path, width, height, false);
                }
            }
            
            if (bitmap != null) {
                ImageCache.setImage(listItem.path, bitmap);
            }
            
            if (bitmap != null) {
                listItem.unknown = false;
            } else {
                listItem.unknown = true;
            }
           
            listItem.loaded = true;
        }
    }
    
    /**
     * Wraps listItemManager.list itself, so deletes from that list show after
     * notifyDataSetChanged. getView fills a square cell and asks the loader thread for missing
     * thumbnails. It also sets the type badge, unknown icon, transfer mark and check images.
     */
    public class BitmapAdapter extends ArrayAdapter<ListItem>
    {

        private int resourceId = 0;

        private Bitmap undisplayedBitmap = null;

        public BitmapAdapter(Context context,
                             int textViewResourceId,
                             List<ListItem> objects)
        {

            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;

        }

        public View getView(int position,
                            View convertView,
                            ViewGroup parent)
        {
            View row = null;
            // Replaced by the row's tag when a recycled row is reused.
            ViewHolder holder = new ViewHolder();
            
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (inflater == null)
                {
                    // Without an inflater, an empty view is returned in place of a row.
                    return new View(getContext());

                }
                row = inflater.inflate(R.layout.thumbnail_list_item, null);
                // Each new row gets the press animation listener; recycled rows keep theirs.
                row.setOnTouchListener(gridViewCallback);
                
                holder.layout = (LinearLayout)row.findViewById(R.id.linearLayout1);
                holder.layout_frame = (FrameLayout)row.findViewById(R.id.frameLayout1);
                holder.image = (ImageView)row.findViewById(R.id.image1);
                holder.folder = (TextView)row.findViewById(R.id.textView_folder);
                holder.ext = (ImageView)row.findViewById(R.id.imageView_ext);
                holder.icon = (ImageView)row.findViewById(R.id.imageView_icon);
                holder.transfered = (ImageView)row.findViewById(R.id.imageView_transfered);

                holder.loading = (ProgressBar)row.findViewById(R.id.progressBar_loading);
                
                holder.checkbox_clicked = (ImageView)row.findViewById(R.id.imageView_checkbox_clicked);
                holder.checkbox_normal = (ImageView)row.findViewById(R.id.imageView_checkbox_normal);
                holder.checked_clicked = (ImageView)row.findViewById(R.id.imageView_checked_clicked);
                holder.checked_normal = (ImageView)row.findViewById(R.id.imageView_checked_normal);
                
                row.setTag(holder);
                
            } else
            {
                row = convertView;
                holder = (ViewHolder)row.getTag();
                
            }

            // Before the grid is laid out its size is 0, so cells cannot be sized. The row is
            // returned unfilled until a later redraw.
            if (parent.getWidth() == 0 || parent.getHeight() == 0)
            {
                // 画面のWidth,Heightが取得できていない場合
                return row;
            }

            if (getCount() <= position)
            {
                // ロード中は一瞬count=0になる
                return row;
            }
            
            ListItem listItem = getItem(position);

            if (listItem == null)
            {
                return row;
            }

            Bitmap bmp = null;  // サムネイル画像

            bmp = ImageCache.getImage(listItem.path);
            
            int bottom = parent.getHeight();
            int right = parent.getWidth();
            float scrollLeft = 0;
            float scrollTop = 0;

            // Cell size comes from the grid size: a 1064 pixel wide grid with 4 columns gives 266.
            // Only the width is used below, so cells are square.
            float itemHeight = Math.round((bottom - scrollTop) / NccThumbnailActivity.this.row);
            float itemWidth = Math.round((right - scrollLeft) / col);
            float decodeSize;

            if (NccThumbnailActivity.this.row > col)
            {
                decodeSize = Math.min(itemHeight, itemWidth);
            } else
            {
                decodeSize =  Math.max(itemHeight, itemWidth);
            }
            int decodeSizeInt = (int)itemWidth;
            
            // base_col_port is 4 only in the default layout set by ThumbnailState.setMode.
            if(thumbnailState.base_col_port == 4)
            {
                // 4列表示の場合は、中央をクロップして表示
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else
            {
                // それ以外は、表示比率を維持したまま最大表示
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            holder.layout.getLayoutParams().height = decodeSizeInt;
            holder.layout.getLayoutParams().width = holder.layout.getLayoutParams().height;
            holder.image.getLayoutParams().height = holder.layout.getLayoutParams().height;
            holder.image.getLayoutParams().width = holder.layout.getLayoutParams().width;
            
            // Camera thumbnails are already files in the cache folder, so no load request is made.
            if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
            {
                // サムネイル要求・サムネイル取得済み・サムネイル読み込み済み、いずれも状態は取れている
                listItem.loaded = true;
                holder.loading.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (listItem.hasThumbnail == true)
                {   // 既にサムネイルが生成されていればiconは出さない。
                    holder.loading.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // まだサムネイルをロードしていない
                    if (listItem.loaded == false)
                    {
                        // ロードリクエストを挙げる
                        holder.loading.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(null);
                        threadLoadThumbnail.requestLoadThumbnail(position);
                        bmp = null;
                    }
                    else
                    {
                        holder.loading.setVisibility(View.INVISIBLE);
                    }
                }
            }

            String path = listItem.path;
            ExtInfo extInfo;
            String extName = "";
            // The extension is the text after the last dot, upper-cased: DSC_0001.jpg gives JPG. A
            // path without a dot yields the whole path, which matches no entry and gets an
            // all-false ExtInfo.
            String[] param = path.split("\\Q.\\E");
            if (param != null && param.length > 0)
            {
                extName = param[param.length - 1].toUpperCase();
            }

            if (mapExtResouceId.containsKey(extName))
            {
                extInfo = mapExtResouceId.get(extName);
            } else
            {
                extInfo = new ExtInfo(0, false, false, false);
            }
            
            // With no cached bitmap, types that show thumbnails are decoded here. Camera files are
            // decoded by sampling. Device files are decoded only once they have a small thumbnail,
            // with sampling as the fallback; files without one wait for the loader.
            if (bmp == null && extInfo.showThumbnail)
            {
                if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                {
                    // デバイスモードの時は動画も含め撮影画像からサムネイルを生成する
                    bmp = BitmapUtil.ReadInSampleSizeBitmap(path, (int) (right / col), (int) (bottom / NccThumbnailActivity.this.row), false);
                } else
                {
                    if (listItem.hasThumbnail == true)
                    {   // 既にリサイズしたサムネイルが生成されている場合
                        bmp = BitmapUtil.ReadThumbnail(path, (int) (right / col), (int) (bottom / NccThumbnailActivity.this.row));
                        if(bmp == null)
                        {
                            // ミニサムネイル形式の縮小版イメージが取得できなかった場合、サンプリングにより描画する
                            bmp = BitmapUtil.ReadInSampleSizeBitmap(path, (int) (right / col), (int) (bottom / NccThumbnailActivity.this.row), false);
                        }
                    }
                }

                if (bmp != null)
                {
                    bmp = BitmapUtil.RotateBitmap(bmp, path);
                    holder.image.setImageBitmap(bmp);
                    holder.loading.setVisibility(View.INVISIBLE);
                }

            } else
            {
                // Reached with a cached bitmap or for a type that shows no thumbnail; the image is
                // set with whatever bmp holds.
                bmp = BitmapUtil.RotateBitmap(bmp, path);
                holder.image.setImageBitmap(bmp);
            }

            // 拡張子判定
            holder.ext.setVisibility(View.GONE);
            if (listItem.directory)
            {
                // Folders show their last path element as a label.
                String folderName = GetLastPathElement(path);
                holder.folder.setText(folderName);
            } else
            {
                holder.folder.setText("");

                if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                {
                    holder.ext.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.GONE);
                    
                    // Camera files are classified by object handle, not by extension. RAW files
                    // get a NEF or NRW badge depending on the active module's RAW type.
                    if (folderManager.isRAW(listItem.objectHandle))
                    {
                        // RAWファイルの場合
                        
                        // ModuleからRAWの種類を判定する。

                    	if( ModulesManager.getInstance().getModule().getRAWtype() == ModBase.RAWtype.NEF )
                        {
                    		// NEFを表示
                    		int resId = mapExtResouceId.get("NEF").resourceId;
                    		holder.ext.setImageResource(resId);
                    		holder.ext.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                        	// NRWを表示
                        	int resId = mapExtResouceId.get("NRW").resourceId;
                        	holder.ext.setImageResource(resId);
                        	holder.ext.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (folderManager.isMOV(listItem.objectHandle))
                    {
                        // MOVファイルの場合
                        int resId = mapExtResouceId.get("MOV").resourceId;
                        holder.ext.setImageResource(resId);
                        holder.ext.setVisibility(View.VISIBLE);

                    }
                    else if (folderManager.isMPO(listItem.objectHandle))
                    {
                        // MPOファイルの場合
                        int resId = mapExtResouceId.get("MPO").resourceId;
                        holder.ext.setImageResource(resId);
                        holder.ext.setVisibility(View.VISIBLE);
                    }
                    else if (folderManager.isNDF(listItem.objectHandle))
                    {
                        // NDFファイルの場合
                        holder.image.setImageBitmap(null);
                        holder.image.setBackgroundColor(0xff272727);
                        holder.icon.setImageResource(R.drawable.ico_unknown);
                        holder.icon.setVisibility(View.VISIBLE);
                        listItem.unknown = true;
                    }
                    else
                    {
                        holder.ext.setVisibility(View.GONE);
                    }
                    // Transfer mark for objects that TransferManager has recorded as transferred.
                    holder.transfered.setVisibility(TransferManager.getInstance().isTransferedObjectHandle(listItem.objectHandle) ? View.VISIBLE : View.GONE);
                }
                else
                {
                    holder.ext.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.GONE);

                    if (bmp == null)
                    {
                        holder.image.setImageBitmap(null);
                        holder.image.setBackgroundColor(0xff272727);
                    }
                    
                    // The extension badge shows when a thumbnail type has no bitmap yet, or when
                    // the type always shows its name. WAV files also get a music icon.
                    if ((extInfo.showThumbnail && bmp == null) || extInfo.showExtName)
                    {
                        int resId = extInfo.resourceId;
                        holder.ext.setImageResource(resId);
                        holder.ext.setVisibility(View.VISIBLE);
                        if (extName.equals("WAV"))
                        {
                            holder.icon.setImageResource(R.drawable.ico_music);
                            holder.icon.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.icon.setVisibility(View.GONE);
                        }
                        listItem.unknown = false;
                    }

                    // This reduces to an invalid type, or a thumbnail type without a bitmap. It
                    // applies only once the item is loaded, so pending rows keep the spinner. A
                    // file whose type shows thumbnails but failed to decode first gets the badge
                    // and unknown false above, then the unknown icon and unknown true here.
                    if (extInfo.valid == false
                                    || ((!extInfo.showThumbnail || bmp == null) && extInfo.showThumbnail))
                    {
                        if (listItem.loaded)
                        {
                            holder.icon.setImageResource(R.drawable.ico_unknown);
                            holder.icon.setVisibility(View.VISIBLE);
                            listItem.unknown = true;
                        }
                    }
                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);

            setListItemState(row, listItem);

            return row;

        }
    }

    private void setListItemState(View row,
            ListItem listItem)
    {
        // Sets the four check images from the checked flag and the checkbox mode. In selection
        // mode every row shows the empty checkbox, and checked rows add the check mark. Outside
        // it, only transfer mode keeps the mark on checked rows, since leaving selection there
        // does not uncheck them. The pressed variants are always hidden here; only onTouch shows
        // one.
        ViewHolder holder = (ViewHolder)row.getTag();
        
        if (listItem.checked)
        {
            if (thumbnailState.visibleCheckbox)
            {
            	holder.checkbox_clicked.setVisibility(View.GONE);
            	holder.checkbox_normal.setVisibility(View.VISIBLE);
            	holder.checked_clicked.setVisibility(View.GONE);
            	holder.checked_normal.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.checkbox_clicked.setVisibility(View.GONE);
            	holder.checkbox_normal.setVisibility(View.GONE);
            	holder.checked_clicked.setVisibility(View.GONE);
                if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER)
                {
                	holder.checked_normal.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.checked_normal.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if (thumbnailState.visibleCheckbox)
            {
            	holder.checkbox_clicked.setVisibility(View.GONE);
            	holder.checkbox_normal.setVisibility(View.VISIBLE);
            	holder.checked_clicked.setVisibility(View.GONE);
            	holder.checked_normal.setVisibility(View.GONE);
            }
            else
            {
            	holder.checkbox_clicked.setVisibility(View.GONE);
            	holder.checkbox_normal.setVisibility(View.GONE);
            	holder.checked_clicked.setVisibility(View.GONE);
            	holder.checked_normal.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Child views of one row, found once and stored as the row's tag so recycled rows skip the
     * lookups.
     */
    static class ViewHolder
    {
        LinearLayout layout;
        FrameLayout layout_frame;
        ImageView image;
        TextView folder;
        ImageView ext;
        ImageView icon;
        ImageView transfered;
        
        ProgressBar loading;
        
        ImageView checkbox_normal; // チェックボックス（非選択）
        ImageView checkbox_clicked; // チェックボックス（選択）
        ImageView checked_normal; // チェック済み（非選択）
        ImageView checked_clicked; // チェック済み（選択）
    }

    /**
     * Static, so it outlives an instance, and created by the loader thread. Most methods return
     * early or skip work while it is null, and onClick ignores every tap until it exists.
     */
    private static BitmapAdapter adapter = null;

    /**
     * Runs the camera chain in order. onSessionOpened reads storage and calls FolderInfo, and
     * onGetFolderInfo starts GetThumbnail at the first folder. onGetThumbnail steps through the
     * folders, and the last step posts Message_GetThumbnail so that mHandler loads the cache
     * folder. Errors go to mErrorHandler as string resource IDs.
     */
    private class DscCallback implements DscController.OnSessionOpenedListener, DscController.OnPTPClosedListener,
            DscController.OnStoreRemovedListener, DscController.OnGetFolderInfoListener,
            DscController.OnGetThumbnailDataListener
    {
        /**
         * The start of the folder listing (index 0) drops the thumbnails of the card listed before.
         * Its end (index -1) fetches the thumbnails of the first folder; with no folder the grid
         * loads at once and shows that there is no picture.
         */
        public void onGetFolderInfo(int folNum, int index, int pageNum, String folderName, DscController.GetThumbnailState state)
        {
            if (index == 0)
            {
                folderManager.ClearCacheThumbnailFolder();
            }
            else if (index == -1 && folNum > 0)
            {
                // Folder number 0 is fetched first; onGetThumbnail counts up from it.
                dscFolderManager.setCurrentTransferFolderNum(0);
                dsc.GetThumbnail();
            }
            else if (index == -1)
            {
                // With no folders, the empty cache folder is loaded at once, so the loader reports
                // that there are no pictures.
                mHandler.sendEmptyMessage(Message_GetThumbnail);
            }
        }

        /**
         * Each folder's end fetches the next folder. After the last one, the newest folder, the
         * grid shows that folder.
         */
        public void onGetThumbnail(boolean result, int index, int fileNum, boolean getFolderInfo, DscController.GetThumbnailState state)
        {
            int num = dscFolderManager.getCurrentTransferFolderNum();
            // Events without the folder-info flag are ignored; result, index and fileNum are not
            // read.
            if (!getFolderInfo)
                return;
            // With 3 folders, after folder 0 the number becomes 1 and GetThumbnail runs again,
            // then it becomes 2. After folder 2, 3 is not below 3, so folder 2 becomes the current
            // transfer folder.
            if (num + 1 < dscFolderManager.getFolderListLength())
            {
                dscFolderManager.setCurrentTransferFolderNum(num + 1);
                dsc.GetThumbnail();
                return;
            }
            // A directory item carrying the folder's name and handle stands for the chosen folder;
            // setTitleText shows its path.
            ListItem item = new ListItem();
            item.directory = true;
            item.path = dscFolderManager.getFolderName(num);
            item.objectHandle = dscFolderManager.getFolderHandle(num);
            folderManager.setCurrentTransferFolderListItem(item);
            // Refreshed before the load message so the transfer button sees the new folder's
            // objects.
            objectInfos = folderManager.getThumbnailInfos();
            mHandler.sendEmptyMessage(Message_GetThumbnail);
        }

        
        public void onSessionOpened(boolean isSuccess)
        {            
            // isSuccess is not read; success is judged from the storage query.
            PtpInterface.ResultInfoDataset result = new PtpInterface.ResultInfoDataset();
            PtpInterface.StorageInfoDataset[] storageInfoDatasets = dsc.GetStorageInfo(result);
            // With no storage, cached thumbnails are dropped. The error is picked from the result
            // code: below -1 means disconnected, and anything else means a storage error.
            if (storageInfoDatasets == null || storageInfoDatasets.length == 0)
            {
                folderManager.ClearCacheThumbnailFolder();

                Message message = new Message();
                if(result.result < -1)
                {
                    message.obj = new Integer(R.string.N009_message_error_disconnected_camera);
                }
                else
                {
                    message.obj = new Integer(R.string.N127_message_error_store_error);
                }
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
                return;
            }
            
            folderManager.setSlotInfos(storageInfoDatasets);
            
            // The cache is dropped when the current storage ID is not among the inserted storages.
            if (! folderManager.isInsertedCurrentStorageID(storageInfoDatasets))
            {
                folderManager.ClearCacheThumbnailFolder();
            }
            
            // Folder listing starts only when no message dialog is up and no folder is chosen;
            // with a chosen folder, onResume has already loaded the cache. With a dialog up, only
            // the progress dialog is closed, on the UI thread.
            if (!isShowingMessageDialog())
            {
                // 転送対象フォルダが未選択ならフォルダ情報を取得する
                if (folderManager.getCurrentTransferFolderListItem() == null)
                {
                    dsc.FolderInfo();
                }
            }
            else
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DismissDialog(progressDialog);
                    }
                });
                
            }
            
            // Event reporting is turned on whenever storage was found, whichever branch ran.
            dsc.EnableGetEvent(true);
            }

        public void onPTPClosed()
        {            
            // Shows the disconnect error and posts the disconnect notification.
            Message message = new Message();
            message.obj = new Integer(R.string.N009_message_error_disconnected_camera);
            message.what = Message_ShowErrorMessage;
            mErrorHandler.sendMessage(message);

            NotificationController.DisconnectedPTP(activity);
        }

        public void onStoreRemovedListener(int removedStorageID)
        {
            // 現在のStorageIDが無ければキャッシュをクリアする
            if (!FolderManager.getInstance().isInsertedCurrentStorageID())
            {
                folderManager.ClearCacheThumbnailFolder();

                // ポップアップ
                Message message = new Message();
                message.obj = new Integer(R.string.N127_message_error_store_error);
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
            }
        }        
                
    }

    class ProgressCallback implements DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialog)
        {

            // Only the dialog currently held in progressDialog counts, because mHandler and the
            // slot dialog replace that field with new dialogs. In transfer mode, cancelling stops
            // the thumbnail fetch and the screen stays. In device modes it flags the loader to
            // stop, cancels the file listing, starts capture in play mode and finishes.
            if (dialog == progressDialog)
            {
                if (thumbnailState.getMode()==FolderManager.MODE_TRANSFER){
                    dsc.CancelGetThumbnail();
                }else{
                    if (threadLoadThumbnail != null)
                    {
                        activity.threadLoadThumbnail.terminateThread();
                    }

                    SearchFolder.CancelGetFileList();
                    if (thumbnailState.getMode()==FolderManager.MODE_PLAY){
                        Intent intent = new Intent(NccThumbnailActivity.this, NccCaptureActivity.class);
                        StartActivity(intent);
                        }
                    activity.finish();
                }
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A release that no view consumed redraws the grid; the event still goes to the base
        // class.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Used by the select-all and unselect-all frames. It calls the base class's onTouchEvent
        // directly, not the override above. If that returns true, the frame's onClick is not
        // called.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {

    	// Dispatches taps on the footer, the select bar and the header. Nothing happens before the
    	// adapter exists or while alertDialog is showing.
    	if (adapter == null)
    		return;

        // 未選択でのメニュータップ時などダイアログ表示中はここに来る
    	if (alertDialog != null && alertDialog.isShowing())
			return;
    	
        switch (v.getId())
        {

            case R.id.button_capture:
                // The capture screen opens only over an open PTP session, and this screen finishes
                // behind it.
                if (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion)
                {
                    StartActivity(new Intent(this, NccCaptureActivity.class));
                    finish();
                }
                else
                {
                    showMessage(null, getString(R.string.N011_message_error_unconnected_camera));
                }
                break;

            case R.id.frameLayout_select_all:
                setCheckedItemAll(true);
                setFooterState();
                // setCheckedItemAll does not redraw, so the redraw follows here.
                adapter.notifyDataSetChanged();
                break;

            case R.id.frameLayout_unselect_all:
                setCheckedItemAll(false);
                setFooterState();
                adapter.notifyDataSetChanged();
                break;
                
            case R.id.imageView_folder:
            	// In transfer mode with no transfer folders, the inner break skips the folder
            	// screen. Otherwise the case falls through to default and opens it.
            	switch(thumbnailState.getMode()) {
            	case FolderManager.MODE_TRANSFER:
            		ArrayList<FolderManager.TransferInfo> transferFolderList = folderManager.getTransferFolders();
            		if(transferFolderList == null || transferFolderList.size() == 0) {
            			break;
            		}
            	default:
                	displayFolderActivity();
                    isNeedFinish = true;
                    break;
            	}
            	break;
                                
            case R.id.textView_share:
                // Share is enabled only while something is checked (setFooterState), and only
                // checked paths are sent.
                if (adapter.getCount() > 0)
                {
                    ArrayList<String> pathList = new ArrayList<String>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ListItem item = adapter.getItem(i);
                        if (item == null) continue;
                        
                        // チェックされていないアイテムは対象に含めない
                        if (item.checked == false) continue;

                        pathList.add(item.path);
                    }

                    startShareActivity(pathList, START_IMAGE_SHARE);
                }
                break;
                
            case R.id.textView_delete:
                // Delete needs at least one checked item. Files are removed from disk and from
                // listItemManager.list, which the adapter wraps. The index steps back after each
                // removal. A file the system refuses to remove stays listed, and no success shows.
                if (getCheckedItemCount() == 0) {
                    return;
                }

                alertDialog = new AlertDialog.Builder( this )
                .setMessage(getString(R.string.N176_dlg_delete_files_msg))
                .setPositiveButton(getString(R.string.N246_btn_yes),
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean deleted = true;
                        synchronized (listItemManager.list) {
                        // Adapter positions equal list positions because the adapter wraps that
                        // list. With A and C checked in A, B, C: A is removed at 0 and i steps
                        // back, B is kept at 0, and C is removed at 1. The lock is the same one
                        // the loader takes when reading the list.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            ListItem listItem = adapter.getItem(i); 

                            if (listItem == null) break;
                            if (listItem.checked) {
                                File target = new File(listItem.path);
                                if (!target.delete()) {
                                    deleted = false;
                                    continue;
                                }

                                listItemManager.list.remove(i);
                                fileCount--;
                                i--;
                            }
                        }
                        }

                        setTitleText();
                        adapter.notifyDataSetChanged();
                        updateItemCount();

                        setFooterState();

                        if (deleted)
                            Toast.makeText(NccThumbnailActivity.this, getString(R.string.N178_dlg_complete_delete_msg), Toast.LENGTH_SHORT).show();                         
                        
                        // Leaves selection mode. In device modes this also unchecks whatever
                        // remains, such as files that could not be deleted.
                        changeSelectMode();
                    }
                }).setNegativeButton(getString(R.string.N247_btn_no),
                                     new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
                
            case R.id.textView_more:                
            case R.id.textView_more2:
                // Transfer mode lists the slot change only with more than one slot, and the detail
                // entry only when something is checked. With a single slot, the detail entry is
                // always offered.
                if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                {
                    // スロットを1つしか持っていない場合は選択肢に含めない
                    PtpInterface.StorageInfoDataset[] slotInfoDatasets = folderManager.getSlotInfos();
                    if( (slotInfoDatasets.length > 1) && (getCheckedItemCount() !=0) ) {
                        CharSequence[] items = {
                            getString(R.string.N231_image_detail),
                            getString(R.string.N234_dlg_change_slot_title) 
                        };
                        showListDialog( getString(R.string.N225_play_menu_more), items );
                    }else if((slotInfoDatasets.length > 1)){
                        CharSequence[] items = {
                                getString(R.string.N234_dlg_change_slot_title) 
                            };
                            showListDialog( getString(R.string.N225_play_menu_more), items );
                    }else{
                        CharSequence[] items = {
                            getString(R.string.N231_image_detail)
                        };
                        showListDialog( getString(R.string.N225_play_menu_more), items );
                        }
                } else
                {
                    // Rotate is offered only when every checked file is JPG or JPEG; with nothing
                    // checked, the flag stays true.
                    boolean isAllJpeg = true;
                    String ext;

                    // 選択中のファイルの中にjpeg以外のファイルがあるかチェック
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ListItem listItem = adapter.getItem(i);

                        // 未選択の場合は次のアイテムへ
                        if (listItem == null || listItem.checked == false) {
                            continue;
                        }
                        ext = FolderManager.getExtensionFromPath(listItem.path).toUpperCase();
                        if (!ext.equalsIgnoreCase("JPG") && !ext.equalsIgnoreCase("JPEG")) {
                            isAllJpeg = false;
                            break;
                        }
                    }

                    CharSequence[] items;
                    
                    if( isAllJpeg ) {
                        items = new CharSequence[]{
                                this.getString(R.string.N231_image_detail),
                                this.getString(R.string.N232_rotate_left),
                                this.getString(R.string.N233_rotate_right)
                        };
                    } else {
                        items = new CharSequence[]{
                                this.getString(R.string.N231_image_detail)
                        };
                    }
                    
                    showListDialog( getString(R.string.N225_play_menu_more), items );
                    }
                break;

            case R.id.textView_transfer:
                // Passes when no transfer dialog exists or the old one is hidden, and objectInfos
                // has entries. A new dialog is then built even if nothing is checked, but it is
                // shown only with checked items.
                if ((objectInfos != null && transferDialog == null || !transferDialog.isShowing())
                        && objectInfos.size() > 0)
                {
                    transferDialog = new NccTransferDialog(this);
                    transferDialog.setCancelable(true);
                    transferDialog.setOnTransferDialogListener(transferDialogCallback);

                    ArrayList<Integer> handleList = new ArrayList<Integer>();
                    ArrayList<String> pathList = new ArrayList<String>();
                    ArrayList<Boolean> unknownList = new ArrayList<Boolean>();

                    // チェックされたアイテムを転送対象にする
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ListItem item = adapter.getItem(i);
                        if (item == null || item.checked == false) continue;

                        handleList.add(Integer.valueOf(item.objectHandle));
                        pathList.add(item.path);
                        unknownList.add(Boolean.valueOf(item.unknown));
                    }

                    if (handleList.size() > 0)
                    {
                        // Free space is checked for the number of files first. A non-zero state is
                        // reported through onTransferedState, and the dialog is not shown.
                        int storageState = folderManager.SaveFolder.StorageFullCheck(pathList.size());
                        if (storageState != 0)
                        {
                            onTransferedState(storageState);
                            break;
                        }
                        transferDialog.setObjectHandles(handleList.toArray(new Integer[handleList.size()]), pathList,
                                unknownList, activity);
                        transferDialog.show();
                    }
                }
                break;

            default:
                break;
                
        }

    }

    private NccTransferDialog transferDialog;
    private NccTransferDialog.OnTransferDialogListener transferDialogCallback = new NccTransferDialog.OnTransferDialogListener() 
    {
	    @Override
	    public void onClosed(boolean result, int state)
	    {
	        // On success, a resize-failure or success message shows. On failure, cancel states
	        // show the cancel message, and any other state finishes the activity.
	        if (result) {
	            
	            Message message = new Message();
	            
	            if (state == NccTransferDialog.resizeFaild)
	            {
	            	message.obj = new Integer(R.string.N507_message_error_resize_file);
	            }
	            else
	            {
	            	message.obj = new Integer(R.string.N159_message_transfer_successfull);
	            }
	            message.what = Message_ShowMessage;
	            mErrorHandler.sendMessage(message);
	            // Redraws the grid so the pictures just transferred show their mark.
	            mHandler.post(() -> adapter.notifyDataSetChanged());
	    
	        } else {
	    
	            switch ( state ) {
	            case NccTransferDialog.cancelWithMessage:
	            case NccTransferDialog.cancelWithNoMessage:
	            case NccTransferDialog.cancelWithBackKey:
	                Message message = new Message();
	                message.obj = new Integer(R.string.N503_message_cancel_transfer);
	                message.what = Message_ShowMessage;
	                mErrorHandler.sendMessage(message);
	                break;

	            default:
	                activity.finish();
	                break;
	            }
	        }
	    }
	};
    
    // DscController.OnTransferedStateListener:Override
    public void onTransferedState(int state)
    {

        // Maps states 1, 2 and 3 to the folder-creation, folder-full and device-storage-full
        // errors; any other value shows nothing. The same codes come from StorageFullCheck in
        // onClick.
        Message message = new Message();
        message.what = Message_ShowErrorMessage;

        if (state == 1)
        {
            message.obj = new Integer(R.string.N160_message_error_not_create_folder);
            mErrorHandler.sendMessage(message);
        }
        else if (state == 2)
        {
            message.obj = new Integer(R.string.N161_message_error_folder_full);
            mErrorHandler.sendMessage(message);
        }
        else if (state == 3)
        {

            message.obj = new Integer(R.string.N126_message_error_device_store_full);
            mErrorHandler.sendMessage(message);

        }
    }

    private void displayFolderActivity()
    {

        // Also called from the loader thread, so the progress dialog is closed through mHandler.
        // The folder screen receives the DCIM folder and the current mode.
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {

                DismissDialog(progressDialog);

            }
        });

        Intent intent = new Intent(this, NccFolderActivity.class);
        intent.putExtra("Folder", folderManager.GetDcimFolder());
        intent.putExtra("Mode", thumbnailState.getMode());
        StartActivity(intent);

        // アニメーション
        setPendingTransition(true);
    }

    /**
     * Built during construction with the no-argument constructor, so it runs on the looper of the
     * creating thread. Message_GetThumbnail reloads the cache folder after a camera fetch.
     */
    final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Message_GetThumbnail:
                    load(thumbnailSavePath);
                    break;

                case Message_Exit:
                    DismissDialog(progressDialog);
                    showErrorMessage(null, getString(R.string.dlg_get_info_failure_msg));
                    break;
                    
                case Message_ShowProgress:
                    // Shows a fresh cancellable spinner only when none is showing and the activity
                    // is still valid, replacing the field. Repeated requests while one is showing
                    // do nothing.
                    if(!progressDialog.isShowing() && activity.isValidActivity())
                    {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(progressCallback);
                        progressDialog.setMessage(getString(R.string.N013_message_processing_now));

                        progressDialog.show();
                    }
                    break;
                case Message_StoreNotAvailable:
                    DismissDialog(progressDialog);
                    folderManager.ClearCacheThumbnailFolder();
                    showErrorMessage(null, getString(R.string.N127_message_error_store_error));
                    break;
                default:
                    break;

            }
        }
    };

    private long getFolderSize(File path)
    {
        long sum = 0;
        File[] files = path.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
            {
                // ファイルの場合は総サイズに加算
                sum += files[i].length();
            } else if (files[i].isDirectory())
            {
                // ディレクトリの場合は再帰呼び出し
                sum += getFolderSize(files[i]);
            }

        }
        return sum;
    }

    /**
     * Replaced each time a list completes; load and onDestroy flag the current one to stop.
     */
    public ThreadLoadThumbnail threadLoadThumbnail = null;

    /**
     * Builds and attaches the adapter for one list. Outside transfer mode it then decodes
     * thumbnails one by one until the end of the list or a stop request. getView requests are
     * served before the sequential sweep. Visible rows are refreshed about every 500 ms while the
     * grid is not scrolling.
     */
    public class ThreadLoadThumbnail extends Thread
    {

        private String Path;

        /**
         * Checked only at the top of each pass of the decode loop, so a stop takes effect after
         * the current decode and pause.
         */
        private boolean requestTerminate = false; // 停止要求フラグ

        /**
         * Pushed from getView on the UI thread. Stack is a Vector, so each push and pop is
         * synchronized. If rows 10, 11 and 12 ask in turn, 12 loads first.
         */
        private Stack<Integer> requestQueue = new Stack<Integer>(); // 新しいリクエストを優先するためスタックを使う
        /**
         * Indices decoded since the last refresh; a refresh is posted only if one of them is on
         * screen.
         */
        private ArrayList<Integer> loadedIndexList = new ArrayList<Integer>();

        public void terminateThread()
        {
            requestTerminate = true;
        }

        public void setPath(String path)
        {
            Path = path;
        }

        public void requestLoadThumbnail(int index)
        {
            requestQueue.push(Integer.valueOf(index));
        }

        @Override
        public void run()
        {

            // Requests left over from an earlier adapter are dropped.
            requestQueue.clear();

            // Nothing is loaded while a message dialog is up.
            if (isShowingMessageDialog() == true)
                return;

            mHandler.sendEmptyMessage(Message_ShowProgress);

            try
            {
                sleep(100);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            // currentPath is set even when the list turns out empty.
            currentPath = Path;

            ArrayList<ListItem> list = listItemManager.getList();

            // An empty list in transfer mode goes to the folder screen when the camera has
            // transfer folders. Otherwise the error says either that there are no pictures or that
            // storage permission is missing.
            if (list == null || list.size() == 0)
            {
                if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                {
                    ArrayList<FolderManager.TransferInfo> transferFolderList = folderManager.getTransferFolders();
                    if (transferFolderList != null && transferFolderList.size() != 0 && activity.isValidActivity())
                    {
                        // 転送フォルダがあればフォルダ画面へ遷移する
                        displayFolderActivity();
                        finish();
                        return;
                    }
                }

                Message message = new Message();
                message.obj = isGrantedStoragePermission()
                        ? R.string.N165_message_error_store_none_image 
                        : R.string.N516_message_error_storage_permission;
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
            }
            else
            {
                fileCount = list.size();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setTitleText();
                        
                    }
                });
            
                
                listItemManager.folderPath = Path;
                // ArrayAdapter keeps the given list itself, so the adapter shows the live list.
                adapter = new BitmapAdapter(getApplicationContext(), R.layout.thumbnail_list_item, listItemManager.list);

                try
                {
                    sleep(500);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                
                // On the UI thread, and only if the activity is still valid: the progress dialog
                // is closed, the layout is computed for the current orientation, the adapter is
                // attached, capture is enabled and the count is shown.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(activity.isValidActivity())
                        {
                            DismissDialog(progressDialog);
                            SetConfiguration(getResources().getConfiguration());
                            gridView.setAdapter(adapter);
                            activity.findViewById(R.id.button_capture).setEnabled(true);
                            updateItemCount();
                        }
                    }
                });

                // Camera thumbnails are already files, so there is nothing to decode.
                if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
                {
                    return;
                }

                loadedIndexList.clear();

                long loadStartTime = System.nanoTime();
                int nextIndex = 0;
                // Each pass takes one index: a popped request if there is one, else the next in
                // order. The pause is 100 ms normally, and 10 ms after a visible request while not
                // scrolling or when nothing needed loading. It is 1000 ms while the activity is
                // not valid. Requests do not advance nextIndex, so they add passes.
                while (nextIndex < listItemManager.list.size())
                {
                    int loadNext = 100;
                    
                    // 停止要求時はメソッドを抜けて終了
                    if (requestTerminate)
                    {
                        return;
                    }

                    if (activity.isValidActivity())
                    {
                        int firstPosition = gridView.getFirstVisiblePosition();
                        int lastPosition = gridView.getLastVisiblePosition();
                        int i;
                        
                        // getView()からリクエストされたものを優先する
                        if (requestQueue != null && requestQueue.size() > 0 )
                        {
                            // 同じリクエストが来ることがあるかもしれない
                            i = requestQueue.pop();
                            if (!gridViewCallback.isBusyScroll() && i >= firstPosition && i <= lastPosition)
                            {
                                // 見える範囲でのリクエストのときはすぐに抜ける
                                loadNext = 10;
                            }
                        } else
                        {
                            i = nextIndex;
                            nextIndex++;
                        }
                        
                        // Delete removes items on the UI thread under the same lock; an index
                        // past the shortened list is skipped.
                        ListItem listItem = null;
                        synchronized (listItemManager.list)
                        {
                            if (i < listItemManager.list.size())
                                listItem = listItemManager.list.get(i);
                        }
                        if (listItem != null && !listItem.loaded)
                        {
                            LoadThumbnail(listItem);
                                loadedIndexList.add(i);
                        } else
                        {
                            loadNext = 10;
                        }
                        

                        // After 500 ms or more without scrolling, one redraw is posted if any
                        // index decoded since the last check lies between the first and last
                        // visible positions. The list is then emptied and the timer restarted;
                        // dividing nanoTime by 1000000 gives milliseconds.
                        if (!gridViewCallback.isBusyScroll() && ((System.nanoTime() - loadStartTime) / 1000000) > 500)
                        {
                            // スクロール中でないとき、500ms毎に表示範囲内のロード結果を反映させる
                            for (int pos = 0; pos < loadedIndexList.size(); pos++)
                            {
                                int idx = loadedIndexList.get(pos);
                                if(idx >= firstPosition && idx <= lastPosition)
                                {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                    
                                    break;
                                }
                            }
                            loadedIndexList.clear();
                            loadStartTime = System.nanoTime();
                        }
                    }
                    else
                    {
                        loadNext = 1000;
                    }
                    
                    try
                    {
                        sleep(loadNext);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Final redraw once the sweep reaches the end of the list.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });

            }

        }

    }

    /**
     * Handles completion of listItemManager.makeList. A null list shows the no-pictures or
     * permission error. A list that finished without being terminated starts a new loader thread
     * for its path; a terminated list starts nothing.
     */
    class ListItemManagerCallback implements ListItemManager.OnMakeListListener
    {

        @Override
        public void onMakeListCompleted(String path, boolean terminated)
        {
            if (listItemManager.getList() == null)
            {
                Message message = new Message();
                
                message.obj = isGrantedStoragePermission()
                        ? R.string.N165_message_error_store_none_image 
                        : R.string.N516_message_error_storage_permission;
                
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
                
            }
            else
            {
                if (terminated == false)
                {
                    threadLoadThumbnail = new ThreadLoadThumbnail();
                    threadLoadThumbnail.setPath(path);
                    threadLoadThumbnail.start();
                }

            }
        }

    }

    private String GetLastPathElement(String filepath)
    {
        // Returns the last element after splitting on slashes: /storage/DCIM/Trip gives Trip.
        // split drops trailing empty strings, so /a/b/ gives b, and an empty path gives an empty
        // string.
        String[] subDir = filepath.split("/");

        return subDir[subDir.length - 1];
        
    }

    private void load(String path)
    {
    	// Starts an asynchronous reload. Progress is requested unless a message dialog is up, and
    	// the current loader is flagged to stop. listItemManager then builds the list for path,
    	// using transfer search in transfer mode and last-modified order otherwise.
    	// ListItemManagerCallback takes over when the list is done.
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
        if (!isShowingMessageDialog())
            mHandler.sendEmptyMessage(Message_ShowProgress);

        if (threadLoadThumbnail != null)
            threadLoadThumbnail.terminateThread();

        boolean isDsc = (thumbnailState.getMode() == FolderManager.MODE_TRANSFER);
        listItemManager.setOnMakeListListener(listItemManagerCallback);
        listItemManager.makeList(path, isDsc ? SearchFolder.Mode_Transfer : SearchFolder.Mode_LastModified, 10);
        
    }

    private void setTitleText()
    {
        // The title is a name followed by the file count in brackets, such as Trip(24). The name
        // is the current camera folder's path in transfer mode, ALL for the all folder, and
        // otherwise the last element of currentPath. With none of these, the title is empty.
        String title = "";
        if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER)
        {
            ListItem listItem = folderManager.getCurrentTransferFolderListItem(); 

            if (listItem != null)
            {
                title = String.format("%s(%d)", listItem.path, fileCount);        
            }
        }
        else if( FolderManager.getInstance().isAllFolder(currentPath) )
        {
            title = String.format("%s(%d)", "ALL", fileCount);
        }
        else if (currentPath.length() > 0)
        {
            title = String.format("%s(%d)", GetLastPathElement(currentPath), fileCount);
        }
        
        titleView.setText(title);
    }

	private void imageRotate(int rotation)
	{
	    // Called from the list dialog's dismiss listener once the dialog is gone; the worker shows
	    // its own progress.
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    
	    // ファイルを回転して、サムネイルへ
	    rotateThumbnail bitmapRotate = new rotateThumbnail();
	    bitmapRotate.setRotate(rotation);
	    bitmapRotate.start();
	}
    
    private void setCheckedItemAll(boolean checked)
    {
        // Sets every item's flag and the count label; the footer and grid redraw are left to the
        // caller.
        if (adapter == null)
            return;
        
        ListItem listItem;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            listItem = adapter.getItem(i);
            if (listItem == null)
                continue;
            listItem.checked = checked;
        }
        
        updateItemCount();
    }
    
    private int updateItemCount()
    {
        // Counts checked items and shows, for example, 3 followed by the items string; nothing
        // shows for 0. A missing string resource leaves just the number and a space. Returns the
        // count.
        if (adapter == null)
            return 0;
        
        int count = 0;
        ListItem listItem;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            listItem = adapter.getItem(i);
            if (listItem == null)
                continue;
            if (listItem.checked == true)
                count++;
        }
        
        String items = "";
        
        try
        {
            items = this.getString(R.string.N227_items);
        }
        catch (Resources.NotFoundException e)
        {
        }
        
        String text = (count == 0) ? "" : String.format("%d %s", count, items);
        
        itemCountView.setText(text);
        
        return count;
    }
    
    private void setFooterState()
    {
        // With nothing checked, share, delete and more are disabled. more2 is then enabled only in
        // transfer mode with more than one slot, for the slot change. With anything checked, all
        // four are enabled.
        if (getCheckedItemCount() == 0) {
                findViewById(R.id.textView_share).setEnabled(false);
                findViewById(R.id.textView_delete).setEnabled(false);
                findViewById(R.id.textView_more).setEnabled(false);
            
            // デバイスモード時
            if (thumbnailState.getMode() == FolderManager.MODE_TRANSFER) {
                // スロットが複数ある場合のみ有効にする
                PtpInterface.StorageInfoDataset[] storageInfoDatasets = folderManager.getSlotInfos();
                if (storageInfoDatasets != null) {
                    if (storageInfoDatasets.length <= 1) {
                        findViewById(R.id.textView_more2).setEnabled(false);
                    } else {
                        findViewById(R.id.textView_more2).setEnabled(true);
                    }
                } else {
                    findViewById(R.id.textView_more2).setEnabled(false);
                }
            } else {
                findViewById(R.id.textView_more2).setEnabled(false);
            }
        } else {
                findViewById(R.id.textView_share).setEnabled(true);
                findViewById(R.id.textView_delete).setEnabled(true);
                findViewById(R.id.textView_more).setEnabled(true);
                findViewById(R.id.textView_more2).setEnabled(true);
        }
    }
    
    private int getCheckedItemCount()
    {
        // Gives the same count as updateItemCount without touching the label, and 0 before an
        // adapter exists.
        if (adapter == null ){
            return 0;
        }
    	
    	int count = 0;
        ListItem listItem;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            listItem = adapter.getItem(i);
            if (listItem == null)
                continue;
            if (listItem.checked == true)
                count++;
        }
    
        return count;
    }

    private void showSpinnerDialog(Activity parent, String title, String[] slots) {
        // Slot picker. OK with a different slot stores it, drops the current folder, stops the
        // loader and restarts the camera folder listing with FolderInfo. The progress message is
        // queued first but handled after this click, when the new horizontal dialog is already
        // showing, so mHandler adds no second dialog.
        final Spinner spinner = new Spinner(parent);
        spinnerMessage = parent.getString(R.string.N164_dlg_getting_info_msg);
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        
        // set items for Spinner view
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, slots); 
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spinner.setPrompt(title);
        spinner.setAdapter(arrayAdapter);
        
        // set current slot number
        spinner.setSelection(folderManager.getCurrentSlotIndex());

        // setting alert dialog
        dialog.setTitle(title);
        dialog.setView(spinner);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.N252_btn_ok),
                         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                                
                if (folderManager.getCurrentSlotIndex() != spinner.getSelectedItemPosition()) {
                    folderManager.setCurrentSlotIndex(spinner.getSelectedItemPosition());
                    folderManager.setCurrentTransferFolderListItem(null);
                    
                    if (activity.threadLoadThumbnail != null)
                        activity.threadLoadThumbnail.terminateThread();
                    
                    mHandler.sendEmptyMessage(Message_ShowProgress);
                    
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(progressCallback);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(spinnerMessage);
                    progressDialog.setProgress(0);
                    progressDialog.setMax(0);
                    progressDialog.show();
                    
                    dsc.FolderInfo();

                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.N251_btn_cancel),
                         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.setCancelable( true );
        dialog.setCanceledOnTouchOutside( false );
        dialog.show();
    }
    
    private void showListDialog( String title, CharSequence[] items ) {
        
        // Choices are matched by their text against the string resources. Rotation is only
        // recorded here and runs in the dismiss listener, after the dialog has closed.
        AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.CenteredTitleDialog);

        // set body message
        alert.setTitle(title);
        // set menu with click event processing
        alert.setItems(items,
                       new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if( items[whichButton].equals(getString(R.string.N234_dlg_change_slot_title)) ) {
                    procMenuMoreChangeSlot();
                } 
                else if( items[whichButton].equals(getString(R.string.N231_image_detail)) ) {
                    procMenuMoreShowDetail();
                }
                else if( items[whichButton].equals(getString(R.string.N232_rotate_left)) 
                                || items[whichButton].equals(getString(R.string.N233_rotate_right)) ) {
                    int rotation = (items[whichButton].equals(getString(R.string.N232_rotate_left)))? BitmapUtil.ROTATE_TO_LEFT : BitmapUtil.ROTATE_TO_RIGHT;
                    onRotate = true;
                    rotateDirection = rotation;
                } 
            }
        });
        
        alertDialog = alert.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // ダイアログが閉じてから回転処理を行う
                if (onRotate) {
                    imageRotate(rotateDirection);
                    onRotate = false;
                }
            }
        });
        alertDialog.setCancelable( true );
        alertDialog.setCanceledOnTouchOutside( false );
        alertDialog.show();
    }

    /**
     * Pending rotation chosen in the list dialog, consumed and cleared when the dialog closes.
     */
    private boolean onRotate = false;
    private int rotateDirection = 0; 
    private void procMenuMoreChangeSlot() {
        // Builds one label per slot from the slot-change title and the storage name; with a single
        // slot nothing is shown.
        PtpInterface.StorageInfoDataset[] slotInfoDatasets = folderManager.getSlotInfos();
        
        // トランスファー先スロット選択ダイアログを表示。スロットが1つの場合は選択させずに抜ける
        if (slotInfoDatasets.length > 1) {
            
            String[] slots = new String[slotInfoDatasets.length];
            
            for (int i = 0; i < slotInfoDatasets.length; i++) {
                slots[i] = String.format("%s%s", getStringEx(R.string.N234_dlg_change_slot_title), slotInfoDatasets[i].getStorageName());
            }

            showSpinnerDialog(activity, getString(R.string.N234_dlg_change_slot_title), slots);
        }
    }

    private void procMenuMoreShowDetail() {
        
        ListItem listItem;
        
        // No checks do nothing, one check shows that file's details, and more than one shows
        // folder details for the whole adapter. The one-check loop stops at the first null item.
        switch( getCheckedItemCount() ) {
        case 0:
            break;
            
        case 1:
            for (int i = 0; i < adapter.getCount(); i++) {
                listItem = adapter.getItem(i);
                
                if (listItem == null)
                    break;

                if (listItem.checked == true) {
                    detailView = new DetailView();
                    detailView.showFileDetailInfo(this,listItem.path);
                }
            }    
            break;
            
        default:
            detailView = new DetailView();
            detailView.showFolderDetailInfo(this,adapter);
            break;
        }
    }

    /**
     * Rescales movement relative to the press point on each move and release: new = down +
     * (current - down) times the rate. A press at x 100 moving to 160 with rate 0.5 becomes 130;
     * at the default rate of 1.0, coordinates are unchanged.
     */
    public class TouchChanger
    {
        private float _downX = (float)0.0;
        private float _downY = (float)0.0;
        private float _horizontalSpeedRate = (float)1.0;// maxSpeed
        private float _verticalSpeedRate = (float)1.0;// maxSpeed
        public void setOnTouch(MotionEvent event)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    float diff_x = event.getX() - this._downX;
                    float x = diff_x * this._horizontalSpeedRate + this._downX;
                    float diff_y = event.getY() - this._downY;
                    float y = diff_y * this._verticalSpeedRate + this._downY;
                    event.setLocation(x, y);
                    break;
                case MotionEvent.ACTION_DOWN:
                    this._downX = event.getX();
                    this._downY = event.getY();
                    break;
                default:
                    break;
            }
        }

        public void setSpeed(float val)
        {
            setSpeed(val,val);
        }

        public void setSpeed(float horizontal,float vertical)
        {
            _horizontalSpeedRate = horizontal;
            _verticalSpeedRate = vertical;
        }

    }

    /**
     * Holds the mode and the grid geometry for it. setMode stores only values 0 to 2, then reads
     * the thumbnails-per-page setting for that mode. A setting of 0 gives portrait columns 4,
     * landscape value 3.372 and rows 6; any other setting gives 2, 1.7082 and 3.0683. Out-of-range
     * modes leave everything unchanged.
     */
    public class ThumbnailState
    {
        private int mode = 0;
        // 共通
        public float base_col_port = 4;
        public float base_col_land = 4;
        public float base_row = 6.0f;
        public boolean visibleCheckbox = false; // チェックボックス表示フラグ
        
        public void setMode(int mode)
        {
            if(mode >= 0 && mode <= 2)
            {
                this.mode = mode;
                int thumbnailsPerPage = 0;
                switch(this.mode)
                {
                    case FolderManager.MODE_PLAY:
                    case FolderManager.MODE_SHARE:
                        thumbnailsPerPage = SettingsManager.getInstance().thumbnailsPerPage_android;
                        break;
                    case FolderManager.MODE_TRANSFER:
                        thumbnailsPerPage = SettingsManager.getInstance().thumbnailsPerPage_dsc;
                        break;
                    default:
                        break;
                }
                
                if(thumbnailsPerPage == 0)
                {
                    base_col_port = 4;
                    base_col_land = 3.372f;
                    base_row = 6.0f;
                }
                else
                {
                    base_col_port = 2;
                    base_col_land = 1.7082f;
                    base_row = 3.0683f;
                }
            }
        }

        public int getMode()
        {
            return this.mode;
        }
    }

}
