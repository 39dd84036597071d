/*
 * The home screen offers two rows, remote capture and photo browsing, and keeps them in step with
 * the camera session. PTP open/close callbacks only post messages to mHandler. The handler either
 * starts threadInit, which reads device info and settings from the camera, or redraws the list,
 * which greys or enables the capture row from the current open state. List taps and option-menu
 * buttons share the static multiTouchBarrier, so one tap launches at most one screen until
 * onResume or a dialog dismissal releases it. onResume may start an NFC access-point registration
 * thread, and the exit dialog tears down the camera session, wifi and notifications.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class NccTopActivity extends NccBaseActivity implements View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener, NccLinearLayout.OnInterceptTouchListener {
	private NccWifiManager wifi = NccWifiManager.getInstance();
	private BatteryManager batteryManager = BatteryManager.getInstance();

    /**
     * Both callback methods only post messages to mHandler, so list redraws and the start of
     * threadInit happen on the handler's thread rather than in the caller's.
     */
    private DscCallback dscCallback = new DscCallback();
    private class DscCallback implements DscController.OnPTPOpenedListener, DscController.OnPTPClosedListener
	{
		@Override
		public void onPTPOpened(boolean result) {
			if(result){
				DismissDialog(messageDialog);

		        Message msg = new Message();
		        msg.what = Message_ShowProgress;
		        mHandler.sendMessage(msg);

		        msg = new Message();
		        msg.what = Message_RefreshMenuList;
		        mHandler.sendMessage(msg);
			}
			else{
	        	NotificationController.DisconnectedPTP(activity);
	        	isFirstOpen = false;

				Message msg = new Message();
				msg.what = Message_RefreshMenuList;
				mHandler.sendMessage(msg);
			}
		}
		@Override
		public void onPTPClosed() {
			// Resets the controller's disconnect-detection flag, then notifies and redraws, so row
			// 0 is drawn greyed out again.
			dsc.setDscDetectDisconnected(false);
        	NotificationController.DisconnectedPTP(activity);
        	isFirstOpen = true;

			Message msg = new Message();
			msg.what = Message_RefreshMenuList;
			mHandler.sendMessage(msg);
		}
	}

    private WifiCallback wifiCallback = new WifiCallback();
    /**
     * WifiCallback and BatteryCallback are registered in onStart, but their methods have empty
     * bodies, so wifi and battery events change nothing on this screen.
     */
    private class WifiCallback implements NccWifiManager.OnNccScanedListener, NccWifiManager.OnNccConnectedListener, NccWifiManager.OnNccDisconnectedListener
	{
		@Override public void onNccScaned(boolean result) {
		}
		@Override public void onNccConnected(boolean result) {
		}
		@Override public void onNccDisconnected(boolean result) {
		}
	}

    private BatteryCallback batteryCallback = new BatteryCallback();
	private class BatteryCallback implements BatteryManager.OnBatteryListener
	{
		@Override public void onBatteryChanged(BatteryManager.BatteryInfo batteryInfo) {
		}
	}

	/**
	 * Message codes switched on in mHandler.handleMessage: Message_ShowProgress starts threadInit
	 * and Message_RefreshMenuList redraws the list.
	 */
	static final int Message_ShowProgress = 0;
	static final int Message_ShowDebugMode = 2;
	static final int Message_RefreshMenuList = 3;

	private TopMenuListAdapter adapter;
	private NccTopActivity activity = this;
    private boolean isFirstOpen = true;
	private TextView textViewHint;

	/**
	 * Runs on a worker thread because it queries the camera synchronously. Without device info the
	 * session is closed. Otherwise the list redraw is posted through mHandler rather than done
	 * here, and camera settings are read into SettingsManager. On a failed read the session is
	 * closed; on success a connected notification is posted and the settings are saved.
	 */
	class threadInit extends Thread {
        @Override public void run() {
        	if(dsc.GetDeviceInfo() == null){
				dsc.Close();
    		}else{
				SettingsManager settings = SettingsManager.getInstance();

				Message msg = new Message();
				msg.what = Message_RefreshMenuList;
				mHandler.sendMessage(msg);

				if(dsc.GetNccSettings(settings, false) == false){
					dsc.Close();
				}
				else{
		        	NotificationController.ConnectedPTP(activity);
					settings.save();
				}
			}
        }
	}

    /**
     * Created by the activity's field initializer, this no-argument Handler handles messages on
     * the main thread's looper. That is what lets worker threads and callbacks safely trigger
     * adapter.notifyDataSetChanged.
     */
    final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {
			switch (msg.what)
            {
            case Message_ShowProgress:
            	new threadInit().start();
                break;
            case Message_RefreshMenuList:
   				adapter.notifyDataSetChanged();
            	break;
            }
		}  
    };  
    
	/**
	 * Static, so it reports whether an instance has passed onStart and not yet onDestroy; onStart
	 * sets it and onDestroy clears it.
	 */
	private static boolean started = false;

	public static boolean isStarted() {
	    return started;
	}

	/**
	 * Shared by onItemClick and onClick. The first tap sets it, and later taps return at once;
	 * onResume and the dismiss listener of each dialog shown here clear it.
	 */
	protected static boolean multiTouchBarrier = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("unused")
	@Override public void onStart() {
		super.onStart();

		// The layout, adapter and listeners are built in onStart rather than onCreate, so they are
		// rebuilt each time the activity becomes visible again.
		setContentView(R.layout.ncc_home_dialog);
		findViewById(R.id.topBartext).setVisibility(View.VISIBLE);
		findViewById(R.id.browseBartext).setVisibility(View.GONE);

		TextView textView_left;
		TextView textView_center;
		TextView textView_right;

		textView_left = (TextView)findViewById(R.id.include_options_menu).findViewById(R.id.textView_left);
		textView_center = (TextView)findViewById(R.id.include_options_menu).findViewById(R.id.textView_center);
		textView_right = (TextView)findViewById(R.id.include_options_menu).findViewById(R.id.textView_right);
		findViewById(R.id.include_options_menu).findViewById(R.id.linearLayout_left).setOnClickListener(this);
		findViewById(R.id.include_options_menu).findViewById(R.id.linearLayout_center).setOnClickListener(this);
		findViewById(R.id.include_options_menu).findViewById(R.id.linearLayout_right).setOnClickListener(this);

		textView_left.setText(R.string.N191_menu_set);
		textView_center.setText(R.string.N192_menu_info);
		textView_right.setText(R.string.N193_menu_end);

		((NccLinearLayout)findViewById(R.id.linearLayout_home)).setOnInterceptTouchListener(this);

		textViewHint = (TextView)findViewById(R.id.textView_home_hint);
		// The hint shows only in portrait; onConfigurationChanged repeats the same test when the
		// orientation changes without a restart.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			textViewHint.setVisibility(View.VISIBLE);
		} else {
			textViewHint.setVisibility(View.GONE);
		}

		ListView listView = (ListView) findViewById(R.id.listView_item);
		List<TopMenuListItem> menuList = new ArrayList<TopMenuListItem>();
		
		// These rows must stay at positions 0 and 1, because onItemClick and getView both switch
		// on ListItemPosition_TakePhotos and ListItemPosition_ViewPhotos.
		menuList.add(new TopMenuListItem(R.drawable.ico_menu_remote, R.string.N402_take_photos));
		menuList.add(new TopMenuListItem(R.drawable.ico_menu_browse, R.string.N403_view_photos));

		adapter = new TopMenuListAdapter(getApplicationContext(), R.layout.top_menu_list_item, menuList);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);

		// Routes PTP open/close events from the controller to dscCallback, which turns them into
		// handler messages.
		dsc.setOnPTPOpenedListener(dscCallback);
		dsc.setOnPTPClosedListener(dscCallback);

		wifi.SetContext(getApplicationContext());
		wifi.setOnNccScanedListener(wifiCallback);
		wifi.setOnNccConnectedListener(wifiCallback);
		wifi.setOnNccDisconnectedListener(wifiCallback);

		batteryManager.setContext(getApplicationContext());
		batteryManager.setOnBatteryListener(batteryCallback);

		findViewById(R.id.imageView_setting).setOnClickListener(this);
		findViewById(R.id.imageView_connection).setOnClickListener(this);
		
		started = true;
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			textViewHint.setVisibility(View.VISIBLE);
		} else {
			textViewHint.setVisibility(View.GONE);
		}
   	}

	@Override public void onDestroy() {
		super.onDestroy();
		started = false;
	}
	
	@Override protected void onResume() {
		super.onResume();
		// When the resume follows a new intent, the reset and the NFC connect are skipped. The
		// flag is cleared below, so the next ordinary resume performs them.
		if(!isDoneOnNewIntent){
			isFirstOpen = true;
		
			dsc.setDscDetectDisconnected(false);
			findViewById(R.id.root).setBackgroundColor(0xFFDDDDDD);
			connectByNFC();
		}
		
		// Releasing the barrier here re-enables taps after a launched screen returns.
		multiTouchBarrier = false;
		isDoneOnNewIntent = false;
	}

	/**
	 * While the options menu is open, a touch anywhere on the home layout only closes the menu.
	 * The true result reports that touch as handled, so it does not also act as a list tap.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent event) {
		if(getMenuVisibility()) {
			setMenuVisibility(false);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Any earlier message dialog is dismissed before messageDialog is replaced by this yes/no exit
     * dialog. AppFinishCallback handles the answer, and dismissal clears multiTouchBarrier.
     */
    protected void showConfirmFinishDialog(int id)
    {
        String title = getString(id);
        String msg = getString(R.string.N121_menu_end_msg);

		DismissDialog(messageDialog);
        messageDialog = new NccMessageDialog(activity, NccMessageDialog.MODE_YESNO, true);
        messageDialog.setOnResultListener(new AppFinishCallback());
        messageDialog.setTitle(title);
        messageDialog.setMessage(msg);
        messageDialog.setMessageSub(null);
		messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				multiTouchBarrier = false;
			}
		});
        messageDialog.show();
    }

	@Override public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// The permission check comes before the barrier, so a refused tap leaves multiTouchBarrier
		// unchanged and the next tap is still accepted.
		if(!isGrantedStoragePermission()){
			showMessage(null, getString(R.string.N516_message_error_storage_permission));
			return;
		}
		if (multiTouchBarrier){
			return;
		}
		multiTouchBarrier = true;

		TopMenuListItem item;
		item = (TopMenuListItem)av.getItemAtPosition(position);

		Intent intent = null;
		boolean gpsWarning = false;

		if(position == ListItemPosition_TakePhotos) {
			// Capture requires OpenCompletion and device info already read. The same test greys out
			// row 0 in the adapter.
			if((dsc.getOpenState() != DscController.PTPOpenState.OpenCompletion)||(!dsc.isGotDeviceInfo())){
				showMessage(null, getString(R.string.N011_message_error_unconnected_camera));
				messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						multiTouchBarrier = false;
					}
				});
			}
			else{
				intent = new Intent(this, NccCaptureActivity.class);

				// Without camera capture-mode support, the capture mode is forced to remote. Otherwise
				// the saved settings are reloaded.
				if(!ModulesManager.getInstance().getModule().isEnabledCameraCaptureMode()){
					SettingsManager.getInstance().captureActivitySettings.captureMode = SettingsManager.CaptureActivitySettings.MODE_REMOTE;
				}else{
					SettingsManager.getInstance().load();
				}

				SettingsManager settings = SettingsManager.getInstance();
				// Capture uses the capture GPS template; the browse row selects the transfer
				// template instead.
				settings.setGpsInfoTemplate(settings.gpsInfo_capture);

				// When the template is 0 and either GPS is off or location permission is missing,
				// gpsWarning is set, so the warning dialog is shown instead of launching directly.
				if(settings.getGpsInfoTemplate() == 0) {
					if (!GpsManager.getInstance(this).isEnabledGps() || !GpsManager.isGrantedLocationPermission(this)) {
						gpsWarning = true;
					}
				}
			}
		}

		if(position == ListItemPosition_ViewPhotos) {
			intent = new Intent(this, NccBrowseActivity.class);
			
			SettingsManager settings = SettingsManager.getInstance();
			settings.setGpsInfoTemplate(settings.gpsInfo_transfer);
		}

		// intent stays null when row 0 is tapped with the camera not ready; that error dialog's
		// dismiss listener already resets the barrier.
		if(intent != null) {
			// Free storage is checked only for capture, so with a full device a tap on row 0 shows
			// the storage error, while row 1 still opens browsing.
			if (!folderManager.isExistAvailableMemory() && position == ListItemPosition_TakePhotos) {
				showMessage(null, getString(R.string.N126_message_error_device_store_full));
				messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						multiTouchBarrier = false;
					}
				});
			} else if (!gpsWarning) {
				StartActivity(intent);
			} else {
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
	
	public class TopMenuListAdapter extends ArrayAdapter<TopMenuListItem> {
		private int resourceId;
		public TopMenuListAdapter(Context context, int resource, List<TopMenuListItem> items) {
			super(context, resource, items);
			resourceId = resource;
		}

		/**
		 * Runs on every notifyDataSetChanged, which is how the rows track the camera. Row 0 is
		 * enabled only at OpenCompletion with device info read, and the same value updates the
		 * connection icon. Disabled rows are drawn at alpha 0x4C (76 of 255, about 30%) instead of
		 * 0xFF but stay clickable, so onItemClick repeats the test and shows an error.
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				LayoutInflater inflater;
				inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Without an inflater a blank View is returned, so the row shows nothing rather
				// than failing.
				if(inflater == null)
					return new View(getContext());
				
				view = inflater.inflate(R.layout.top_menu_list_item, null);
			}
			
			TopMenuListItem menuItem = getItem(position);
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView_menuIcon);
			TextView textView = (TextView)view.findViewById(R.id.textView_menuString);

			boolean enable = false;

			int count = adapter.getCount();

			switch (position)
			{
			case ListItemPosition_TakePhotos:
			case ListItemPosition_ViewPhotos:
				if(menuItem == null)
					break;

				imageView.setImageResource(menuItem.MenuIcon);
				
				enable = true;
				
				if (position == ListItemPosition_TakePhotos) {
					enable = ((dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion)&&(dsc.isGotDeviceInfo()));

					updateDscConnectionIcon(R.id.imageView_connection,enable);
				}
				
				if (enable) {
					imageView.setAlpha(0xFF);
					textView.setTextColor(Color.argb(0xFF, 0, 0, 0));
				}
				else {
					imageView.setAlpha(0x4C);
					textView.setTextColor(Color.argb(0x4C, 0, 0, 0));
				}
				
				textView.setText(getStringEx(menuItem.MenuString));
				view.setEnabled(true);
				break;
				
			default:
				break;
			}
			
			return view;
		}
	}
	
	/**
	 * Holds resource ids only; the label id is resolved through getStringEx each time the row is
	 * drawn.
	 */
	public class TopMenuListItem {
		int MenuIcon;
		int MenuString;
		
		public TopMenuListItem(int iconImage, int string) {
			MenuIcon = iconImage;
			MenuString =  string;
		}
	}

	static private final int ListItemPosition_TakePhotos = 0;
	static private final int ListItemPosition_ViewPhotos = 1;
	static private final String listitem_debugLog = "Save debug log";

	/**
	 * The settings icon and the left button both open the settings menu with MENU_SET, and the
	 * center button opens it with MENU_INFO. The right button shows the exit dialog and hides the
	 * options menu. Any of them first takes the shared barrier.
	 */
	@Override public void onClick(View v) {
		if (multiTouchBarrier){
			return;
		}
		multiTouchBarrier = true;

		Intent intent;
		
		switch (v.getId()) {		    
		case R.id.imageView_setting:
			intent = new Intent(this, NccSettingMenuActivity.class);
			intent.putExtra("ID", MENU_SET);
			StartActivity(intent);
			
			break;

		case R.id.imageView_connection:
			intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// The system Wi-Fi settings are started in a new task, and any activities already in
			// that task are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			StartActivity(intent);
			break;

		case R.id.linearLayout_left:
			intent = new Intent(this, NccSettingMenuActivity.class);
			intent.putExtra("ID", MENU_SET);
			StartActivity(intent);
			break;

		case R.id.linearLayout_center:
			intent = new Intent(this, NccSettingMenuActivity.class);
			intent.putExtra("ID", MENU_INFO);
			StartActivity(intent);
			break;

		case R.id.linearLayout_right:
			showConfirmFinishDialog(R.string.N193_menu_end);
			setMenuVisibility(false);
			break;
		}
	}

    /**
     * The static flag is cleared before the thread starts, so one OK press leads to at most one
     * registration even if onResume runs again.
     */
    private void connectByNFC()
    {
    	if(NccBaseActivity.OkButtomClicked)
    	{
    		NccBaseActivity.OkButtomClicked=false;
    		new threadNFCConnect().start();
    	}

    }

    //AccessPoint connecting by NFC
    class threadNFCConnect extends Thread {
        @Override
        public void run() {
          String NCC_SSID        = NccBaseActivity.nfcDataUtil.getNFCSSID();
          String NCC_PASSWARD    = NccBaseActivity.nfcDataUtil.getNFCPASWARD();
          int    NCC_CHANNEL     = NccBaseActivity.nfcDataUtil.getNFCCHANNEL();

          // Nothing happens without a non-empty SSID. A password of "open", in any case, selects
          // open auth with an empty passphrase. Any other non-empty value selects WPA2 and becomes
          // the passphrase. A null or empty password leaves auth and passphrase as they were,
          // while the channel is always copied before registering.
          if((NCC_SSID != null)&&(!NCC_SSID.equalsIgnoreCase(""))){
  	    	wifi.setWiFiSetting();
        	SettingsManager.getInstance().NccSettingsInfo.NccSSID = NCC_SSID;
        	if((NCC_PASSWARD != null)&&(!NCC_PASSWARD.equalsIgnoreCase(""))){
        	  if(NCC_PASSWARD.equalsIgnoreCase("open")){
        	    SettingsManager.getInstance().NccSettingsInfo.NccWifiAuth = SettingsManager.NccSettingsInfoDataset.NccWifiAuth_open;
        	    SettingsManager.getInstance().NccSettingsInfo.NccWpaPassphrase = "";
        	  }else{
        	    SettingsManager.getInstance().NccSettingsInfo.NccWifiAuth = SettingsManager.NccSettingsInfoDataset.NccWifiAuth_wpa2;
        	    SettingsManager.getInstance().NccSettingsInfo.NccWpaPassphrase = NCC_PASSWARD;
        	  }
        	}
        	SettingsManager.getInstance().NccSettingsInfo.NccWifiChannel = NCC_CHANNEL;
            wifi.registerWiFiAccessPoint();

  	        //for next connect by NFC it neet clear NFC current data
  	        NccBaseActivity.nfcDataUtil.clearNFCSSID();
          }
        }
      }

   /**
    * The MENU key opens the options menu and consumes the event; other keys go to the base class.
    */
   @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			setMenuVisibility(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A long press opens the menu and is consumed. A short press closes an open menu, or otherwise
	 * defers to the base class.
	 */
	@Override public boolean onBackKeyTap(boolean longPush) {
		if(longPush){
			setMenuVisibility(true);
		} else {
			if(getMenuVisibility()) {
				setMenuVisibility(false);
				return true;
			} else {
				return super.onBackKeyTap(longPush);
			}
		}
		return true;
	}

	private void setMenuVisibility(boolean visible) {
		if(visible) {
			findViewById(R.id.linearLayout_options_menu).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linearLayout_options_menu).setVisibility(View.GONE);
		}
	}
	
	private boolean getMenuVisibility() {
		return (findViewById(R.id.linearLayout_options_menu).getVisibility() == View.VISIBLE);
	}

	/**
	 * Returning false leaves touches to the ListView's own handling, so item clicks still fire.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Only RESULT_YES acts; any other result just dismisses the dialog. Settings are saved after
	 * wifi and notifications are shut down, and resetAppActivity runs last.
	 */
	public class AppFinishCallback implements NccMessageDialog.OnResultListener
	{
		@Override public void onResult(int result)
		{
    		NccBaseActivity.DismissDialog(messageDialog);
			switch (result)
			{
				// Yes confirms exit. The close listener is removed first, so closing the
				// session does not post a disconnected notification and a list refresh during
				// shutdown.
				case NccMessageDialog.RESULT_YES:
					dsc.setOnPTPClosedListener(null);
					dsc.Close();
					activity.wifi.end();
					NotificationController.CloseNotification(activity);

					SettingsManager.getInstance().save();

					resetAppActivity(activity);
					break;

				default:
					break;
			}
		}
	}
	
}
