/*
 * Launch screen that loads settings, gets the app's permissions, makes sure the app folders exist
 * and then moves on to NccTopActivity. It can also pick up an NFC tag that carries an SSID and ask
 * the user before switching Wi-Fi to that camera. onCreate prepares the Wi-Fi manager and
 * preferences. onResume, or the permission result, marks permissions as checked and runs
 * onAppStart, and only after that does onResume decide whether to start a ThreadMoveTopActivity.
 * NFC intents go from onNewIntent through nfcDataUtil to startNFCConnect, whose yes/no dialog
 * answer is handled by NFCMessageCallback. The activity's lock and didMoveToTopActivity let only
 * one thread launch the top activity per resume.
 */
package com.belvelia.wu.wmau;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Window;

public class StartupActivity extends NccBaseActivity {
    /**
     * Static, so it outlives this instance; it is set true at the end of onCreate and is never set
     * back to false in this class.
     */
    private static boolean started = false;
    /**
     * Held so the inner DscCallback can pass the activity to NotificationController.
     */
    private StartupActivity activity = this;
    private DscCallback dscCallback = new DscCallback();
    private DscController dsc = DscController.getInstance();
    private DebugModeManager dbgModeManager = DebugModeManager.getInstance();
    private FolderManager folderManager = FolderManager.getInstance();
    /**
     * Stays false until permissions are found granted in onResume or any permission result
     * arrives; until then onResume stops early, onNewIntent ignores intents and onPause does not
     * finish the activity.
     */
    private boolean permissionChecked = false;

    static final int Message_PTPOpen = 0;
    /**
     * On Message_PTPOpen it registers dscCallback before calling Open(), so the opened listener is
     * in place when opening completes.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Message_PTPOpen:
                    dsc.setOnPTPOpenedListener(dscCallback);
                    dsc.Open();
                    break;
            }
        }
    };

    private ThreadMoveTopActivity threadMoveTopActivity;
    private PtpInterface.DeviceInfoDataset deviceInfo = null;
    /**
     * Cleared on every resume and claimed under the activity's lock by ThreadMoveTopActivity, so
     * only the first thread to claim it starts NccTopActivity.
     */
    private boolean didMoveToTopActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Wifi Managerの起動
        NccWifiManager vNccWifiManager = NccWifiManager.getInstance();
        // The context is handed over here only when Wi-Fi reports disabled; both broadcast
        // receivers also set it whenever they fire.
        if (!vNccWifiManager.isWifiEnabled()) {
            vNccWifiManager.SetContext(getApplicationContext());
        }

        /** Load Preferences **/
        SettingsManager pref = SettingsManager.getInstance();
        pref.SetContext(getApplicationContext());
        pref.load();
        // Runs after load() so that the saved language is the one applied.
        pref.setLocale(pref.language, this, false);
        started = true;
    }
    /**
     * If the folders are missing and cannot be made, it queues an error dialog, but only when
     * storage permission is granted. If the folders already exist and debug mode is on with
     * display enabled, it queues the debug notice instead. If creation succeeds, nothing is
     * queued.
     */
    private void onAppStart() {
        if (!folderManager.isFolderCreate()) {
            if (!folderManager.makeAppDirs()) {
                Message vHandMsg = new Message();
                vHandMsg.what = Message_InitFolder;
                vHandMsg.obj = new Integer(R.string.N160_message_error_not_create_folder);

                // Without storage permission the failure is not reported, because folder creation
                // is expected to fail before the grant.
                if (isGrantedStoragePermission()) {
                    handler.sendMessage(vHandMsg);
                }
            }
        } else {
            if (dbgModeManager.isDebugMode()) {
                if (dbgModeManager.isDisplayDebugMode()) {
                    Message vHandMsg = new Message();
                    vHandMsg.what = Message_CheckDebugMode;
                    vHandMsg.obj = new Integer(R.string.N185_message_debug_mode);

                    handler.sendMessage(vHandMsg);
                }
            }
        }
    }
    /**
     * Each resume resets the move guard. When permissions are missing and have not been handled
     * yet, it asks for them after a 500 ms delay and stops. Otherwise it runs startup and then
     * chooses whether to move to the top screen, based on the dialog state and whether an intent
     * arrived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        didMoveToTopActivity = false;
        if (!isGrantedPermission() && !permissionChecked) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAllPermissions();
                }
            }, 500);

        } else {
            permissionChecked = true;
            onAppStart();
        }

        // The first resume that requests permissions stops here, so no navigation happens before
        // permissions are handled.
        if (!permissionChecked) return;

        // Replays an NFC intent kept by the base class as if it had just arrived.
        if(nfcDataUtil.isSetNFCIntent()){
            onNewIntent (nfcDataUtil.getNFCIntent());
        }
        // Dialog showing with an SSID pending: wait for the user's answer. Dialog showing with no
        // SSID: dismiss it and move on. No dialog or a hidden dialog after a new intent: move.
        // Debug notice on: wait for its OK, which starts the move. No new intent: move.
        if((messageDialog != null && messageDialog.isShowing() && !nfcDataUtil.getNFCSSID().equalsIgnoreCase(""))) {
            ;
        } else if(messageDialog != null && messageDialog.isShowing() && nfcDataUtil.getNFCSSID().equalsIgnoreCase("")){
            DismissDialog( messageDialog );
            threadMoveTopActivity = new ThreadMoveTopActivity();
            threadMoveTopActivity.start();
        } else if(messageDialog == null && isDoneOnNewIntent ) {
            threadMoveTopActivity = new ThreadMoveTopActivity();
            threadMoveTopActivity.start();
        } else if(messageDialog != null && messageDialog.isShowing() == false && isDoneOnNewIntent  ){
            threadMoveTopActivity = new ThreadMoveTopActivity();
            threadMoveTopActivity.start();
        } else if (dbgModeManager.isDebugMode() && dbgModeManager.isDisplayDebugMode()) {
            ;
        } else if (!isDoneOnNewIntent) {
            threadMoveTopActivity = new ThreadMoveTopActivity();
            threadMoveTopActivity.start();
        }
        // Cleared so the next resume that was not caused by a new intent takes the plain path.
        isDoneOnNewIntent = false;
    }
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
    }
    /**
     * The NFC-pause flag is read before it is set true at the end, so only the value it held when
     * this pause began decides whether the activity finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // After permissions are checked, leaving for any reason other than NFC finishes this
        // screen unless a dialog is on show.
        if (!isPauseByNFC() && permissionChecked) {
            if (messageDialog == null) {
                finish();
            } else if( messageDialog.isShowing() == false) {
                finish();
            }
        }
        setPauseByNFC(true);
    }
    /**
     * isDoneOnNewIntent is set before the early returns, so onResume knows an intent arrived even
     * when it was ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        /** Establish a Wi-Fi connection with the camera by NFC communication **/
        isDoneOnNewIntent = true;

        if (intent == null )  return;
        if (!permissionChecked) return;

        // When no NFC intent is stored, a pending move thread is told to stop; stopRun only
        // affects the thread while it is in its one-second wait.
        if(!nfcDataUtil.isSetNFCIntent()){
            if( null != threadMoveTopActivity )
                threadMoveTopActivity.stopRun();
        }

        String action = intent.getAction();
        Thread thread = new ThreadMoveTopActivity();
        // An intent with no action just leads to the top screen.
        if( TextUtils.isEmpty(action)){
            thread.start();
            return;
        }

        // Not NDEF with no SSID pending: go to the top screen. An SSID already pending: the intent
        // is ignored whatever its action. NDEF with no SSID pending: the tag is parsed.
        if( !action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) && nfcDataUtil.getNFCSSID().equalsIgnoreCase("") ) {
            thread.start();
            return;
        } else if (!action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) && !nfcDataUtil.getNFCSSID().equalsIgnoreCase("") ) {
            return;
        } else if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)  && !nfcDataUtil.getNFCSSID().equalsIgnoreCase("") ){
            return;
        } else {
            // The intent is stored only while reqSSIDFromNDEF reads it and is cleared right after,
            // so a later onResume will not replay it.
            nfcDataUtil.setNFCIntent(intent);

            boolean isLoadWPASupplicant = nfcDataUtil.reqSSIDFromNDEF();

            nfcDataUtil.clearNFCIntent();

            // If an SSID was read, it connects; if not, the SSID is cleared and the app moves to
            // the top screen.
            if(isLoadWPASupplicant){
                nfcDataUtil.setDisplayClassName( getLocalClassName() );
                startNFCConnect();
            }else{
                nfcDataUtil.clearNFCSSID();
                nfcDataUtil.setDisplayClassName( getLocalClassName() );
                thread.start();
            }
        }
    }

    /**
     * Wi-Fi off: ask the user to turn it on. PTP not fully open or no device info, and no Wi-Fi
     * connection: go straight to the top screen with OkButtomClicked set. Otherwise: ask before
     * switching to the NFC camera. A dialog is built only when none exists and the activity is not
     * finishing, so a repeat call while a dialog exists shows nothing new.
     */
    @Override
    public void startNFCConnect(){
        Thread thread = null;

        // Wi-Fi is off: ask the user to turn it on
        if( !(NccWifiManager.getInstance().isWifiEnabled() ) ){

            if (messageDialog == null && !isFinishing()){
                messageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, true);
                messageDialog.setOnResultListener(new NFCMessageCallback());
                messageDialog.setMessage(getString(R.string.N511_dlg_wifi_setting_ON_msg));
                messageDialog.setMessageSub(null);
                messageDialog.show();
            }
            return;
        } else	if(  (dsc.getOpenState() != DscController.PTPOpenState.OpenCompletion || !dsc.isGotDeviceInfo()) && !NccWifiManager.isWifiConnected() ){

            thread = new ThreadMoveTopActivity();
            OkButtomClicked = true;
            thread.start();
        } else {
            // already connected: ask before switching to the NFC camera
            if (messageDialog == null && !isFinishing()){
                messageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, true);
                messageDialog.setOnResultListener(new NFCMessageCallback());
                messageDialog.setMessage(getString(R.string.N512_dlg_wifi_change_TO_NFC_camera));
                messageDialog.setMessageSub(null);
                messageDialog.show();
            }
        }
    }


    /**
     * Reports whether any StartupActivity has finished onCreate in this process.
     */
    public static boolean isStarted() {
        return started;
    }

    private void requestAllPermissions() {
        // Request code 1000 is the value onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1000);
    }

    /** NFC Dialog Select Callback **/
    public class NFCMessageCallback implements NccMessageDialog.OnResultListener {
        /**
         * OK or Yes: if NccTopActivity is already the top activity of the most recent task,
         * onResume is run again; otherwise returnActivity is set and the activity finishes. Any
         * other answer drops the pending SSID and moves to the top screen.
         */
        @Override
        public void onResult( int aResult) {
            switch(aResult){
                case NccMessageDialog.RESULT_OK:
                case NccMessageDialog.RESULT_YES:
                    String vTopActivityName = null;
                    ActivityManager vActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    if (vActivityManager != null) {
                        // getRunningTasks lists the most recent task first, so get(0) is the
                        // current task; at most three are asked for.
                        vTopActivityName = vActivityManager.getRunningTasks(3).get(0).topActivity.getClassName();
                    }
                    OkButtomClicked = true;

                    if( vTopActivityName != null && vTopActivityName.equals("com.belvelia.wu.wmau.NccTopActivity")) {
                        onResume();
                    }	else{
                        returnActivity = NccTopActivity.class;
                        finishActivity();
                    }
                    break;
                default:
                    nfcDataUtil.clearNFCSSID();

                    ThreadMoveTopActivity vThreadMoveTopActivity = new ThreadMoveTopActivity();
                    vThreadMoveTopActivity.start();
                    break;
            }
        }
    }

    private class DscCallback implements DscController.OnPTPOpenedListener, DscController.OnPTPClosedListener {
        /**
         * A successful open is kept only if device info exists and the settings can be read; then
         * the connection is announced and the settings saved. Otherwise the session is closed.
         */
        @Override
        //@formatter:off
        public void onPTPOpened( boolean success ) {
            if (success) {
                if (dsc.GetDeviceInfo() == null) {
                    dsc.Close();
                } else {
                    SettingsManager settings = SettingsManager.getInstance();
                    if (!dsc.GetNccSettings( settings, false ) ) {
                        dsc.Close();
                    } else {
                        NotificationController.ConnectedPTP( activity );
                        settings.save();
                    }
                }
            }
            // With an SSID pending and Wi-Fi off, PTP open or device info present, it does not
            // navigate; only when Wi-Fi is on, opening is complete and device info is present does
            // it post startNFCConnect to the UI thread. With no SSID pending, or none of those
            // three holding, it goes to the top screen.
            if (nfcDataUtil.getNFCSSID() != ""
                    && (!(NccWifiManager.getInstance().isWifiEnabled()) || (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) || dsc.isGotDeviceInfo())
                ) {
            	if (nfcDataUtil.getNFCSSID() != "" && (NccWifiManager.getInstance().isWifiEnabled()) && (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) && dsc.isGotDeviceInfo()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from startNFCConnect is discarded.
                            try {
                                startNFCConnect();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } else {
                Intent intent = new Intent( StartupActivity.this, NccTopActivity.class );
                StartActivity( intent );
                overridePendingTransition( R.anim.activity_enter_anim, R.anim.activity_exit_anim );
            }
        }
        //@formatter:on

        @Override
        public void onPTPClosed() {
            // Reports the closed PTP session through NotificationController.
            NotificationController.DisconnectedPTP( activity );
        }
    }


    //***********************************************************************
// Handler
//***********************************************************************
    static final int Message_InitFolder = 0;
    /**
     * What values for handler: each message carries a string resource id in obj.
     */
    static final int Message_CheckDebugMode = 1;

    /**
     * Shows an alert titled with the message's string and an OK button, and chains on OK. For
     * example, if folder creation fails in debug mode, OK on the error dialog queues the debug
     * notice, and OK on that notice starts ThreadMoveTopActivity.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Integer vMessage = (Integer) msg.obj;
            Integer vMsType = msg.what;
            AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
            builder.setTitle(null);
            builder.setTitle(getString(vMessage));
            builder.setPositiveButton(getString(R.string.N252_btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = new Message();
                            switch (vMsType) {
                                case Message_InitFolder:
                                    if (dbgModeManager.isDebugMode()){
                                        msg.what = Message_CheckDebugMode;
                                        msg.obj = new Integer(R.string.N185_message_debug_mode);
                                        handler.sendMessage(msg);
                                    }
                                    break;

                                case Message_CheckDebugMode:
                                    ThreadMoveTopActivity vThreadMoveTopActivity = new ThreadMoveTopActivity();
                                    vThreadMoveTopActivity.start();
                                    break;
                            }
                        }
                    }
            );
            builder.show();
        }
    };

    /**
     * If PTP opening is complete, it moves to the top screen at once. Otherwise it waits one
     * second and moves only if stopRun was not called meanwhile. Either way the move happens only
     * if didMoveToTopActivity had not yet been claimed.
     */
    public class ThreadMoveTopActivity extends Thread {
        /**
         * volatile so that stopRun, called on the UI thread, is seen by the sleeping thread.
         */
        private volatile boolean isStart = true;

        @Override public void run() {
            if (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) {
                synchronized (StartupActivity.this) {
                    if (didMoveToTopActivity)
                        return;
                    didMoveToTopActivity = true;
                }

                Intent vIntent = new Intent( StartupActivity.this, NccTopActivity.class );
                StartActivity( vIntent );
                overridePendingTransition( R.anim.activity_enter_anim, R.anim.activity_exit_anim );
            } else {
                try {
                    // An interrupted sleep is ignored, and the check that follows still runs.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                if (isStart) {
                    synchronized (StartupActivity.this) {
                        if (didMoveToTopActivity)
                            return;
                        didMoveToTopActivity = true;
                    }
                    Intent vIntent = new Intent(StartupActivity.this, NccTopActivity.class);
                    StartActivity(vIntent);
                    overridePendingTransition(R.anim.activity_enter_anim, R.anim.activity_exit_anim);
                }
            }
        }
        public void stopRun() {
            isStart = false;
        }
    }
    public class ThreadPTPOpen extends Thread {
        @Override public void run() {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any non-empty result for this request code, granted or denied, marks permissions as
        // checked and runs startup.
        if (requestCode == 1000 && grantResults.length > 0) {
            permissionChecked = true;
            onAppStart();
        }
    }
}
