/*
 * Drives a camera capture screen over PTP through the shared dsc controller. It opens a session on
 * resume, switches between camera and remote capture, shows live view frames with shutter,
 * aperture, battery and free-space readouts, and pulls new images from the camera as thumbnails.
 * DscCallback receives controller events and turns them into Message objects for mHandler, or for
 * the base class's mErrorHandler, so view work runs on that handler's looper. CaptureState holds
 * the capture flags and saves the mode and live view choices through SettingsManager.
 * DisplayViewState holds display flags and recomputes every view's visibility and enabled state
 * when any flag changes. Remote mode starts in two steps: setMode asks the camera for remote mode,
 * onStartRemoteMode posts Message_StartLiveview, and the handler re-runs setMode, which then
 * starts live view.
 */
package com.belvelia.wu.wmau;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvelia.wu.wmau.DscController.GetObjectState;
import com.belvelia.wu.wmau.DscController.LiveviewState;
import com.belvelia.wu.wmau.DscController.OnCaptureCompleteListener;
import com.belvelia.wu.wmau.DscController.OnCaptureNotCompleteListener;
import com.belvelia.wu.wmau.DscController.OnEndLiveviewListener;
import com.belvelia.wu.wmau.DscController.OnGetObjectListener;
import com.belvelia.wu.wmau.DscController.OnLivieviewImgListener;
import com.belvelia.wu.wmau.DscController.OnObjectAddedListener;
import com.belvelia.wu.wmau.DscController.OnPTPClosedListener;
import com.belvelia.wu.wmau.DscController.OnSessionOpenedListener;
import com.belvelia.wu.wmau.DscController.OnStartRemoteModeListener;
import com.belvelia.wu.wmau.DscController.OnStoreRemovedListener;
import com.belvelia.wu.wmau.DscController.OnTransferedStateListener;
import com.belvelia.wu.wmau.FolderManager.SaveFolderManager.CopyResult;
import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.NccCaptureActivity.VisibilityState.CaptureMode;
import com.belvelia.wu.wmau.NccCaptureActivity.VisibilityState.RotateState;
import com.belvelia.wu.wmau.NccRelativeLayout.OnInterceptTouchListener;
import com.belvelia.wu.wmau.PtpInterface.CaptureInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.LiveviewDataset;
import com.belvelia.wu.wmau.PtpInterface.ResultInfoDataset;
import com.belvelia.wu.wmau.PtpInterface.StorageInfoDataset;

import java.io.File;
import java.util.ArrayList;

public class NccCaptureActivity extends NccBaseActivity implements OnClickListener,
		OnTouchListener, OnInterceptTouchListener {

	/**
	 * Self reference used by the inner classes and posted runnables to reach activity methods such
	 * as findViewById and finishActivity.
	 */
	private NccCaptureActivity activity = this;
	/**
	 * Plain handler created in onCreate on the UI thread. ThreadLayoutView, the exposure seek bar
	 * refresh and several DscCallback methods post runnables to it, so their view work runs there.
	 */
	private Handler handler = null;
	private DscCallback dscCallback = new DscCallback();
	private ImageView imageLiveView = null;
	private TextView batteryInfoView = null;
	private TextView countdownView = null;
	private TextView cameraInfoView = null;
	private LiveviewDataset liveviewData = null;
	private AfFrameView afFrameView = null;
	private ProgressBar progressSpiner = null;
	private TextView msgView = null;
	private ImageButton modeCamera = null;
	private ImageButton modeRemote = null;
	private ToggleButton LiveviewButton;
	private ToggleButton TransferButton;
	private ToggleButton SelftimerButton;
	private ToggleButton exposureButton = null;
	private FrameLayout exposureSeekBarFrame = null;
	private FrameLayout exposureLinearFrame = null;
	private LinearLayout exposureLinear = null;
	private Point displaySize = new Point();
	private SeekBar exposureSeekBar = null;
	/**
	 * Icon id last chosen by the exposure listener: the zero, minus or plus icon, picked by the
	 * sign of the bias.
	 */
	int exposureButtonBgId = R.drawable.ico_brightness_zero;
	private ImageView exposureSeekBarBg = null;

	/**
	 * True from a shutter tap with the self timer set until the second fade animation ends. While
	 * it is true, onInterceptTouchEvent takes every touch on the capture layout and the menu key
	 * and back tap do not open the menu. onResume clears it.
	 */
	private boolean isSelfTimerRuning = false;

	/**
	 * Last battery value from a live view callback. It is static, so it is shared by every
	 * instance of this activity. It starts at -1, so nothing is drawn before the first frame; the
	 * other marker value and the percentage display are handled where it is drawn.
	 */
	private static int batteryLevel = -1;

	private CaptureState captureState = new CaptureState();

	/**
	 * Set when the first shutter tap in bulb mode opens the shutter, so the next tap terminates
	 * the exposure instead. It is cleared by onTerminateCaptureComplete, by a failed capture and
	 * in onResume. While it is set, switching to camera mode and thumbnail taps are refused, and
	 * updateEnabled disables the thumbnails.
	 */
	private boolean isStartBulbCapture = false;

	/**
	 * Background poller started on each full onResume and stopped in onPause. It keeps the
	 * thumbnail sizes and the live view frame in step with the current layout.
	 */
	ThreadLayoutView threadLayoutView = null;

	protected ConfirmContinueMessageCallback confirmContinueCallback = new ConfirmContinueMessageCallback();

	/**
	 * Message codes handled by mHandler. Each value must differ from the others because
	 * handleMessage switches on them.
	 */
	static final int Message_ShowProgressCapture = 100;
	static final int Message_ShowProgressTransfer = 101;
	static final int Message_HideProgressTransfer = 102;

	static final int Message_StartLiveview = 10;
	static final int Message_LiveviewImg = 11;
	static final int Message_EndLiveview = 12;
	static final int Message_CaptureMode = 13;
	static final int Message_SetThumbnail = 14;

	static final int Message_BulbMode = 8;
	static final int Message_Close = 20;

	/**
	 * Runs every view change requested by the camera callbacks. It is created on the UI thread
	 * when the activity is constructed, so messages sent from any thread are handled there in the
	 * order they were sent.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Ends remote mode only if the capture mode is still remote. onEndLiveviewListener
			// sends this when live view ends for a condition it does not list.
			case Message_Close:
				if (captureState.getMode() == CaptureState.Mode_Remote) {
					dsc.EndRemoteMode();
				}
				break;
			// Sent after the user accepts the bulb confirmation. setMode is re-run with the
			// current mode so its remote branch reads the bulb flag set by
			// ConfirmContinueMessageCallback: live view is ended and bulb capture is shown with
			// the open-shutter hint. The shutter and zoom flags are then enabled, and the live
			// view toggle is disabled.
			case Message_BulbMode:
				captureState.setMode(captureState.getMode());
				displayViewState.setEnabledShutter(true);
				displayViewState.setEnabledZoom(true);
				displayViewState.setEnabledView(R.id.toggleButton_Menu_Liveview, false);
				break;
			// Sent by onStartRemoteMode when the camera accepted remote mode. With live view on,
			// setMode with the saved mode finds preCaptureMode already remote when that mode is
			// remote, and calls StartLiveview. With live view off, only the shutter and zoom are
			// enabled, so stills can be taken without frames.
			case Message_StartLiveview:
				displayViewState.setEnabledView(R.id.toggleButton_Menu_Liveview, true);
				if (captureState.isEnableLiveview()) {
					captureState.setMode(captureState.getDefaultMode());
				} else {
					displayViewState.setEnabledShutter(true);
					displayViewState.setEnabledZoom(true);
				}
				break;
			// Handles one decoded frame from UpdateLiveviewImg: shows it, then rebuilds the
			// battery, shutter, aperture and free-space readouts from the same dataset. A message
			// with a null obj is dropped before any field is touched.
			case Message_LiveviewImg:
				if (msg.obj == null) {
					break;
				}
				// The AF frame and the shutter and zoom controls come up only while frames are not
				// stopped by a capture or transfer and the live view area is enabled.
				if (!captureState.isStopLiveview() && displayViewState.isEnabledLiveview()) {
					if (afFrameView.getVisibility() != View.VISIBLE) {
						afFrameView.setVisibility(View.VISIBLE);
					}
					displayViewState.setEnabledShutter(true);
					displayViewState.setEnabledZoom(true);
				}
				progressSpiner.setVisibility(View.INVISIBLE);
				// Kept in the field so setConfigration can resize with the last frame after a
				// rotation. Resizing is done while holding the dataset's lock.
				liveviewData = (PtpInterface.LiveviewDataset) msg.obj;

				afFrameView.setLiveviewData(liveviewData);
				synchronized (liveviewData) {
					resizeLiveviewArea(liveviewData.image);
				}
				// If the image view is still hidden while remote live view runs, the live view
				// area is enabled again and the spinner is hidden, so the frames become visible.
				if (captureState.getMode() == CaptureState.Mode_Remote && captureState.isEnableLiveview() && !captureState.isStopLiveview()) {
                    if (imageLiveView.getVisibility() != View.VISIBLE) {
                        displayViewState.setEnabledLiveview(true);
                        progressSpiner.setVisibility(View.INVISIBLE);
                    }
				}

				// A positive LvRemainTime switches the info row to the countdown text. Zero or
				// less switches it back to the info and battery text through
				// updateLayout_CaptureInfo.
				if (liveviewData.LvRemainTime > 0) {
					displayViewState.setEnabledLiveviewCountdown(true);
					String countdown = String.format(getString(R.string.N131_liveview_countdown),
							liveviewData.LvRemainTime);
					countdownView.setText(countdown);
				} else {
					displayViewState.setEnabledLiveviewCountdown(false);
				}

				// 1000: AC adapter connected, -1: level unknown
				int batteryIcon = R.drawable.pic_battery;
				String batteryString = "";
				if (batteryLevel == 1000) {
					batteryString = "";
					batteryIcon = R.drawable.pic_battery_ac;
				} else if (batteryLevel == -1) {
					batteryString = "";
				} else {
					batteryString = String.format("%d%%", batteryLevel);
				}
				batteryInfoView.setText(batteryString);
				batteryInfoView.setBackgroundResource(batteryIcon);

				String shutter;
				// These two values are markers and are checked before the fraction is
				// decoded. Decoding them as a fraction would give a nonsense value.
				if (liveviewData.ShutterSpeed == CaptureInfoDataset.ShutterSpeed_Bulb) {
					shutter = "bulb";
				} else if (liveviewData.ShutterSpeed == CaptureInfoDataset.ShutterSpeed_Sync) {
					shutter = "Sync";
				} else {
					// ShutterSpeed packs a fraction: the numerator is in the high 16 bits and the
					// denominator in the low 16 bits. Examples: 1/250 gives "1/250"; 10/25 is
					// shown as "1/2.5"; 20/160 gives "1/8.0", which is trimmed to "1/8"; 30/1
					// gives 30"; 13/10 gives 1.3".
					int shutterN = (liveviewData.ShutterSpeed & 0xffff0000) >> 16;
					int shutterD = (liveviewData.ShutterSpeed & 0x0000ffff);
					// Computed before the zero check. With a zero denominator this float is
					// infinite or NaN, but it is not used, because that case leaves the text
					// empty.
					float shutterSeconds = (float) shutterN / shutterD;

					if (shutterD == 0) // zero check.
					{
						shutter = "";
					} else {
						int mod = shutterN % shutterD;
						if (shutterN < shutterD) {
							if (shutterN == 1) {
								shutter = String.format("%d/%d", shutterN, shutterD);
							} else {
								shutter = String.format("1/%.1f", (float)shutterD / (float)shutterN);
								if (shutter.endsWith(".0")) {
									shutter = shutter.substring(0, shutter.length() - 2);
								}
							}
						} else {
							if (mod == 0) {
								shutter = String.format("%d\"", (int) shutterSeconds);
							} else {
								shutter = String.format("%.1f\"", shutterSeconds);
							}
						}
					}
				}
				// Fnumber is in hundredths. 560 gives "5.6". 800 gives "8.0", which is trimmed to
				// "8" because 800 % 100 is 0. 0 gives "-.-".
				float aperture = liveviewData.Fnumber;
				float apertureNum = aperture / 100;
				String apertureStr = String.format("%.1f", apertureNum);
				int mod = (int) (aperture % 100);
				if (mod == 0) {
					apertureStr = apertureStr.substring(0, apertureStr.length() - 2);
				}
				if (apertureNum == 0) {
					apertureStr = "-.-";
				}
				String info = String.format("%s   F%s", shutter, apertureStr);
				// The free count is also stored in CaptureState, where the shutter tap reads it to
				// refuse a capture when the card is full. Display examples: 123456 shows as [ 123
				// ] K; 4567 becomes 4567 / 100 = 45, then 4.5, so [ 4.5 ] K; 999 shows as [ 999 ].
				captureState.setFreeSpaceInImages(liveviewData.FreeSpaceInImages);
				if (liveviewData.FreeSpaceInImages >= 100000) {
					info += String.format("   [ %d ] K", liveviewData.FreeSpaceInImages / 1000);
				} else if (liveviewData.FreeSpaceInImages >= 1000) {
					info += String.format("   [ %.1f ] K", liveviewData.FreeSpaceInImages / 100 / 10.0F);
				} else {
					info += String.format("   [ %d ]", liveviewData.FreeSpaceInImages);
				}
				cameraInfoView.setText(info);
				break;
			// Sent each time live view ends, after any error has been queued. Remote mode is
			// marked as not started, so the remote button and the switch can start it again.
			case Message_EndLiveview:
				captureState.isStartedRemoteMode = false;
				afFrameView.setVisibility(View.INVISIBLE);
				displayViewState.setEnabledLiveview(false);
				progressSpiner.setVisibility(View.INVISIBLE);

                // In remote mode, a module without live view keeps shooting: shutter and zoom are
                // enabled when the PTP session is fully open. For other modules, the end of live
                // view closes the screen, unless a message dialog is up; that dialog is left for
                // the user to dismiss.
                if (captureState.getMode() == CaptureState.Mode_Remote) {
                    if (modules.getModule().isNonLiveviewMode()) {
                    	if(dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion){
                    		displayViewState.setEnabledShutter(true);
                    		displayViewState.setEnabledZoom(true);
                    	}
                    } else {
                        if (!isShowingMessageDialog()) {
                            activity.finishActivity();
                        }
                    }

                }
				break;
			// Sent when the session opened with usable storage, after a capture failure with no
			// message, and after the last transferred object. It clears the mode-change lock set
			// in onResume and reapplies the saved mode, which in remote mode starts remote mode or
			// resumes live view.
			case Message_CaptureMode:
				displayViewState.setProcessingModeChange(false);
				captureState.setMode(captureState.getDefaultMode());
				break;
			case Message_ShowProgressCapture:
				break;
			// Stopping frames here makes onLivieviewImg drop every frame until onGetObject clears
			// the flag after the last object or on an error.
			case Message_ShowProgressTransfer:
				showTransferProgress(true, true);
				captureState.setStopLiveview(true);
				afFrameView.setVisibility(View.INVISIBLE);
				break;
			case Message_HideProgressTransfer:
				showTransferProgress(false, true);
				break;
			// Carries the local path of a finished transfer. setThumbnail also adds that path to
			// the recent list.
			case Message_SetThumbnail:
				if (msg.obj != null) {
					setThumbnail((String) msg.obj, R.id.imageView_thumbnail);
				}
				break;
			default:
				break;
			}
		}
	};

	private SelfTimerAnimationCallback selfTimerAnimationCallback = new SelfTimerAnimationCallback();

	private ExposureBiasCompSeekBarChangeListener exposureBiasCompSeekBarChangeListener = new ExposureBiasCompSeekBarChangeListener();

	/**
	 * Last sizes applied by updateThumbnails; 0 means nothing has been applied yet.
	 */
	int thumbnailbarHeight = 0;
	int liveviewWidth = 0;

	/**
	 * Its setters look views up with findViewById, so they can only be used after setContentView
	 * has run in onCreate.
	 */
	DisplayViewState displayViewState = new DisplayViewState();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncc_capture_dialog);

		handler = new Handler();

		// Click listeners go to the mode buttons, switch icon, thumbnails, shutter and the two
		// menu toggles. Touch listeners go to the four zoom areas, one wide and one tele for each
		// orientation. The settings panel starts hidden.
		View button = findViewById(R.id.button_mode_camera);
		button.setOnClickListener(this);
		button = findViewById(R.id.button_mode_remote);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_switch);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_thumbnail);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_thumbnails1);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_thumbnails2);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_thumbnails3);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageView_thumbnails4);
		button.setOnClickListener(this);
		button = findViewById(R.id.LinearLayout_ShutterBG);
		button.setOnClickListener(this);
		button = findViewById(R.id.LinearLayout_ShutterBG_h);
		button.setOnClickListener(this);
		button = findViewById(R.id.toggleButton_Menu_Liveview);
		button.setOnClickListener(this);
		button = findViewById(R.id.ToggleButton_ShowExposureBiasCompSeekBar);
		button.setOnClickListener(this);
		button = findViewById(R.id.LinearLayout_ZoomW);
		button.setOnTouchListener(this);
		button = findViewById(R.id.LinearLayout_ZoomT);
		button.setOnTouchListener(this);
		button = findViewById(R.id.LinearLayout_ZoomW_h);
		button.setOnTouchListener(this);
		button = findViewById(R.id.LinearLayout_ZoomT_h);
		button.setOnTouchListener(this);
		button = findViewById(R.id.LinearLayout_Setting);
		button.setVisibility(View.GONE);

		// Intercepting touches at the root layout is how a running self timer keeps the child
		// controls from reacting.
		NccRelativeLayout rel = (NccRelativeLayout) findViewById(R.id.RelativeLayout_capture);
		rel.setOnInterceptTouchListener(this);

		imageLiveView = (ImageView) findViewById(R.id.imageView_liveview);
		batteryInfoView = (TextView) findViewById(R.id.textView_battery);
		countdownView = (TextView) findViewById(R.id.textView_countdown);
		cameraInfoView = (TextView) findViewById(R.id.textView_info);
		afFrameView = (AfFrameView) findViewById(R.id.afFrameView_AfFrame);

		msgView = (TextView) activity.findViewById(R.id.textView_msg);

		LiveviewButton = (ToggleButton) findViewById(R.id.toggleButton_Menu_Liveview);
		TransferButton = (ToggleButton) findViewById(R.id.toggleButton_Menu_Transfer);
		SelftimerButton = (ToggleButton) findViewById(R.id.toggleButton_Menu_Selftimer);

		modeCamera = (ImageButton) findViewById(R.id.button_mode_camera);
		modeRemote = (ImageButton) findViewById(R.id.button_mode_remote);
		progressSpiner = (ProgressBar) findViewById(R.id.progressBar_Liveview);

		exposureButton = (ToggleButton) findViewById(R.id.ToggleButton_ShowExposureBiasCompSeekBar);
		exposureSeekBarFrame = (FrameLayout) findViewById(R.id.FrameLayout_ExposureBiasSeekBar);
		exposureLinearFrame = (FrameLayout) findViewById(R.id.FrameLayout_ExposureBiasSeekBarFrameLinear);
		exposureLinear = (LinearLayout) findViewById(R.id.LinearLayout_ExposureBiasSeekBarFrame);
		// The display size is read once here. The landscape exposure bar width uses its shorter
		// side, so that width does not change on rotation.
		getWindowManager().getDefaultDisplay().getSize(displaySize);
		exposureSeekBar = (SeekBar) findViewById(R.id.SeekBar_ExposureBiasComp);
		exposureSeekBar.setOnSeekBarChangeListener(this.exposureBiasCompSeekBarChangeListener);
		exposureSeekBarBg = (ImageView) findViewById(R.id.ImageView_ExposureBiasSeekBarBG);

		// Registering before onResume opens the session means onSessionOpened and the later events
		// reach this activity's dscCallback.
		dsc.setOnSessionOpenedListener(dscCallback);
		dsc.setOnLiveviewImgListener(dscCallback);
		dsc.setOnCaptureCompleteListener(dscCallback);
		dsc.setOnCaptureNotCompleteListener(dscCallback);
		dsc.setOnObjectAddedListener(dscCallback);
		dsc.setOnGetObjectListener(dscCallback);
		dsc.setOnTransferedStateListener(dscCallback);
		dsc.setOnPTPClosedListener(dscCallback);
		dsc.setOnEndLiveviewListener(dscCallback);
		dsc.setOnStoreRemovedListener(dscCallback);
		dsc.setOnStartRemoteModeListener(dscCallback);
	}

	/**
	 * Maps the camera's current exposure bias onto the seek bar, and must run after
	 * onStartRemoteMode has stored the capture info. The bar's max is the last index of
	 * ExposureBiasCompArray, so 7 entries give 0 to 6. The progress is the index whose entry
	 * equals ExposureBiasComp; if no entry matches, the progress stays unchanged. The listener
	 * ignores changes not made by the user, so the posted call passes fromUser true. That
	 * refreshes the button icon and also sends the same bias to the camera.
	 */
	public void setExposureCompBiasSeekbarCount() {
		final CaptureInfoDataset capInfo = captureState.getCaptureInfo();
		int exposureBiasComp = capInfo.ExposureBiasComp;
		int position = 0;

		SeekBar bar = (SeekBar) findViewById(R.id.SeekBar_ExposureBiasComp);
		bar.setMax(capInfo.ExposureBiasCompArray.size() - 1);
		for (int i = 0; i < capInfo.ExposureBiasCompArray.size(); i++) {
			if (capInfo.ExposureBiasCompArray.get(i) == exposureBiasComp) {
				position = i;
				bar.setProgress(position);
				handler.post(new Runnable() {
					@Override
					public void run() {
						exposureBiasCompSeekBarChangeListener.onProgressChanged(exposureSeekBar,
								exposureSeekBar.getProgress(), true);
					}
				});
			}
		}
	}

	/**
	 * Any orientation other than portrait counts as landscape. Resetting the cached sizes makes
	 * the updateThumbnails call inside resizeLiveviewArea resize the thumbnails and the frame for
	 * the new layout.
	 */
	private void setConfigration(Configuration config) {
		if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
			displayViewState.setRotateState(RotateState.Landscape);
		} else {
			displayViewState.setRotateState(RotateState.Portrait);
		}

		resetThumbnailbarHeight();
		if (liveviewData != null){
			synchronized (liveviewData) {
				resizeLiveviewArea(liveviewData.image);
			}
		}else{
			resizeLiveviewArea(null);
		}
	}

	/**
	 * Reapplies the layout when the window gains focus, at which point the views have been
	 * measured and their sizes are known.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Configuration config = getResources().getConfiguration();
		setConfigration(config);
	}

	/**
	 * The layout is rebuilt for the new orientation, and zoom is stopped so a zoom started by a
	 * held zoom area does not continue after the layout changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setConfigration(newConfig);

		//Stop ZoomIn/ZoomOut
		dsc.ZoomControlOperation(LiveviewState.LiveviewZoomControlOperationState.NotZoom);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Lifts the touch block of any self timer countdown that was running when the activity
		// paused.
		isSelfTimerRuning = false;

		// isDoneOnNewIntent, from the base class, skips the whole setup for this resume. It is
		// cleared at the end so the next resume runs the setup.
		if (!isDoneOnNewIntent) {
			threadLayoutView = new ThreadLayoutView();
			threadLayoutView.start();

			// Modules with live view start with live view enabled. setEnableLiveview also saves
			// the choice and re-runs setMode with the current mode.
			if (!modules.getModule().isNonLiveviewMode()) {
				captureState.setEnableLiveview(true);
			}

			isStartBulbCapture = false;
			returnActivity = NccTopActivity.class;

			dsc.setShowingCaptureActivity(true);
			// A disconnect the controller has already detected shows the error and leaves the rest
			// of the setup undone.
			if (dsc.getDscDetectDisconnected()) {
				Message errorMsg = new Message();
				errorMsg.obj = R.string.N009_message_error_disconnected_camera;
				errorMsg.what = Message_ShowErrorMessage;
				returnActivity = NccTopActivity.class;
				mErrorHandler.sendMessage(errorMsg);
				return;
			}
			if(dsc.getOpenState() != DscController.PTPOpenState.OpenCompletion){
				finishActivity();
			}
			// The button for the saved mode is disabled and the other enabled, so only a switch
			// away from the current mode can be tapped.
			if (SettingsManager.getInstance().captureActivitySettings.captureMode == CaptureState.Mode_Camera) {
				displayViewState.setEnabledView(R.id.button_mode_camera, false);
				displayViewState.setEnabledView(R.id.button_mode_remote, true);
			} else {
				displayViewState.setEnabledView(R.id.button_mode_camera, true);
				displayViewState.setEnabledView(R.id.button_mode_remote, false);
			}
			// Everything that depends on the camera starts hidden or disabled until the session
			// callbacks enable it. Resetting preCaptureMode to camera makes the next setMode to
			// remote call StartRemoteMode rather than StartLiveview.
			afFrameView.setVisibility(View.INVISIBLE);
			displayViewState.setEnabledLiveview(false);
			displayViewState.setEnabledShutter(false);
			displayViewState.setEnabledZoom(false);
			captureState.resetPreCaptureMode();
			captureState.setDefaultMode(SettingsManager.getInstance().captureActivitySettings.captureMode);
			folderManager.setFolderMode(FolderManager.MODE_PLAY);
			dscFolderManager.setFolderMode(DscFolderManager.MODE_PLAY);

			// Locks mode switching until Message_CaptureMode arrives after the session opens;
			// updateEnabled disables the mode buttons while this is set.
			displayViewState.setProcessingModeChange(true);

			// The outcome of opening the session arrives in onSessionOpened.
			dsc.OpenSession(activity);

			SettingsManager.getInstance().load();

			// Drops saved thumbnail paths that are empty or whose files no longer exist, and saves
			// the pruned list before the five thumbnail views are filled from it. Index 0 fills
			// both the large thumbnail and the first small one.
			ArrayList<String> tempFileArray = new ArrayList<String>();
			for (int i = 0; i < SettingsManager.getInstance().lastThumbnailPath.size(); i++) {
				String path = SettingsManager.getInstance().lastThumbnailPath.get(i);
				if (path == null || path.equals("")) {
					continue;
				}
				File file = new File(path);
				if (file != null && file.exists()) {
					tempFileArray.add(path);
				}
			}
			SettingsManager.getInstance().lastThumbnailPath = tempFileArray;
			SettingsManager.getInstance().save();
			setThumbnailWithIndex(0, R.id.imageView_thumbnail);
			setThumbnailWithIndex(0, R.id.imageView_thumbnails1);
			setThumbnailWithIndex(1, R.id.imageView_thumbnails2);
			setThumbnailWithIndex(2, R.id.imageView_thumbnails3);
			setThumbnailWithIndex(3, R.id.imageView_thumbnails4);

			// Makes sure the settings panel is closed. The call does nothing when the panel is
			// already closed.
			displayMenu(false);
		}

		isDoneOnNewIntent = false;
	}

	@Override
	protected void onPause() {
		// When isPauseByNFC returns true, the teardown is skipped and the session is not closed.
		// Otherwise the self timer and transfer flags are cleared, the layout poller is stopped,
		// frames are stopped and the session is closed. setPauseByNFC(true) runs after
		// super.onPause on every pause.
		if (!isPauseByNFC()) {
			captureState.setSelfTimer(false);
			captureState.setTransferObject(false);
			threadLayoutView.terminateThread();
			dsc.setShowingCaptureActivity(false);

			showTransferProgress(false, false /* no-cancel */);

			captureState.setStopLiveview(true);
			afFrameView.setVisibility(View.INVISIBLE);
			displayViewState.setEnabledLiveview(false);
			progressSpiner.setVisibility(View.INVISIBLE);

			dsc.CloseSession();

			returnActivity = null;

			displayMenu(false);
		}
		super.onPause();
		setPauseByNFC(true);
	}

	@Override
	protected void onDestroy() {
		// Replaces these six controller registrations with null after the activity is destroyed.
		super.onDestroy();
		dsc.setOnLiveviewImgListener(null);
		dsc.setOnCaptureCompleteListener(null);
		dsc.setOnCaptureNotCompleteListener(null);
		dsc.setOnObjectAddedListener(null);
		dsc.setOnEndLiveviewListener(null);
		dsc.setOnStartRemoteModeListener(null);
	}

	/**
	 * Scales a frame to fit inside FrameLayout_Liveview while keeping its aspect ratio, using the
	 * smaller of the width and height ratios. Example: a 640x424 frame in a 960x640 view gives
	 * ratios 1.5 and about 1.51, so the frame is scaled by 1.5 to 960x636. Before layout the view
	 * size is 0, the ratio is 0 and the frame is returned unscaled. A null frame gives null.
	 */
	public Bitmap resizeLiveviewImage(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		View view = findViewById(R.id.FrameLayout_Liveview);
		float ratioW = (float) view.getWidth() / width;
		float ratioH = (float) view.getHeight() / height;

		float ratio = Math.min(ratioW, ratioH);
		if (ratio == 0) { // too small
			return bmp;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Sizes the live view frame and the image view. With a bitmap, both take the bitmap's pixel
	 * size. With null, they take a 3:2 box: in portrait, the width of FrameLayout_Liveview and two
	 * thirds of it as height (1080 wide gives 720); in landscape, its height and one and a half
	 * times that as width (600 high gives 900). updateThumbnails calls back here with null when
	 * the frame width changed; this stops because the cached width is updated before the call.
	 */
	public void resizeLiveviewArea(Bitmap bmp) {
		FrameLayout layout = (FrameLayout) activity.findViewById(R.id.FrameLayout_LiveviewFrame);

		updateThumbnails();

		if (bmp == null) {
			FrameLayout f_liveview = (FrameLayout) activity.findViewById(R.id.FrameLayout_Liveview);

			int wd = 0;
			int hi = 0;
			if (displayViewState.getRotateState() == RotateState.Portrait) {// portrait.
				wd = f_liveview.getWidth();
				hi = (int) ((float) wd / 3.0 * 2.0);
			} else {
				hi = f_liveview.getHeight();
				wd = (int) ((float) hi / 2.0 * 3.0);
			}

			layout.getLayoutParams().width = wd;
			layout.getLayoutParams().height = hi;
			imageLiveView.getLayoutParams().width = wd;
			imageLiveView.getLayoutParams().height = hi;
		} else {
			imageLiveView.setImageBitmap(bmp);

			int wd = bmp.getWidth();
			int hi = bmp.getHeight();

			imageLiveView.getLayoutParams().height = hi;
			imageLiveView.getLayoutParams().width = wd;
			layout.getLayoutParams().width = wd;
			layout.getLayoutParams().height = hi;
		}

		// Portrait anchors the frame to the bottom centre of its parent; landscape centres it.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
		if (displayViewState.getRotateState() == RotateState.Portrait) {
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		} else {
			params.gravity = Gravity.CENTER;
		}
		layout.requestLayout();
	}

	/**
	 * Decoding and scaling run on the thread that delivered the frame; only the result goes to
	 * mHandler. An out-of-memory decode leaves the bitmap null, so the frame still updates the
	 * readouts while resizeLiveviewArea falls back to the 3:2 box. The scaled image is stored on
	 * the dataset, which is sent as the message object.
	 */
	public void UpdateLiveviewImg(byte[] data, LiveviewDataset liveviewData) {

		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			// decoding failed; this frame has no image.
		}
		liveviewData.image = resizeLiveviewImage(bmp);
		Message msg = new Message();
		msg.what = Message_LiveviewImg;
		msg.obj = liveviewData;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Switching to camera mode is refused while a bulb exposure is open. setMode ends remote
		// mode if it was active, and setDefaultMode saves the choice for the next resume.
		if (v.getId() == R.id.button_mode_camera) {
			if (!isStartBulbCapture) {
				captureState.setMode(CaptureState.Mode_Camera);
				captureState.setDefaultMode(CaptureState.Mode_Camera);
				displayViewState.setEnabledView(R.id.button_mode_camera, false);
				displayViewState.setEnabledView(R.id.button_mode_remote, false);
				displayViewState.setEnabledView(R.id.imageView_switch, false);

				// The runnable is posted 1.2 s ahead on this thread's looper, so the mode buttons
				// stay disabled for about 1.2 s after the switch.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						displayViewState.setEnabledView(R.id.button_mode_camera, false);
						displayViewState.setEnabledView(R.id.button_mode_remote, true);
						displayViewState.setEnabledView(R.id.imageView_switch, true);
					}
				}, 1200);

			}
		}
		// Switching to remote is refused once remote mode has started. That flag is cleared again
		// when live view ends or remote mode ends. The delayed runnable leaves the remote button
		// disabled as the current mode.
		if (v.getId() == R.id.button_mode_remote) {
			if (!captureState.isStartedRemoteMode) {
				captureState.setMode(CaptureState.Mode_Remote);
				captureState.setDefaultMode(CaptureState.Mode_Remote);

				displayViewState.setEnabledView(R.id.button_mode_camera, false);
				displayViewState.setEnabledView(R.id.button_mode_remote, false);
				displayViewState.setEnabledView(R.id.imageView_switch, false);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						displayViewState.setEnabledView(R.id.button_mode_camera, true);
						displayViewState.setEnabledView(R.id.button_mode_remote, false);
						displayViewState.setEnabledView(R.id.imageView_switch, true);
					}
				}, 1200);
			}
		}
		// The switch icon toggles to the other mode, with the same guards and timed button lock as
		// the two mode buttons.
		if (v.getId() == R.id.imageView_switch) {
			if (captureState.getMode() == CaptureState.Mode_Camera) {
				if (!captureState.isStartedRemoteMode) {
					captureState.setMode(CaptureState.Mode_Remote);
					captureState.setDefaultMode(CaptureState.Mode_Remote);
					displayViewState.setEnabledView(R.id.button_mode_camera, false);
					displayViewState.setEnabledView(R.id.button_mode_remote, false);
					displayViewState.setEnabledView(R.id.imageView_switch, false);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayViewState.setEnabledView(R.id.button_mode_camera, true);
							displayViewState.setEnabledView(R.id.button_mode_remote, false);
							displayViewState.setEnabledView(R.id.imageView_switch, true);
						}
					}, 1200);
				}
			} else {
				if (!isStartBulbCapture) {
					captureState.setMode(CaptureState.Mode_Camera);
					captureState.setDefaultMode(CaptureState.Mode_Camera);
					displayViewState.setEnabledView(R.id.button_mode_camera, false);
					displayViewState.setEnabledView(R.id.button_mode_remote, false);
					displayViewState.setEnabledView(R.id.imageView_switch, false);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayViewState.setEnabledView(R.id.button_mode_camera, false);
							displayViewState.setEnabledView(R.id.button_mode_remote, true);
							displayViewState.setEnabledView(R.id.imageView_switch, true);
						}
					}, 1200);
				}
			}
		}
		// Showing the bar refreshes it from the capture info stored by onStartRemoteMode. Hiding
		// it keeps the current bias.
		if (v.getId() == R.id.ToggleButton_ShowExposureBiasCompSeekBar) {
			FrameLayout layout = (FrameLayout) findViewById(R.id.FrameLayout_ExposureBiasSeekBar);
			if (exposureButton.isChecked()) {
				layout.setVisibility(View.VISIBLE);
				setExposureCompBiasSeekbarCount();
			} else {
				layout.setVisibility(View.INVISIBLE);
			}
		}
		// Shutter tap, ignored while a transfer runs. In bulb mode, the first tap opens the
		// shutter; the second tap stops frames and sends the terminate request, and if
		// BulbTerminateCapture returns true the hint asks for a new open. Otherwise a capture is
		// sent at once, or the self timer animation starts when the timer is set.
		if (v.getId() == R.id.LinearLayout_ShutterBG || v.getId() == R.id.LinearLayout_ShutterBG_h) {
			if (captureState.isTransferObject()) {
				return;// ignore this operation.
			}

			if (captureState.isBulbMode()) {
				if (!isStartBulbCapture) {
					dsc.BulbCapture(CaptureState.Mode_Camera);
					isStartBulbCapture = true;
				} else {
					Message msg = new Message();
					msg.what = Message_ShowProgressCapture;
					msg.obj = getString(R.string.dlg_capture_msg);
					mHandler.sendMessage(msg);
					captureState.setStopLiveview(true);
					displayViewState.setEnabledLiveview(false);

					if (dsc.BulbTerminateCapture()) {
						msgView.setText(getString(R.string.N148_shutter_icon_to_open_shutter));
					}
				}
			} else {
				if (!captureState.isSelfTimer()) {
					if (captureState.isEnableLiveview()) {
						// Free space comes from the latest live view frame, so it is only checked
						// while live view is enabled. A value of 0 or less shows the store-full
						// error instead of capturing.
						if (captureState.getFreeSpaceInImages() <= 0) {
							Message msgNo = new Message();
							msgNo.what = Message_ShowErrorMessage;
							msgNo.obj = R.string.N167_message_error_store_full;
							mErrorHandler.sendMessage(msgNo);
						} else {
							dsc.Capture(CaptureState.Mode_Camera);
						}
					} else {
						dsc.Capture(CaptureState.Mode_Camera);
					}
				} else {
					// Touches are blocked and the two fades begin; SelfTimerAnimationCallback
					// captures when the second fade ends.
					isSelfTimerRuning = true;
					selfTimerAnimationCallback.resetCount();
					selfTimerAnimationCallback.animationSelfTimer();
				}
			}
		}

		// A thumbnail tap opens the image viewer on that file in play mode and closes this screen,
		// with returnActivity cleared before finishing. An empty path, for a slot with no saved
		// image, does nothing.
		if (v.getId() == R.id.imageView_thumbnail || v.getId() == R.id.imageView_thumbnails1
				|| v.getId() == R.id.imageView_thumbnails2 || v.getId() == R.id.imageView_thumbnails3
				|| v.getId() == R.id.imageView_thumbnails4) {
			if (!isStartBulbCapture) {
				String path = getLastFolderPath(v.getId());
				if (path.equals("")) {
					return; // not display image
				}

				listItemManager.resetList();
				folderManager.setFolderMode(FolderManager.MODE_PLAY);
				dscFolderManager.setFolderMode(DscFolderManager.MODE_PLAY);
				listItemManager.imagePath = path;

				Intent intent = new Intent(this, NccImageActivity.class);
				StartActivity(intent);
				returnActivity = null;

				finishActivity();
			}
		}
		// Unchecking live view in the menu also turns the self timer off. Checking it redraws the
		// views so updateEnabled can enable the self timer toggle, which requires live view to be
		// checked.
		if (v.getId() == R.id.toggleButton_Menu_Liveview) {
			if (!LiveviewButton.isChecked()) {
				captureState.setSelfTimer(false);
			}else{
				displayViewState.updateDisplayView();
			}
		}
	}

	/**
	 * True only from the shutter tap that starts the self timer until the end of its second fade.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isSelfTimerRuning) {
			return true;
		}
		return false;
	}

	/**
	 * A press on a wide or tele area starts zooming while live view is enabled. Any lift stops
	 * zoom, whichever area it came from. Returning false leaves the event to the view's normal
	 * handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.LinearLayout_ZoomW || v.getId() == R.id.LinearLayout_ZoomW_h) {
				if (captureState.isEnableLiveview()) {
					dsc.ZoomControlOperation(LiveviewState.LiveviewZoomControlOperationState.Wide);
				}
			}
			if (v.getId() == R.id.LinearLayout_ZoomT || v.getId() == R.id.LinearLayout_ZoomT_h) {
				if (captureState.isEnableLiveview()) {
					dsc.ZoomControlOperation(LiveviewState.LiveviewZoomControlOperationState.Tele);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			dsc.ZoomControlOperation(LiveviewState.LiveviewZoomControlOperationState.NotZoom);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Maps a thumbnail view to an index in the saved path list: the large thumbnail and the first
	 * small one both use 0, the others 1 to 3. Unknown ids and indexes past the end of the list
	 * give an empty string, which onClick treats as nothing to open.
	 */
	String getLastFolderPath(int id) {
		int index = 0;
		switch (id) {
		case R.id.imageView_thumbnail:
		case R.id.imageView_thumbnails1:
			index = 0;
			break;
		case R.id.imageView_thumbnails2:
			index = 1;
			break;
		case R.id.imageView_thumbnails3:
			index = 2;
			break;
		case R.id.imageView_thumbnails4:
			index = 3;
			break;
		default:
			return "";
		}
		if (SettingsManager.getInstance().lastThumbnailPath.size() > index) {
			String path = SettingsManager.getInstance().lastThumbnailPath.get(index);
			File file = new File(path);
			return file.getAbsolutePath();
		} else {
			return "";
		}
	}

	/**
	 * A missing view id is ignored.
	 */
	public void setThumbnailImage(int id, Bitmap bmp) {
		ImageView view = (ImageView) findViewById(id);
		if (view != null) {
			view.setImageBitmap(bmp);
		}
	}

	/**
	 * Slots past the end of the saved list are left as they are.
	 */
	public void setThumbnailWithIndex(int index, int id) {
		if (SettingsManager.getInstance().lastThumbnailPath.size() <= index) {
			return;
		}
		String path = SettingsManager.getInstance().lastThumbnailPath.get(index);
		setThumbnail(path, id);
	}

	/**
	 * Loads a downsampled bitmap sized to the target view, or to 90 by 90 dp if the view has not
	 * been measured yet. A path not yet in the recent list is put first, and the list and the last
	 * displayed folder are saved. The four small thumbnails are then redrawn from the list; that
	 * redraw calls back here, but the path is found then, so it is not added again. A file that
	 * cannot be read leaves both the view and the list unchanged.
	 */
	public void setThumbnail(String path, int id) {
		View view = findViewById(id);
		int width = view.getWidth();
		int height = view.getHeight();
		if (width == 0 || height == 0) {
			width = (int) dpToPixel(90);
			height = (int) dpToPixel(90);
		}
		Bitmap picture = BitmapUtil.ReadInSampleSizeBitmap(path, width, height, false);
		if (picture != null) {
			boolean found = false;
			for (int i = 0; i < SettingsManager.getInstance().lastThumbnailPath.size(); i++) {
				if (SettingsManager.getInstance().lastThumbnailPath.get(i).equals(path)) {
					found = true;
				}
			}
			if (!found) {
				SettingsManager.getInstance().lastThumbnailPath.add(0, path);
				String lastDisplayedFolder = folderManager.SaveFolder.getLastDisplayedFolder();
				SettingsManager.getInstance().lastDisplayedFolder = lastDisplayedFolder;
				SettingsManager.getInstance().save();
				setThumbnailWithIndex(0, R.id.imageView_thumbnails1);
				setThumbnailWithIndex(1, R.id.imageView_thumbnails2);
				setThumbnailWithIndex(2, R.id.imageView_thumbnails3);
				setThumbnailWithIndex(3, R.id.imageView_thumbnails4);
			}
			setThumbnailImage(id, BitmapUtil.RotateBitmap(picture, path));
		}
	}

	/**
	 * Posts updateThumbnails to the UI handler about every 200 ms until terminateThread is called,
	 * so the thumbnail and frame sizes are re-checked against the current layout. The flag is
	 * checked only between sleeps, so one more cycle can run after terminateThread.
	 */
	class ThreadLayoutView extends Thread {
		private boolean terminate = false;

		public ThreadLayoutView() {
		}

		void terminateThread() {
			terminate = true;
		}

		@Override
		public void run() {
			while (!terminate) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateThumbnails();
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Showing resets the bar to 0 of 1, so it stays empty until onGetObject sets a 0 to 100 scale.
	 * Hiding fills it to 100 of 100. Visibility follows processingTransfer through
	 * updateLayout_TransferProgress, and that flag also locks mode switching and the shutter.
	 */
	public void showTransferProgress(final boolean isShow, final boolean isCancelable) {
		ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar_Transfer);
		if (isShow) {
			pb.setProgress(0);
			pb.setMax(1);
			displayViewState.setProcessingTransfer(true);
		} else {
			pb.setMax(100);
			pb.setProgress(100);
			displayViewState.setProcessingTransfer(false);
		}
	}

	/**
	 * Zeroing the caches makes the next updateThumbnails resize the thumbnails and the live view
	 * frame, unless the measured values are also zero.
	 */
	void resetThumbnailbarHeight() {
		this.thumbnailbarHeight = 0;
		this.liveviewWidth = 0;
	}

	/**
	 * Derives the size of the four square small thumbnails: the width of LinearLayout_Thumbnails4,
	 * minus 40 dp of spacing, divided by four. Example at density 3: a 1080 px row minus 120 px
	 * gives 960, so each thumbnail is 240 px. Before layout the row width is 0 and 100 dp is used
	 * instead, giving 15 dp. Views are touched only when the computed height or the live view
	 * frame width has changed.
	 */
	private void updateThumbnails() {
		int width = (int) dpToPixel(100);

		int space = 0;
		space += (int) dpToPixel(24); // ImageView_thumbnails1 space
		space += (int) dpToPixel(16); // ImageView_thumbnail side space
		int borderWidth = findViewById(R.id.LinearLayout_Thumbnails4).getWidth();
		if (borderWidth == 0) {
			width = (int) dpToPixel(100);
		} else {
			width = borderWidth;
		}

		width -= space;
		int height = width / 4;
		if (this.thumbnailbarHeight != height) {
			this.thumbnailbarHeight = height;

			setThumbnailHeight(activity.findViewById(R.id.imageView_thumbnails1), this.thumbnailbarHeight);
			setThumbnailHeight(activity.findViewById(R.id.imageView_thumbnails2), this.thumbnailbarHeight);
			setThumbnailHeight(activity.findViewById(R.id.imageView_thumbnails3), this.thumbnailbarHeight);
			setThumbnailHeight(activity.findViewById(R.id.imageView_thumbnails4), this.thumbnailbarHeight);
		}

		FrameLayout layout = (FrameLayout) activity.findViewById(R.id.FrameLayout_Liveview);
		if (this.liveviewWidth != layout.getWidth()) {
			this.liveviewWidth = layout.getWidth();
			resizeLiveviewArea(null);
		}
	}

	/**
	 * Thumbnails are square: both sides take the given height.
	 */
	private void setThumbnailHeight(View view, int height) {
		view.getLayoutParams().height = height;
		view.getLayoutParams().width = height;
		view.requestLayout();
	}

	/**
	 * Live view setting at the moment the menu opened. On close, setEnableLiveview runs only if
	 * the toggle now differs, since that call saves settings and re-runs setMode.
	 */
	private boolean preLiveView = false;

	/**
	 * Opens or closes the settings panel and returns whether the state changed. Opening copies the
	 * current settings into the three toggles; in bulb mode the live view toggle shows unchecked
	 * and preLiveView keeps its earlier value. Closing writes the toggles back: a checked transfer
	 * toggle stores auto_trans_image 0, an unchecked one stores 1, and the self timer flag takes
	 * the toggle's state.
	 */
	public boolean displayMenu(boolean isDisplay) {
		if (captureState.isDisplayMenu() == isDisplay) {
			return false;
		} else {
			captureState.setDisplayMenu(isDisplay);
		}
		if (isDisplay) {
			if (captureState.isBulbMode()) {
				LiveviewButton.setChecked(false);
			} else {
				LiveviewButton.setChecked(captureState.isEnableLiveview());
				preLiveView = captureState.isEnableLiveview();
			}
			boolean checked = (SettingsManager.getInstance().auto_trans_image == 0) ? true : false;
			TransferButton.setChecked(checked);
			SelftimerButton.setChecked(captureState.isSelfTimer());
		} else {
			if (preLiveView != LiveviewButton.isChecked()) {
				captureState.setEnableLiveview(LiveviewButton.isChecked());
			}
			if (TransferButton.isChecked()) {
				SettingsManager.getInstance().auto_trans_image = 0;
			} else {
				SettingsManager.getInstance().auto_trans_image = 1;
			}
			SettingsManager.getInstance().save();
			captureState.setSelfTimer(SelftimerButton.isChecked());
		}

		displayViewState.setEnabledMenu(isDisplay);
		return true;
	}

	/**
	 * The menu key opens the settings panel only in remote mode, when no panel is open and no self
	 * timer is running. The key is consumed in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (!isSelfTimerRuning && !captureState.isDisplayMenu() && !displayViewState.getCaptureMode().equals(CaptureMode.Camera)) {
				displayMenu(true);
			}
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onBackKeyTap(boolean isTopVisible) {
		if (isTopVisible) {
			if (!isSelfTimerRuning && !captureState.isDisplayMenu() && !displayViewState.getCaptureMode().equals(CaptureMode.Camera)) {
				displayMenu(true);
			}
			return true;
		}

		if (displayMenu(false)) {
			setPauseByNFC(true);
			return true;
		}

		dsc.CancelGetObject();
		StartActivity(new Intent(this, NccTopActivity.class));
		finishActivity();

		return super.onBackKeyTap(isTopVisible);
	}

	/**
	 * Holds the two enums that DisplayViewState bases its layout on.
	 */
	static class VisibilityState {
		enum RotateState {
			Portrait(0), Landscape(1);

			private final int rotate;

			RotateState(int rotate) {
				this.rotate = rotate;
			}
		}

		enum CaptureMode {
			Camera, Remote
		}
	}

	/**
	 * Capture flags for this screen. The mode and live view choices live in SettingsManager and
	 * are saved on each change, so they persist. The other flags last only as long as this object.
	 * mode is what is shown now, and preCaptureMode is what setMode applied last, which decides
	 * whether a remote request starts remote mode or only live view.
	 */
	public class CaptureState {

		/**
		 * setMode accepts only these two values and ignores any other.
		 */
		private static final int Mode_Camera = 0;
		private static final int Mode_Remote = 1;

		private int mode = Mode_Camera;
		private int preCaptureMode = Mode_Camera;

		private boolean isStartedRemoteMode = false;
		private boolean stopLiveview = false;

		private boolean bulbMode = false;
		private boolean transferObject = false;

		private CaptureInfoDataset captureInfo = null;

		private long freeSpaceInImages = 0;

		private boolean selfTimer = false;
		private boolean selfTimerCapture = false;
		private boolean isDisplayMenu = false;

		/**
		 * Applies a mode to the camera and to the views. Leaving remote for camera dismisses the
		 * confirmation dialog and ends remote mode. Entering remote from camera starts remote
		 * mode, and the camera's answer comes back through onStartRemoteMode. Re-entering remote
		 * when it was already applied starts or ends live view, according to the saved live view
		 * setting and the bulb flag. preCaptureMode is updated last, so each branch sees the mode
		 * applied before this call.
		 */
		public void setMode(int mode) {
			if (mode < Mode_Camera || mode > Mode_Remote) {
				return;
			}
			this.mode = mode;
			ImageView icon = (ImageView) activity.findViewById(R.id.imageView_switch);

			if (this.mode != CaptureState.Mode_Remote) {
				if (preCaptureMode == Mode_Remote) {
					DismissDialog(confirmMessageDialog);
					dsc.EndRemoteMode();
				}
				modeCamera.setBackgroundResource(R.drawable.btn_switch_icon_camera_highlighted);
				modeRemote.setBackgroundResource(R.drawable.btn_switch_icon_remote_normal);
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_switch_camera_normal));
				progressSpiner.setVisibility(View.INVISIBLE);
				msgView.setText(getString(R.string.N129_please_capture_by_camera));
				setSelfTimer(false);
				displayViewState.setEnabledLiveview(false);
				displayViewState.setModeState(CaptureMode.Camera);
			} else {
				if (!ModulesManager.getInstance().getModule().isEnabledCameraCaptureMode()) {
					displayViewState.setEnabledCameraCaptureMode(false);
				} else {
					displayViewState.setEnabledCameraCaptureMode(true);
				}
				modeCamera.setBackgroundResource(R.drawable.btn_switch_icon_camera_normal);
				modeRemote.setBackgroundResource(R.drawable.btn_switch_icon_remote_highlighted);
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_switch_remote_normal));

				if (preCaptureMode == Mode_Remote) {
					// Live view runs only when the setting is on and bulb mode is off.
					// liveviewData is cleared so a rotation before the first frame sizes the frame
					// from the layout rather than from an old frame. StartLiveview is skipped when
					// the activity is no longer valid.
					if (SettingsManager.getInstance().captureActivitySettings.liveview && !isBulbMode()) {
						displayViewState.setEnabledLiveview(true);
						displayViewState.setEnabledLiveviewCountdown(false);
						progressSpiner.setVisibility(View.VISIBLE);
						displayViewState.setEnabledShutter(false);
						displayViewState.setEnabledZoom(false);
						captureState.isStartedRemoteMode = true;
						if (activity.isValidActivity()) {
							liveviewData = null;
							dsc.StartLiveview();
						}
					} else {
						setSelfTimer(false);
						displayViewState.setEnabledLiveview(false);
						dsc.EndLiveview();
					}
				} else {
					// First entry into remote: the timer and bulb flags are reset, and the
					// shutter, zoom and live view toggle stay disabled until Message_StartLiveview
					// or Message_BulbMode enables them.
					setSelfTimer(false);
					setBulbMode(false);
					displayViewState.setEnabledShutter(false);
					displayViewState.setEnabledZoom(false);
					displayViewState.setEnabledView(R.id.toggleButton_Menu_Liveview, false);
					dsc.StartRemoteMode();
				}
				if (isBulbMode()) {
					displayViewState.setEnabledBulbCapture(true);
					msgView.setText(getString(R.string.N148_shutter_icon_to_open_shutter));
				} else {
					displayViewState.setEnabledBulbCapture(false);
				}
				displayViewState.setModeState(CaptureMode.Remote);
			}
			// For modules with live view this clears validNonLiveviewMode, which keeps the menu's
			// live view toggle disabled in updateEnabled.
			if (!modules.getModule().isNonLiveviewMode()) {
				displayViewState.setValidNonLiveviewMode(false);
			}
			this.preCaptureMode = this.mode;
		}

		public int getMode() {
			return this.mode;
		}

		public void resetPreCaptureMode() {
			this.preCaptureMode = Mode_Camera;
		}

		/**
		 * Saves the mode as the one used on the next resume and updates the buttons and switch
		 * icon, without sending anything to the camera. For remote, it also copies the module's
		 * capabilities into DisplayViewState: camera capture mode, non-live view mode, zoom
		 * control and exposure bias. Most of those setters redraw the views.
		 */
		public void setDefaultMode(int mode) {
			SettingsManager.getInstance().captureActivitySettings.captureMode = mode;
			SettingsManager.getInstance().save();
			ImageView icon = (ImageView) activity.findViewById(R.id.imageView_switch);

			if (mode != CaptureState.Mode_Remote) {
				modeCamera.setBackgroundResource(R.drawable.btn_switch_icon_camera_highlighted);
				modeRemote.setBackgroundResource(R.drawable.btn_switch_icon_remote_normal);
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_switch_camera_normal));
				progressSpiner.setVisibility(View.INVISIBLE);
				displayViewState.setModeState(CaptureMode.Camera);
			} else {
				if (!ModulesManager.getInstance().getModule().isEnabledCameraCaptureMode()) {
					displayViewState.setEnabledCameraCaptureMode(false);
				} else {
					displayViewState.setEnabledCameraCaptureMode(true);
				}
				modeCamera.setBackgroundResource(R.drawable.btn_switch_icon_camera_normal);
				modeRemote.setBackgroundResource(R.drawable.btn_switch_icon_remote_highlighted);
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_switch_remote_normal));
				if (ModulesManager.getInstance().getModule().isNonLiveviewMode()) {
					displayViewState.setValidNonLiveviewMode(true);
				} else {
					displayViewState.setValidNonLiveviewMode(false);
				}
				if (ModulesManager.getInstance().getModule().isEnabledZoomControlOperation()) {
					displayViewState.setEnabledZoomControlOperation(true);
				} else {
					displayViewState.setEnabledZoomControlOperation(false);
				}
				if (modules.getModule().isExposureBiasCompSettingEnabled()) {
					displayViewState.setEnabledExposureBiasComp(true);
				} else {
					displayViewState.setEnabledExposureBiasComp(false);
				}
				displayViewState.setModeState(CaptureMode.Remote);
			}
		}

		public int getDefaultMode() {
			return SettingsManager.getInstance().captureActivitySettings.captureMode;
		}

		/**
		 * Saved at once, then applied through setMode with the current mode, which in remote mode
		 * starts or stops live view.
		 */
		public void setEnableLiveview(boolean liveview) {
			SettingsManager.getInstance().captureActivitySettings.liveview = liveview;
			SettingsManager.getInstance().save();
			setMode(this.mode);
		}

		public boolean isEnableLiveview() {
			return SettingsManager.getInstance().captureActivitySettings.liveview;
		}

		public void setStopLiveview(boolean stopLiveview) {
			this.stopLiveview = stopLiveview;
		}

		public boolean isStopLiveview() {
			return stopLiveview;
		}

		public void setBulbMode(boolean bulbMode) {
			this.bulbMode = bulbMode;
		}

		public boolean isBulbMode() {
			return this.bulbMode;
		}

		public void setTransferObject(boolean transferObject) {
			this.transferObject = transferObject;
		}

		public boolean isTransferObject() {
			return this.transferObject;
		}

		public void setCaptureInfo(CaptureInfoDataset captureInfo) {
			this.captureInfo = captureInfo;
		}

		public CaptureInfoDataset getCaptureInfo() {
			return this.captureInfo;
		}

		public void setFreeSpaceInImages(long freeSpaceInImages) {
			this.freeSpaceInImages = freeSpaceInImages;
		}

		public long getFreeSpaceInImages() {
			return this.freeSpaceInImages;
		}

		/**
		 * Keeps the flag, the menu toggle and the timer icon in step, and stops any running fade
		 * on the icon.
		 */
		public void setSelfTimer(boolean selfTimer) {
			this.selfTimer = selfTimer;
			SelftimerButton.setChecked(this.selfTimer);
			findViewById(R.id.imageView_selftimer).clearAnimation();
			displayViewState.setEnabledSelftimer(this.selfTimer);
		}

		public boolean isSelfTimer() {
			return this.selfTimer;
		}

		public void setSelfTimerCapture(boolean selfTimerCapture) {
			this.selfTimerCapture = selfTimerCapture;
		}

		public boolean isSelfTimerCapture() {
			return this.selfTimerCapture;
		}

		public void setDisplayMenu(boolean isMenu) {
			this.isDisplayMenu = isMenu;
		}

		public boolean isDisplayMenu() {
			return this.isDisplayMenu;
		}
	}

	/**
	 * Runs the self timer as two one-second fades of the timer icon, about two seconds in all. The
	 * first end restarts the fade; the second end captures.
	 */
	class SelfTimerAnimationCallback implements AnimationListener {

		private int count = 0;
		private boolean show = false;

		public void setShow(boolean show) {
			this.show = show;
		}

		public boolean isShow() {
			return this.show;
		}

		public void resetCount() {
			count = 0;
		}

		public void animationSelfTimer() {
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(1000);
			alpha.setAnimationListener(selfTimerAnimationCallback);
			findViewById(R.id.imageView_selftimer).startAnimation(alpha);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (count == 0) {
				count++;
				animationSelfTimer();
			} else {
				// If the timer was switched off in the meantime, no capture is sent. While a
				// transfer is running, the method returns before clearing the timer flag, so the
				// timer stays set. Otherwise selfTimerCapture is set, so onCaptureNotComplete can
				// re-arm the timer when the capture ends with result 1.
				isSelfTimerRuning = false;
				this.resetCount();
				if (captureState.isSelfTimer()) {
					if (!displayViewState.isProcessingTransfer()) {
						dsc.Capture(CaptureState.Mode_Camera);
					} else if (displayViewState.isProcessingTransfer()) {
						return; // to avoid multi captures.
					}
					captureState.setSelfTimerCapture(true);
				}
				captureState.setSelfTimer(false);
				displayViewState.setEnabledSelftimer(false);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	/**
	 * Turns a seek bar index into a bias value from ExposureBiasCompArray, sends it to the camera,
	 * and sets the button icon to minus, zero or plus by its sign. Changes not made by the user
	 * are ignored, and indexes past the end of the array are ignored.
	 */
	class ExposureBiasCompSeekBarChangeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}

			CaptureInfoDataset capInfo = captureState.getCaptureInfo();
			if (progress < capInfo.ExposureBiasCompArray.size()) {
				capInfo.ExposureBiasComp = capInfo.ExposureBiasCompArray.get(progress);
				int bias = capInfo.ExposureBiasComp;
				dsc.ChangeExposureBiasComp(bias);
				if (bias < 0) {
					exposureButtonBgId = R.drawable.ico_brightness_minus;
				} else if (bias == 0) {
					exposureButtonBgId = R.drawable.ico_brightness_zero;
				} else if (bias > 0) {
					exposureButtonBgId = R.drawable.ico_brightness_plus;
				}
				exposureButton.setBackgroundResource(exposureButtonBgId);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Display flags for the capture screen. Each setter stores its flag and calls
	 * updateDisplayView, which recomputes all visibility and enabled states from every flag, so
	 * the views show the latest combination of flags rather than only the last call. The shutter,
	 * zoom, menu and countdown setters skip the redraw when the value is unchanged.
	 */
	private class DisplayViewState {
		private CaptureMode captureMode = CaptureMode.Camera;
		private boolean validNonLiveviewMode = false;
		private boolean enabledCameraCaptureMode = true;
		private boolean enabledZoomControlOperation = false;
		/**
		 * Starts true; onResume sets it false before the session opens.
		 */
		private boolean enabledLiveview = true;
		private boolean enabledSelftimer = false;
		private boolean enabledExposureBiasComp = false;
		private boolean enabledBulbCapture = false;
		private RotateState rotateState = RotateState.Portrait;
		private boolean processingTransfer = false;
		private boolean processingModeChange = false;
		private boolean enabledShutter = false;
		private boolean enabledZoom = false;
		private boolean enabledMenu = false;
		private boolean enabledLiveviewCountdown = false;

		public CaptureMode getCaptureMode() {
			return captureMode;
		}

		public void setModeState(CaptureMode mode) {
			this.captureMode = mode;
			updateDisplayView();
		}

		public boolean isValidNonLiveviewMode() {
			return validNonLiveviewMode;
		}

		public void setValidNonLiveviewMode(boolean enabled) {
			validNonLiveviewMode = enabled;
		}

		public boolean isEnabledCameraCaptureMode() {
			return enabledCameraCaptureMode;
		}

		public void setEnabledCameraCaptureMode(boolean enabled) {
			this.enabledCameraCaptureMode = enabled;
			updateDisplayView();
		}

		public boolean isEnabledZoomControlOperation() {
			return enabledZoomControlOperation;
		}

		public void setEnabledZoomControlOperation(boolean enabled) {
			this.enabledZoomControlOperation = enabled;
			updateDisplayView();
		}

		public boolean isEnabledLiveview() {
			return enabledLiveview;
		}

		/**
		 * Any call clears the battery, countdown and info text and the live view image, so old
		 * readouts are not shown; the next frame fills them again.
		 */
		public void setEnabledLiveview(boolean enabled) {
			this.enabledLiveview = enabled;

			batteryInfoView.setText("");
			countdownView.setText("");
			cameraInfoView.setText("");
			imageLiveView.setImageBitmap(null);

			updateDisplayView();
		}

		public boolean isEnabledSelftimer() {
			return enabledSelftimer;
		}

		public void setEnabledSelftimer(boolean enabled) {
			this.enabledSelftimer = enabled;
			updateDisplayView();
		}

		public boolean isEnabledExposureBiasComp() {
			return enabledExposureBiasComp;
		}

		public void setEnabledExposureBiasComp(boolean enabled) {
			this.enabledExposureBiasComp = enabled;
			updateDisplayView();
		}

		public boolean isEnabledBulbCapture() {
			return enabledBulbCapture;
		}

		public void setEnabledBulbCapture(boolean enabled) {
			this.enabledBulbCapture = enabled;
			updateDisplayView();
		}

		public RotateState getRotateState() {
			return rotateState;
		}

		public void setRotateState(RotateState rotateState) {
			this.rotateState = rotateState;
			updateDisplayView();
		}

		public boolean isProcessingTransfer() {
			return this.processingTransfer;
		}

		public void setProcessingTransfer(boolean processing) {
			this.processingTransfer = processing;
			updateDisplayView();

		}

		public boolean isProcessingModeChange() {
			return this.processingModeChange;
		}

		public void setProcessingModeChange(boolean processing) {
			this.processingModeChange = processing;
			updateDisplayView();
		}

		public boolean isEnabledShutter() {
			return this.enabledShutter;
		}

		public void setEnabledShutter(boolean enabled) {
			if(this.enabledShutter != enabled){
				this.enabledShutter = enabled;
				updateDisplayView();
			}
		}

		public boolean isEnabledZoom() {
			return this.enabledZoom;
		}

		public void setEnabledZoom(boolean enabled) {
			if(this.enabledZoom != enabled){
				this.enabledZoom = enabled;
				updateDisplayView();
			}
		}

		public boolean isEnabledMenu() {
			return this.enabledMenu;
		}

		public void setEnabledMenu(boolean enabled) {
			if(this.enabledMenu != enabled){
				this.enabledMenu = enabled;
				updateDisplayView();
			}
		}

		public boolean isEnabledLiveviewCountdown() {
			return this.enabledLiveviewCountdown;
		}

		public void setEnabledLiveviewCountdown(boolean enabled) {
			if(this.enabledLiveviewCountdown != enabled){
				this.enabledLiveviewCountdown = enabled;
				updateDisplayView();
			}
		}

		/**
		 * The orientation switch runs after updateLayout_Menu, so it decides which bottom bar
		 * shows, even while the menu is open. updateEnabled runs last, after every visibility has
		 * been set.
		 */
		private void updateDisplayView(){
			updateLayout_Menu();
			updateLayout_Top();
			updateLayout_InfoFrame();
			updateLayout_Thumbnails4();
			updateLayout_ThumbnailsFrame();
			updateLayout_Selftimer();
			updateLayout_Zoom();
			updateLayout_LiveviewFrame();
			updateLayout_CaptureInfo();
			updateLayout_Message();
			updateLayout_Settings_Liveview();
			updateLayout_TransferProgress();
			updateLayout_ExposureBiasCompSeekBarFrame();

			switch (getRotateState()) {
			case Landscape:
				activity.findViewById(R.id.LinearLayout_Bottom).setVisibility(View.GONE);
				activity.findViewById(R.id.LinearLayout_Bottom_h).setVisibility(View.VISIBLE);
				break;
			case Portrait:
				activity.findViewById(R.id.LinearLayout_Bottom).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.LinearLayout_Bottom_h).setVisibility(View.GONE);
				break;
			default:
				break;
			}

			updateEnabled();
		}

		/**
		 * Missing ids are skipped. When the enabled state changes, the pressed state is cleared so
		 * a view disabled while held is not left drawn as pressed.
		 */
		void setEnabledView(int id, boolean enabled) {
			View view = activity.findViewById(id);
			if (view == null) {
				return; // ignore
			}
			boolean wasEnabled = view.isEnabled();
			view.setEnabled(enabled);

			if (wasEnabled != enabled) {
				view.setPressed(false);
			}
		}

		/**
		 * Mode buttons and the switch are locked during a transfer or mode change. Zoom and
		 * shutter also need remote mode and their flags, and zoom also needs no bulb capture.
		 * Thumbnails are locked during an open bulb exposure. The live view toggle needs remote, a
		 * non-live view capable module and no bulb mode. The transfer toggle needs remote and no
		 * bulb mode. The self timer toggle also needs live view checked. Each flag change
		 * re-applies these rules over enables set directly elsewhere.
		 */
		private void updateEnabled() {
			if (isProcessingTransfer() || isProcessingModeChange()) {
				setEnabledView(R.id.button_mode_camera, false);
				setEnabledView(R.id.button_mode_remote, false);
				setEnabledView(R.id.imageView_switch, false);
			} else {
				setEnabledView(R.id.button_mode_camera, true);
				setEnabledView(R.id.button_mode_remote, true);
				setEnabledView(R.id.imageView_switch, true);
			}

			if (!isProcessingTransfer() && !isProcessingModeChange() && !isEnabledBulbCapture() && isEnabledZoom()
					&& getCaptureMode() != CaptureMode.Camera) {
				setEnabledView(R.id.LinearLayout_ZoomT, true);
				setEnabledView(R.id.LinearLayout_ZoomW, true);
				setEnabledView(R.id.LinearLayout_ZoomT_h, true);
				setEnabledView(R.id.LinearLayout_ZoomW_h, true);
			} else {
				setEnabledView(R.id.LinearLayout_ZoomT, false);
				setEnabledView(R.id.LinearLayout_ZoomW, false);
				setEnabledView(R.id.LinearLayout_ZoomT_h, false);
				setEnabledView(R.id.LinearLayout_ZoomW_h, false);
			}

			if (!isProcessingTransfer() && !isProcessingModeChange() && isEnabledShutter() && getCaptureMode() != CaptureMode.Camera) {
				setEnabledView(R.id.LinearLayout_ShutterBG, true);
				setEnabledView(R.id.LinearLayout_ShutterBG_h, true);
			} else {
				setEnabledView(R.id.LinearLayout_ShutterBG, false);
				setEnabledView(R.id.LinearLayout_ShutterBG_h, false);
			}

			if(isStartBulbCapture){
				setEnabledView(R.id.imageView_thumbnails1, false);
				setEnabledView(R.id.imageView_thumbnails2, false);
				setEnabledView(R.id.imageView_thumbnails3, false);
				setEnabledView(R.id.imageView_thumbnails4, false);
				setEnabledView(R.id.imageView_thumbnail, false);
			}else{
				setEnabledView(R.id.imageView_thumbnails1, true);
				setEnabledView(R.id.imageView_thumbnails2, true);
				setEnabledView(R.id.imageView_thumbnails3, true);
				setEnabledView(R.id.imageView_thumbnails4, true);
				setEnabledView(R.id.imageView_thumbnail, true);
			}

			if (!isProcessingTransfer() && !isProcessingModeChange() && getCaptureMode() != CaptureMode.Camera
					&& isValidNonLiveviewMode() && !captureState.isBulbMode()) {
				setEnabledView(R.id.toggleButton_Menu_Liveview, true);
			} else {
				setEnabledView(R.id.toggleButton_Menu_Liveview, false);
			}

			if(!isProcessingTransfer() && !isProcessingModeChange() && getCaptureMode() != CaptureMode.Camera&&!captureState.isBulbMode()	){
				setEnabledView(R.id.toggleButton_Menu_Transfer, true);
			}else{
				setEnabledView(R.id.toggleButton_Menu_Transfer, false);
			}
			if (!isProcessingTransfer() && !isProcessingModeChange() && getCaptureMode() != CaptureMode.Camera && LiveviewButton.isChecked() && !captureState.isBulbMode()) {
				setEnabledView(R.id.toggleButton_Menu_Selftimer, true);
			} else {
				setEnabledView(R.id.toggleButton_Menu_Selftimer, false);
			}
		}


		/**
		 * The top bar is shown only in portrait, and only when the module allows camera capture
		 * mode.
		 */
		private void updateLayout_Top() {
			if (!isEnabledCameraCaptureMode()) {
				setVisibilityView(R.id.RelativeLayout_Top, View.GONE);
				return;
			}

			if (getRotateState() != RotateState.Portrait) {
				setVisibilityView(R.id.RelativeLayout_Top, View.GONE);
				return;
			}

			setVisibilityView(R.id.RelativeLayout_Top, View.VISIBLE);
		}

		/**
		 * The info frame needs remote mode, portrait orientation and an enabled live view area.
		 */
		private void updateLayout_InfoFrame() {
			if (getCaptureMode() == CaptureMode.Camera) {
				setVisibilityView(R.id.FrameLayout_InfoFrame, View.GONE);
				return;
			}

			if (getRotateState() != RotateState.Portrait) {
				setVisibilityView(R.id.FrameLayout_InfoFrame, View.GONE);
				return;
			}

			if (!isEnabledLiveview()) {
				setVisibilityView(R.id.FrameLayout_InfoFrame, View.GONE);
				return;
			}

			setVisibilityView(R.id.FrameLayout_InfoFrame, View.VISIBLE);
		}

		/**
		 * Portrait shows the row of four thumbnails; landscape shows the side thumbnail frame
		 * instead.
		 */
		private void updateLayout_Thumbnails4() {
			if (getRotateState() != RotateState.Portrait) {
				setVisibilityView(R.id.LinearLayout_Thumbnails4, View.GONE);
				return;
			}

			setVisibilityView(R.id.LinearLayout_Thumbnails4, View.VISIBLE);
		}

		private void updateLayout_ThumbnailsFrame() {
			if (getRotateState() == RotateState.Portrait) {
				setVisibilityView(R.id.LinearLayout_ThumbnailFrame_h, View.GONE);
				return;
			}

			setVisibilityView(R.id.LinearLayout_ThumbnailFrame_h, View.VISIBLE);
		}

		private void updateLayout_Selftimer() {
			if (enabledSelftimer) {
				setVisibilityView(R.id.imageView_selftimer, View.VISIBLE);
			} else {
				setVisibilityView(R.id.imageView_selftimer, View.GONE);
			}
		}

		/**
		 * The seek bar frame is moved between two parents on each update. In landscape it goes
		 * into exposureLinearFrame, sized to the shorter display side minus 62 dp and centred. In
		 * portrait it goes into exposureLinear at full width with weight 0.1. It is removed from
		 * its current parent first because a view can have only one parent.
		 */
		private void updateLayout_ExposureBiasCompSeekBarFrame() {
			if (isEnabledExposureBiasComp()) {
				setVisibilityView(R.id.FrameLayout_ExposureBiasSeekBarFrameLinear, View.VISIBLE);
				if(getRotateState()== RotateState.Landscape){
					((ViewGroup) exposureSeekBarFrame.getParent()).removeView(exposureSeekBarFrame);
					exposureLinearFrame.addView(exposureSeekBarFrame, 0);
					int smallside=(displaySize.x < displaySize.y) ? displaySize.x : displaySize.y;
					int parentSize=smallside - (int) (62 * getResources().getDisplayMetrics().density);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(parentSize, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
					exposureSeekBarFrame.setLayoutParams(params);
				}else{
					((ViewGroup) exposureSeekBarFrame.getParent()).removeView(exposureSeekBarFrame);
					exposureLinear.addView(exposureSeekBarFrame, 0);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT , 0.1f);
					exposureSeekBarFrame.setLayoutParams(params2);
				}

				// The side padding scales with how far the background image is stretched: 12 dp
				// times view width over intrinsic width. For example, density 2, a 600 px view and
				// a 300 px image give 12 × 2 × 2 = 48 px.
				float density = NccCaptureActivity.this.getResources().getDisplayMetrics().density;
				int bmpWidth = exposureSeekBarBg.getDrawable().getIntrinsicWidth();
				float viewWidth = exposureSeekBarBg.getWidth();
				float bmpScale = viewWidth / bmpWidth;
				int seekBarPadding= (int) (12 * density * bmpScale);
				exposureSeekBar.setPadding(seekBarPadding, 0, seekBarPadding, 0);

				// Bias changes are blocked while a transfer runs.
				exposureSeekBar.setEnabled(!isProcessingTransfer());
				exposureButton.setEnabled(!isProcessingTransfer());
			} else {
				setVisibilityView(R.id.FrameLayout_ExposureBiasSeekBarFrameLinear, View.GONE);
			}
		}

		private void updateLayout_Zoom() {
			if (isEnabledZoomControlOperation()) {
				setVisibilityView(R.id.LinearLayout_ZoomBG, View.VISIBLE);
				setVisibilityView(R.id.LinearLayout_ZoomBG_h, View.VISIBLE);
			} else {
				setVisibilityView(R.id.LinearLayout_ZoomBG, View.GONE);
				setVisibilityView(R.id.LinearLayout_ZoomBG_h, View.GONE);
			}
		}

		/**
		 * This runs after updateLayout_Selftimer, so with live view off the timer icon ends hidden
		 * even when the timer is set. Turning live view on restores only the image and background;
		 * the AF frame and spinner are shown by the handler.
		 */
		private void updateLayout_LiveviewFrame() {
			if (!isEnabledLiveview()) {
				if(null == activity.findViewById(R.id.FrameLayout_LiveviewFrame)){
					return;
				}
				setVisibilityView(R.id.imageView_liveview, View.INVISIBLE);
				setVisibilityView(R.id.afFrameView_AfFrame, View.INVISIBLE);
				setVisibilityView(R.id.imageView_selftimer, View.INVISIBLE);
				setVisibilityView(R.id.progressBar_Liveview, View.INVISIBLE);
				setVisibilityView(R.id.LinearLayout_countdownFrame, View.INVISIBLE);
				activity.findViewById(R.id.FrameLayout_LiveviewFrame).setBackgroundDrawable(null);
			} else {
				setVisibilityView(R.id.imageView_liveview, View.VISIBLE);
				activity.findViewById(R.id.FrameLayout_LiveviewFrame).setBackgroundResource(R.drawable.bgi_picframe);
			}
		}

		private void updateLayout_CaptureInfo() {
			if (isEnabledLiveviewCountdown()) {
				setVisibilityView(R.id.LinearLayout_countdownFrame, View.VISIBLE);
			} else {
				setVisibilityView(R.id.textView_info, View.VISIBLE);
				setVisibilityView(R.id.textView_battery, View.VISIBLE);
				setVisibilityView(R.id.LinearLayout_countdownFrame, View.INVISIBLE);
			}
		}

		/**
		 * Camera mode shows the capture-on-camera message with its icon. Remote mode shows the
		 * message, without the icon, only during bulb capture with live view off, which is where
		 * the shutter hints appear.
		 */
		private void updateLayout_Message() {
			if (getCaptureMode() == CaptureMode.Camera) {
				setVisibilityView(R.id.RelativeLayout_Message, View.VISIBLE);
				setVisibilityView(R.id.imageView_CameraIcon, View.VISIBLE);
			} else {
				if (!isEnabledLiveview() && isEnabledBulbCapture()) {
					setVisibilityView(R.id.RelativeLayout_Message, View.VISIBLE);
					setVisibilityView(R.id.imageView_CameraIcon, View.GONE);
				} else {
					setVisibilityView(R.id.RelativeLayout_Message, View.GONE);
				}
			}
		}

		/**
		 * An open menu replaces the main area and the bottom bars with the settings panel.
		 */
		private void updateLayout_Menu() {
			if(isEnabledMenu()){
				setVisibilityView(R.id.RelativeLayout_Main, View.GONE);
				setVisibilityView(R.id.LinearLayout_Bottom, View.GONE);
				setVisibilityView(R.id.LinearLayout_Bottom_h, View.GONE);
				setVisibilityView(R.id.LinearLayout_Setting, View.VISIBLE);
			}else{
				setVisibilityView(R.id.RelativeLayout_Main, View.VISIBLE);
				setVisibilityView(R.id.LinearLayout_Bottom, View.VISIBLE);
				setVisibilityView(R.id.LinearLayout_Bottom_h, View.VISIBLE);
				setVisibilityView(R.id.LinearLayout_Setting, View.GONE);
			}
		}

		private void updateLayout_TransferProgress() {
			if (isProcessingTransfer()) {
				setVisibilityView(R.id.LinearLayout_Progress, View.VISIBLE);
			} else {
				setVisibilityView(R.id.LinearLayout_Progress, View.GONE);
			}
		}


		/**
		 * Missing views and unchanged values are skipped, so repeated redraws do not set
		 * visibility again.
		 */
		private void setVisibilityView(int id, int visibility) {
			View view = activity.findViewById(id);
			if (view == null) {
				return; // ignore
			}
			if (view.getVisibility() == visibility) {
				return; // ignore
			}
			view.setVisibility(visibility);
		}

		private void updateLayout_Settings_Liveview() {

		}
	}

	/**
	 * Receives the controller's events. Most view work is sent to mHandler, mErrorHandler or
	 * handler; a few views, such as the transfer progress bar, are updated directly.
	 */
	private class DscCallback implements OnSessionOpenedListener, OnCaptureCompleteListener, OnLivieviewImgListener,
			OnGetObjectListener,OnObjectAddedListener, OnPTPClosedListener, OnEndLiveviewListener,
			OnStoreRemovedListener, OnStartRemoteModeListener,OnTransferedStateListener,OnCaptureNotCompleteListener {

		/**
		 * Handles still to transfer from the last onObjectAdded, and the index of the next one;
		 * onGetObject requests the next handle after each finished object.
		 */
		private ArrayList<Integer> GetObjectHandles = null;
		private int GetObjectHandleIndex = 0;

		/**
		 * Checks the camera's storage before capture is allowed. When there is storage info, one
		 * lock or space error is shown if it applies, otherwise Message_CaptureMode applies the
		 * saved mode; event polling is enabled in both cases. Without storage info, a result below
		 * -1 is reported as a disconnected camera and anything else as a storage error.
		 */
		@Override
		public void onSessionOpened(boolean isResult) {
			captureState.setStopLiveview(false);
			ResultInfoDataset result = new ResultInfoDataset();
			StorageInfoDataset[] sinfo = dsc.GetStorageInfo(result);
			if (sinfo != null && 0 != sinfo.length) {
				Integer error = null;
				int nUnlocked = 0;
				int nFree = 0;
				for (int i = 0; i < sinfo.length; i++) {
					// Every storage whose AccessCapability is not 1 is counted in nUnlocked, and
					// every storage with free images is counted in nFree.
					if (sinfo[i].AccessCapability != 1) {
						nUnlocked++;
					}
					if (sinfo[i].FreeSpaceInImages > 0) {
						nFree++;
					}
				}
				// The locked error is chosen when no storage was counted in nUnlocked. The no-space
				// error applies only when no storage has free images.
				if (nUnlocked == 0) {
					error = R.string.N124_message_error_sotre_locked;
				} else if (nFree == 0) {
					error = R.string.N125_message_error_sotre_no_free_space;
				}
				Message msg = new Message();
				if (error != null) {
					msg.obj = error;
					msg.what = Message_ShowErrorMessage;
					mErrorHandler.sendMessage(msg);
				}else{
					msg.what = Message_CaptureMode;
					mHandler.sendMessage(msg);
				}
				dsc.EnableGetEvent(true);
			} else {
				Message msg = new Message();
				if (result.result < -1) {// disconnected
					msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
				} else {// another error
					msg.obj = new Integer(R.string.N127_message_error_store_error);
				}
				msg.what = Message_ShowErrorMessage;
				mErrorHandler.sendMessage(msg);
			}
		}

		/**
		 * Acts only on self timer captures. Result 1 re-arms the timer through the UI handler, and
		 * the self timer capture flag is cleared for every result.
		 */
		@Override
		public void onCaptureNotComplete(int result) {
			if (captureState.isSelfTimerCapture()) {
				if(result == 1){
					handler.post(new Runnable() {
						@Override
						public void run() {
							captureState.setSelfTimer(true);
							displayViewState.setEnabledSelftimer(true);
						}
					});
				}
				captureState.setSelfTimerCapture(false);
			}
		}

		/**
		 * A failed capture is mapped to a message from errorStatus. With no message, frames resume
		 * and the mode is reapplied; with one, frames stay stopped and the error is shown. In both
		 * cases an open bulb exposure counts as over. A successful capture while bulb is open
		 * shows the close-shutter hint.
		 */
		@Override
		public void onCaptureComplete(boolean isResult, int errorStatus, CaptureInfoDataset captureInfo) {
			Integer error = null;
			if (!isResult) {
				switch (errorStatus) {
				case DscController.CaptureState.Result_StoreFull:
					error = R.string.N167_message_error_store_full;
					break;
				case DscController.CaptureState.Result_StoreNotAvailable:
					error = R.string.N127_message_error_store_error;
					break;
				case DscController.CaptureState.Result_StoreError:
					error = R.string.N127_message_error_store_error;
					break;
				case DscController.CaptureState.Result_OtherError:
					// LensSort 0 gives a lens or exposure-mode message, chosen by whether the
					// module has a fixed exposure mode. Otherwise the module's warning check picks
					// the message, and a WarningStatus_OK result leaves no message.
					if (captureInfo.LensSort == 0) {
						if (!ModulesManager.getInstance().getModule().isFixedExposureMode()) {
							error = R.string.N143_message_error_not_exposure_mode_M;
						} else {
							error = R.string.N278_message_error_no_lens_not_cpu;
						}
					} else {
						int warningStatus = modules.getModule().checkWarningStatus(captureInfo.WarningStatus);
						if(warningStatus!=ModBase.WarningStatus_OK){
							switch (warningStatus) {
							case ModBase.WarningStatus_MinFnumberWarning:
								error = R.string.N152_message_error_error_aperture_value;
								break;
							case ModBase.WarningStatus_iTtlError:
								error = R.string.N144_message_error_ttl_error;
								break;
							case ModBase.WarningStatus_EmptyBattery:
								error = R.string.N133_message_error_empty_battery_dsc;
								break;
							default:
								error = R.string.N182_message_error_problem_detected;
							}
						}
					}
					break;
				case DscController.CaptureState.Result_StoreReadOnly:
					error = R.string.N124_message_error_sotre_locked;
					break;
				default:
					break;
				}
				Message msg = new Message();
				msg.obj = error;
				if (error == null) {
					captureState.setStopLiveview(false);
					msg.what = Message_CaptureMode;
					mHandler.sendMessage(msg);
				} else {
					captureState.setStopLiveview(true);
					msg.what = Message_ShowErrorMessage;
					mErrorHandler.sendMessage(msg);
				}
				isStartBulbCapture = false;
			} else {
				if (isStartBulbCapture) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							msgView.setText(getString(R.string.N149_shutter_icon_to_close_shutter));
						}
					});
				}
			}
			captureState.setSelfTimerCapture(false);
		}

		/**
		 * Ends the bulb state opened by the first shutter tap and restores the open-shutter hint
		 * for the next tap.
		 */
		@Override
		public void onTerminateCaptureComplete(CaptureInfoDataset captureInfo) {
			if (isStartBulbCapture) {
				isStartBulbCapture = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						msgView.setText(getString(R.string.N148_shutter_icon_to_open_shutter));
					}
				});
			}
		}

		/**
		 * Progress and completion for one object transfer. Progress is processStatus over allBytes
		 * on a 0 to 100 scale, so 512000 of 1024000 bytes shows 50. A -1 in either value marks the
		 * object as done: its local path goes to the thumbnail and the next queued handle is
		 * requested. After the last handle, frames resume, the mode is reapplied, and 300 ms later
		 * the progress is hidden. A failure resumes frames and shows a transfer or device-full
		 * error, depending on goErrorState.
		 */
		@Override
		public void onGetObject(long processStatus, long allBytes, boolean isResult, CopyResult results,GetObjectState gos) {

			// No queue means no transfer was started here, so the transfer flag is just cleared.
			if (GetObjectHandles == null) {
				captureState.setTransferObject(false);
				return;
			}

			if (!isResult) {
				captureState.setStopLiveview(false);
				// Error process
				Message msg = new Message();
				if(gos.goErrorState.get() != 1){
					msg.obj = new Integer(R.string.N162_message_error_transfer);
				}else{
					msg.obj = new Integer(R.string.N126_message_error_device_store_full);
				}
				msg.what = Message_ShowErrorMessage;
				mErrorHandler.sendMessage(msg);
			} else {
				ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar_Transfer);
				pb.setMax(100);
				pb.setProgress((int) (((float) processStatus / allBytes) * 100));
				if (processStatus == -1 || allBytes == -1) {
					Message msg = new Message();
					if (results != null) {
						msg.obj = results.path;
					} else {
						msg.obj = null;
					}
					msg.what = Message_SetThumbnail;
					mHandler.sendMessage(msg);

					if (GetObjectHandles.size() > GetObjectHandleIndex) {
						dsc.GetObject(GetObjectHandles.get(GetObjectHandleIndex++), 0, 0xFFFFFFFF);
					} else {
						captureState.setStopLiveview(false);
						Message msg2 = new Message();
						msg2.what = Message_CaptureMode;
						mHandler.sendMessage(msg2);

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg3 = new Message();
						msg3.what = Message_HideProgressTransfer;
						mHandler.sendMessage(msg3);
						captureState.setTransferObject(false);
					}
				}
			}
		}

		/**
		 * Starts pulling newly added camera objects. In remote mode, nothing is pulled when auto
		 * transfer is off (auto_trans_image 1) or a message dialog is showing. Unsupported file
		 * types are removed from the list in place. A nonzero StorageFullCheck result is reported
		 * through onTransferedState. Otherwise the progress is shown, the list becomes the queue
		 * and the first handle is requested; the rest follow from onGetObject.
		 */
		@Override
		public void onObjectAdded(ArrayList<Integer> handles) {
			if(handles == null){
				return;
			}
			if (captureState.getMode() == CaptureState.Mode_Remote
					&& ( SettingsManager.getInstance().auto_trans_image == 1
					|| activity.isShowingMessageDialog() ) ) {
				return;
			}

			// The index advances only when nothing was removed, since a removal shifts the next
			// element into position i.
			for(int i=0; i<handles.size(); ){
				if(!dscFolderManager.isSupportedExtFile(handles.get(i))){
					handles.remove(i);
					continue;
				}
				i++;
			}

			if(handles.isEmpty()){
				return;
			}

			int result = folderManager.SaveFolder.StorageFullCheck(1);
			if (result != 0) {
				onTransferedState(result);
			} else {
				captureState.setTransferObject(true);
				Message msg = new Message();
				msg.what = Message_ShowProgressTransfer;
				msg.obj = getString(R.string.N158_dlg_trans_file_msg);
				mHandler.sendMessage(msg);

				GetObjectHandles = handles;
				GetObjectHandleIndex = 0;
				dsc.GetObject(GetObjectHandles.get(GetObjectHandleIndex++), 0, 0xFFFFFFFF);
			}
		}

		/**
		 * Codes 1, 2 and 3 become folder-creation, folder-full and device-full errors; any other
		 * value shows nothing.
		 */
		@Override
		public void onTransferedState(int transferedState) {
			Message msg = new Message();
			msg.what = Message_ShowErrorMessage;
			if (transferedState == 1) {
				msg.obj = new Integer(R.string.N160_message_error_not_create_folder);
				mErrorHandler.sendMessage(msg);
			} else
				if (transferedState == 2) {
				msg.obj = new Integer(R.string.N161_message_error_folder_full);
				mErrorHandler.sendMessage(msg);
			} else
				if (transferedState == 3) {
				msg.obj = new Integer(R.string.N126_message_error_device_store_full);
				mErrorHandler.sendMessage(msg);
			}
		}

		/**
		 * A closed PTP link shows the disconnected error and raises the disconnect notification.
		 */
		@Override
		public void onPTPClosed() {
			Message msg = new Message();
			msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
			msg.what = Message_ShowErrorMessage;
			mErrorHandler.sendMessage(msg);
			NotificationController.DisconnectedPTP(activity);
		}

		/**
		 * Each frame marks remote mode as started, even a dropped one. While frames are stopped by
		 * a capture or transfer, both the frame and its battery value are dropped.
		 */
		@Override
		public void onLivieviewImg(byte[] data, int batteryLevelStatus,LiveviewDataset liveviewData) {
			captureState.isStartedRemoteMode = true;
			if (!captureState.isStopLiveview()) {
				UpdateLiveviewImg(data, liveviewData);
				NccCaptureActivity.batteryLevel = batteryLevelStatus;
			}
		}

		/**
		 * Chooses at most one message for why live view ended, then always sends
		 * Message_EndLiveview. Nothing is chosen while a message dialog is already up, or for
		 * LiveviewCondition_OK. Several conditions report only in remote mode. msg.what stays 0
		 * when no message applies, and the sends at the end check it, so such a case sends only
		 * the end message.
		 */
		public void onEndLiveviewListener(boolean h_isRemote, int lvCondition, LiveviewDataset data,
				LiveviewState state) {
			Message msg = new Message();
			if (!isShowingMessageDialog()) {
				if (lvCondition != ModBase.LiveviewCondition_OK) {
					if (lvCondition == ModBase.LiveviewCondition_DisconnectedCamera) {
						msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
						msg.what = Message_ShowErrorMessage;
					} else
						if (lvCondition == ModBase.LiveviewCondition_NotLiveView) {
						msg.obj = new Integer(R.string.N182_message_error_problem_detected);
						msg.what = Message_ShowErrorMessage;
					} else
							if (lvCondition == ModBase.LiveviewCondition_ProbremDetected) {
						msg.obj = new Integer(R.string.N182_message_error_problem_detected);
						msg.what = Message_ShowErrorMessage;
					} else
						if (lvCondition == ModBase.LiveviewCondition_EmptyBattery) {
						// LvEndCause values 1 and 3 choose the N132 terminal battery message, and
						// 2 the N133 message.
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							// the low two bits of LvEndCause hold the end factor
							if ((data.LvEndCause & 3) == 1) {
								msg.obj = new Integer(R.string.N132_message_error_empty_battery_terminal);
							} else
									if ((data.LvEndCause & 3) == 2) {
								msg.obj = new Integer(R.string.N133_message_error_empty_battery_dsc);
							}else if((data.LvEndCause & 3) == 3){
								msg.obj = new Integer(R.string.N132_message_error_empty_battery_terminal);
							}
							msg.what = Message_ShowErrorMessage;
						}
					} else
							if (lvCondition == ModBase.LiveviewCondition_TempertureError) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N137_message_error_temperature_remote_capture);
							msg.what = Message_ShowErrorMessage;
						}
					} else
							if (lvCondition == ModBase.LiveviewCondition_CardUnformated) {
						msg.obj = new Integer(R.string.N127_message_error_store_error);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_CardError) {
						msg.obj = new Integer(R.string.N127_message_error_store_error);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_CardProtected) {
						msg.obj = new Integer(R.string.N124_message_error_sotre_locked);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_ProcessingCommand) {
							msg.obj = new Integer(R.string.N141_message_error_processing_command);
							msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_CardNonInsert) {
						msg.obj = new Integer(R.string.N127_message_error_store_error);
						msg.what = Message_ShowErrorMessage;
					} else
						if (lvCondition == ModBase.LiveviewCondition_NotExposureModeM) {
						if (!ModulesManager.getInstance().getModule().isFixedExposureMode()) {
							msg.obj = new Integer(R.string.N143_message_error_not_exposure_mode_M);
						} else {
							msg.obj = new Integer(R.string.N278_message_error_no_lens_not_cpu);
						}
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_TtlError) {
						msg.obj = new Integer(R.string.N144_message_error_ttl_error);
						msg.what = Message_ShowErrorMessage;

					} else if (lvCondition == ModBase.LiveviewCondition_ErrorAllButton) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N145_message_error_start_liveview);
							msg.what = Message_ShowErrorMessage;
						}

					} else if (lvCondition == ModBase.LiveviewCondition_ErrorSequence) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N145_message_error_start_liveview);
							msg.what = Message_ShowErrorMessage;
						}

					} else if (lvCondition == ModBase.LiveviewCondition_InvalidStatus) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N145_message_error_start_liveview);
							msg.what = Message_ShowErrorMessage;
						}

					} else if (lvCondition == ModBase.LiveviewCondition_ConfirmBulb) {
						msg.obj = new Integer(R.string.N146_message_confirm_continue_bulb);
						msg.what = Message_ShowConfirmContinueMessage;

					} else if (lvCondition == ModBase.LiveviewCondition_NotSupportBulbSMode) {
						msg.obj = new Integer(R.string.N150_message_error_not_support_bulb_smode);
						msg.what = Message_ShowErrorMessage;

					} else if (lvCondition == ModBase.LiveviewCondition_NotSupportBulb) {
						msg.obj = new Integer(R.string.N147_message_error_not_support_bulb);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_NotSupportTime) {
						msg.obj = new Integer(R.string.N484_message_error_not_support_time);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveViewCondition_InvalidLens) {
						msg.obj = new Integer(R.string.N282_message_error_invalid_lens);
						msg.what = Message_ShowErrorMessage;
					} else if (lvCondition == ModBase.LiveviewCondition_WithoutRens) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							if (!ModulesManager.getInstance().getModule().isFixedExposureMode()) {
								msg.obj = new Integer(R.string.N143_message_error_not_exposure_mode_M);
							} else {
								msg.obj = new Integer(R.string.N278_message_error_no_lens_not_cpu);
							}
							msg.what = Message_ShowErrorMessage;
						}
					} else if (lvCondition == ModBase.LiveviewCondition_FnumberSettingNow) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N152_message_error_error_aperture_value);
							msg.what = Message_ShowErrorMessage;
						}
					} else if (lvCondition == ModBase.LiveviewCondition_CanNotSetModeP) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N279_message_error_cannot_set_aperture_lens);
							msg.what = Message_ShowErrorMessage;
						}
					} else if (lvCondition == ModBase.LiveviewCondition_ZoomRingLocked) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N273_zoom_ring_locked);
							msg.what = Message_ShowErrorMessage;
						}
					} else if (lvCondition == ModBase.LiveviewCondition_RecordingImage) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N141_message_error_processing_command);
							msg.what = Message_ShowErrorMessage;
						}
					} else if (lvCondition == ModBase.LiveviewCondition_PanoramaMode) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							msg.obj = new Integer(R.string.N508_message_error_camera_setting);
							msg.what = Message_ShowErrorMessage;
						}
					} else if (!modules.getModule().isNonLiveviewMode()) {
						if (captureState.getMode() == CaptureState.Mode_Remote) {
							if (!h_isRemote) {
								mHandler.sendEmptyMessage(Message_Close);
								msg.obj = new Integer(R.string.N145_message_error_start_liveview);
								msg.what = Message_ShowErrorMessage;
							} else {
								mHandler.sendEmptyMessage(Message_Close);
								activity.finishActivity();
							}
						}
					}
				}

				if(msg.what == Message_ShowErrorMessage) {
					mErrorHandler.sendMessage(msg);
				} else if(msg.what == Message_ShowConfirmContinueMessage) {
					mErrorHandler.sendMessage(msg);
				}
			}

			Message msg2 = new Message();
			msg2.what = Message_EndLiveview;
			mHandler.sendMessage(msg2);
		}

		/**
		 * After a storage removal, an error is shown only when the camera reports no storage IDs
		 * left. A result below -1 is treated as a disconnect.
		 */
		@Override
		public void onStoreRemovedListener(int isResult) {
			ResultInfoDataset result = new ResultInfoDataset();
			int sids[] = dsc.GetStorageIDs(result);
			if (sids == null || 0 == sids.length) {
				Message msg = new Message();
				if (result.result < -1) {// disconnected
					msg.obj = new Integer(R.string.N009_message_error_disconnected_camera);
				} else {// another error.
					msg.obj = new Integer(R.string.N127_message_error_store_error);
				}
				msg.what = Message_ShowErrorMessage;
				mErrorHandler.sendMessage(msg);
			}
		}

		/**
		 * Validates the camera's settings when remote mode starts. It stores the capture info,
		 * syncs the exposure bar, then asks the module to check the shutter speed. OK leads to
		 * live view unless a retracted lens without live view, a warning or the panorama check
		 * gives an error. Bulb conditions ask for confirmation or report unsupported modes. Any
		 * other result ends remote mode without a message.
		 */
		@Override
		public void onStartRemoteMode(boolean isResult, CaptureInfoDataset dscCapSet) {
			int warning = 0;

			// Only camera categories A and C have their warning status checked; for other
			// categories warning stays 0.
			if((modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryA)
					||	(modules.getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC)){
				warning = modules.getModule().checkWarningStatus(dscCapSet.WarningStatus);
			}

			captureState.setCaptureInfo(dscCapSet);
			if (modules.getModule().isExposureBiasCompSettingEnabled()) {
				activity.setExposureCompBiasSeekbarCount();
			}

			Message msg = new Message();
			msg.what = 0;
			switch (modules.getModule().checkShutterSpeed(dscCapSet)) {
			case ModBase.LiveviewCondition_OK:{
				if(!captureState.isEnableLiveview()  && dscCapSet.RetractableLensWarning == 1) {
					msg.obj = new Integer(R.string.N273_zoom_ring_locked);
					msg.what = Message_ShowErrorMessage;
					break;
				}
				// WarningStatus_BulbWarning is not an error here, so the flow goes on to the
				// panorama check.
				if(warning!=ModBase.WarningStatus_OK){
					switch (warning) {
					case ModBase.WarningStatus_BulbWarning:
						break;
					case ModBase.WarningStatus_MinFnumberWarning:
						msg.obj = R.string.N152_message_error_error_aperture_value;
						msg.what = Message_ShowErrorMessage;
						break;
					case ModBase.WarningStatus_iTtlError:
						msg.obj = R.string.N144_message_error_ttl_error;
						msg.what = Message_ShowErrorMessage;
						break;
					case ModBase.WarningStatus_EmptyBattery:
						msg.obj = R.string.N133_message_error_empty_battery_dsc;
						msg.what = Message_ShowErrorMessage;
						break;
					case ModBase.MWarningStatus_SequenceError:
						msg.obj = R.string.N145_message_error_start_liveview;
						msg.what = Message_ShowErrorMessage;
						break;
					default:
						msg.obj = R.string.N182_message_error_problem_detected;
						msg.what = Message_ShowErrorMessage;
					}
					if (msg.what == Message_ShowErrorMessage) {
						break;
					}
				}

				// When checkPanoramaMode returns false, the camera setting error is shown instead
				// of starting live view.
				if (!dsc.checkPanoramaMode()){
					msg.obj = new Integer(R.string.N508_message_error_camera_setting);
					msg.what = Message_ShowErrorMessage;
				}else{

					msg.what = Message_StartLiveview;
				}
			}
				break;
			case ModBase.LiveviewCondition_ConfirmBulb:
				if ((warning == ModBase.WarningStatus_BulbWarning)
						&& (dscCapSet.HDRMode != 0)) {
					msg.obj = new Integer(R.string.N510_message_error_not_support_bulb_HDRmode);
					msg.what = Message_ShowErrorMessage;
				} else {
					activity.setOnConfirmContinueMessage(confirmContinueCallback);
					msg.obj = new Integer(R.string.N146_message_confirm_continue_bulb);
					msg.what = Message_ShowConfirmContinueMessage;
				}
				break;
			case ModBase.LiveviewCondition_NotSupportBulbSMode:
				if ((warning == ModBase.WarningStatus_BulbWarning)
						&& (dscCapSet.HDRMode != 0)) {
					msg.obj = new Integer(R.string.N510_message_error_not_support_bulb_HDRmode);
					msg.what = Message_ShowErrorMessage;
				} else {
					msg.obj = new Integer(R.string.N150_message_error_not_support_bulb_smode);
					msg.what = Message_ShowErrorMessage;
				}
				break;
			case ModBase.LiveviewCondition_NotSupportBulb:
				msg.obj = new Integer(R.string.N147_message_error_not_support_bulb);
				msg.what = Message_ShowErrorMessage;
				break;
			case ModBase.LiveviewCondition_NotSupportTime:
				msg.obj = new Integer(R.string.N484_message_error_not_support_time);
				msg.what = Message_ShowErrorMessage;
				break;
			default:
				dsc.EndRemoteMode();
				break;
			}

			// Runs after the switch and overrides its choice: a bulb warning with HDR off gives
			// the camera setting error, unless the shutter check reported NotSupportBulbSMode.
			// checkShutterSpeed is called a second time for this test.
			if ((warning == ModBase.WarningStatus_BulbWarning)
					&& (dscCapSet.HDRMode == 0)
					&& (modules.getModule().checkShutterSpeed(dscCapSet) != ModBase.LiveviewCondition_NotSupportBulbSMode)) {
				msg.obj = new Integer(R.string.N508_message_error_camera_setting);
				msg.what = Message_ShowErrorMessage;
			}



			// On an error, liveview is ended as well. A confirmation leaves it running until the
			// user answers. Live view starts only when no error overrode the start.
			if (msg.what == Message_ShowErrorMessage) {
				mErrorHandler.sendMessage(msg);
				dsc.EndLiveview();
			} else if (msg.what == Message_ShowConfirmContinueMessage) {
				mErrorHandler.sendMessage(msg);
			} else if (msg.what == Message_StartLiveview) {
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onEndRemoteMode(boolean isResult, CaptureInfoDataset dscCapSet) {
			captureState.isStartedRemoteMode = false;
		}
	}

	/**
	 * Answer to the bulb confirmation. Results 0 and 1 enter bulb mode: the flag is set and
	 * Message_BulbMode reconfigures the views. Any other result is handled as a cancel, which
	 * closes the screen.
	 */
	public class ConfirmContinueMessageCallback implements OnConfirmContinueMessage {

		@Override
		public void onResult(int method) {
			switch (method) {
			case 0:
			case 1: {
				Message msg = new Message();
				msg.what = Message_BulbMode;
				mHandler.sendMessage(msg);
				captureState.setBulbMode(true);
			}
				break;
			default:
				onCancel(null);
				break;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			finishActivity();
		}
	}
}
