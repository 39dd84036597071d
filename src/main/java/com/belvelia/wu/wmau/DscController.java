/*
 * Drives a camera over a PTP-IP link through the single PtpInterface, as a singleton whose
 * constructor starts three endless worker loops. The command loop in ThreadCommand polls one
 * command slot. Each pass it advances whatever command is there: session open or close, remote
 * mode, live view, plain or bulb capture, object download, folder listing or thumbnails. The event
 * loop blocks on camera events and closes the link on fatal errors, and the probe loop sends
 * keep-alive probes. Public methods mostly set flags on the shared state objects or overwrite the
 * slot, and results return through the listener interfaces. Apart from rmStateLock, the gtState
 * semaphore and the lvData monitor, that state is shared between threads without locks.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.PtpInterface.ResponseCode;
import com.belvelia.wu.wmau.util.GpsManager;
import com.belvelia.wu.wmau.util.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DscController {
    /**
     * Number of GetDeviceInfo attempts. Only a PTP_ERROR_IP_TIMEOUT result uses up an attempt and tries again; any
     * other failure stops at once.
     */
    static final int retryGetDeviceInfo = 5;
    private static final String TAG = "DscController";
    /**
     * Handle that the next GetObject, GetObjectFromDsc or GetObjectInfo command works on. The
     * public request methods write it before queuing the command, and the command thread reads it
     * on later passes, so a second request replaces the handle of one still running.
     */
    static private int objectHandle;
    /**
     * When true and the command slot is empty, the idle branch of the command loop polls camera
     * events each pass instead of trying to reopen the link. Close, CloseSession and every
     * session-close step clear it.
     */
    static private boolean enableGetEvent;
    /**
     * Media value passed to ptp.Capture. Capture and BulbCapture set it before the command or
     * live-view capture is requested.
     */
    static private int recordingMedia;
    static private String thumbnailSavePath = "";
    /**
     * The one instance returned by getInstance. Creating it runs the constructor, which starts the
     * worker threads.
     */
    private static final DscController controller = new DscController();
    private static PtpInterface ptp = PtpInterface.getInstance();
    private static FolderManager folderManager = FolderManager.getInstance();
    /**
     * Monitor held by the whole StartRemoteMode step and by RemoteModeState.setEndRemoteMode. A
     * caller asking to end remote mode therefore waits until the start chain has left its block
     * before the flag is written.
     */
    private static Object rmStateLock = new Object();
    private static DscFolderManager dscFolderManager = DscFolderManager.getInstance();
    /**
     * Device info cached by the first successful GetDeviceInfo. Close resets it to null, so the
     * next open link reads it again.
     */
    private static PtpInterface.DeviceInfoDataset deviceinfo;
    private ThreadCommand threadCommand = null;
    private ThreadEvent threadEvent = null;
    private ThreadProbeRequest threadProbeRequest = null;
    
    /**
     * Keep-alive loop. Once a second, while the link is open and NccSettingsState says the
     * keep-alive interval has passed, it sends a probe. Any nonzero probe result closes the link.
     */
    public class ThreadProbeRequest extends Thread {
        
        public void run() {
            
            while (true) {
                if (getOpenState() == PTPOpenState.OpenCompletion && nccState.isPassageProbeRequestTime()) {
                    if (ptp.ProbeRequest() != 0) {
                        controller.Close();
                    }
                }
                
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Event wait loop that runs beside the command thread. While the link is open it blocks in
     * ptp.GetEvent for up to 600000 ms (10 * 60 * 1000), then pauses 500 ms. The events themselves
     * are not dispatched here; only failures are acted on.
     */
    public class ThreadEvent extends Thread {
        
        public ThreadEvent() {
        }

        public void run() {
            
            while (true) {
                if (getOpenState() == PTPOpenState.OpenCompletion) {
                    int result = ptp.GetEvent(10 * 60 * 1000);
                    // PTP_ERROR_IP_TIMEOUT is the one negative result that keeps the connection. It is the same
                    // value GetDeviceInfo retries on. Every other negative result stops GPS
                    // updates and closes.
                    if ((result < 0) && (result != PtpInterface.PtpResult.PTP_ERROR_IP_TIMEOUT)) { 
                        GpsManager.getInstance(context).removeLocationUpdates();
                        controller.Close();
                    }
                }

                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The command thread. cmdType is the single command slot. Callers overwrite it with
     * executeCommand, and each pass runs the command it holds through the if blocks below in their
     * fixed order. A block that puts a command placed later in that order into the slot therefore
     * runs it in the same pass, while one placed earlier waits for the next pass.
     */
    public class ThreadCommand extends Thread {
        private CommandType cmdType = null;
        /**
         * Passed as the parent to GetObjectHandles when folder listing starts at the storage root.
         */
        private static final int root = -1;
        private static final int imageData = -1;
        
        public ThreadCommand() {
            cmdType = new CommandType();
        }
        
        /**
         * Overwrites the slot with no check. A command still in progress is replaced without
         * notice, and writing Empty, as Close does, abandons it.
         */
        public void executeCommand(int commandType) {
            this.cmdType.set(commandType);
        }
        
        public int getCommandType() {
            return this.cmdType.get();
        }

        public void run() {
            // Declared outside the loop, so result and succeeded carry over between passes and
            // between blocks in the same pass. The result < -1 check at the end of the chain sees
            // whichever block set result last.
            int result = 0;
            // Pause before the next pass. Blocks that set it change it for good, and blocks that
            // don't keep the last value. A 10 ms download pace, for example, stays in force for a
            // later Capture pass until something resets it.
            int sleepMilliSecond = 500;
            boolean succeeded = false;

            while (true) {
                // Any nonzero slot runs the command chain. An Empty slot goes to the idle branch
                // at the bottom, which polls events or reopens the link.
                if (cmdType.get() != CommandType.Empty) {
                    // Open Session
                    if (cmdType.get() == CommandType.OpenSession) {
                        // A new session starts with no pending end, mode-change or close requests
                        // for live view, remote mode or capture. Otherwise flags left from a
                        // previous session could set off a teardown in the new one.
                        lvState.endLvState.set(LiveviewState.EndLiveviewState.None);
                        lvState.endLvState.setExistChangeCameraMode(false);
                        lvState.endLvState.setExistCloseSession(false);  
                        rmState.setExistCloseSession(false);
                        capState.setExistChangeCameraMode(false);
                        capState.setExistCloseSession(false);
                        // The slot is emptied before the blocking ptp.OpenSession. A command a
                        // caller queues while the open runs therefore stays in the slot and runs
                        // later in this pass or the next.
                        cmdType.set(CommandType.Empty);
                        result = ptp.OpenSession();
                        succeeded = true;
                        if (result >= 0) {
                            if (sessionOpenActivity != null) {
                                // The keep-screen-on flag is set by posting to handler, which
                                // belongs to the looper of the thread that created the controller,
                                // rather than touching the window from this worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sessionOpenActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                });
                            }
                            sessionState.set(SessionState.Open);
                            // GPS updates run only while a session is open. Each session-close
                            // path below removes them again.
                            GpsManager.getInstance(context).requestLocationUpdates();
                        } else {
                            // succeeded now holds the open result that is reported to the listener.
                            succeeded = false;
                        }
                        if (SessionOpenedListener != null) {
                            SessionOpenedListener.onSessionOpened(succeeded);
                            sleepMilliSecond = 500;
                        }
                    }
                    // Close Session
                    if (cmdType.get() == CommandType.CloseSession) {
                        cmdType.set(CommandType.Empty);
                        if (rmState.get() == RemoteModeState.Host) {
                            result = ptp.ChangeCameraMode(0);
                            if (result == ResponseCode.OK) {
                                rmState.set(RemoteModeState.Camera);
                                NccWifiManager.getInstance().wifiLock(false);
                                // A live-view teardown waiting at its ChangeCameraMode step is
                                // moved on to CloseSession, since this block is about to close the
                                // session itself.
                                if (lvState.endLvState.get() == LiveviewState.EndLiveviewState.ChangeCameraMode) {
                                    lvState.endLvState.set(LiveviewState.EndLiveviewState.CloseSession);
                                }   
                            }
                        }
                        // Event polling stops before the close, so the idle branch does not poll a
                        // session that is being closed.
                        EnableGetEvent(false);
                        result = ptp.CloseSession();
                        // Session state becomes Close and GPS stops even when ptp.CloseSession
                        // fails. Only the remote-mode state and the live-view end state wait for
                        // an OK.
                        sessionState.set(SessionState.Close);
                        GpsManager.getInstance(context).removeLocationUpdates();
                        if (sessionOpenActivity != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sessionOpenActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });
                        }
                        if (result == ResponseCode.OK) {
                            rmState.set(RemoteModeState.Camera);
                            // Completes a live-view teardown that was waiting on this close. That
                            // lets a later OpenSession stop waiting for live view to end.
                            if (lvState.endLvState.get() == LiveviewState.EndLiveviewState.CloseSession) {
                               lvState.endLvState.set(LiveviewState.EndLiveviewState.Finished);
                            }
                        }
                    }
                    // Start Remote Mode
                    if (cmdType.get() == CommandType.StartRemoteMode) {
                        synchronized (rmStateLock) {
                            // set exposure bias compensation current value
                            if (modules.getModule().isExposureBiasCompSettingEnabled()) {
                                ptp.GetExposureBiasCompensation(captureInfo);
                                Logger.v("JNI", "java currentvalue =" + captureInfo.ExposureBiasComp);
                            }
                            // The mode switch runs only from Camera. When rmState is already Host,
                            // OK is assumed and the whole read chain runs again.
                            if (rmState.get() == RemoteModeState.Camera) {
                                result = ptp.ChangeCameraMode(1);
                            } else {
                                result = ResponseCode.OK;
                            }
                            // From here each step runs only if the step before it returned OK
                            // and no end request has arrived. The first failure clears succeeded and
                            // skips the rest. The chain order decides which captureInfo fields are
                            // filled when it stops early.
                            if (result == ResponseCode.OK) {
                                succeeded = true;
                                // rmState becomes Host as soon as the switch succeeds, even if a
                                // later read fails. EndRemoteMode and CloseSession still see Host
                                // and switch the camera back.
                                rmState.set(RemoteModeState.Host);
                                result = ptp.GetLensSort(captureInfo);
                                if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                else {
                                    // Warning status is read only for camera categories A and C.
                                    if ((modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryA) ||
                                        (modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC)) {
                                        result = ptp.GetWarningStatus(captureInfo);
                                        if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                    }
                                    if (succeeded) {
                                        if (modules.getModule().isUseXFocusMode()) {
                                            result = ptp.GetXFocusMode(captureInfo);
                                        } else {
                                            result = ptp.GetFocusMode(captureInfo);
                                        }
                                        if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                        else {
                                            if (modules.getModule().isUseXExposureProgramMode()) {
                                                result = ptp.GetXExposureProgramMode(captureInfo);
                                            } else {
                                                result = ptp.GetExposureProgramMode(captureInfo);
                                            }
                                            if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                            else {
                                                int userModeIndex = 0;
                                                // User-mode slots are read only for program modes
                                                // U1 (index 1) and U2 (index 2). For any other
                                                // mode, result still holds the
                                                // GetExposureProgramMode value, which has already
                                                // been checked.
                                                switch (captureInfo.ExposureProgramMode) {
                                                case PtpInterface.CaptureInfoDataset.ExposureProgramMode_U1:
                                                case PtpInterface.CaptureInfoDataset.ExposureProgramMode_U2:
                                                    userModeIndex = (captureInfo.ExposureProgramMode == PtpInterface.CaptureInfoDataset.ExposureProgramMode_U1 ? 1 : 2);
                                                    result = ptp.GetUserMode(captureInfo, userModeIndex);
                                                }
                                                if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                                else {
                                                    result = ptp.GetShutterSpeed(captureInfo);
                                                    if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                                    else {
                                                        // The retractable lens warning is read only for
                                                        // non-live-view modules, and only when the live-view
                                                        // setting is off.
                                                        if (modules.getModule().isNonLiveviewMode() && (!SettingsManager.getInstance().captureActivitySettings.liveview)) {
                                                            result = ptp.GetRetractableLensWarning(captureInfo);
                                                            if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                                        }
                                                        // Only category A reads the HDR mode, and only if
                                                        // nothing earlier has failed.
                                                        if (succeeded && modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryA) {
                                                            result = ptp.GetHDRMode(captureInfo);
                                                            if (rmState.isEndRemoteMode() || (result != ResponseCode.OK)) { succeeded = false; }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if (result == ResponseCode.Change_CameraMode_Failed) {
                                // Change_CameraMode_Failed leaves StartRemoteMode in the slot, so
                                // the whole step, mode switch included, runs again on the next
                                // pass after a 500 ms pause.
                                cmdType.set(CommandType.StartRemoteMode);
                                succeeded = true;
                                sleepMilliSecond = 500;
                            } else {
                                succeeded = false;
                            }

                            // On the Change_CameraMode_Failed retry, the listener is not told anything yet. An end
                            // request turns the retry into EndRemoteMode. Otherwise the command
                            // completes and reports succeeded. An end request that arrived meanwhile
                            // also diverts to EndRemoteMode, even after a success.
                            if (result == ResponseCode.Change_CameraMode_Failed) {
                                if (rmState.isEndRemoteMode()) {
                                    cmdType.set(CommandType.EndRemoteMode);
                                }
                            } else if (rmState.isEndRemoteMode() == false) {
                                cmdType.set(CommandType.Empty);
                                if (StartRemoteModeListener != null) {
                                    StartRemoteModeListener.onStartRemoteMode(succeeded, captureInfo);
                                }
                            } else {
                                cmdType.set(CommandType.EndRemoteMode);
                            }
                        }
                    }
                    // End Remote Mode
                    if (cmdType.get() == CommandType.EndRemoteMode) {
                        cmdType.set(CommandType.Empty);
                        // If remote mode is not active there is nothing to switch back. OK is
                        // assumed so that the cleanup below still runs.
                        if (rmState.get() == RemoteModeState.Host) {
                            result = ptp.ChangeCameraMode(0);
                        } else {
                            result = ResponseCode.OK;
                        }
                        if (result == ResponseCode.OK) {
                            // On success the camera is back in camera mode and the Wi-Fi lock is
                            // released. A set remote-mode listener gets onEndRemoteMode(true).
                            rmState.set(RemoteModeState.Camera);
                            NccWifiManager.getInstance().wifiLock(false);
                            if (StartRemoteModeListener != null) {
                                StartRemoteModeListener.onEndRemoteMode(true, captureInfo);
                                // The live-view end state is reset to None only when a remote-mode
                                // listener is set. In that case the ChangeCameraMode check on the
                                // next line finds None and does nothing.
                                lvState.endLvState.set(LiveviewState.EndLiveviewState.None);
                            }
                            if (lvState.endLvState.get() == LiveviewState.EndLiveviewState.ChangeCameraMode) { lvState.endLvState.set(LiveviewState.EndLiveviewState.CloseSession); }
                            // Clears the end request so that a later StartRemoteMode is not
                            // diverted straight to EndRemoteMode.
                            rmState.setEndRemoteMode(false);
                            // A close asked for during StartRemoteMode, or handed over from a
                            // terminated bulb capture, is honoured by queuing CloseSession for the
                            // next pass. isExistCloseSession also reads true whenever the capture
                            // screen is hidden, so a successful end from any other screen also
                            // closes the session. Any result other than OK or
                            // Change_CameraMode_Failed ends the command with the slot already
                            // empty and no listener call.
                            if (rmState.isExistCloseSession()) {
                                cmdType.set(CommandType.CloseSession);
                                rmState.setExistCloseSession(false);
                            }
                        } else if (result == ResponseCode.Change_CameraMode_Failed) {
                            // A Change_CameraMode_Failed from the mode switch re-queues EndRemoteMode for the next
                            // pass.
                            cmdType.set(CommandType.EndRemoteMode);
                            sleepMilliSecond = 500;
                        }
                    }
                    // Start Liveview
                    if (cmdType.get() == CommandType.StartLiveview) {
                        // Live view runs as one state step per pass inside Liveview. The slot
                        // keeps StartLiveview until Liveview empties it, and the sleep Liveview
                        // picks (10 ms while frames arrive, 500 ms otherwise) paces the next pass.
                        result = Liveview(cmdType);
                        sleepMilliSecond = lvState.sleeptime;                    
                    }
                    
                    if (cmdType.get() == CommandType.ChangeExposureBiasComp) {
                        // Writes captureInfo.ExposureBiasComp to the camera once DeviceReady is
                        // OK, then puts live view back in the slot. If either call fails, the
                        // command stays in the slot and the step repeats on the next pass.
                        result = ptp.DeviceReady();
                        if (result == ResponseCode.OK) {
                            result = ptp.SetExposureBiasCompensation(captureInfo.ExposureBiasComp);
                            if (result == 0) {
                                cmdType.set(CommandType.StartLiveview);
                            }
                        }
                    }

                    // Capture
                    if (cmdType.get() == CommandType.Capture) {
                        // A plain capture takes one step per pass through capState, because the
                        // branches are else-if: AfDrive (focus if the module wants it),
                        // CaptureReady (wait for DeviceReady), then Capture.
                        if (capState.get() == CaptureState.AfDrive) {
                            if (modules.getModule().isCaptureWithAfDrive()) {
                                capState.set(CaptureState.CaptureReady);
                                // The AfDrive result is not checked here; the DeviceReady check on
                                // the next pass decides whether to go on.
                                result = ptp.AfDrive();
                            } else {
                                // Without AF drive the ready check is skipped as well, and the
                                // next pass captures at once.
                                capState.set(CaptureState.Capture);
                            }
                        } else if (capState.get() == CaptureState.CaptureReady) {
                            result = ptp.DeviceReady();
                            if (result == ResponseCode.OK) {
                                capState.set(CaptureState.Capture);
                            } else {
                                cmdType.set(CommandType.Empty);
                                // Out_of_Focus from the ready check is reported as out of focus. Other
                                // failures end the command without notifying anyone.
                                if (result == ResponseCode.Out_of_Focus) {
                                    if (CaptureCompleteListener != null) {
                                        CaptureCompleteListener.onCaptureComplete(false, CaptureState.Result_OutOfFocus, captureInfo);
                                    }
                                }
                            }
                        } else if (capState.get() == CaptureState.Capture) {
                            int state = lvState.get();
                            String callerName = modules.getModelNameMD5();
                            // The current shutter speed is read into captureInfo before
                            // getCaptureTimeout(captureInfo) computes the timeout for the capture
                            // call.
                            ptp.GetShutterSpeed(captureInfo);
                            // Non-OK results go through CaptureError, which notifies the capture
                            // listener. The slot is always emptied afterwards.
                            result = ptp.Capture(DscController.recordingMedia, modules.getModule().getCaptureTimeout(captureInfo), callerName);
                            if (result != ResponseCode.OK) result = CaptureError(result);
                            cmdType.set(CommandType.Empty);
                        }
                    }
                    // BulbCapture
                    if (cmdType.get() == CommandType.BulbCapture) {
                        // Bulb capture: the Capture step opens the exposure, then each pass polls
                        // DeviceReady. TerminateCapture, set by BulbTerminateCapture,
                        // EndRemoteMode or CloseSession, ends the exposure.
                        if (capState.get() == CaptureState.Capture) {
                            String callerName = modules.getModelNameMD5();
                            result = ptp.Capture(DscController.recordingMedia, modules.getModule().getCaptureTimeout(captureInfo), callerName);
                            // Shutter_Speed_Bulb is accepted as a started exposure, the same as OK.
                            if (result == ResponseCode.OK || result == ResponseCode.Shutter_Speed_Bulb) {
                                capState.set(CaptureState.CaptureReady);
                            } else {
                                result = CaptureError(result);
                                cmdType.set(CommandType.Empty);
                            }
                        } else if ((capState.get() == CaptureState.CaptureReady) || (capState.get() == CaptureState.TerminateCaptureReady)) {
                            result = ptp.DeviceReady();
                            if (result == ResponseCode.Device_Busy) {
                                // still busy, check again on the next loop
                            } else if (result == ResponseCode.Bulb_Release_Busy) {
                                // The first Bulb_Release_Busy reports success and moves to
                                // TerminateCaptureReady. Later busy results therefore don't report
                                // again, and BulbTerminateCapture is accepted from then on.
                                if (capState.get() == CaptureState.CaptureReady) {
                                    CaptureCompleteListener.onCaptureComplete(true, CaptureState.Result_Success, captureInfo);
                                    capState.set(CaptureState.TerminateCaptureReady);
                                }
                            } else {
                                // Any other ready result ends the bulb command. The lens and
                                // warning status are first read into captureInfo, and the result
                                // is reported as Result_OtherError.
                                ptp.GetLensSort(captureInfo);
                                result = ptp.GetWarningStatus(captureInfo);
                                if (CaptureCompleteListener != null) {
                                    CaptureCompleteListener.onCaptureComplete(false, CaptureState.Result_OtherError, captureInfo);
                                }
                                cmdType.set(CommandType.Empty);
                            }
                        } else if (capState.get() == CaptureState.TerminateCapture) {
                            // A failed TerminateCapture leaves capState at TerminateCapture, so it
                            // is sent again on the next pass.
                            result = ptp.TerminateCapture();
                            if (result == ResponseCode.OK) {
                                if (CaptureCompleteListener != null) {
                                    CaptureCompleteListener.onTerminateCaptureComplete(captureInfo);
                                }
                                // When an end or close was asked for during the exposure,
                                // EndRemoteMode follows. A pending close is moved from capState to
                                // rmState so that EndRemoteMode queues CloseSession after
                                // switching back. isExistChangeCameraMode also reads true whenever
                                // the capture screen is hidden.
                                if (capState.isExistChangeCameraMode()) {
                                    cmdType.set(CommandType.EndRemoteMode);
                                    if (capState.isExistCloseSession()) {
                                        capState.setExistCloseSession(false);
                                        rmState.setExistCloseSession(true);
                                    }
                                } else {
                                    cmdType.set(CommandType.Empty);
                                }
                            }
                        }
                    }
                    // GetObject
                    if (cmdType.get() == CommandType.GetObject) {
                        // Download of objectHandle into a cache file, one goState step per pass.
                        // GetObjectInfo opens the file, and each GetPartialObject pass then either
                        // fetches the whole object at a chosen size with GetSpecificSizeObject, or
                        // appends one piece of up to 1048576 bytes.
                        java.io.File folder = new java.io.File(folderManager.GetTransferFolder());
                        // The mkdir result is ignored. It only makes sure the transfer folder
                        // exists before the cache file is opened.
                        folder.mkdir();
                        String imageName = folderManager.GetCacheTransferPath();

                        // succeeded true means carry on. Any step that clears it sends the download
                        // down the cancel path below.
                        goState.goErrorState.set(GetObjectState.GetObjectErrorState.Success);
                        succeeded = true;

                        switch (goState.get()) {
                        case GetObjectState.GetObjectInfo:
                            result = ptp.GetObjectInfo(objectHandle, goState.objectInfo); 
                            // Objects with AssociationType 1 are not downloaded. They are reported
                            // with offset and size -1, and no cache file is opened.
                            if ((result == ResponseCode.OK) && (goState.objectInfo.AssociationType != 1)) {
                                // Free space is checked against the full compressed size before
                                // anything is written. Too little space ends the download as
                                // DeviceStoreFull.
                                if (folderManager.isExistAvailableMemory(goState.objectInfo.ObjectCompressedSize)) {
                                    goState.setOffset(0L);
                                    if (GetObjectListener != null) {
                                        GetObjectListener.onGetObject(goState.getOffset(), goState.objectInfo.ObjectCompressedSize, true, null, goState);
                                    }
                                    goState.set(GetObjectState.GetPartialObject);

                                    // A stream left open by an earlier download is closed and its
                                    // file deleted before the cache file is opened again.
                                    if (goState.fileOutput != null) {
                                        try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                        java.io.File file = new java.io.File(imageName);
                                        file.delete();
                                    }
                                    // FileOutputStream truncates an existing cache file. If the
                                    // file can't be opened, the download ends as GetObjectFailed.
                                    try { goState.fileOutput = new FileOutputStream(imageName); } catch (FileNotFoundException e) { e.printStackTrace(); goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed); succeeded = false; }
                                } else {
                                    goState.goErrorState.set(GetObjectState.GetObjectErrorState.DeviceStoreFull);
                                    succeeded = false;
                                }
                            } else if ((result == ResponseCode.OK) && (goState.objectInfo.AssociationType == 1)) {
                                if (GetObjectListener != null) {
                                    GetObjectListener.onGetObject(-1, -1, true, null, goState);
                                }
                            } else {
                                goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed);
                                succeeded = false;
                            }
                            break;
                        case GetObjectState.GetPartialObject:
                            long offset = goState.getOffset();
                            // Example with a size of 2,500,000: pass 1 fetches 1048576 bytes from
                            // 0, and pass 2 fetches 1048576 from 1048576. Pass 3 has 402,848 left,
                            // so sendSize is 402,848 from 2,097,152, offset becomes 3,145,728 and
                            // lastData is set.
                            long partialSize = goState.objectInfo.ObjectCompressedSize - offset;
                            long maxPartialSize = 1048576; // 1MB
                            long sendSize = Math.min(partialSize, maxPartialSize);
                            // offset moves to the end of this piece before the fetch and may pass
                            // the object size on the last piece. The fetch below uses offset -
                            // maxPartialSize as the piece's start.
                            offset += maxPartialSize;
                            boolean lastData = false;

                            if (offset >= goState.objectInfo.ObjectCompressedSize) {
                                lastData = true;
                            }

                            // Both parameters come from the current size template. A No_Jpeg_Present
                            // fallback below can change that template for the next pass.
                            int getSpecificSizeObjectParam2 = ModulesManager.getInstance().getModule().getGetSpecificSizeObjectParam2(SettingsManager.getInstance().getImageSizeTemplate());
                            int getSpecificSizeObjectParam3 = ModulesManager.getInstance().getModule().getGetSpecificSizeObjectParam3(SettingsManager.getInstance().getImageSizeTemplate());

                            // The acquisition-start notice goes out only for pick-up transfers,
                            // and only on the first specific-size attempt, because isRetrying is
                            // true after a Device_Busy.
                            if ((goState.transferMode.getMode() == GetObjectState.TransferMode.PicupTransfer) && goState.getSpecificSizeObjectState.isEnabled() && (! goState.getSpecificSizeObjectState.isRetrying())) {
                                result = ptp.NotifyFileAcquisitionStart(objectHandle);
                            } else {
                                result = ResponseCode.OK;
                            }

                            // Template 2 never uses the specific-size fetch. Any other template
                            // uses it when the module supports it and it has not been switched off
                            // for this download.
                            if (modules.getModule().isSupportedGetSpecificSizeObject() && (SettingsManager.getInstance().getImageSizeTemplate() != 2) && goState.getSpecificSizeObjectState.isEnabled()) {
                                if (result == ResponseCode.OK) {
                                    result = ptp.GetSpecificSizeObject(objectHandle, getSpecificSizeObjectParam2, getSpecificSizeObjectParam3, imageName);
                                    if (result == ResponseCode.OK) {
                                        succeeded = true;
                                    } else if (result == ResponseCode.No_Jpeg_Present) {
                                        // In category C, template 0 falls to 2 and switches the
                                        // specific-size fetch off, so the chunked fetch below
                                        // starts in this same pass. Template 1 falls to 0 and
                                        // stays enabled, so the next pass retries with template 0.
                                        // OriginallySpecificSize records the first template tried,
                                        // 0 or 1, for the save step to restore. Example: 1 fails,
                                        // marker 1, template 0; 0 fails, marker stays 1, template
                                        // 2; after the save the template returns to 1. Other
                                        // categories go straight to the chunked fetch.
                                        if (ModulesManager.getInstance().getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC) {
                                            switch (SettingsManager.getInstance().getImageSizeTemplate()) {
                                            case 0:
                                                if (SettingsManager.getInstance().getOriginallySpecificSize() != 1) {
                                                    SettingsManager.getInstance().setOriginallySpecificSize(0);
                                                }
                                                SettingsManager.getInstance().setImageSizeTemplate(2);
                                                goState.getSpecificSizeObjectState.setEnabled(false);
                                                break;
                                            case 1:
                                                SettingsManager.getInstance().setOriginallySpecificSize(1);
                                                SettingsManager.getInstance().setImageSizeTemplate(0);
                                                break;
                                            }
                                        } else {
                                            goState.getSpecificSizeObjectState.setEnabled(false);
                                        }
                                       succeeded = true;
                                    } else if (result == ResponseCode.Device_Busy) { // retry
                                        // Each Device_Busy adds one retry. Counts 1 to 3
                                        // (RetryMax) keep succeeded true and wait 3000 ms before
                                        // the next attempt; the fourth busy in a row ends the
                                        // download as a failure.
                                        succeeded = false;
                                        goState.getSpecificSizeObjectState.incrementRetryCount();
                                        if (goState.getSpecificSizeObjectState.isEnableRetry()) {
                                            sleepMilliSecond = 3000;
                                            succeeded = true;
                                        }
                                    } else {
                                        succeeded = false;
                                    }
                                } else {
                                    succeeded = false;
                                }
                            } else {
                                // Without specific-size support, or with template 2, the chunked
                                // path is used for the rest of this download.
                                goState.getSpecificSizeObjectState.setEnabled(false);
                                succeeded = true;
                            }

                            if (goState.getSpecificSizeObjectState.isEnabled() == false) {
                                boolean partialFailed = false;
                                // The piece arrives in goState.objectInfo.data and is appended to
                                // the open cache file below.
                                result = ptp.GetPartialObject(objectHandle, offset - maxPartialSize, sendSize, imageName, goState.objectInfo, (lastData ? 1 : 0), 30000);
                                if (result == ResponseCode.OK) {
                                    // An end or close request seen after a good fetch leaves the
                                    // switch before the write. The end-request check after the
                                    // switch then turns this into a cancel.
                                    if ((goState.isEndRemoteMode()) || (goState.isExistCloseSession())) { break; }
                                    succeeded = false;
                                    try {
                                        goState.fileOutput.write(goState.objectInfo.data);
                                        succeeded = true;
                                    } catch (IOException e) { goState.goErrorState.set(GetObjectState.GetObjectErrorState.DeviceStoreFull); e.printStackTrace(); succeeded = false; }
                                    if (succeeded == true) {
                                        // The stored offset advances only once the piece is on
                                        // disk.
                                        goState.setOffset(offset);
                                        if (GetObjectListener != null) {
                                            // offset can pass the object size on the last piece,
                                            // so the reported size is raised to match. Example:
                                            // size 2,500,000 with a final offset of 3,145,728
                                            // reports 3,145,728 for both.
                                            long objectCompressedSize = Math.max(goState.getOffset(), goState.objectInfo.ObjectCompressedSize);
                                            GetObjectListener.onGetObject(goState.getOffset(), objectCompressedSize, true, null, goState);
                                        }
                                    } else {
                                        // After a write failure the offset is stepped back to the
                                        // start of the piece, so the last-piece test below does
                                        // not close the stream; the cancel path does that.
                                        offset -= maxPartialSize;
                                    }
                                } else {
                                    goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed);
                                    partialFailed = true;
                                    succeeded = false;
                                }

                                // The stream is closed after the last piece, or on a fetch
                                // failure. On a write failure or a cancel the cancel path below
                                // closes it.
                                if (offset >= goState.objectInfo.ObjectCompressedSize) {
                                    if (goState.fileOutput != null) {
                                        try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                    }
                                } else if (partialFailed && (goState.fileOutput != null)) {
                                    try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                }
                                // Pieces follow each other 10 ms apart.
                                sleepMilliSecond = 10;
                            }

                            // save the image or retry 'GetSpecificSizeObject' 
                            boolean lastLooping = false;
                            // The save runs after a specific-size fetch, which writes the whole
                            // file in one call, or once the offset has reached the end of the
                            // object.
                            if (goState.getSpecificSizeObjectState.isEnabled() || (offset >= goState.objectInfo.ObjectCompressedSize)) {
                                lastLooping = true;
                            }
                            // Device_Busy and No_Jpeg_Present are excluded because both mean another attempt
                            // follows on the next pass.
                            if (succeeded && lastLooping && (result != ResponseCode.Device_Busy) && (result != ResponseCode.No_Jpeg_Present)) {
                                // Pick-up transfers notify the end of acquisition before the file
                                // is copied out of the cache.
                                if (goState.transferMode.getMode() == GetObjectState.TransferMode.PicupTransfer) {
                                    ptp.NotifyFileAcquisitionEnd(objectHandle);
                                }

                                FolderManager.SaveFolderManager.CopyResult copyResult = null;
                                // Folder mode MODE_TRANSFER stores under the object handle through
                                // CopyCacheTransfer. Other modes use CopyCacheCapture.
                                if (folderManager.getFolderMode() == FolderManager.MODE_TRANSFER) {
                                    copyResult = folderManager.SaveFolder.CopyCacheTransfer(goState.objectInfo.Filename, objectHandle, goState.getSpecificSizeObjectState.isEnabled());
                                } else {
                                    copyResult = folderManager.SaveFolder.CopyCacheCapture(goState.objectInfo.Filename, goState.getSpecificSizeObjectState.isEnabled());
                                }
                                if (TransferedStateListener != null) { 
                                    TransferedStateListener.onTransferedState(copyResult.transferedState); 
                                }
                                // The slot is emptied only if it still holds GetObject, so a
                                // command a caller queued meanwhile is not wiped.
                                if (cmdType.get() == CommandType.GetObject) { cmdType.set(CommandType.Empty); }
                                if (GetObjectListener != null) {
                                    // The final report has offset and size -1 and carries the copy
                                    // result.
                                    GetObjectListener.onGetObject(-1, -1, true, copyResult, goState);
                                }
                                // Undoes a No_Jpeg_Present fallback. The template goes back to the value it
                                // had before the fallback, and the marker is reset to -1, meaning
                                // no fallback is pending.
                                switch (SettingsManager.getInstance().getOriginallySpecificSize()) {
                                case 0:
                                    SettingsManager.getInstance().setImageSizeTemplate(0);
                                    SettingsManager.getInstance().setOriginallySpecificSize(-1);
                                    break;
                                case 1:
                                    SettingsManager.getInstance().setImageSizeTemplate(1);
                                    SettingsManager.getInstance().setOriginallySpecificSize(-1);
                                    break;
                                }
                            }
                            break;
                        // Any other step, including the CancelGetObject that a caller's cancel
                        // sets, becomes a cancel.
                        default: goState.set(GetObjectState.CancelGetObject); break;
                        }

                        // CancelGetObject
                        if (succeeded == false) {
                            // A failure deletes the partial cache file, marks the download
                            // cancelled and ended, and reports false. It then drops the listener
                            // so later passes can't report again, and resets the size marker so
                            // the next download has no template restore pending.
                            java.io.File file = new java.io.File(imageName);
                            if (file.exists()) { file.delete(); }
                            goState.set(GetObjectState.CancelGetObject);
                            // With the end flag set, the cancel block below also leaves live view
                            // and host mode for remote-shooting downloads, and closes the session
                            // because succeeded is false.
                            goState.setEndRemoteMode(true);
                            if (cmdType.get() == CommandType.GetObject) { cmdType.set(CommandType.Empty); }
                            if (GetObjectListener != null) {
                                GetObjectListener.onGetObject(-1, -1, false, null, goState);
                                setOnGetObjectListener(null);
                            }
                            SettingsManager.getInstance().setOriginallySpecificSize(-1);
                        }

                        // Outside folder mode MODE_TRANSFER and pick-up transfer, an end request also cancels
                        // the download.
                        if ((folderManager.getFolderMode() != FolderManager.MODE_TRANSFER) && (goState.transferMode.getMode() != GetObjectState.TransferMode.PicupTransfer)) {
                            if (goState.isEndRemoteMode()) {
                                goState.set(GetObjectState.CancelGetObject);
                            }
                        }

                        // This block runs for failures, for explicit cancels and for end requests.
                        // It closes the stream and empties the slot if it still holds GetObject.
                        if (goState.get() == GetObjectState.CancelGetObject) {
                            if (goState.fileOutput != null) { try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); } }
                            if (cmdType.get() == CommandType.GetObject) { cmdType.set(CommandType.Empty); }
                            // When a cancelled download was part of remote shooting (not folder
                            // mode MODE_TRANSFER, not pick-up), live view is stopped and host mode is left.
                            // The session is closed when a close was asked for or when the
                            // download failed.
                            if (folderManager.getFolderMode() != FolderManager.MODE_TRANSFER && goState.transferMode.getMode() != GetObjectState.TransferMode.PicupTransfer) {
                                if (goState.isEndRemoteMode()) {
                                    // Live view is stopped on the camera only if it had been
                                    // started. The Wi-Fi lock is released whenever live-view state
                                    // is not NotLiveview.
                                    if (lvState.get() != LiveviewState.NotLiveview) {
                                        if (lvState.isLvStarted()) {
                                            result = ptp.EndLiveview();
                                            if (result == ResponseCode.OK) { lvState.setLvStarted(false); }
                                        }
                                        NccWifiManager.getInstance().wifiLock(false);
                                    }
                                    if (rmState.get() == RemoteModeState.Host) {
                                        result = ptp.ChangeCameraMode(0);
                                        if (result == ResponseCode.OK) {
                                            rmState.set(RemoteModeState.Camera);
                                            NccWifiManager.getInstance().wifiLock(false);
                                            if (lvState.endLvState.get() == LiveviewState.EndLiveviewState.ChangeCameraMode) { lvState.endLvState.set(LiveviewState.EndLiveviewState.CloseSession); }
                                        }
                                    }

                                    // result here may still be the OK from the last fetch when
                                    // host mode was not active, so the close step runs in that
                                    // case as well.
                                    if (result == ResponseCode.OK) {
                                        if (goState.isExistCloseSession() || (succeeded == false)) {
                                            EnableGetEvent(false);
                                            result = ptp.CloseSession();
                                            sessionState.set(SessionState.Close);
                                            GpsManager.getInstance(context).removeLocationUpdates();
                                            if ((result == ResponseCode.OK) && (lvState.endLvState.get() == LiveviewState.EndLiveviewState.CloseSession)) { lvState.endLvState.set(LiveviewState.EndLiveviewState.Finished); }
                                        }
                                    } else if (result == ResponseCode.Change_CameraMode_Failed) {
                                        // A Change_CameraMode_Failed from the switch queues
                                        // EndRemoteMode to try it again on a later pass.
                                        cmdType.set(CommandType.EndRemoteMode);
                                    }
                                }
                            }
                            // A cancel with no end request is reported with result true and offset
                            // and size -1. After a failure the listener has already been cleared,
                            // so no second report follows.
                            if ((goState.isEndRemoteMode() == false) && (GetObjectListener != null)) {
                                GetObjectListener.onGetObject(-1, -1, true, null, goState);
                            }
                        }
                    }

                    // GetObjectFromDsc
                    if (cmdType.get() == CommandType.GetObjectFromDsc) {
                        // Same flow as GetObject, but with DscFolderManager paths and free-space
                        // checks, the DSC listener, and DscCopyCacheTransfer for the save. For
                        // pick-up transfers the acquisition-start notice is sent on every
                        // specific-size attempt. The end notice follows each specific-size success
                        // and each chunk fetched OK.
                        java.io.File folder = new java.io.File(dscFolderManager.GetTransferFolder());
                        folder.mkdir();
                        String imageName = dscFolderManager.GetCacheTransferPath();

                        goState.goErrorState.set(GetObjectState.GetObjectErrorState.Success);
                        succeeded = true;

                        switch (goState.get()) {
                        case GetObjectState.GetObjectInfo:
                            result = ptp.GetObjectInfo(objectHandle, goState.objectInfo);
                            if ((result == ResponseCode.OK) && (goState.objectInfo.AssociationType != 1)) {
                                if (dscFolderManager.isExistAvailableMemory(goState.objectInfo.ObjectCompressedSize)) {
                                goState.setOffset(0L);
                                if (GetObjectFromDscListener != null) {
                                    GetObjectFromDscListener.onGetObjectFromDsc(goState.getOffset(), goState.objectInfo.ObjectCompressedSize, true, null, goState);
                                }
                                goState.set(GetObjectState.GetPartialObject);

                                if (goState.fileOutput != null) {
                                    try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                    java.io.File file = new java.io.File(imageName);
                                    file.delete();
                                }
                                try { goState.fileOutput = new FileOutputStream(imageName); } catch (FileNotFoundException e) { e.printStackTrace(); goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed); succeeded = false; }
                                } else {
                                    goState.goErrorState.set(GetObjectState.GetObjectErrorState.DeviceStoreFull);
                                    succeeded = false;
                                }
                            } else if (result == ResponseCode.OK && (goState.objectInfo.AssociationType == 1)) {
                                if (GetObjectFromDscListener != null) {
                                    GetObjectFromDscListener.onGetObjectFromDsc(-1, -1, true, null, goState);
                                }
                            } else {
                                goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed);
                                succeeded = false;
                            }
                            break;
                        case GetObjectState.GetPartialObject:
                            long DscOffset = goState.getOffset();
                            // Piece arithmetic matches the GetObject path: DscOffset moves to the
                            // end of the piece before the fetch, and DscOffset - DscMaxPartialSize
                            // is the start sent to the camera.
                            long DscPartialSize = goState.objectInfo.ObjectCompressedSize - DscOffset;
                            long DscMaxPartialSize = 1048576; // 1MB
                            long DscSendSize = Math.min(DscPartialSize, DscMaxPartialSize);

                            DscOffset += DscMaxPartialSize;
                            boolean DsclastData = false;

                            if (DscOffset >= goState.objectInfo.ObjectCompressedSize) {
                                DsclastData = true;
                            }

                            int getSpecificSizeObjectParam2 = ModulesManager.getInstance().getModule().getGetSpecificSizeObjectParam2(SettingsManager.getInstance().getImageSizeTemplate());
                            int getSpecificSizeObjectParam3 = ModulesManager.getInstance().getModule().getGetSpecificSizeObjectParam3(SettingsManager.getInstance().getImageSizeTemplate());
                            if (modules.getModule().isSupportedGetSpecificSizeObject() && (SettingsManager.getInstance().getImageSizeTemplate() != 2) && (goState.getSpecificSizeObjectState.isEnabled() == true) ) {

                                if (goState.transferMode.getMode() == GetObjectState.TransferMode.PicupTransfer) {
                                    result = ptp.NotifyFileAcquisitionStart(objectHandle);
                                } else {
                                    result = ResponseCode.OK;
                                }
                                if (result == ResponseCode.OK) {
                                    result = ptp.GetSpecificSizeObject(objectHandle, getSpecificSizeObjectParam2, getSpecificSizeObjectParam3, imageName);
                                    if (result == ResponseCode.OK) {
                                        if (goState.transferMode.getMode() == GetObjectState.TransferMode.PicupTransfer) {
                                            ptp.NotifyFileAcquisitionEnd(objectHandle);
                                        }
                                        succeeded = true;
                                    } else if (result == ResponseCode.No_Jpeg_Present){
                                        if (ModulesManager.getInstance().getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC) {
                                            switch (SettingsManager.getInstance().getImageSizeTemplate()) {
                                            case 0:
                                                if (SettingsManager.getInstance().getOriginallySpecificSize() != 1) {
                                                    SettingsManager.getInstance().setOriginallySpecificSize(0);
                                                }
                                                SettingsManager.getInstance().setImageSizeTemplate(2);
                                                goState.getSpecificSizeObjectState.setEnabled(false);
                                                break;
                                            case 1:
                                                SettingsManager.getInstance().setOriginallySpecificSize(1);
                                                SettingsManager.getInstance().setImageSizeTemplate(0);
                                                break;
                                           }
                                        } else {
                                            goState.getSpecificSizeObjectState.setEnabled(false);
                                        }
                                       succeeded = true;
                                    } else if (result == ResponseCode.Device_Busy) {
                                        succeeded = false;
                                        goState.getSpecificSizeObjectState.incrementRetryCount();
                                        if (goState.getSpecificSizeObjectState.isEnableRetry() == true) {
                                            sleepMilliSecond = 3000;
                                            succeeded = true;
                                        }
                                    } else {
                                        succeeded = false;
                                    }
                                } else {
                                    succeeded = false;
                                }
                            } else {
                                goState.getSpecificSizeObjectState.setEnabled(false);
                                succeeded = true;
                            }

                            if (goState.getSpecificSizeObjectState.isEnabled() == false) {
                                boolean partialFailed = false;
                                result = ptp.GetPartialObject(objectHandle, DscOffset - DscMaxPartialSize, DscSendSize, imageName, goState.objectInfo, (DsclastData ? 1 : 0), 30000);
                                if (result == ResponseCode.OK) {
                                    // An end or close request leaves the switch before the write
                                    // and before the end notice.
                                    if ((goState.isEndRemoteMode()) || (goState.isExistCloseSession())) { break; }
                                    succeeded = false;
                                    try {
                                        goState.fileOutput.write(goState.objectInfo.data);
                                        succeeded = true;
                                    } catch (IOException e) { goState.goErrorState.set(GetObjectState.GetObjectErrorState.DeviceStoreFull); e.printStackTrace(); succeeded = false; }
                                    if (succeeded == true) {
                                        goState.setOffset(DscOffset);
                                        if (GetObjectFromDscListener != null) {
                                        long objectCompressedSize = Math.max(goState.getOffset(), goState.objectInfo.ObjectCompressedSize);
                                            GetObjectFromDscListener.onGetObjectFromDsc(goState.getOffset(), objectCompressedSize, true, null, goState);
                                        }
                                    } else {
                                        DscOffset -= DscMaxPartialSize;
                                    }
                                    if (goState.transferMode.getMode() == GetObjectState.TransferMode.PicupTransfer) {
                                        ptp.NotifyFileAcquisitionEnd(objectHandle);
                                    }
                                } else {
                                    goState.goErrorState.set(GetObjectState.GetObjectErrorState.GetObjectFailed);
                                    partialFailed = true;
                                    succeeded = false;
                                }

                                if (DscOffset >= goState.objectInfo.ObjectCompressedSize) {
                                    if (goState.fileOutput != null) {
                                        try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                    }
                                } else if (partialFailed && (goState.fileOutput != null)) {
                                    try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
                                }
                                sleepMilliSecond = 10;
                            }

                            // save the image or retry 'GetSpecificSizeObject'
                            boolean DsclastLooping = false;
                            if (goState.getSpecificSizeObjectState.isEnabled() || (DscOffset >= goState.objectInfo.ObjectCompressedSize)) {
                                DsclastLooping = true;
                            }
                            if (succeeded && DsclastLooping && (result != ResponseCode.Device_Busy) && (result != ResponseCode.No_Jpeg_Present)) {

                                DscFolderManager.SaveFolderManager.DscCopyResult dscCopyResult = null;
                                // The DSC path always stores the file under its object handle,
                                // whatever the folder mode.
                                dscCopyResult = dscFolderManager.SaveFolder.DscCopyCacheTransfer(goState.objectInfo.Filename, objectHandle, goState.getSpecificSizeObjectState.isEnabled());
                                if (TransferedStateListener != null) { 
                                    TransferedStateListener.onTransferedState(dscCopyResult.transferedState); 
                                }
                                if (cmdType.get() == CommandType.GetObjectFromDsc) { cmdType.set(CommandType.Empty); }
                                if (GetObjectFromDscListener != null) {
                                    GetObjectFromDscListener.onGetObjectFromDsc(-1, -1, true, dscCopyResult, goState);
                                }
                                // Restores the image size template after a No_Jpeg_Present
                                // fallback, as in the GetObject path.
                                switch (SettingsManager.getInstance().getOriginallySpecificSize()) {
                                case 0:
                                    SettingsManager.getInstance().setImageSizeTemplate(0);
                                    SettingsManager.getInstance().setOriginallySpecificSize(-1);
                                    break;
                                case 1:
                                    SettingsManager.getInstance().setImageSizeTemplate(1);
                                    SettingsManager.getInstance().setOriginallySpecificSize(-1);
                                    break;
                                }
                            }
                            break;
                            default: goState.set(GetObjectState.CancelGetObject); break;
                        }

                        // CancelGetObject
                        if (succeeded == false) {
                            // The listener is kept after a failure here. The slot is emptied at
                            // this point only if it holds GetObject, so a GetObjectFromDsc slot is
                            // emptied by the cancel block below, which this failure always
                            // reaches.
                            java.io.File file = new java.io.File(imageName);
                            if (file.exists()) { file.delete(); }
                            goState.set(GetObjectState.CancelGetObject);
                            goState.setEndRemoteMode(true);
                            if ((cmdType.get() == CommandType.GetObject)) { cmdType.set(CommandType.Empty); }
                            if (GetObjectFromDscListener != null) {
                                GetObjectFromDscListener.onGetObjectFromDsc(-1, -1, false, null, goState);
                            }
                            SettingsManager.getInstance().setOriginallySpecificSize(-1);
                        }

                        // A failed download was reported just above; only a cancel is reported
                        // here as a stop.
                        if (goState.get() == GetObjectState.CancelGetObject) {
                            if (goState.fileOutput != null) { try { goState.fileOutput.close(); } catch (IOException e) { e.printStackTrace(); } }
                            if ((cmdType.get() == CommandType.GetObject) || (cmdType.get() == CommandType.GetObjectFromDsc)) { cmdType.set(CommandType.Empty); }
                            if ((goState.isEndRemoteMode() == false) && succeeded && (GetObjectFromDscListener != null)) {
                                GetObjectFromDscListener.onGetObjectFromDsc(-1, -1, true, null, goState);
                            }
                        }
                    }
                    
                    // GetObjectInfo
                    if (cmdType.get() == CommandType.GetObjectInfo) {
                        // A single read of the object's info into goState.objectInfo, reported
                        // once; the slot is emptied before the read.
                        cmdType.set(CommandType.Empty);

                        result = ptp.GetObjectInfo(objectHandle, goState.objectInfo);

                        if (result == ResponseCode.OK) { succeeded = true; }
                        else { succeeded = false; }

                        if (GetObjectInfoListener != null) {
                            GetObjectInfoListener.onGetObjectInfo(succeeded, objectHandle, goState.objectInfo);
                        }
                    }

                    // GetFolderInfo
                    if (cmdType.get() == CommandType.GetFolderInfo) {
                        // Builds the folder list. It finds the DCIM handle among the associations
                        // at the storage root, lists the associations inside it, and records each
                        // folder's name, handle and object count. It then resets the transfer
                        // lists and sorts the folders by name. The listener hears a start with
                        // zeros and a finish with the folder count.
                        gtState.result = 0;

                        PtpInterface.ObjectInfoDataset objectinfo = new PtpInterface.ObjectInfoDataset();
                        ArrayList<DscFolderManager.ThumbnailInfo> transferFolderDataList = new ArrayList<DscFolderManager.ThumbnailInfo>();

                        int[] handles = null;

                        // The listing runs only from the GetObjectHandles state that FolderInfo
                        // sets. In any other state the listener gets a count of 0.
                        if (gtState.get() == GetThumbnailState.GetObjectHandles) {
                            int storageID = folderManager.getCurrentStorageID();

                            // acquire the object handles in root
                            handles = ptp.GetObjectHandles(storageID, PtpInterface.ObjectFormatCode.Association, root);
                            if (handles != null) {
                                if (GetFolderInfoListener != null) {
                                    GetFolderInfoListener.onGetFolderInfo(0, 0, 0, "", gtState);                 
                                }

                                int dcimHandle = 0;
                                for (int index = 0;index < handles.length;index++) {
                                    if (dscFolderManager.isDCIMHandle(handles[index])) {
                                        dcimHandle = handles[index];
                                        break;
                                    }
                                }

                                // A dcimHandle of 0 means no DCIM handle was found, and the folder
                                // listing is skipped.
                                if (dcimHandle != 0) {
                                    handles = ptp.GetObjectHandles(storageID, PtpInterface.ObjectFormatCode.Association, dcimHandle);
                                    if (handles != null) {
                                        // The transfer folder and thumbnail lists are replaced,
                                        // and the thumbnail map cleared, only once the DCIM
                                        // listing has succeeded.
                                        folderManager.setTransferFolders(new ArrayList<FolderManager.TransferInfo>());
                                        folderManager.setTransferThumbnails(new ArrayList<FolderManager.TransferInfo>());
                                        folderManager.getThumbnailInfos().clear();
                                        for (int index = 0;index < handles.length;index++) {
                                            if (dscFolderManager.isFolderHandle(handles[index])) {
                                                ptp.GetObjectInfo(handles[index], objectinfo);
                                                DscFolderManager.ThumbnailInfo thumbnailinfo = new DscFolderManager.ThumbnailInfo();
                                                thumbnailinfo.folderName = objectinfo.Filename;
                                                // Each folder's object count comes from
                                                // GetNumObjects on that folder's handle.
                                                thumbnailinfo.fileNum = ptp.GetNumObjects(storageID, -1, handles[index]);
                                                thumbnailinfo.folderHandle = handles[index];

                                                // Transfer
                                                TransferManager.getInstance().putTransferedObjectInfo(handles[index], objectinfo);

                                                FolderManager.TransferInfo transfer = new FolderManager.TransferInfo();
                                                transfer.ObjectHandle = handles[index];
                                                transfer.FileName = objectinfo.Filename;
                                                transfer.ParentHandle = objectinfo.ParentObject;
                                                folderManager.getTransferFolders().add(transfer);

                                                // Folders whose name is null still go into the
                                                // transfer folders but are kept out of the sorted
                                                // list.
                                                if (thumbnailinfo.folderName != null) { transferFolderDataList.add(thumbnailinfo); }
                                            }
                                        }

                                        Collections.sort(transferFolderDataList, new FolderNameComparator());

                                        dscFolderManager.setFolderList(transferFolderDataList);
                                        // The current folder becomes the last entry after sorting,
                                        // the one with the greatest name. With no folders this is
                                        // -1.
                                        dscFolderManager.setCurrentTransferFolderNum(transferFolderDataList.size()-1);
                                     }
                                }
                            }
                        }

                        cmdType.set(CommandType.Empty);

                        if (GetFolderInfoListener != null) {
                            GetFolderInfoListener.onGetFolderInfo(transferFolderDataList.size(), -1, -1, "", gtState);
                        }

                        // The state returns to NotGetThumbnail, so a CancelGetThumbnail made after
                        // this does nothing until GetThumbnail starts again.
                        gtState.set(GetThumbnailState.NotGetThumbnail);
                        sleepMilliSecond = 10;
                    }

                    // GetThumbnail
                    if (cmdType.get() == CommandType.GetThumbnail) {
                        // Fetches a thumbnail for every supported file in the current folder into
                        // the cache. It then sorts them by file number, newest first, and stores
                        // the handles, cache paths and count for that folder in DscFolderManager
                        // and the transfer lists.
                        int[] handles = null;

                        int currentTransferFolderNum = dscFolderManager.getCurrentTransferFolderNum();
                        ArrayList<DscFolderManager.ThumbnailInfo> transferFileDataList = new ArrayList<DscFolderManager.ThumbnailInfo>();
                        int currentStorageID = folderManager.getCurrentStorageID();
                        int currentFolderHandle = dscFolderManager.getFolderHandle(currentTransferFolderNum);

                        // A cancel that arrived before the listing skips it. handles stays null,
                        // so the result is false.
                        if (gtState.get() != GetThumbnailState.CancelGetThumbnail) {

                            // acquire the object handles in folder
                            handles = ptp.GetObjectHandles(currentStorageID, 0, currentFolderHandle);
                            succeeded = true;
                        } else {
                            succeeded = false;
                        }
                        // An empty folder or a failed listing ends with false and leaves the
                        // folder's stored data untouched.
                        if (handles == null || handles.length == 0) {
                            succeeded = false;
                        } else {
                            ArrayList<Integer> handleList = new ArrayList<Integer>(handles.length);
                            ArrayList<String> imagePathList = new ArrayList<String>(handles.length);

                            for (int index = 0; index < handles.length; index++) {
                                handleList.add(handles[index]);
                            }
                            
                            // Unsupported files are removed in place, and the thumbnails are
                            // fetched for the entries of handleData.
                            ArrayList<Integer> handleData = exceptUnSupportedFile(handleList);

                            // The listener first gets index and count -1, then one report per
                            // thumbnail with its 1-based position and the current total.
                            if (GetThumbnailDataListener != null) { GetThumbnailDataListener.onGetThumbnail(true, -1, -1, false, gtState); }

                            int index = 0;
                            int handleIndex = 0;
                            int count = 0;
                            // index moves on only after a success. A failed entry is removed from
                            // both lists in place, so the next entry slides into the same index.
                            // count is the number fetched.
                            while (index < handleData.size()) {
                               if (gtState.get() == GetThumbnailState.CancelGetThumbnail) { succeeded = false; break; }
                               
                               // When no cache path can be created, the entry is dropped as a
                               // failed thumbnail is, and index stays put for the next entry.
                               if (dscFolderManager.createCachePath(handleData.get(index)) == true) {
                                   String file = dscFolderManager.getCachePath();
                                   result = ptp.GetThumbnail(handleData.get(index), file);
                                   
                                    // The path is added before the result is known and removed
                                    // again on failure, which keeps imagePathList aligned with
                                    // handleData.
                                    imagePathList.add(dscFolderManager.getCachePath());
                                   if (result == ResponseCode.OK) {
                                       if (GetThumbnailDataListener != null) { GetThumbnailDataListener.onGetThumbnail(true, index + 1, handleData.size(), false, gtState); }
                                       count = count + 1;
                                       index = index + 1;
                                       handleIndex = handleIndex + 1;
                                   } else if (result == -2) { // no thumbnail
                                       succeeded = false;
                                       break;
                                   } else {
                                       handleData.remove(index);
                                       imagePathList.remove(index);
                                       handleIndex = handleIndex + 1;
                                   }
                                } else {
                                   handleData.remove(index);
                                }
                            }

                            // With no thumbnails fetched, the folder's file count is set to 0 and
                            // the result is false.
                            if (count == 0) {
                                dscFolderManager.setfileNum(currentTransferFolderNum, count);
                                succeeded = false;
                            } else if (succeeded == true) {
                                int[] fileList = new int[handleData.size()];
                                String[] thumbnaiPathList = new String[imagePathList.size()];

                                for (int i = 0; i < handleData.size(); i++) {
                                    fileList[i] = handleData.get(i);
                                    thumbnaiPathList[i] = imagePathList.get(i);
                                }

                                DscFolderManager.ThumbnailInfo thumbnailinfo = new DscFolderManager.ThumbnailInfo();
                                thumbnailinfo.fileHandle = fileList;
                                thumbnailinfo.thumbnailPathString = thumbnaiPathList;
                                thumbnailinfo.fileNum = count;

                                transferFileDataList.add(thumbnailinfo);

                                // sort by the file number taken from the cache file name, newest first
                                int swap = 0;
                                String swapPathString = null;
                                // Exchange sort over the parallel handle and path arrays. Each
                                // cache file name (the part after the last slash, without .jpg) is
                                // read as hex and masked to its low 13 bits with 0x1FFF, and
                                // larger values move to the front. Example: 1A gives 26 and 2001F
                                // gives 0x1F = 31, so 2001F comes first.
                                for (int i = 0; i < transferFileDataList.get(0).fileHandle.length - 1; i++) {
                                    String fileHandleInt = null;
                                    int fileHandleHex = 0;
                                    String lastfileHandleInt = null;
                                    int lastfileHandleHex = 0;
                                    int j = 0;

                                    for (j = i + 1; j < transferFileDataList.get(0).fileHandle.length; j++) {
                                        fileHandleInt = transferFileDataList.get(0).thumbnailPathString[j].replaceAll(".jpg", "");
                                        lastfileHandleInt = transferFileDataList.get(0).thumbnailPathString[i].replaceAll(".jpg", "");

                                        Pattern fileHandlePat = Pattern.compile("(?!.*/).+");
                                        Matcher fileHandleMat = fileHandlePat.matcher(fileHandleInt);
                                        Matcher lastfileHandleMat = fileHandlePat.matcher(lastfileHandleInt);
                                        if (fileHandleMat.find()) {
                                            fileHandleInt = fileHandleMat.group();
                                        }
                                        if (lastfileHandleMat.find()) {
                                            lastfileHandleInt = lastfileHandleMat.group();
                                        }
                                        // A name that is not valid hex makes Integer.valueOf throw
                                        // NumberFormatException.
                                        fileHandleHex = Integer.valueOf(fileHandleInt, 16);
                                        lastfileHandleHex = Integer.valueOf(lastfileHandleInt, 16);
                                        fileHandleHex = fileHandleHex & 0x1FFF;
                                        lastfileHandleHex = lastfileHandleHex & 0x1FFF;

                                        if (fileHandleHex > lastfileHandleHex) {
                                            swap = transferFileDataList.get(0).fileHandle[i];
                                            swapPathString = transferFileDataList.get(0).thumbnailPathString[i];
                                            transferFileDataList.get(0).fileHandle[i] = transferFileDataList.get(0).fileHandle[j];
                                            transferFileDataList.get(0).fileHandle[j] = swap;
                                            transferFileDataList.get(0).thumbnailPathString[i] = transferFileDataList.get(0).thumbnailPathString[j];
                                            transferFileDataList.get(0).thumbnailPathString[j] = swapPathString;
                                        }

                                    }
                                }
                                // fileHandle and thumbnailPathString are the same arrays as
                                // fileList and thumbnaiPathList, so the sort above has already
                                // reordered them, and these entries follow the sorted order.
                                for (int i = 0; i < fileList.length; i++) {
                                    FolderManager.TransferInfo transfer = new FolderManager.TransferInfo();
                                    transfer.ObjectHandle = fileList[i];
                                    transfer.ParentHandle = currentFolderHandle;
                                    folderManager.getTransferThumbnails().add(transfer);
                                    // The thumbnail map is keyed by cache path, with the object
                                    // handle as the value.
                                    folderManager.getThumbnailInfos().put(thumbnaiPathList[i], fileList[i]);
                                }
                                dscFolderManager.setFileHandle(currentTransferFolderNum ,transferFileDataList.get(0).fileHandle);
                                dscFolderManager.setFileCachePath(currentTransferFolderNum, transferFileDataList.get(0).thumbnailPathString);
                                dscFolderManager.setfileNum(currentTransferFolderNum, count);
                            }
                        }


                        if (GetThumbnailDataListener != null) {
                            cmdType.set(CommandType.Empty);
                            // The closing report passes getFolderInfo true with index and count 0.
                            GetThumbnailDataListener.onGetThumbnail(succeeded, 0, 0, true, gtState);
                            gtState.set(GetThumbnailState.NotGetThumbnail);
                        }
                    }

                    // Error
                    if (result < -1) { controller.Close(); }
                } else {
                    // With the slot empty, the thread either polls events with timeout 0, or
                    // reopens the link when the open state is OpenTrying, the user is in the
                    // foreground, the screen is on, and the app state or the Wi-Fi service is
                    // active.
                    if (enableGetEvent) {
                        GetEvent(0, cmdType);
                        sleepMilliSecond = 500;
                    } else {
                        if ((getOpenState() != PTPOpenState.OpenCompletion)
                                && (getOpenState() == PTPOpenState.OpenTrying && getLoginUserState() == LoginUserState.Foreground
                                && getScreenState() == ScreenState.ScreenOn
                                && (ApplicationManager.getAppState() || NccWifiManager.getInstance().getEnabledService()))) {
                            controller.Open();
                            sleepMilliSecond = 1000;
                        } else {
                            sleepMilliSecond = 500;
                        }
                    }
                }
                
                // While live view streams images at the 10 ms pace, the delay from FPSManager, in
                // nanoseconds, replaces the fixed sleep.
                if (cmdType.get() == CommandType.StartLiveview && 
                    lvState.get() == LiveviewState.GetImage && 
                    sleepMilliSecond == 10) {

                    try {
                        TimeUnit.NANOSECONDS.sleep(fpsManager.nextFrameDelay());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        sleep(sleepMilliSecond);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                // Going to the background or turning the screen off closes an open link. The idle
                // branch opens it again once both conditions allow.
                if ((getOpenState() == PTPOpenState.OpenCompletion)
                        && (getLoginUserState() == LoginUserState.Background || getScreenState() == ScreenState.ScreenOff)) {
                    controller.Close();
                }
            }
        }
    }

    /**
     * Mutable holder for the command slot. The ints below are the command codes, and Empty (0)
     * means idle.
     */
    public class CommandType {
        private int type = 0;
        
        public void set(int commandType) {
            this.type = commandType;
        }
        
        public int get() {
            return this.type;
        }
        
        private static final int Empty = 0;
        private static final int Cancel = -1;
        private static final int GetDeviceInfo = 1001;
        private static final int Close = 1003;
        private static final int OpenSession = 1004;
        private static final int CloseSession = 1005;
        private static final int Open = 1002;
        private static final int StartRemoteMode = 1101;
        private static final int StartLiveview = 1102;
        private static final int Capture = 1104;
        private static final int BulbCapture = 1105;
        private static final int EndRemoteMode = 1106;
        private static final int ChangeExposureBiasComp = 2005;
        public static final int GetThumbnail = 1201;
        private static final int GetFolderInfo = 1200;
        private static final int GetObject = 1202; 
        private static final int GetObjectInfo = 1203;
        private static final int GetNccInfo = 2001;
        private static final int SetNccInfo = 2002;
        private static final int FactoryResetNcc = 2003;
        private static final int ResetNcc = 2004;
        private static final int GetObjectFromDsc = 1204;
    }
    
    /**
     * Camera (0) or Host (1), as last switched by this class, plus the end and close requests
     * aimed at a running StartRemoteMode.
     */
    public class RemoteModeState {
        private static final int Camera = 0;
        private static final int Host = 1;
        
        private int state = Camera;
        private boolean isEndRemoteMode = false;
        private boolean isExistCloseSession = false;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
        public void setEndRemoteMode(boolean isEndRemoteMode) {
        	synchronized(rmStateLock) {
        		this.isEndRemoteMode = isEndRemoteMode;
        	}
        }
        /**
         * While the capture screen is not showing, this always reads true. The remote-mode chain
         * then stops at its next check and goes on to EndRemoteMode.
         */
        public boolean isEndRemoteMode() {
            if (capState.isShowingCaptureActivity() == false) { return true;}
            return this.isEndRemoteMode;
        }
        public void setExistCloseSession(boolean isExistCloseSession) {
            this.isExistCloseSession = isExistCloseSession;
        }
        /**
         * Follows the same hidden-screen rule as isEndRemoteMode.
         */
        public boolean isExistCloseSession() {
            if (capState.isShowingCaptureActivity() == false) { return true;}
            return this.isExistCloseSession;
        }
    }

    /**
     * Per-run live-view state; Open and StartLiveview replace it with a new instance. state steps
     * through NotLiveview, Start, StartReady, GetImage and EndLiveview in Liveview, endLvState
     * tracks the teardown that follows, and sleeptime and result carry each step's outcome back to
     * the command loop.
     */
    public class LiveviewState {
        private static final int NotLiveview = 0x00;
        private static final int Start = 0x01;
        private static final int StartReady = 0x02;
        private static final int AfDriveReady = 0x03;
        private static final int GetImage = 0x04;
        private static final int EndLiveview = 0x05;
        
        private int state = NotLiveview;
        /**
         * Camera battery level, reread at the start of each 100-pass cycle. It is
         * LvBattery_ExternalDcIn (1000) once the camera reports external power, and it is then no
         * longer read from the camera.
         */
        private int batteryLevel = LvBattery_Unknown;
        /**
         * Pass counter cycling through 100 values in Liveview. The pass that sees 0 rereads the
         * battery, and GetImage polls events when the counter is a multiple of 7.
         */
        private int countLiveview = 0;
        private boolean isLvStarted = false;
        public static final int LvBattery_Unknown = -1;
        public static final int LvBattery_ExternalDcIn = 1000;
        /**
         * Pause the command loop uses after each live-view step. Each step resets it to 500, and a
         * delivered frame lowers it to 10.
         */
        private int sleeptime = 500;
        
        /**
         * Last step result, stored by Liveview and returned as its value.
         */
        public int result = 0;
        /**
         * Consecutive Not_LiveView frame results. The first is treated as a wait, and the second ends
         * live view.
         */
        private int notLiveviewCount = 0;
        
        /**
         * Reason code handed to the end listener; 0 means none has been set.
         */
        private int lvCondition = 0;
        
        /**
         * Pending AF area change. posX and posY hold the point, and the next GetImage step sends
         * it and clears the flag.
         */
        private boolean isChangeAfArea = false;
        private int posX = 0;
        private int posY = 0;
        
        public LiveviewCaptureState lvCaptureState = new LiveviewCaptureState();
        public LiveviewZoomControlOperationState lvZoomControlOperationState = new LiveviewZoomControlOperationState();
        public EndLiveviewState endLvState = new EndLiveviewState();
        public CameraInfo cameraInfo = new CameraInfo();
        
        /**
         * Capture request inside live view. Capture() sets AfDrive, GetImage moves it through
         * FocusMeasurement or straight to Capture, and it returns to NotCapture once done or
         * dropped.
         */
        public class LiveviewCaptureState {
            private static final int NotCapture = 0x00;
            private static final int AfDrive = 0x01;
            private static final int FocusMeasurement = 0x02;
            private static final int Capture = 0x03;
            
            private int state = NotCapture;
            
            public void set(int state) {
                this.state = state;
            }
            
            public int get() {
                return this.state;
            }
        }

        /**
         * Zoom request. Wide or Tele sends one ZoomStep on every GetImage pass until a caller sets
         * NotZoom (0) again.
         */
        public class LiveviewZoomControlOperationState {
            public static final int NotZoom = 0x00;
            public static final int Wide = 0x01;
            public static final int Tele = 0x02;
            public static final int ZoomStep = 0x01;
            
            private int state = NotZoom;
            
            public void set(int state) {
                this.state = state;
            }
            
            public int get() {
                return this.state;
            }
        }
        
        /**
         * Teardown after live view ends: EndLiveview, ChangeCameraMode, CloseSession, Finishing,
         * then Finished. The two request flags decide whether the cascade also switches the camera
         * back and closes the session. OpenSession waits while the state is anything but None or
         * Finished.
         */
        public class EndLiveviewState {
            private static final int None = 0x00;
            private static final int EndLiveview = 0x01;
            private static final int ChangeCameraMode = 0x02;
            private static final int CloseSession = 0x03;
            private static final int Finishing = 0x04;
            private static final int Finished = 0x05;
            
            private int state = None;
            private boolean isExistChangeCameraMode = false;
            private boolean isExistCloseSession = false;
            
            public void set(int state) {
                this.state = state;
            }
            
            public int get() {
                return this.state;
            }
            
            /**
             * Any state other than None counts as a request, Finished included, and so does a
             * hidden capture screen.
             */
            public boolean isRequestedEndLiveview() {
               if (capState.isShowingCaptureActivity() == false) { return true;}
            	return (get() != None);
            }
            public void setExistChangeCameraMode(boolean isExistChangeCameraMode) {
                this.isExistChangeCameraMode = isExistChangeCameraMode;
            }
            public boolean isExistChangeCameraMode() {
                if (capState.isShowingCaptureActivity() == false) { return true;}
                return this.isExistChangeCameraMode;
            }
            public void setExistCloseSession(boolean isExistCloseSession) {
                this.isExistCloseSession = isExistCloseSession;
            }
            public boolean isExistCloseSession() {
                if (capState.isShowingCaptureActivity() == false) { return true;}
                return this.isExistCloseSession;
            }
        }
        
        /**
         * Decides which exposure values each live-view frame request asks for. CameraInfoStep
         * alternates between ShutterSpeed and Fnumber, at most once per GetCameraInfoPeriod ms.
         * Frames in between ask for none and get the last cached values through setLiveviewData.
         */
        public class CameraInfo {
            private static final int CameraInfo_Reset = -1;
            private static final int CameraInfo_Start = 0;
            private static final int CameraInfo_ShutterSpeed = 1;
            private static final int CameraInfo_Fnumber = 2;
            private static final int CameraInfo_ExposureIndex = 3;
            /**
             * Captures completed during this live view, counted from CaptureComplete events; it is
             * subtracted from the camera's free-space figure.
             */
            private int CountCaptureComplete = 0;
            private int isGetShutterSpeed = 0;
            private int isGetFnumber = 0;
            private int isGetExposureIndex = 0;
            private int CameraInfoStep = CameraInfo_ShutterSpeed;
            private long prevCameraInfoTime = 0;
            private PtpInterface.LiveviewDataset liveviewData = new PtpInterface.LiveviewDataset();
            
            /**
             * Steps outside -1..3 are ignored. A valid step is stored and its flags are set.
             */
            private void setCameraInfoStep(int step) {
                if (step < CameraInfo_Reset || step > CameraInfo_ExposureIndex) {
                    return;
                } else {
                    CameraInfoStep = step;
                }
                setCameraInfoFlags(CameraInfoStep);
            }
            
            /**
             * Example: ShutterSpeed (1) goes to Fnumber (2), and 3 wraps back to 1; Start (0) goes
             * to 1. ExposureIndex is never reached this way.
             */
            private void nextCameraInfo() {
                CameraInfoStep += 1;
                if (CameraInfoStep > CameraInfo_Fnumber) {
                    CameraInfoStep = CameraInfo_ShutterSpeed;
                }
                setCameraInfoFlags(CameraInfoStep);
            }
            
            /**
             * Flags change only while InfoView is on; otherwise they keep their last values. The
             * exposure index flag is cleared for modules that don't use the exposure index.
             */
            private void setCameraInfoFlags(int step) {
               if (InfoView.getInfoView() == true) {
                    switch (step) {
                    case CameraInfo_Start:
                        isGetShutterSpeed = 1;
                        isGetFnumber = 1;
                        isGetExposureIndex = 1;
                        break;
                    case CameraInfo_ShutterSpeed:
                        isGetShutterSpeed = 1;
                        isGetFnumber = 0;
                        isGetExposureIndex = 0;
                        break;
                    case CameraInfo_Fnumber:
                        isGetShutterSpeed = 0;
                        isGetFnumber = 1;
                        isGetExposureIndex = 0;
                        break;
                    case CameraInfo_ExposureIndex:
                        isGetShutterSpeed = 0;
                        isGetFnumber = 0;
                        isGetExposureIndex = 1;
                        break;
                    default:
                        isGetShutterSpeed = 0;
                        isGetFnumber = 0;
                        isGetExposureIndex = 0;
                        break;
                    }
                    if (modules.getModule().isUseExposureIndex() == false) {
                        isGetExposureIndex = 0;
                    }
               }
            }

            /**
             * On a due pass the step advances and the flags end up set for the new step. On other
             * passes they are cleared, subject to InfoView. Example: after resetCameraInfo the
             * step is -1, so the first due pass moves to Start and asks for all three values, the
             * next asks for shutter speed, then F-number, and so on.
             */
            public boolean isPassedCameraInfoTime() {
                long currentTimeNanos = System.nanoTime();
                long deltaTimeMillis = (currentTimeNanos - prevCameraInfoTime) / 1000000;
                if (deltaTimeMillis > dbg.dbgLiveviewInfo.GetCameraInfoPeriod) {
                    prevCameraInfoTime = currentTimeNanos;
                    setCameraInfoFlags(CameraInfoStep);
                    nextCameraInfo();
                    return true;
                }
                setCameraInfoFlags(CameraInfo_Reset);
                
                return false;
            }
            
            public void resetCameraInfo() {
                prevCameraInfoTime = 0L;
                CountCaptureComplete = 0;
                setCameraInfoStep(CameraInfo_Reset);
            }
            
            /**
             * While images stream, a cause bit is added only when every bit already set lies
             * within it, that is, when no other cause is active, and the remaining time is then
             * updated. Example: an existing 0 or 2 accepts 2, but an existing 1 does not. Outside
             * GetImage the bit is always OR-ed in.
             */
            public void setLvEndCause(PtpInterface.LiveviewDataset data, int lvEndCause) {
                if (lvState.get() == LiveviewState.GetImage) {
                    if ((data.LvEndCause & ~lvEndCause) == 0) {
                        data.LvEndCause |= lvEndCause;
                        updateLvRemainTime(data);
                    }
                } else {
                    data.LvEndCause |= lvEndCause;
                }
            }
            
            /**
             * Battery causes (mask 3) run a 30-second countdown from the first time one is seen.
             * Example: 12,500 ms after LvStartCountTime, 30 - 12 leaves 18; the value never goes
             * below 0. Temperature causes (mask 48) take the camera's Countdown instead.
             */
            public void updateLvRemainTime(PtpInterface.LiveviewDataset data) {
                long LiveviewDuration = 30;

                long currentTimeMillis = System.currentTimeMillis();
                if ((data.LvEndCause & (LvEndCause_batteryDevice | LvEndCause_batteryCamera | LvEndCause_batteryMask)) > 0) {
                    if (data.LvStartCountTime == 0) {
                        data.LvStartCountTime = currentTimeMillis;
                        data.LvRemainTime = (int)LiveviewDuration;
                    } else {
                        data.LvRemainTime = (int)(LiveviewDuration - ((currentTimeMillis - data.LvStartCountTime) / 1000L));
                        if (data.LvRemainTime < 0) {  data.LvRemainTime = 0;}
                    }
                } else if ((data.LvEndCause & (LvEndCause_temperatureDevice | LvEndCause_temperatureCamera | LvEndCause_temperatureMask)) > 0) {
                    data.LvRemainTime = data.Countdown;
                }
            }
            
            /**
             * For each value, a flagged frame refreshes the cache from data, and an unflagged
             * frame gets the cached value copied into data, so listeners always see the last known
             * value.
             */
            public void setLiveviewData(PtpInterface.LiveviewDataset data) {
                if (isGetShutterSpeed == 1) {
                    liveviewData.ShutterSpeed = data.ShutterSpeed;
                } else {
                    data.ShutterSpeed = liveviewData.ShutterSpeed;
                }
                if (isGetFnumber == 1) {
                    liveviewData.Fnumber = data.Fnumber;
                } else {
                    data.Fnumber = liveviewData.Fnumber;
                }
                if (isGetExposureIndex == 1) {
                    liveviewData.ExposureIndex = data.ExposureIndex;
                } else {
                    data.ExposureIndex = liveviewData.ExposureIndex;
                }
            }
        }
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
        
        public boolean isLvStarted() {
            return this.isLvStarted;
        }
        
        public void setLvStarted(boolean isLvStarted) {
            this.isLvStarted = isLvStarted;
        }
        public void setLvCondition(int lvCondition) {
            this.lvCondition = lvCondition;
        }
        public int getLvCondition() {
            return lvCondition;
        }
        public void setChangeAfArea(boolean isChangeAfArea) {
            this.isChangeAfArea = isChangeAfArea;
        }
        public boolean isChangeAfArea() {
            return isChangeAfArea;
        }
        public void setPosX(int posX) {
            this.posX = posX;
        }
        public int getPosX() {
            return posX;
        }
        public void setPosY(int posY) {
            this.posY = posY;
        }
        public int getPosY() {
            return posY;
        }
    }

    /**
     * Folder and thumbnail listing state. GetThumbnail and CancelGetThumbnail update it under a
     * fair one-permit semaphore, while the command thread reads and writes state without it.
     */
    public class GetThumbnailState {
        public static final int NotGetThumbnail = -1;
        public static final int GetObjectHandles = 0; 
        public static final int GetThumbnail = 1;
        public static final int CancelGetThumbnail = 2;
        public static final int StoreNotAvailable = 3;
        private int state = NotGetThumbnail;
        private Semaphore gtStateSem = new Semaphore(1,true);
        public PtpInterface.ObjectInfoDataset objectInfo = new PtpInterface.ObjectInfoDataset();
        public int result;
        /**
         * Last list returned by GetTransferList.
         */
        private int[] objectHandles = null;
        private int gtCount = 0;
        private int gtFolCount = 0;
        private int index = 0;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
        
        public void lock() {
            try {
                gtStateSem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        public void unlock() {
            gtStateSem.release();
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public int getIndex() {
            return this.index;
        }
    }

    /**
     * State of one download; each GetObject call replaces it. It holds the step, the offset
     * written so far, the open cache stream, the error kind, the transfer mode and the end and
     * close requests.
     */
    public class GetObjectState {
        private static final int GetObjectInfo = 0;
        private static final int GetPartialObject = 1;
        private static final int CancelGetObject = 2;
        public GetSpecificSizeObjectState getSpecificSizeObjectState = new GetSpecificSizeObjectState();
        private int state = GetObjectInfo;
        public PtpInterface.ObjectInfoDataset objectInfo = new PtpInterface.ObjectInfoDataset(); 
        /**
         * Bytes written to the cache file so far; it advances only after a piece has been written.
         */
        private long offset = 0;
        /**
         * Cache stream kept open between passes. It is closed after the last piece, after a fetch
         * failure and in the cancel block.
         */
        public FileOutputStream fileOutput = null;
        public GetObjectErrorState goErrorState = new GetObjectErrorState();
        private boolean isEndRemoteMode = false;
        private boolean isExistCloseSession = false;
        private TransferMode transferMode = new TransferMode();
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
        
        public void setOffset(long offset) {
            this.offset = offset;
        }
        
        public long getOffset() {
            return offset;
        }
        public void setEndRemoteMode(boolean isEndRemoteMode) {
            this.isEndRemoteMode = isEndRemoteMode;
        }
        /**
         * These request flags only apply to remote-shooting downloads: not folder mode MODE_TRANSFER, not
         * pick-up transfer, and not DSC folder mode MODE_DSCTRANSFER. In those cases a hidden capture screen
         * counts as a request. All other downloads always get false.
         */
        public boolean isEndRemoteMode() {
        	if ((folderManager.getFolderMode() != FolderManager.MODE_TRANSFER)
        	        && (goState.transferMode.getMode() != GetObjectState.TransferMode.PicupTransfer)
        	        && (dscFolderManager.getFolderMode() != DscFolderManager.MODE_DSCTRANSFER)) {
                if (capState.isShowingCaptureActivity() == false) { return true;}
                return this.isEndRemoteMode;
        	}
        	return false;
        }
        public void setExistCloseSession(boolean isExistCloseSession) {
            this.isExistCloseSession = isExistCloseSession;
        }
        public boolean isExistCloseSession() {
        	if ((folderManager.getFolderMode() != FolderManager.MODE_TRANSFER)
        	        && (goState.transferMode.getMode() != GetObjectState.TransferMode.PicupTransfer)
        	        && (dscFolderManager.getFolderMode() != DscFolderManager.MODE_DSCTRANSFER)) {
                if (capState.isShowingCaptureActivity() == false) { return true;}
                return this.isExistCloseSession;
        	}
        	return false;
        }
        
        public class GetObjectErrorState {
            public static final int Success = 0x00;
            public static final int DeviceStoreFull = 0x01;
            public static final int GetObjectFailed = 0x02;
            
            private int state = Success;
            
            public void set(int state) {
                this.state = state;
            }
            
            public int get() {
                return this.state;
            }
        }
        
        /**
         * Only NormalTransfer (0) and PicupTransfer (1) are accepted; any other value leaves the
         * mode unchanged.
         */
        public class TransferMode {
            static final int NormalTransfer = 0;
            static final int PicupTransfer  = 1;
            
            private int currentMode = NormalTransfer;
            
            public void setMode(int mode) {
                switch (mode) {
                case NormalTransfer:
                case PicupTransfer:
                    currentMode = mode;
                    break;
                }
            }
            
            public int getMode() {
                return currentMode;
            }
        }

        /**
         * Action codes passed through SetTransferListLock.
         */
        public class TransferListLock {
            public static final int permit_addition_release = 0;
            public static final int forbid_addition = 1;
            public static final int forbid_release = 2;
            public static final int forbid_addition_release = 3;
        }
        
        /**
         * Tracks the whole-object (specific-size) download. isRetrying() is true after the first
         * Device_Busy, which stops the acquisition-start notice from being sent again.
         */
        public class GetSpecificSizeObjectState {
            final static int RetryMin = 0;
            final static int RetryMax = 3;
            private boolean isEnabled = true;
            private int retryCount = RetryMin;
            
            public void setEnabled(boolean isEnabled) {
                this.isEnabled = isEnabled;
            }
            public boolean isEnabled() {
                return this.isEnabled;
            }
            private void resetRetryCount() {
                retryCount = RetryMin;
            }
            private void incrementRetryCount() {
                retryCount ++;
            }
            /**
             * True while the count is at most RetryMax (3), so the fourth Device_Busy in a row is
             * not retried.
             */
            private boolean isEnableRetry() {
                if (retryCount <= RetryMax) {
                    return true;
                } else {
                    return false;
                }
            }
            private boolean isRetrying () {
                if (retryCount == RetryMin) { return false; }
                return true;
            }
        }
    }

    /**
     * Open or Close of the PTP session; SetTransferListLock requires Open.
     */
    public class SessionState {
        private static final int Open = 0;
        private static final int Close = 1;
        
        private int state = Close;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
    }

    /**
     * Step of a plain or bulb capture, plus the Result_* codes passed to capture listeners.
     * isShowingCaptureActivity is the flag that every request getter treating a hidden capture
     * screen as a request reads.
     */
    public class CaptureState {
        static final int AfDrive = 0;
        static final int CaptureReady = 1;
        static final int Capture = 2;
        static final int TerminateCaptureReady = 3;
        static final int TerminateCapture = 4;
        
        static final int Result_Success = 0;
        static final int Result_OutOfFocus = 1;
        static final int Result_StoreFull = 2;
        static final int Result_StoreNotAvailable = 3;
        static final int Result_StoreError = 4;
        static final int Result_OtherError = 5;
        static final int Result_DeviceBusy = 6;
        static final int Result_StoreReadOnly = 7;

        private int state = AfDrive;
        private boolean isShowingCaptureActivity;
        private boolean isExistChangeCameraMode = false;
        private boolean isExistCloseSession = false;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
        public void setShowingCaptureActivity(boolean isShowingCaptureActivity) {
        	this.isShowingCaptureActivity = isShowingCaptureActivity;
        }
        public boolean isShowingCaptureActivity() {
        	return this.isShowingCaptureActivity;
        }
        public void setExistChangeCameraMode(boolean isExistChangeCameraMode) {
            this.isExistChangeCameraMode = isExistChangeCameraMode;
        }
        public boolean isExistChangeCameraMode() {
            if (capState.isShowingCaptureActivity() == false) { return true;}
            return this.isExistChangeCameraMode;
        }
        public void setExistCloseSession(boolean isExistCloseSession) {
            this.isExistCloseSession = isExistCloseSession;
        }
        public boolean isExistCloseSession() {
            if (capState.isShowingCaptureActivity() == false) { return true;}
            return this.isExistCloseSession;
        }
    }

    /**
     * Link state. The idle loop tries Open only in OpenTrying, a good Open sets OpenCompletion,
     * and Close moves OpenCompletion back to OpenTrying. Leaving OpenForbiddance is up to callers
     * of setOpenState.
     */
    public class PTPOpenState {
        static final int OpenForbiddance = 0;
        static final int OpenTrying = 1;
        static final int OpenCompletion = 2;
        
        private int state = OpenForbiddance;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
    }

    public class LoginUserState {
        static final int Foreground = 0;
        static final int Background = 1;
        
        private int state = Foreground;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
    }

    public class ScreenState {
        static final int ScreenOn = 0;
        static final int ScreenOff = 1;
        
        private int state = ScreenOn;
        
        public void set(int state) {
            this.state = state;
        }
        
        public int get() {
            return this.state;
        }
    }
    /**
     * Whether Ncc settings were read since the link opened; Close resets it to UnknownSettings. It
     * also times the keep-alive probes.
     */
    public class NccSettingsState {
    	static final int UnknownSettings = 0;
    	static final int GotSettings = 1;
    	private int state = UnknownSettings;
    	private long preProbeRequestTime = 0L;
    	
    	public void set(int state) {
    		this.state = state;
    	}
    	
    	public int get() {
    		return this.state;
    	}
    	
    	/**
    	 * True once more than the keep-alive time minus 10 seconds has passed since the last true,
    	 * measured with nanoTime in whole seconds. Example: with 60 s, the difference must reach
    	 * 51 s, so the one-second probe loop sends about every 51 s.
    	 */
    	public boolean isPassageProbeRequestTime() {
            long currentTimeNanos = System.nanoTime();
            long deltaTimeSec = (currentTimeNanos - preProbeRequestTime) / 1000000000;
            if (deltaTimeSec > (SettingsManager.getInstance().NccSettingsInfo.getNccWifiKeepAliveTimeSec() - 10)) {
            	preProbeRequestTime = currentTimeNanos;
                return true;
            }
            return false;
    	}
    }
    
    /**
     * Process-wide switch read by CameraInfo; while it is off, the per-frame exposure flags stop
     * changing.
     */
    public static class InfoView {
        private static boolean infoView = true;
        
        public static void setInfoView(boolean isInforview) {
            infoView = isInforview;
        }
        public static boolean getInfoView() {
            return infoView;
        }

    }
    
    /**
     * Per-feature state shared with the worker threads. Open, OpenSession, StartLiveview and
     * GetObject replace some of these with new instances, so references taken earlier point at the
     * old objects.
     */
    private RemoteModeState rmState = new RemoteModeState();
    private LiveviewState lvState = new LiveviewState();
    private GetObjectState goState = new GetObjectState();
    private GetThumbnailState gtState = new GetThumbnailState();
    private LoginUserState loginUserState = new LoginUserState();
    private ScreenState screenState = new ScreenState();
    private SessionState sessionState = new SessionState();
    private PTPOpenState poState = new PTPOpenState();
    private CaptureState capState = new CaptureState();
    private NccSettingsState nccState = new NccSettingsState();
    /**
     * Live-view frame data, created by StartLiveview. Listeners receive clones, and frame requests
     * lock on it.
     */
    private PtpInterface.LiveviewDataset lvData = null;
    /**
     * Created by StartRemoteMode. The remote-mode chain, capture, live view and CaptureError all
     * fill this one object and pass it to listeners.
     */
    private PtpInterface.CaptureInfoDataset captureInfo = null;
    /**
     * Context set through setContext; used for GPS and to launch the startup activity.
     */
    private static Context context;
    private ModulesManager modules = ModulesManager.getInstance();
    private DebugModeManager dbg = DebugModeManager.getInstance();
    /**
     * Created when live view is prepared, with the configured frame rate; it supplies the frame
     * delay.
     */
    private FPSManager fpsManager = null;
    /**
     * Bound to the looper of the thread that constructed the controller; used to reach the session
     * activity's window.
     */
    private Handler handler = new Handler();

    public final int TransferedState_Complete = 0;
    public final int TransferedState_FolderFull = 1;
    public final int TransferedState_FileFull = 2;

    /**
     * Bits for LvEndCause. Battery causes use the low bits and are tested with mask 3; temperature
     * causes use 16 and 32 and are tested with mask 48.
     */
    public final int LvEndCause_batteryDevice = 1;
    public final int LvEndCause_batteryCamera = 2;
    public final int LvEndCause_batteryMask = 3;
    public final int LvEndCause_temperatureDevice = 16;
    public final int LvEndCause_temperatureCamera = 32;
    public final int LvEndCause_temperatureMask = 48;
    public final int LvEndCause_startCapture = 256;
    
    /**
     * Starts the three worker loops at once. They run for the life of the process and act only
     * when the open state allows.
     */
    private DscController() {
        threadCommand = new ThreadCommand();
        threadCommand.start();
        threadEvent = new ThreadEvent();
        threadEvent.start();
        threadProbeRequest = new ThreadProbeRequest();
        threadProbeRequest.start();
    }
    
    public static DscController getInstance() { 
        return controller;
    }
    
    /**
     * Each listener below is a single slot: its setter replaces the previous one, and callbacks
     * run directly on the thread that raised them, usually a worker thread.
     */
    public interface OnPTPOpenedListener {
        public void onPTPOpened(boolean result);
    }
    private OnPTPOpenedListener PTPOpenedListener = null;
    public void setOnPTPOpenedListener(OnPTPOpenedListener listener) {
        this.PTPOpenedListener = listener;
    }
    
    public interface OnPTPClosedListener {
        public void onPTPClosed();
    }
    private OnPTPClosedListener PTPClosedListener = null;
    public void setOnPTPClosedListener(OnPTPClosedListener listener) {
        this.PTPClosedListener = listener;
    }
    
    public interface OnSessionOpenedListener {
        public void onSessionOpened(boolean result);
    }
    private OnSessionOpenedListener SessionOpenedListener = null;
    public void setOnSessionOpenedListener(OnSessionOpenedListener listener) {
        this.SessionOpenedListener = listener;
    }
    
    public interface OnStartRemoteModeListener {
        public void onStartRemoteMode(boolean result, PtpInterface.CaptureInfoDataset captureInfo);
        public void onEndRemoteMode(boolean result, PtpInterface.CaptureInfoDataset captureInfo);
    }
    private OnStartRemoteModeListener StartRemoteModeListener = null;
    public void setOnStartRemoteModeListener(OnStartRemoteModeListener listener) {
        this.StartRemoteModeListener = listener;
    }
    
    public interface OnLivieviewImgListener {
        public void onLivieviewImg(byte[] image, int batteryLevel, PtpInterface.LiveviewDataset liveviewData);
    }
    private OnLivieviewImgListener LiveviewImgListener = null;
    public void setOnLiveviewImgListener(OnLivieviewImgListener listener) {
        this.LiveviewImgListener = listener;
    }
    
    public interface OnEndLiveviewListener {
        public void onEndLiveviewListener(boolean result, int lvCondition, PtpInterface.LiveviewDataset liveviewData, LiveviewState lvState);
    }
    private OnEndLiveviewListener EndLiveviewListener = null;
    public void setOnEndLiveviewListener(OnEndLiveviewListener listener) {
        this.EndLiveviewListener = listener;
    }
    
    public interface OnObjectAddedListener {
        public void onObjectAdded(ArrayList<Integer> objectHandle);
    }
    private  OnObjectAddedListener ObjectAddedListener = null;
    public void setOnObjectAddedListener(OnObjectAddedListener listener) {
        this.ObjectAddedListener = listener;
    }
    
    public interface OnGetFolderInfoListener {
        public void onGetFolderInfo(int folNum, int index, int pageNum, String folderName, GetThumbnailState state);
    }
    private OnGetFolderInfoListener GetFolderInfoListener = null;
    public void setOnGetFolderInfoListener(OnGetFolderInfoListener listener) {
        this.GetFolderInfoListener = listener;
    }
    
    public interface OnGetThumbnailDataListener {
        public void onGetThumbnail(boolean result, int index, int fileNum, boolean getFolderInfo, GetThumbnailState state);
    }

    private OnGetThumbnailDataListener GetThumbnailDataListener=null;
    public void setOnGetThumbnailDataListener(OnGetThumbnailDataListener listener) {
        this.GetThumbnailDataListener = listener;
    }
    
    public interface OnCaptureCompleteListener {
        public void onCaptureComplete(boolean result, int code, PtpInterface.CaptureInfoDataset captureInfo);
        public void onTerminateCaptureComplete(PtpInterface.CaptureInfoDataset captureInfo);
    }
    private OnCaptureCompleteListener CaptureCompleteListener = null;
    public void setOnCaptureCompleteListener(OnCaptureCompleteListener listener) {
        this.CaptureCompleteListener = listener;
    }

    public interface OnCaptureNotCompleteListener {
        public void onCaptureNotComplete(int code);
    }
    private OnCaptureNotCompleteListener CaptureNotCompleteListener = null;
    public void setOnCaptureNotCompleteListener(OnCaptureNotCompleteListener listener) {
        this.CaptureNotCompleteListener = listener;
    }

    public interface OnStoreRemovedListener {
        public void onStoreRemovedListener(int storeId);
    }
    private OnStoreRemovedListener StoreRemovedListener = null;
    public void setOnStoreRemovedListener(OnStoreRemovedListener listener) {
        this.StoreRemovedListener = listener;
    }
    
    public interface OnGetObjectListener {
        public void onGetObject(long offset, long size, boolean result, FolderManager.SaveFolderManager.CopyResult copyResult, GetObjectState goState);
    }
    private OnGetObjectListener GetObjectListener = null;     
    public void setOnGetObjectListener(OnGetObjectListener listener) {
        this.GetObjectListener = listener;
    }
    public interface OnGetObjectFromDscListener {
       public void onGetObjectFromDsc(long offset, long size, boolean result, DscFolderManager.SaveFolderManager.DscCopyResult dscCopyResult, GetObjectState goState);
    }
    private OnGetObjectFromDscListener GetObjectFromDscListener = null;     
    public void setOnGetObjectFromDscListener(OnGetObjectFromDscListener listener) {
        this.GetObjectFromDscListener = listener;
    }
    
    public interface OnGetObjectInfoListener {
        public void onGetObjectInfo(boolean result, int objectHandle, PtpInterface.ObjectInfoDataset objectInfo);
    }
    private OnGetObjectInfoListener GetObjectInfoListener = null;
    public void setOnGetObjectInfoListener(OnGetObjectInfoListener listener) {
        this.GetObjectInfoListener = listener;
    }

    public interface OnTransferedStateListener {
        public void onTransferedState(int transferedState);
    }
    private OnTransferedStateListener TransferedStateListener = null;
    public void setOnTransferedStateListener(OnTransferedStateListener listener) {
        this.TransferedStateListener = listener;
    }

    public void  EnableGetEvent(boolean enable) {
        enableGetEvent = enable;
    }
    
    public void  SetRecordingMedia(int type) {
        recordingMedia = type;
    }

    public void SetThumbnailSavePath(String path)  {
        dscFolderManager.setThumbnailSavePath(path);
    }

    public void setLoginUserState(int state) {
        loginUserState.set(state);
    }
    
    public int getLoginUserState() {
        return loginUserState.get();
    }
    
    public void setScreenState(int state) {
        screenState.set(state);
    }
    
    public int getScreenState() {
        return screenState.get();
    }
    
    public void setOpenState(int state) {
        poState.set(state);
    }
    
    public int getOpenState() {
        return poState.get();
    }
    public int getNccSettingsState() {
    	return nccState.get();
    }
    
    public boolean isCommandEmpty() {
        return (threadCommand.getCommandType() == CommandType.Empty) ? true : false;
    }

    
    /**
     * Reads and caches device info once per open link; later calls return the cache. When the link
     * is not open, the cache is returned as is, which is null after Close. Every failed read
     * reloads the debug properties and drops the partial dataset.
     */
    public PtpInterface.DeviceInfoDataset GetDeviceInfo() {
        if (deviceinfo == null && getOpenState() == DscController.PTPOpenState.OpenCompletion) {
            // retry if return PTP_ERROR_IP_TIMEOUT
            int result = 0;
            for (int i = 0; i < retryGetDeviceInfo; i++) {
                deviceinfo = new PtpInterface.DeviceInfoDataset();
                result = ptp.GetDeviceInfo(deviceinfo);
                if (result < 0) {
                    dbg.LoadProperties();
                    deviceinfo = null;
                    if (result == PtpInterface.PtpResult.PTP_ERROR_IP_TIMEOUT) {
                        continue;
                    }
                    break;
                } else {
                    dbg.LoadProperties();
                    // A good read selects the camera module by
                    // dbgLiveviewInfo.ReplacedCameraModel. Category C cameras that are not
                    // internal models get TCP window clamping, and the camera clock is set when
                    // auto_synctime is 0.
                    modules.setModelName(dbg.dbgLiveviewInfo.ReplacedCameraModel);
                    if (modules.getModule().isWMAInternalModel() == false 
                        && modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC) {
                        ptp.SetTcpWindowClampRecvBuf(true, true);
                    }
                    if (SettingsManager.getInstance().auto_synctime == 0) {
                        SetDateTime();
                    }
                    break;
                }
            }
        }
        return deviceinfo;
    }
    
    public boolean isGotDeviceInfo() {
        return ((deviceinfo != null) ? true : false);
    }
    
    /**
     * Returns an empty array, leaving rssult untouched, when no link is open. Otherwise it passes
     * through ptp's array and result code.
     */
    public int[] GetStorageIDs(PtpInterface.ResultInfoDataset rssult) {
        int[] storageIDs = new int[0];

        if (getOpenState() == DscController.PTPOpenState.OpenCompletion) {
            PtpInterface.StorageInfoDataset info = new PtpInterface.StorageInfoDataset();
            storageIDs = ptp.GetStorageIDs(info);
            rssult.result = info.result;
        }
        return storageIDs;
    }
    
    /**
     * result defaults to PTP_ERROR when not open. A failure on any single storage returns null, with
     * that storage's code in result.
     */
    public PtpInterface.StorageInfoDataset[] GetStorageInfo(PtpInterface.ResultInfoDataset result) {
        // Each storage's dataset is created before its read, and one failed read discards the
        // whole array.
        PtpInterface.StorageInfoDataset[] storageInfos = null;
        PtpInterface.StorageInfoDataset info = null;
        int[] storageIDs = null;
        int ret = PtpInterface.PtpResult.PTP_ERROR;
        result.result = ret;

        if (getOpenState() == DscController.PTPOpenState.OpenCompletion) {
            info = new PtpInterface.StorageInfoDataset();
            storageIDs = ptp.GetStorageIDs(info);
            result.result = info.result;
            if (storageIDs != null) {
                storageInfos = new PtpInterface.StorageInfoDataset[storageIDs.length];
                for (int i = 0; i < storageIDs.length; i++) {
                    storageInfos[i] = new PtpInterface.StorageInfoDataset();
                    ret = ptp.GetStorageInfo(storageIDs[i], storageInfos[i]);
                    if (ret != ResponseCode.OK) {
                        result.result = ret;
                        storageInfos = null;
                        break;
                    }
                }
            }
        }
        return storageInfos;
    }
    
    public void setContext(Context c) {
        DscController.context = c;
    }

    private boolean dscDetectDisconnected = false;
    public void setDscDetectDisconnected(boolean state) {
    	this.dscDetectDisconnected = state;
    }
    public boolean getDscDetectDisconnected() {
    	return this.dscDetectDisconnected;
    }
    
    /**
     * Opens the PTP-IP link. A link that is not already open first clears cached thumbnails and
     * transfer info. The IP comes from the debug override when set, otherwise from the Wi-Fi
     * manager; with no IP, -1 is returned and the listener hears false. Results of -1 and above
     * count as opened.
     */
    public int Open() {
        if (getOpenState() != PTPOpenState.OpenCompletion) {
            folderManager.ClearCacheThumbnailFolder();
            TransferManager.getInstance().clearTransferedInfo();
        }
        EnableGetEvent(false);
        String ipAddr = "";
        String userAgent = "";
        String hostGuid = "00112233445566778899aabbccddeeff";
        int result = -1;
        boolean enableWlan = false;
        NccWifiManager ncc = NccWifiManager.getInstance();

        if (dbg.dbgDebugLogInfo.NccIpAddr.equals("")) 
		{ 
			ipAddr = ncc.GetIpAddress(); 
		} else { 
			ipAddr = dbg.dbgDebugLogInfo.NccIpAddr; 
		}

        if(ipAddr.length() > 0){
	        SettingsManager manager = SettingsManager.getInstance();
	        userAgent = String.format("%s/%s (Android OS %s)", manager.appName , manager.versionName , manager.osVersion);

	        // Remote-mode and live-view state start fresh with each open attempt.
	        rmState = new RemoteModeState();
	        lvState = new LiveviewState();

	        result = ptp.OpenPTPIP(ipAddr, userAgent, hostGuid,enableWlan);
	        // If the startup screen has not yet appeared, call it now.
	        // Only when the network changed after the app was launched.
	        if (ncc.getEnabledService() && 
	        	(!StartupActivity.isStarted() ||
        		((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (context != null) && !((ApplicationManager)context.getApplicationContext()).activityExists())) &&
	        	SettingsManager.getInstance().license && (ncc.didNetworkChangedAfterAppLaunch()) && (context != null) && result >= -1) {
	        	Intent newIntent = new Intent(context, com.belvelia.wu.wmau.StartupActivity.class);
	        	newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(newIntent);
	        } 
	        // On a result of -1 or higher the state becomes OpenCompletion and the listener hears
	        // true.
	        if (PTPOpenedListener != null) { 
	            if (result >= -1) { 
	                setOpenState(PTPOpenState.OpenCompletion); 
	                PTPOpenedListener.onPTPOpened(true);
	            }
	            else { 
	                PTPOpenedListener.onPTPOpened(false); 
	            } 
	        }
        }else{
        	if (PTPOpenedListener != null) { 
        		PTPOpenedListener.onPTPOpened(false);
        	}

        }
        return result;
    }
 
    /**
     * Closes the link from any thread. It drops the cached device info, moves an open link back to
     * OpenTrying, and stops event polling. It also empties the command slot, abandoning any
     * running command, marks the disconnect and resets the Ncc settings state.
     */
    public int Close() {
        int ret;

        deviceinfo = null;

        if (getOpenState() == PTPOpenState.OpenCompletion) {
            setOpenState(PTPOpenState.OpenTrying);
        }
        
        EnableGetEvent(false);
        threadCommand.executeCommand(CommandType.Empty);
        ret = ptp.ClosePTPIP();
    	setDscDetectDisconnected(true);

        if (PTPClosedListener != null) { PTPClosedListener.onPTPClosed(); }
        nccState.set(NccSettingsState.UnknownSettings);
        return ret;
    }
    
    Activity sessionOpenActivity = null;

    /**
     * Waits, polling every 100 ms, up to 3000 ms for a live-view teardown to reach None or
     * Finished, blocking the calling thread. It returns -1 on timeout and 0 once the open is
     * queued; an interrupt stops the wait and queues the open anyway.
     */
    public int OpenSession(Activity activity) {
        if (activity != null) {
            sessionOpenActivity = activity;
        }

        long currentTimeMillis = System.currentTimeMillis(); 
        while((lvState.endLvState.get() != LiveviewState.EndLiveviewState.None) && (lvState.endLvState.get() != LiveviewState.EndLiveviewState.Finished)) {
            try {
                Log.d(TAG,"Waiting for live view end");
                Thread.sleep(100);
            } catch (InterruptedException e) {
            	break;
            }
            if ((System.currentTimeMillis() - currentTimeMillis) >= 3000) {
                Log.d(TAG,"TIMEOUT. Do not start OpenSession");
                return -1;
            }
        }

        // A new RemoteModeState drops any pending end or close request before the open is queued.
        rmState = new RemoteModeState();
        threadCommand.executeCommand(CommandType.OpenSession);
        return 0;
    }
    
    /**
     * When a long-running command is active, its own end/close flags are set and it closes the
     * session itself when it finishes. Only when nothing such is running is CloseSession queued
     * directly. GetObject is covered only outside folder modes MODE_SHARE and MODE_TRANSFER.
     */
    public int CloseSession() {
        if (threadCommand.getCommandType() == CommandType.StartLiveview && lvState.get() != LiveviewState.NotLiveview) {
            lvState.endLvState.set(LiveviewState.EndLiveviewState.EndLiveview);
            lvState.endLvState.setExistChangeCameraMode(true);
            lvState.endLvState.setExistCloseSession(true);
        } else if (threadCommand.getCommandType() == CommandType.StartRemoteMode) {
            rmState.setEndRemoteMode(true);
            rmState.setExistCloseSession(true);
        } else if ((threadCommand.getCommandType() == CommandType.GetObject)
        		&& (folderManager.getFolderMode() != FolderManager.MODE_TRANSFER) && (folderManager.getFolderMode() != FolderManager.MODE_SHARE)) {
            goState.setEndRemoteMode(true);
            goState.setExistCloseSession(true);
        } else if (threadCommand.getCommandType() == CommandType.BulbCapture) {
            // A bulb exposure is terminated first. TerminateCapture then hands over to
            // EndRemoteMode and, through rmState, to CloseSession.
            capState.setExistChangeCameraMode(true);
            capState.setExistCloseSession(true);
            capState.set(CaptureState.TerminateCapture);
        } else {
            EnableGetEvent(false);
            threadCommand.executeCommand(CommandType.CloseSession);
        }
        return 0;
    }

    public void setShowingCaptureActivity(boolean isShowing) {
        capState.setShowingCaptureActivity(isShowing);
    }
    
    public void StartRemoteMode () {
        // Ignored while a session open or a GetObject download is in the slot. A new captureInfo
        // is made for each start, and the end request is cleared before the command is queued.
        if (threadCommand.getCommandType() == CommandType.OpenSession) { return; }
        if (threadCommand.getCommandType() == CommandType.GetObject) { return; }
        captureInfo = new PtpInterface.CaptureInfoDataset();

        rmState.setEndRemoteMode(false);
        threadCommand.executeCommand(CommandType.StartRemoteMode);
    }

    /**
     * Routes the end to whatever is running: the start chain's end flag, bulb termination, or a
     * live-view teardown that includes the mode switch. Otherwise it queues EndRemoteMode
     * directly. No session close is requested here.
     */
    public void EndRemoteMode () {
        if (threadCommand.getCommandType() == CommandType.StartRemoteMode) {
            rmState.setEndRemoteMode(true);
        } else if (threadCommand.getCommandType() == CommandType.BulbCapture) {
            capState.setExistChangeCameraMode(true);
            capState.set(CaptureState.TerminateCapture);
        } else if (threadCommand.getCommandType() == CommandType.StartLiveview) {
            lvState.endLvState.set(LiveviewState.EndLiveviewState.EndLiveview);
            lvState.endLvState.setExistChangeCameraMode(true);
        } else {
            threadCommand.executeCommand(CommandType.EndRemoteMode);
        }
    }

    public void AfDrive() {
        // Only marks the AF area as changed during live view; the stored posX and posY are sent on
        // the next GetImage step.
        if (threadCommand.cmdType.get() == CommandType.StartLiveview) {
            lvState.setChangeAfArea(true);
        }
    }

    public void StartLiveview () {
        // Refused during a GetObject download. For live-view modules the end state is reset to
        // None first. A non-live-view module whose teardown is still under way gets an immediate
        // end report instead of a start.
        if (threadCommand.getCommandType() == CommandType.GetObject) { return; }
        if (ModulesManager.getInstance().getModule().isNonLiveviewMode() == false) {
            lvState.endLvState.set(LiveviewState.EndLiveviewState.None);
        }

        if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.None) || (lvState.endLvState.get() == LiveviewState.EndLiveviewState.Finished)) {
            lvData = new PtpInterface.LiveviewDataset();
            boolean isLvStarted = lvState.isLvStarted();
            // isLvStarted is carried into the new LiveviewState, because each teardown sends
            // EndLiveview only when that flag is set.
            lvState = new LiveviewState();
            lvState.setLvStarted(isLvStarted);
            // The Wi-Fi lock taken here is released on each teardown path.
            NccWifiManager.getInstance().wifiLock(true);

            threadCommand.executeCommand(CommandType.StartLiveview);
        } else if (EndLiveviewListener != null) {
            EndLiveviewListener.onEndLiveviewListener(true, 0, lvData, lvState);
        }
    }

    public void EndLiveview () {
        // Only a running live view with no teardown under way is asked to end. The mode switch and
        // the session close are not requested.
        if ((threadCommand.cmdType.get() == CommandType.StartLiveview) && (lvState.endLvState.get() == LiveviewState.EndLiveviewState.None)) {
            lvState.endLvState.set(LiveviewState.EndLiveviewState.EndLiveview);
        }
    }

    public void ChangeAfArea (int x, int y) {
        if (threadCommand.cmdType.get() == CommandType.StartLiveview) {
            lvState.setPosX(x);
            lvState.setPosY(y);
            lvState.setChangeAfArea(true);
        }
    }

    public boolean ChangeExposureBiasComp(int nextPos){
         Logger.v("JNI", "pass value = "+ nextPos);
         // Replaces whatever is in the slot, live view included; the command puts live view back
         // after a successful write, and this method always returns true.
         threadCommand.executeCommand(CommandType.ChangeExposureBiasComp);

         return true;
    }

    public void ZoomControlOperation(int operation) {
        if (threadCommand.cmdType.get() == CommandType.StartLiveview) {
            // Only 0 (NotZoom), 1 (Wide) and 2 (Tele) are accepted, and only during live view.
            if ((operation == 1) || (operation == 2) || (operation == 0)) {
                lvState.lvZoomControlOperationState.set(operation);
            }
        }
    }

    public void Capture(int media) {
        SetRecordingMedia(media);
        // During live view, the GetImage step carries out the capture. Otherwise a plain capture
        // command starts at AfDrive.
        if (threadCommand.cmdType.get() == CommandType.StartLiveview) {
            lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.AfDrive);
        } else {
            capState.set(CaptureState.AfDrive);
            threadCommand.executeCommand(CommandType.Capture);
        }
    }

    public void BulbCapture(int media) {
        SetRecordingMedia(media);
        // Bulb capture starts directly at the Capture step, with no focusing or ready check.
        capState.set(CaptureState.Capture);
        threadCommand.executeCommand(CommandType.BulbCapture);
    }
    public boolean BulbTerminateCapture() {
        // Accepted only once the exposure has been confirmed, in TerminateCaptureReady; before
        // that it returns false.
        if (capState.get() == CaptureState.TerminateCaptureReady) {
            capState.set(CaptureState.TerminateCapture);
            return true;
        }
        return false;
    }
    

    public void FolderInfo () {
        gtState.set(GetThumbnailState.GetObjectHandles);
        threadCommand.executeCommand(CommandType.GetFolderInfo);                
    }

    public void GetThumbnail() {
        // Under the semaphore, a pending cancel is kept, so the queued command ends at once.
        // Otherwise the counters are reset and the state is set to GetObjectHandles.
        gtState.lock();
        if (gtState.get() != GetThumbnailState.CancelGetThumbnail) {
            gtState.gtCount = 0;
            gtState.gtFolCount = 0;
            gtState.set(GetThumbnailState.GetObjectHandles);
            gtState.set(GetThumbnailState.GetObjectHandles);
        }
        threadCommand.executeCommand(CommandType.GetThumbnail);
        gtState.unlock();
    }

    public void CancelGetThumbnail() {
        gtState.lock();
        // A cancel is recorded only while a listing or fetch is active. The thumbnail loop checks
        // it before each file.
        if (gtState.get() != GetThumbnailState.NotGetThumbnail) {
            gtState.set(GetThumbnailState.CancelGetThumbnail);
        }
        gtState.unlock();
    }

    /**
     * Every request starts a fresh GetObjectState. Folder mode MODE_DSCTRANSFER routes to the DSC download path.
     */
    public void GetObject(int handle, int transferMode, int imageSizeTemplate) {
        objectHandle = handle;
        goState = new GetObjectState();
        goState.set(GetObjectState.GetObjectInfo);
        goState.setOffset(0);
        goState.transferMode.setMode(transferMode);
        SettingsManager.getInstance().setImageSizeTemplate(imageSizeTemplate);
        if (dscFolderManager.getFolderMode() == DscFolderManager.MODE_DSCTRANSFER) {
        	threadCommand.executeCommand(CommandType.GetObjectFromDsc);
        } else {
        	threadCommand.executeCommand(CommandType.GetObject);
        }
    }
    public void CancelGetObject() {
    	// Only sets the step. The command thread acts on it when it next passes through the
    	// download block.
    	goState.set(GetObjectState.CancelGetObject);
    }
    
    public void GetObjectInfo(int handle) {
        objectHandle = handle;
        threadCommand.executeCommand(CommandType.GetObjectInfo);
    }
    
    public void NccGetDeviceInfo() {
        ptp.NccGetDeviceInfo();
    }
    public void NccGetLog() {
        String path = folderManager.GetNccDebuglogPath();
        ptp.NccGetLog(path);
    }
    /**
     * Reads the Ncc settings once per link; while the state is GotSettings it returns true without
     * reading. Only a reset read sets GotSettings and copies the originals, while a plain read is
     * saved but leaves the state unknown. Results of -1 or higher are accepted.
     */
    public boolean GetNccSettings(SettingsManager settings, boolean reset) {
    	boolean result = false;

    	if (nccState.get() == NccSettingsState.UnknownSettings) {
    		int resetValue = 0;
    		if (reset) { resetValue = 1; }
    		if (ptp.GetNccSettings(settings.NccSettingsInfo, resetValue) >= -1) {
    			if (reset) {
    	            if (settings.NccSettingsInfo.isPassphraseHex()) {
    	            	settings.NccSettingsInfo.NccInputPassword = 1;
    	            } else {
    	            	settings.NccSettingsInfo.NccInputPassword = 0;
    	            }
    	            settings.NccSettingsInfoOriginal = settings.new NccSettingsInfoDataset();
    	            settings.NccSettingsInfoOriginal.copy(settings.NccSettingsInfo);
    	            nccState.set(NccSettingsState.GotSettings);
    			}
    			settings.save();
    			NccWifiManager manager = NccWifiManager.getInstance();
    			NccWifiManager.WifiPreferences wifiPreferences = manager.new WifiPreferences();
    			wifiPreferences.preferencesUpdate();
    			result = true;
    		}
    	} else {
    		result = true;
    	}
    	
    	return result;
    }
    public boolean SetNccSSID(String ssid16) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	boolean escapeSpecialChar = true;
    	// Escaping stays on except for a 32-character SSID when the model is not internal or
    	// isAddNullToEndSSIDCamera is true.
    	if ((ssid16.length() == 32) && (! modules.getModule().isWMAInternalModel())) { escapeSpecialChar = false; }
    	if ((ssid16.length() == 32) && (modules.getModule().isAddNullToEndSSIDCamera())) { escapeSpecialChar = false; }
    	return (ptp.SetNccSSID(ssid16, escapeSpecialChar) == ResponseCode.OK);
    }
    public boolean SetNccWpsPin(String pin) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWpsPin(pin) == ResponseCode.OK);
    }
    /**
     * Counts only the digits, ignoring other characters, and returns 4 or 8, or -1 for any other
     * count. Example: "1234-5670" gives 8.
     */
    public int checkNccWpsPinDigit(String wpsPin) {
    	int digit = getDigitString(wpsPin).length();
    	if ((digit != 4) && (digit != 8)) { return -1; }
    	return digit;
    }
    /**
     * Weights the eight low decimal digits 3,1,3,1,3,1,3,1 from the most significant and accepts
     * when the sum is a multiple of 10. Example: 12345670 gives 3+2+9+4+15+6+21+0 = 60, so true.
     * Non-digit characters make Long.parseLong throw NumberFormatException.
     */
    public boolean checkNccWpsPinChecksum(String wpsPin) {
		// check dec checksum
		long decWpsCode = Long.parseLong(wpsPin);
		long checksum = 0L;
		checksum += decWpsCode / 10000000L % 10 * 3;
		checksum += decWpsCode /  1000000L % 10 * 1;
		checksum += decWpsCode /   100000L % 10 * 3;
		checksum += decWpsCode /    10000L % 10 * 1;
		checksum += decWpsCode /     1000L % 10 * 3;
		checksum += decWpsCode /      100L % 10 * 1;
		checksum += decWpsCode /       10L % 10 * 3;
		checksum += decWpsCode /        1L % 10 * 1;
		if ((checksum % 10) != 0) {
			return false;
		}
		return true;
    }
    /**
     * Keeps the ASCII digits in their order; example: "a1b2" gives "12".
     */
    public String getDigitString(String str) {
		char[] src = str.toCharArray();
		char[] typeString = new char[str.length()];
		int digit = 0;
		for (int i = 0; i < str.length(); i++) {
			if ((src[i] >= '0') && (src[i] <= '9')) {
				typeString[digit++] = src[i];
			}
		}
		return String.copyValueOf(typeString, 0, digit);
    }
    public boolean SetNccWifiAuth(int auth) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWifiAuth(auth) == ResponseCode.OK);
    }
    public boolean SetNccWpsMode(int wpsMode) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWpsMode(wpsMode) == ResponseCode.OK);
    }
    public boolean SetNccIpAddr(int ipAddr32) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccIpAddr(ipAddr32) == ResponseCode.OK);
    }
    public boolean SetNccIpMask(int ipMask32) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccIpMask(ipMask32) == ResponseCode.OK);
    }
    public boolean SetNccDhcpClientIpAddr(int ipAddr32) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccDhcpClientIpAddr(ipAddr32) == ResponseCode.OK);
    }
    public boolean SetNccWpaPassphrase(String passphrase) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
		return (ptp.SetNccWpaPassphrase(passphrase) == ResponseCode.OK);
    }
    public boolean SetNccWpsTimeout(int wpsTimeout) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWpsTimeout(wpsTimeout) == ResponseCode.OK);
    }
    public boolean SetNccWifiChannel(int channel) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWifiChannel(channel) == ResponseCode.OK);
    }
    public boolean SetNccIdleTimeout(int timeout) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccIdleTimeout(timeout) == ResponseCode.OK);
    }
    public boolean SetNccWifiKeepAliveTime(int keepAliveTime) {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.SetNccWifiKeepAliveTime(keepAliveTime) == ResponseCode.OK);
    }
    public int  GetBatteryLevel() {
    	// Returns 0 when no link is open.
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return 0; }
    	return ptp.GetBatteryLevel();
    }
    public int  NccGetDeviceTemperture() {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return 0; }
    	return ptp.NccGetDeviceTemperture();
    }
    public boolean FactoryResetNcc() {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.NccFactoryReset() == ResponseCode.OK);
    }
    public boolean ResetNcc() {
    	if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
    	return (ptp.NccResetDevice() == ResponseCode.OK);
    }
    public boolean SetDateTime() {
        Calendar now = Calendar.getInstance();
        String strDateTime = "";

        if (getOpenState() != PTPOpenState.OpenCompletion) { return false; }
        // Sends local time as yyyyMMdd'T'HHmmss. Calendar months start at 0, so one is added.
        strDateTime = String.format("%04d%02d%02dT%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 
                                                                 now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

        return (ptp.SetDateTime(strDateTime) == ResponseCode.OK);
    }
    /**
     * Needs an open link, cached device info and an open session, otherwise it returns false
     * without a call.
     */
    public boolean SetTransferListLock(int transferListLockAction) {
    	if (getOpenState() != DscController.PTPOpenState.OpenCompletion) { return false; }
    	if (! isGotDeviceInfo())  { return false; }
    	if (sessionState.get() != SessionState.Open) { return false; }
    	return (ptp.SetTransferListLock(transferListLockAction) == ResponseCode.OK);
    }
    
    /**
     * Stores the list in gtState and returns it; result receives the status.
     */
    public int[] GetTransferList(PtpInterface.ResultInfoDataset result) {
        gtState.objectHandles = ptp.GetTransferList(result);
        return gtState.objectHandles;
    }
    
    public boolean NotifyFileAcquisitionStart(int handle) {
    	boolean result = false;
    	if (ptp.NotifyFileAcquisitionStart(handle) == ResponseCode.OK) { result = true; }
        return result;
    }
    
    public boolean NotifyFileAcquisitionEnd(int handle) {
    	boolean result = false;
    	if (ptp.NotifyFileAcquisitionEnd(handle) == ResponseCode.OK) { result = true; }
        return result;
    }
    
    /**
     * True when the module maps the prohibition condition to anything other than LiveviewCondition_PanoramaMode.
     */
    public boolean checkPanoramaMode() {
    	boolean result = false;

        if ((ptp.GetLiveviewProhibitionCondition(captureInfo) == ResponseCode.OK)
                && (modules.getModule().checkLiveviewProhibitionCondition(captureInfo.LiveviewProhibitionCondition) != ModBase.LiveviewCondition_PanoramaMode)) { result = true; }

        return result;
    }
    
    /**
     * Runs one live-view step per call from the command loop. It first handles end requests and
     * battery limits, then advances lvState. NotLiveview checks shutter speed and prepares; Start
     * checks prohibition and starts; StartReady waits for ready and starts AF. GetImage handles
     * events, AF area, capture, frame, zoom and remaining time. Once the state is EndLiveview, the
     * endLvState teardown cascade runs. The return value feeds the loop's result < -1 check.
     */
    private int Liveview(CommandType commandType) {
        boolean succeeded;
        int result;
        
        // sleeptime and result are reset on every call, so only a step that delivered a frame
        // lowers the pace to 10 ms.
        lvState.sleeptime = 500;
        lvState.result = 0;
        if (commandType.get() == CommandType.StartLiveview) {
            // An end request skips the battery checks and the steps and goes straight to teardown.
            if (lvState.endLvState.isRequestedEndLiveview()){
                lvState.set(LiveviewState.EndLiveview);
                result = 0;
                succeeded = true;
            } else {
            	// Check device battery lvend condition
            	int batteryThreshold = SettingsManager.getInstance().battery_android;
            	BatteryManager.BatteryInfo info = BatteryManager.getInstance().info;
            	succeeded = true;
            	// Example: a battery_android threshold of 2 trips when the device level is below
            	// 20. Before images flow this blocks the start; in GetImage it only records the
            	// cause and starts the remaining-time countdown.
            	if (info.isValid && (info.level < (batteryThreshold * 10))) { // less than
                    lvState.cameraInfo.setLvEndCause(lvData, LvEndCause_batteryDevice);
                    if (lvState.get() < LiveviewState.GetImage) {
                    	succeeded = false;
                    }
            	}
                
            	result = 0;
                // Only the first call of each 100-call cycle rereads the camera battery, asking
                // about external power only while the level is still unknown.
                if (lvState.countLiveview++ == 0) {
                    if (lvState.batteryLevel == LiveviewState.LvBattery_Unknown) {
                        result = ptp.GetExternalDcIn(captureInfo);
                        if (result == ResponseCode.OK && captureInfo.ExternalDcIn == 1) {
                            lvState.batteryLevel = LiveviewState.LvBattery_ExternalDcIn;
                        }
                    }
                    if (lvState.batteryLevel != LiveviewState.LvBattery_ExternalDcIn) {
                        lvState.batteryLevel = ptp.GetBatteryLevel();
                    }
                } else if (lvState.countLiveview >= 100) {
                    lvState.countLiveview = 0;
                }

            	// Check camera battery lvend condition
            	batteryThreshold = SettingsManager.getInstance().battery_dsc;
                // The camera level is checked against battery_dsc times 10 in the same way,
                // skipped while the level is unknown.
                if ((lvState.batteryLevel != LiveviewState.LvBattery_Unknown) && (lvState.batteryLevel < (batteryThreshold * 10))) {
                    lvState.cameraInfo.setLvEndCause(lvData, LvEndCause_batteryCamera);
                    if (lvState.get() < LiveviewState.GetImage) {
                    	succeeded = false;
                    }
                }
            }
            // A start blocked by battery ends with LiveviewCondition_EmptyBattery. Once streaming,
            // succeeded stays true and the step continues as normal.
            if (!succeeded) {
            	if (lvState.get() < LiveviewState.GetImage) {
            		lvState.set(LiveviewState.EndLiveview);
            		// LiveviewCondition_EmptyBattery is the condition reported when a low battery stops live view from
            		// starting.
            		lvState.setLvCondition(ModBase.LiveviewCondition_EmptyBattery);
            		result = 0;
            	}
            } else {
                String callerName = modules.getModelNameMD5();
                switch (lvState.get()) {
                case LiveviewState.NotLiveview:
                    if (lvState.endLvState.isRequestedEndLiveview() == true) {
                        lvState.set(LiveviewState.EndLiveview);
                        succeeded = true;
                        break;
                    }
                    // Shutter speed is read first; a nonzero condition from the module ends live
                    // view with that condition.
                    result = ptp.GetShutterSpeed(captureInfo);
                    if (result == ResponseCode.OK) {
                        int LvCondition = modules.getModule().checkShutterSpeed(captureInfo);
                        if (LvCondition != 0) {
                            lvState.set(LiveviewState.EndLiveview);
                            lvState.setLvCondition(LvCondition);
                            succeeded = false;
                            break;
                        }
                        // A successful prepare creates the frame pacer and resets the AF-area flag
                        // and the exposure info rotation.
                        result = ptp.PrepareLiveview(callerName);
                        if (result == ResponseCode.OK) {
                            dbg.LoadProperties();
                            fpsManager = new FPSManager(SettingsManager.getInstance().framerate);
                            lvState.set(LiveviewState.Start);
                            lvState.setChangeAfArea(false);
                            lvState.cameraInfo.resetCameraInfo();
                            break;
                        }
                        // -1001 ends with LiveviewCondition_CardError and clears result, so the teardown below
                        // takes its normal path rather than the error path.
                        if (result == -1001) {
                            lvState.setLvCondition(ModBase.LiveviewCondition_CardError);
                            result = 0;
                        } else {
                            lvState.setLvCondition(ModBase.LiveviewCondition_ProbremDetected);
                        }
                        lvState.set(LiveviewState.EndLiveview);
                        succeeded = false;
                        break;
                    }
                    // A failed shutter speed read ends live view without setting a condition.
                    lvState.set(LiveviewState.EndLiveview);
                    succeeded = false;
                    break;
                case LiveviewState.Start:
                    if (lvState.endLvState.isRequestedEndLiveview() == true) {
                        lvState.set(LiveviewState.EndLiveview);
                        succeeded = true;
                        break;
                    }
                    result = ptp.GetLiveviewProhibitionCondition(captureInfo);
                    if (result == ResponseCode.OK) {
                        int LvCondition = modules.getModule().checkLiveviewProhibitionCondition(captureInfo.LiveviewProhibitionCondition);
                        if (LvCondition != 0) {
                            lvState.set(LiveviewState.EndLiveview);
                            lvState.setLvCondition(LvCondition);
                        } else {
                            result = ptp.StartLiveview(callerName);
                            if (result == ResponseCode.OK) {
                                lvState.set(LiveviewState.StartReady);
                                lvState.setLvStarted(true);
                                break;
                            }
                            // Device_Busy still moves to StartReady, but the started flag is not set.
                            if (result == ResponseCode.Device_Busy) {
                                lvState.set(LiveviewState.StartReady);
                                break;
                            }
                            lvState.setLvCondition(ModBase.LiveviewCondition_InvalidStatus);
                            lvState.set(LiveviewState.EndLiveview);
                        }
                    } else {
                        lvState.set(LiveviewState.EndLiveview);
                    }
                    succeeded = false;
                    break;
                case LiveviewState.StartReady:
                    // The step repeats until DeviceReady is OK. A negative result ends live view,
                    // and positive codes keep waiting.
                    result = ptp.DeviceReady();
                    if (result == ResponseCode.OK) {
                        if (lvState.endLvState.isRequestedEndLiveview() == true) {
                            lvState.set(LiveviewState.EndLiveview);
                            succeeded = true;
                            break;
                        }
                        lvState.set(LiveviewState.GetImage);
                        // Focusing is started on entering GetImage. Any result other than OK or
                        // Device_Busy ends live view, after the prohibition condition is stored in
                        // lvState.result.
                        result = ptp.AfDrive();
                        if ((result != ResponseCode.OK) && (result != ResponseCode.Device_Busy)) {
                            lvState.result = ptp.GetLiveviewProhibitionCondition(captureInfo); 
                            lvState.set(LiveviewState.EndLiveview);
                        }
                        break;
                    }
                    if (result < 0) {
                        lvState.set(LiveviewState.EndLiveview);
                    }
                    break;
                case LiveviewState.GetImage:
                    if (lvState.countLiveview % 7 == 0) {
                        // Events are polled with the capture timeout on passes where the counter
                        // is a multiple of 7.
                        GetEvent(modules.getModule().getCaptureTimeout(captureInfo), commandType);
                    }
                    if (lvState.endLvState.isRequestedEndLiveview() == false) {

                	    // Check if we need to change AF zone
                	    if (lvState.isChangeAfArea()) {
                            lvState.setChangeAfArea(false);
                		    // The AF-area result is not checked.
                		    ptp.ChangeAfArea(lvState.getPosX(), lvState.getPosY());
                	    }

                	    // Check if we need to capture.
                        if (lvState.lvCaptureState.get() == LiveviewState.LiveviewCaptureState.AfDrive) {
                            if (modules.getModule().isLiveviewCaptureWithAfDrive()) {
                                // If isUnFocusingCapture is true the capture follows in this same
                                // pass. Otherwise the focus status of the following frames
                                // decides.
                                ptp.AfDrive();
                                if (modules.getModule().isUnFocusingCapture()) {
                                    lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.Capture);
                                } else {
                                    lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.FocusMeasurement);
                                }
                            } else {
                                lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.Capture);
                            }
                        }

                        // Select which of shutter speed, F-number and exposure index to get with this frame
                        lvState.cameraInfo.isPassedCameraInfoTime();

                        byte[] image = null;
                        // The frame request runs while holding lvData's monitor, so other code
                        // that locks lvData sees a complete update.
                        synchronized (lvData) {
                            image = ptp.GetLiveviewImg(lvData, 
    										       lvState.cameraInfo.isGetShutterSpeed, 
    										       lvState.cameraInfo.isGetFnumber, 
    										       0, 
    										       lvState.cameraInfo.isGetExposureIndex, 
    										       callerName, 
    										       modules.getModule().getCaptureTimeout(captureInfo)); 
                        }
                    
                        // result now holds the frame's response code, which the end checks below
                        // use unless a capture or zoom overwrites it.
                        result = lvData.ResponseCode;

        			    // A null image ends live view. An empty one means no frame this time and
        			    // is judged by its response code.
        			    if (image == null) {
                            lvState.set(LiveviewState.EndLiveview);
                            succeeded = false;
        			    } else if (image.length > 0) {
                            lvState.cameraInfo.setLiveviewData(lvData);
                            if (LiveviewImgListener != null) {
                        	    // calculate to show correct number of remaining images
                                lvData.FreeSpaceInImages = lvData.FreeSpaceInImages - lvState.cameraInfo.CountCaptureComplete;
                                if (lvData.FreeSpaceInImages < 0) { lvData.FreeSpaceInImages = 0; }
                            
                        	    // Listeners get a clone, so later frames do not change what they
                        	    // hold.
                        	    LiveviewImgListener.onLivieviewImg(image, lvState.batteryLevel, lvData.clone());
                            
                                lvState.sleeptime = 10;
                            }
                            if (lvState.lvCaptureState.get() == LiveviewState.LiveviewCaptureState.FocusMeasurement) {
                                if (lvData.FocusingStatus == 0) {
                                    // The capture goes ahead once focusing has finished and focus
                                    // was achieved, or when FocusMode is FocusMode_M. Otherwise an
                                    // out-of-focus result is reported and the capture is dropped.
                                    if ((lvData.FocusMeasurement == 2) || (captureInfo.FocusMode == PtpInterface.CaptureInfoDataset.FocusMode_M)) {
                                        lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.Capture);
                                    } else {
                                        if (CaptureNotCompleteListener != null) { 
                                            CaptureNotCompleteListener.onCaptureNotComplete(CaptureState.Result_OutOfFocus); 
                                        }
                                        lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.NotCapture);
                                    }
                                }
                            }
                        } else {
                            if (lvData.ResponseCode == ResponseCode.Not_LiveView) {
                                ++lvState.notLiveviewCount;
                                // Only the first Not_LiveView in a row is treated as a wait (Device_Busy). A
                                // second one ends live view with LiveviewCondition_NotLiveView.
                                if (lvState.notLiveviewCount < 2) {
                                    lvData.ResponseCode = ResponseCode.Device_Busy;
                                }
                            } else {
                                lvState.notLiveviewCount = 0;
                            }
                            if (lvData.ResponseCode == ResponseCode.OK) { lvState.sleeptime = 10;}
                            else if (lvData.ResponseCode == ResponseCode.Device_Busy) { lvState.sleeptime = 500; }
                            else { 
                                lvState.setLvCondition(ModBase.LiveviewCondition_NotLiveView);
                                lvState.set(LiveviewState.EndLiveview);
                                succeeded = false;
                            }
                        }

                        // A capture reads shutter speed and then captures. On OK, modules without
                        // auto restart start live view again and mark it started.
                        if (lvState.lvCaptureState.get() == LiveviewState.LiveviewCaptureState.Capture) {
                            ptp.GetShutterSpeed(captureInfo);  
                            result = ptp.Capture(recordingMedia, modules.getModule().getCaptureTimeout(captureInfo), callerName);
                        
                            if (result == ResponseCode.OK) {
                                lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.NotCapture);
                                if ((modules.getModule().isLiveviewAutoRestart() == false) && 
                                    (ptp.StartLiveview(callerName) == ResponseCode.OK)) {
                                    lvState.setLvStarted(true);
                                }
                            }
                            // Device_Busy and Access_Denied leave the capture state unchanged, so the capture is
                            // tried again on the next frame.
                            if ((result == ResponseCode.Device_Busy) || (result == ResponseCode.Access_Denied)) {

                            } else if (result == ResponseCode.Out_of_Focus) {
                                if (CaptureNotCompleteListener != null) { 
                                    CaptureNotCompleteListener.onCaptureNotComplete(CaptureState.Result_OutOfFocus); 
                                }
                                lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.NotCapture);
                            } else if (result != ResponseCode.OK) {
                                result = CaptureError(result);
                                lvState.lvCaptureState.set(LiveviewState.LiveviewCaptureState.NotCapture);
                            } else if (result < -1) {
                                lvState.set(LiveviewState.EndLiveview); 
                                succeeded = false;
                            }
                        }

                        int zoomOperation = lvState.lvZoomControlOperationState.get();
                        if (zoomOperation != LiveviewState.LiveviewZoomControlOperationState.NotZoom) {
                            if (zoomOperation == LiveviewState.LiveviewZoomControlOperationState.Wide) {
                                result = ptp.ZoomControlOperation(LiveviewState.LiveviewZoomControlOperationState.ZoomStep, 0);
                            } else {
                                result = ptp.ZoomControlOperation(0, LiveviewState.LiveviewZoomControlOperationState.ZoomStep);
                            }
                            if (result != ResponseCode.OK) {
                    	        // Store_Not_Available from zoom ends live view with LiveviewCondition_CardError. Other results
                    	        // below 1 end it as well.
                    	        if (result == ResponseCode.Store_Not_Available) {
                    		        lvState.setLvCondition(ModBase.LiveviewCondition_CardError);
                    		        lvState.set(LiveviewState.EndLiveview); 
                                    succeeded = false;
                    	        } else if (result < 1) {
                                    lvState.set(LiveviewState.EndLiveview); 
                                    succeeded = false;
                                }
                            }
                        }

                	    // Remaining-time checks run only while streaming and after an OK result.
                	    // Example: Countdown 25 adds the camera temperature cause and sets
                	    // LvRemainTime to 25. Once it reaches 0 the cause is cleared and live view
                	    // ends.
                	    if (lvState.get() == LiveviewState.GetImage) {
                    	    if (result == ResponseCode.OK) {
                                if (lvData.Countdown <= 30) {
                                    lvState.cameraInfo.setLvEndCause(lvData, LvEndCause_temperatureCamera);
                                }
                        	    if ((lvData.LvEndCause > 0) && (lvData.LvRemainTime == 0)) {
                        		    lvData.LvEndCause = 0;
                                    lvState.set(LiveviewState.EndLiveview); 
                        	    }
                    	    }
                	    }

                    } else {
                        lvState.set(LiveviewState.EndLiveview); 
                        succeeded = true;
                    }
                    break;
                default:
                    break;
                }
            }

            // An end request that arrived during this step overrides any failure, so the teardown
            // reports success.
            if (lvState.endLvState.isRequestedEndLiveview() == true){
                lvState.set(LiveviewState.EndLiveview);
                succeeded = true;
            }

            if (lvState.get() == LiveviewState.EndLiveview) {
                // Results below -1 mean the connection was lost. The listener is told with
                // LiveviewCondition_DisconnectedCamera and no teardown commands are sent.
                if (result < -1) {
                    lvState.setLvCondition(ModBase.LiveviewCondition_DisconnectedCamera);
                    if (EndLiveviewListener != null){ 
                        EndLiveviewListener.onEndLiveviewListener(succeeded,lvState.getLvCondition(), lvData, lvState);
                    }
                    lvState.set(LiveviewState.NotLiveview); 
                    commandType.set(CommandType.Empty);
                } else {
                    // An end with no request stops live view on the camera if it was started and
                    // releases Wi-Fi. A hidden capture screen goes on to the mode switch;
                    // otherwise the cascade goes straight to Finishing.
                    if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.None)) {
                        if (lvState.isLvStarted()) {
                            result = ptp.EndLiveview();
                            if (result == ResponseCode.OK) { lvState.setLvStarted(false); }
                        }
                        NccWifiManager.getInstance().wifiLock(false);
                        if (capState.isShowingCaptureActivity() == false) {
                            lvState.endLvState.set(LiveviewState.EndLiveviewState.ChangeCameraMode);
                        } else {
                            lvState.endLvState.set(LiveviewState.EndLiveviewState.Finishing);
                        }
                        lvState.set(LiveviewState.NotLiveview);
                    }   
                    // A requested end stops live view and always continues into the
                    // ChangeCameraMode step.
                    if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.EndLiveview)) {
                        if (lvState.isLvStarted()) {
                            result = ptp.EndLiveview();
                            if (result == ResponseCode.OK) { lvState.setLvStarted(false); }
                         }
                        NccWifiManager.getInstance().wifiLock(false);
                	    lvState.endLvState.set(LiveviewState.EndLiveviewState.ChangeCameraMode);
                	    lvState.set(LiveviewState.NotLiveview);
                    }
                    if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.ChangeCameraMode)) { 
                        // A Change_CameraMode_Failed hands the mode switch over to an EndRemoteMode command, which
                        // leaves this cascade at ChangeCameraMode.
                        if (lvState.endLvState.isExistChangeCameraMode()) {
                            result = ptp.ChangeCameraMode(0);
                            if (result == ResponseCode.OK) {         	
                                rmState.set(RemoteModeState.Camera);
                                NccWifiManager.getInstance().wifiLock(false);
                                lvState.endLvState.set(LiveviewState.EndLiveviewState.CloseSession);
                                if (StartRemoteModeListener != null) {
                                    StartRemoteModeListener.onEndRemoteMode(true, captureInfo);
                                }
                            } else if (result == ResponseCode.Change_CameraMode_Failed) {
                                commandType.set(CommandType.EndRemoteMode);
                            }
                        } else {
                            lvState.endLvState.set(LiveviewState.EndLiveviewState.CloseSession);
                        }
                    }
                    if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.CloseSession)) { 
                        // isExistCloseSession also reads true when the capture screen is hidden. A
                        // failed close leaves the state at CloseSession, so it is tried again on
                        // the next pass.
                        if (lvState.endLvState.isExistCloseSession()) {
                            EnableGetEvent(false);
                            result = ptp.CloseSession();
                            sessionState.set(SessionState.Close);
                            GpsManager.getInstance(context).removeLocationUpdates();
                            if (result == ResponseCode.OK) {
                                lvState.endLvState.set(LiveviewState.EndLiveviewState.Finishing);
                            }
                        } else {
                            lvState.endLvState.set(LiveviewState.EndLiveviewState.Finishing);
                        }
                    }
                    // Finished releases OpenSession's wait, and the slot is emptied if it still
                    // holds live view. The end listener is not called when a session close was
                    // requested.
                    if ((lvState.endLvState.get() == LiveviewState.EndLiveviewState.Finishing)) { 
                        lvState.endLvState.set(LiveviewState.EndLiveviewState.Finished);
                        if (commandType.get() == CommandType.StartLiveview) {
                            commandType.set(CommandType.Empty);
                        }
                        if (EndLiveviewListener != null && (! lvState.endLvState.isExistCloseSession())) {
                            EndLiveviewListener.onEndLiveviewListener(succeeded, lvState.getLvCondition(), lvData, lvState);
                        }
                    }   
                }
            }
        } else {
            result = 0;
        }
        lvState.result = result;
        
        return lvState.result;
    }
    
    /**
     * events is a flat array of code and parameter pairs. Example: length 4 gives two events at
     * indexes 0,1 and 2,3, and an odd trailing value is ignored. A null array closes the link, and
     * an empty one does nothing.
     */
    private void GetEvent(int timeout, CommandType commandType){
        int[] events = ptp.GetEventCommand(timeout);
        if (events != null) {
            if (events.length > 0) {
                ArrayList<Integer> objectArray = new ArrayList<Integer>();
                for (int index = 0; index < (events.length / 2); index++) {
                    int eventCode = events[index * 2 + 0];
                    int eventParam = events[index * 2 + 1];
                    if (eventCode == PtpInterface.EventCode.ObjectAdded) {
                        eventParam = events[index * 2 + 1];
                        // Added folder handles are never reported.
                        if (! folderManager.isFolderHandle(eventParam)) {
                            int imageCompresstion = ptp.GetCompressionSetting();
                            // For the RAW_JPEG_* compression settings, newly added RAW objects are not
                            // reported.
                            if (((imageCompresstion == PtpInterface.CompressionSettingValue.RAW_JPEG_BASIC) ||
                                    (imageCompresstion == PtpInterface.CompressionSettingValue.RAW_JPEG_NORMAL) ||
                                    (imageCompresstion == PtpInterface.CompressionSettingValue.RAW_JPEG_FINE))
                                && folderManager.isRAW(eventParam)) {
                            } else {
                                objectArray.add(eventParam);
                            }
                        }
                    }
                    if (eventCode == PtpInterface.EventCode.CaptureComplete) {
                        if (CaptureCompleteListener != null) {
                            CaptureCompleteListener.onCaptureComplete(true, CaptureState.Result_Success, captureInfo);
                        }
                        if ((commandType.get() == CommandType.StartLiveview) && (lvState.get() == LiveviewState.GetImage)) {
                            ++lvState.cameraInfo.CountCaptureComplete;
                        }
                    }
                    if (eventCode == PtpInterface.EventCode.StoreRemoved && StoreRemovedListener != null) {
                        StoreRemovedListener.onStoreRemovedListener(eventParam);
                    }
                    if (eventCode == PtpInterface.EventCode.DevicePropChanged) {
                        // A change to property ExternalDC_In makes the next live-view pass read the
                        // battery level again.
                        if (eventParam == PtpInterface.PropertyCode.ExternalDC_In) {
                            // read the battery level again on the next frame
                            lvState.countLiveview = 0;
                            lvState.batteryLevel = LiveviewState.LvBattery_Unknown;
                        }
                    }
                }
                if (objectArray.size() > 0) {
                    // New objects set LvRemainTime to -1 in the live-view data before the listener
                    // is told.
                    if (lvData != null) { lvData.LvRemainTime = -1; }
                    if (ObjectAddedListener != null) {
                        ObjectAddedListener.onObjectAdded(objectArray);
                    }
                }
            }
        } else {
            controller.Close();
        }
    }

    /**
     * Converts a capture failure into a listener result code. The value returned is the
     * GetLensSort result, or the input unchanged when no listener is set. When the module does not
     * check out-of-focus, Out_of_Focus returns with no report.
     */
    public int CaptureError(int result) {
        if (CaptureCompleteListener != null) {
            int ErrorCode = CaptureState.Result_OtherError;
            if (result == ResponseCode.Store_Full) {
                ErrorCode = CaptureState.Result_StoreFull;
            } else if (result == ResponseCode.Store_Read_Only) {
                ErrorCode = CaptureState.Result_StoreReadOnly;
            } else if (result == ResponseCode.Store_Not_Available) {
                ErrorCode = CaptureState.Result_StoreNotAvailable;
            } else if (result == ResponseCode.Store_Error) {
                ErrorCode = CaptureState.Result_StoreError;
            } else if ((result == ResponseCode.General_Error) || (result == ResponseCode.CameraMode_Not_Adjust_Fnumber)) {
                // General_Error and CameraMode_Not_Adjust_Fnumber refresh the warning status into
                // captureInfo and are reported as Result_OtherError.
                ptp.GetWarningStatus(captureInfo);
            } else if (result == ResponseCode.Out_of_Focus) {
            	if (! modules.getModule().isCheckCaptureOutOfFocus()) { return result; }
            } else if ((result == ResponseCode.Device_Busy) || (result == ResponseCode.Access_Denied)) {
                ErrorCode = CaptureState.Result_DeviceBusy;
            }
            // The lens data in captureInfo is refreshed just before the listener receives it.
            result = ptp.GetLensSort(captureInfo);
            CaptureCompleteListener.onCaptureComplete(false, ErrorCode, captureInfo);
        }
        return result;
    }
    
    /**
     * Removes unsupported handles from the given list in place and returns the same list; i
     * advances only past kept entries.
     */
    private ArrayList<Integer> exceptUnSupportedFile(ArrayList<Integer> ar) {

    	for (int i = 0; i < ar.size();) {
    		if (dscFolderManager.isSupportedExtFile(ar.get(i)) == false) {
    			ar.remove(i);
    		} else if (dscFolderManager.isSupportedExtFile(ar.get(i)) == true) {
    			i++;	
    		}
    	}
    	return ar;
    }
    
    /**
     * Plain String order on folder names. GetFolderInfo keeps folders with a null name out of the
     * list before it sorts.
     */
    public class FolderNameComparator implements Comparator<DscFolderManager.ThumbnailInfo> {
        @Override
        public int compare(DscFolderManager.ThumbnailInfo info, DscFolderManager.ThumbnailInfo info1)
        {
            String folname = info.folderName;
            String folname1 = info1.folderName;
            return folname.compareTo(folname1);
        }
    }

}
