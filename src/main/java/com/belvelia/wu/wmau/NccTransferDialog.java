/*
 * Runs a camera-to-phone transfer inside one dialog, with panels for confirmation, size choice,
 * the GPS question and progress. The inner TransferState machine switches between these panels. A
 * caller first passes object handles through one of the setObjectHandles methods, which set the
 * folder modes and pick the opening panel. Confirming leads to TransferState.startTransfer, which
 * opens a DscController session. From then on DscCallback drives a loop: a session-open or a
 * per-object completion posts Message_RequestGetObject to mHandler, which fetches
 * objectHandles[objectIndex], while progress callbacks advance a bar of 1000 units per object and
 * refresh the TransferAdapter gallery. When the last object finishes, or the batch is cancelled or
 * fails, the dialog dismisses itself and reports through OnTransferDialogListener.onClosed with
 * one of the int result codes.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.util.GpsManager;

import java.util.ArrayList;

/**
 * The dialog handles its own buttons: every clickable view registered in the constructor goes to
 * onClick. Back-key presses are filtered in onKeyDown and onKeyUp so that only a short tap acts.
 */
public class NccTransferDialog extends Dialog implements View.OnClickListener {
    /**
     * Result codes passed as the second argument of onClosed. success and resizeFaild are sent
     * with result true, the others with false.
     */
    public static final int cancelWithMessage = 2;
    public static final int cancelWithBackKey = 4;
    public static final int cancelWithNoMessage = 3;
    public static final int transferFaild = 1;
    public static final int success = 0;
    // at least one image could not be resized during the transfer
    public static final int resizeFaild = 5;
    /**
     * The DSC callbacks send these what codes to mHandler so that message dialogs and fetch
     * requests run on the thread that created the dialog.
     */
    static final int Message_RequestGetObject = 0;
    static final int Message_TransferedState = 1;
    static final int Message_ErrorTransfer = 2;
    static final int Message_ErrorDeviceStoreFull = 3;
    // progress units per transferred object
    private static final int Progress_ObjectCount = 1000;
    /**
     * Static, so the last dialog constructed sets the labels for all instances. The three entries
     * must stay in the order given by originalPosition, fullHDPosition and vgaPosition.
     */
    private static String[] sizeList = {""};
    /**
     * Shared controller singleton. Listeners are set on it in onCreate and cleared in onStop, so
     * events go to the dialog whose onCreate ran last.
     */
    protected static DscController dsc = DscController.getInstance();
    private TextView button_selectTransferSize_cancel;
    /**
     * Static flag shared by all instances so that at most one transfer error dialog is up at a
     * time. It is set when such a dialog is shown and cleared by ErrorMessageCallback.
     */
    private static boolean isErrorMessage;
    private ListView listView;
    /**
     * Index of the checked row in the size list. originalPosition keeps its default of 0, so rows
     * 0, 1 and 2 map to original, Full HD and VGA in the OK handler.
     */
    private static int transferSize;
    private static int fullHDPosition = 1;
    private static int vgaPosition = 2;
    private static int originalPosition;
    /**
     * Detects a long back press: backKeyLongTapProc is non-null only while the current press still
     * counts as short.
     */
    private Handler backKeyTrackHandler;

    private Runnable backKeyLongTapProc;
    private ProgressBar progressBar = null;
    /**
     * Handles to fetch, in order. A setObjectHandles method sets them before the dialog is shown,
     * and combineObjectHandleArray may replace them with a longer array.
     */
    private Integer[] objectHandles = null;
    // index of the object currently being transferred
    private int objectIndex = 0;
    private Context mContext = null;
    private Gallery gallery = null;
    private TransferAdapter adapter = null;
    private Activity sessionOpenActivity = null;
    private TextView progressCounterTextView = null;
    // posts UI updates to the main thread
    private Handler handler = new Handler();
    private CheckBox checkBox = null;
    /**
     * List item on screen when the image-transfer flow was entered. Its handle, path and unknown
     * flag can be put at the front of the batch.
     */
    private ListItem currentListItem = null;
    private TextView text_confirmPluralTransfer_currentImage = null;

    private String configuredString = "";
    private TextView button_transfer_cancel = null;
    /**
     * Self-reference for listeners and inner classes, where this would name the inner object.
     */
    private NccTransferDialog dialog = this;
    private OnTransferDialogListener TransferDialogListener = null;
    /**
     * Runs on the looper of the thread that created the dialog. Message_RequestGetObject fetches
     * the object at objectIndex using the current mode and size template. Each error case
     * dismisses this dialog before showing a message dialog.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Message_RequestGetObject:
                    if (objectHandles == null)
                        break;
                    // Guards against a request after the last handle, since objectIndex only grows
                    // in the completion branch of the callbacks.
                    if (objectHandles.length > objectIndex) {
                        dsc.GetObject(objectHandles[objectIndex], transferState.getMode(), SettingsManager.getInstance().getImageSizeTemplate());
                        displayThumbnail(true);
                        // From here on, a short back tap cancels the running fetch instead of
                        // stepping back through the panels.
                        isStartTransfer = true;
                    }
                    break;

                case Message_TransferedState:
                    // msg.obj carries the string resource id chosen in onTransferedState.
                    Integer messageId = (Integer) msg.obj;
                    NccBaseActivity.DismissDialog(dialog);
                    // No result listener is set on this message dialog, unlike the two error cases
                    // below, which report transferFaild once the user answers.
                    NccMessageDialog errorDialog = new NccMessageDialog(mContext, 0, false);
                    errorDialog.setMessage(mContext.getString(messageId.intValue()));
                    errorDialog.setMessageSub(null);
                    errorDialog.show();
                    break;

                case Message_ErrorTransfer:
                    NccBaseActivity.DismissDialog(dialog);
                    // While another error dialog is up, no second one is shown.
                    if (!isShowingErrorMessage()) {
                        isErrorMessage = true;
                        NccMessageDialog errorMessageTransfer = new NccMessageDialog(mContext, 0, false);
                        errorMessageTransfer.setOnResultListener(new ErrorMessageCallback());
                        errorMessageTransfer.setMessage(mContext.getString(R.string.N162_message_error_transfer));
                        errorMessageTransfer.setMessageSub(null);
                        errorMessageTransfer.show();
                    }
                    break;

                case Message_ErrorDeviceStoreFull:
                    NccBaseActivity.DismissDialog(dialog);
                    if (!isShowingErrorMessage()) {
                        isErrorMessage = true;
                        NccMessageDialog errorMessageDeviceStoreFull = new NccMessageDialog(mContext, 0, false);
                        errorMessageDeviceStoreFull.setOnResultListener(new ErrorMessageCallback());
                        errorMessageDeviceStoreFull.setMessage(mContext.getString(R.string.N126_message_error_device_store_full));
                        errorMessageDeviceStoreFull.setMessageSub(null);
                        errorMessageDeviceStoreFull.show();
                    }
                    break;

            }
        }
    };
    /**
     * Set by every cancel path. Once it is true, finished objects are no longer recorded in
     * TransferManager and the loop stops after the current object.
     */
    private boolean isCanceled = false;
    /**
     * True from the first GetObject request until a cancel. It decides what a short back tap does.
     */
    private boolean isStartTransfer = false;
    /**
     * Parallel to objectsUnknown: position i holds the file path and the placeholder flag of
     * gallery item i.
     */
    private ArrayList<String> objectsPath = new ArrayList<String>();
    private ArrayList<Boolean> objectsUnknown = new ArrayList<Boolean>();
    TransferState transferState = new TransferState();

    /**
     * Only the first down event of a back press, with no runnable pending, schedules
     * backKeyLongTapProc after the system long-press timeout. If the runnable runs, the press
     * counts as long, onBackKeyTap(true) does nothing and the runnable is cleared.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyTrackHandler == null) {
                backKeyTrackHandler = new Handler();
            }

            if (event.getRepeatCount() == 0 && backKeyLongTapProc == null) {
                backKeyLongTapProc = new Runnable() {
                    public void run() {
                        onBackKeyTap(true);
                        backKeyLongTapProc = null;
                    }
                };
                backKeyTrackHandler.postDelayed(backKeyLongTapProc, ViewConfiguration.getLongPressTimeout());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A back release with no pending runnable means the long-press timer already fired or never
     * started, so the event is consumed with no action. Otherwise the timer is cancelled and the
     * press is handled as a short tap, which onBackKeyTap always consumes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (backKeyLongTapProc == null) {
                return true;
            }
            backKeyTrackHandler.removeCallbacks(backKeyLongTapProc);
            backKeyLongTapProc = null;

            if (onBackKeyTap(false)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Long taps are ignored. A short tap marks the batch as cancelled. During a fetch it asks the
     * controller to stop, leaving dismissal to the progress callbacks. Otherwise
     * TransferState.backKey acts for the current panel, and the dialog is dismissed when it
     * returns true.
     */
    public boolean onBackKeyTap(boolean isLongTap) {
        if (isLongTap) {
            return false;
        }
        isCanceled = true;
        if (isStartTransfer == true) {
            dsc.CancelGetObject();
            isStartTransfer = false;
        } else {
            if (transferState.backKey()) {
                NccBaseActivity.DismissDialog(this);
            }
        }
        return true;
    }

    /**
     * Inflates the layout once and routes every button to onClick. No panel is chosen until a
     * setObjectHandles method calls setMode. Touches outside the window do not close the dialog.
     */
    public NccTransferDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ncc_transfer_dialog);
        // Transparent window background, so only the layout's own panels are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // entries of the transfer size list
        sizeList = new String[]{mContext.getString(R.string.N031_dlglist_image_size_0),
                mContext.getString(R.string.N487_dlglist_image_size_2),
                mContext.getString(R.string.N032_dlglist_image_size_1)};

        text_confirmPluralTransfer_currentImage = (TextView) findViewById(R.id.textView_msg_confirmPluralTransfer_currentImage);
        progressCounterTextView = (TextView) findViewById(R.id.textView_progress_counter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_trans);
        gallery = (Gallery) dialog.findViewById(R.id.galley_thumbnail);
        checkBox = (CheckBox) findViewById(R.id.checkBox_transfer_showingImage);
        button_transfer_cancel = (TextView) findViewById(R.id.button_transfer_cancel);
        button_selectTransferSize_cancel = (TextView) findViewById(R.id.button_selectTransferSize_cancel);

        // click listeners for the buttons
        dialog.findViewById(R.id.button_confirmTransfer_ok).setOnClickListener(dialog);
        dialog.findViewById(R.id.button_confirmTransfer_cancel).setOnClickListener(dialog);
        button_transfer_cancel.setOnClickListener(dialog);
        dialog.findViewById(R.id.button_transfer_currentImage).setOnClickListener(dialog);
        dialog.findViewById(R.id.button_gpsinfo_notadd).setOnClickListener(dialog);
        dialog.findViewById(R.id.button_gpsinfo_add).setOnClickListener(dialog);
        dialog.findViewById(R.id.button_cancel_currentImage).setOnClickListener(dialog);

        button_selectTransferSize_cancel.setOnClickListener(dialog);
        dialog.findViewById(R.id.button_selectTransferSize_OK).setOnClickListener(dialog);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Normal transfer from a list selection: both folder managers go to transfer mode, and
     * setMode(0, Normal) opens the plural-confirmation panel at once. The lists are kept by
     * reference, so combineObjectHandleArray later inserts into the caller's own lists.
     */
    public void setObjectHandles(Integer[] objectHandles, ArrayList<String> aryPath,
                                 ArrayList<Boolean> aryUn, Activity activity) {
        this.objectHandles = objectHandles;
        this.objectsPath = aryPath;
        this.objectsUnknown = aryUn;
        this.sessionOpenActivity = activity;
        FolderManager.getInstance().setFolderMode(FolderManager.MODE_TRANSFER);
        DscFolderManager.getInstance().setFolderMode(DscFolderManager.MODE_TRANSFER);
        transferState.setMode(0, TransferState.Submode_NormalTransfer);
    }

    /**
     * Pick-up mode: both folder managers switch to play mode, the gallery lists start empty, and
     * setMode(1, ...) shows the OK/cancel panel. With empty lists the adapter reports no items.
     */
    public void setObjectHandlesPicupTransfer(Integer[] objectHandles, Activity activity) {
        this.objectHandles = objectHandles;
        this.objectsPath = new ArrayList<String>();
        this.objectsUnknown = new ArrayList<Boolean>();
        FolderManager.getInstance().setFolderMode(FolderManager.MODE_PLAY);
        DscFolderManager.getInstance().setFolderMode(DscFolderManager.MODE_PLAY);
        this.sessionOpenActivity = activity;
        transferState.setMode(1, TransferState.Submode_PicupTransfer);
    }

    /**
     * currentListItem must be stored before setMode, because setMode with Submode_ImageTransfer
     * reads its checked flag to choose the opening panel.
     */
    public void setObjectHandlesImageTransfer(Integer[] objectHandles, ArrayList<String> aryPath,
                                              ArrayList<Boolean> aryUn, Activity activity, ListItem listItem) {
        this.objectHandles = objectHandles;
        this.objectsPath = aryPath;
        this.objectsUnknown = aryUn;
        this.sessionOpenActivity = activity;
        this.currentListItem = listItem;
        FolderManager.getInstance().setFolderMode(FolderManager.MODE_TRANSFER);
        DscFolderManager.getInstance().setFolderMode(DscFolderManager.MODE_TRANSFER);
        transferState.setMode(0, TransferState.Submode_ImageTransfer);
    }

    /**
     * Same as setObjectHandles, except the DSC folder mode is MODE_DSCTRANSFER.
     */
    public void setObjectHandlesFromCamara(Integer[] objectHandles, ArrayList<String> aryPath,
                                           ArrayList<Boolean> aryUn, Activity activity) {
        this.objectHandles = objectHandles;
        this.objectsPath = aryPath;
        this.objectsUnknown = aryUn;
        this.sessionOpenActivity = activity;
        FolderManager.getInstance().setFolderMode(FolderManager.MODE_TRANSFER);
        DscFolderManager.getInstance().setFolderMode(DscFolderManager.MODE_DSCTRANSFER);
        transferState.setMode(0, TransferState.Submode_NormalTransfer);
    }

    /**
     * Runs on the first show, so a setObjectHandles method must have run by then:
     * objectHandles.length sizes the bar, and 4 objects give a maximum of 4000. The shared
     * controller gets this dialog's callback for all four events, and the gallery is first drawn
     * with every thumbnail small.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar.setProgress(0);
        progressBar.setMax(Progress_ObjectCount * objectHandles.length);
        objectIndex = 0;
        adapter = new TransferAdapter(mContext);
        gallery.setAdapter(adapter);
        dsc.setOnGetObjectListener(dscCallback);
        dsc.setOnGetObjectFromDscListener(dscCallback);
        dsc.setOnSessionOpenedListener(dscCallback);
        dsc.setOnTransferedStateListener(dscCallback);
        displayThumbnail(false);
    }

    /**
     * Detaches all four listeners, so a controller event after the dialog stops no longer reaches
     * this instance.
     */
    @Override
    public void onStop() {
        dsc.setOnGetObjectListener(null);
        dsc.setOnGetObjectFromDscListener(null);
        dsc.setOnSessionOpenedListener(null);
        dsc.setOnTransferedStateListener(null);
        super.onStop();
    }

    public void setOnTransferDialogListener(OnTransferDialogListener listener) {
        TransferDialogListener = listener;
    }

    /**
     * Centres the gallery on objectIndex and redraws it. With true, getView enlarges the current
     * item and its neighbours.
     */
    private void displayThumbnail(boolean isStartTransfer) {
        gallery.setSelection(objectIndex);
        adapter.setIsStartTransfer(isStartTransfer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, so other screens can reset or query the shared error-dialog flag.
     */
    public static void setShowErrorMessage(boolean e) {
        isErrorMessage = e;
    }

    public static boolean isShowingErrorMessage() {
        return isErrorMessage;
    }

    /**
     * Every path that starts a transfer first sets the size template in SettingsManager. It then
     * goes through the GPS question only when gpsInfo_transfer is 0, GPS is enabled and location
     * permission is granted; otherwise it starts the transfer directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_confirmTransfer_ok:
                // OK on the pick-up confirmation always uses the default size. The counter starts
                // at objectIndex over the total, for example 0/5.
                SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_Default);
                progressCounterTextView.setText(String.format("%d/%d", objectIndex, objectHandles.length));
                if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                    transferState.confirmAddGpsInfo();
                } else {
                    transferState.startTransfer();
                }
                break;
            case R.id.button_confirmTransfer_cancel:
                // Cancel before anything has started is reported as cancelWithNoMessage. The
                // listener is called directly here, so one must be set before this panel is used.
                isCanceled = true;
                NccBaseActivity.DismissDialog(this);
                TransferDialogListener.onClosed(false, cancelWithNoMessage);
                break;

            case R.id.button_transfer_cancel:
                // Stops the running fetch. The dismissal and the cancelWithMessage report are left
                // to the completion branch of the DSC callbacks, which sees isCanceled.
                isCanceled = true;
                dsc.CancelGetObject();
                isStartTransfer = false;
                break;

            case R.id.button_cancel_currentImage:
            // Closes the dialog without calling the listener. The back-key paths that need a
            // report call onClosed themselves before coming here.
            case R.id.button_selectTransferSize_cancel:
                isCanceled = true;
                NccBaseActivity.DismissDialog(this);
                break;

            // The branch depends on the checkbox and the batch size. Checked adds the current item
            // and transfers at the default size. More than one selected object also uses the
            // default size. Exactly one selected object asks for a size unless it is a movie. With
            // none selected, only the current item is sent, under the same single-object rule.
            case R.id.button_transfer_currentImage:
                if (checkBox.isChecked() == true) {
                    // When the box is checked, the current item is put in front of the selected
                    // objects.
                    combineObjectHandleArray(currentListItem.objectHandle, objectHandles);
                    SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_Default);
                    if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                        transferState.confirmAddGpsInfo();
                    } else {
                        transferState.startTransfer();
                    }
                    break;
                }
                if (objectHandles.length > 1) {
                    SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_Default);
                    if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                        transferState.confirmAddGpsInfo();
                    } else {
                        transferState.startTransfer();
                    }
                } else if (objectHandles.length == 1) {
                    // movies are transferred without asking for a size
                    if (isObjectHandleMovie(objectHandles[0]) == true) {
                        transferState.startTransfer();
                    } else {
                        transferState.selectTransfer();
                    }
                } else {
                    combineObjectHandleArray(currentListItem.objectHandle, objectHandles);

                    if (objectHandles.length == 1) {
                        if (isObjectHandleMovie(objectHandles[0]) == true) {
                            transferState.startTransfer();
                        } else {
                            transferState.selectTransfer();
                        }
                    } else {
                        transferState.selectTransfer();
                    }
                }
                break;

            case R.id.button_gpsinfo_notadd:
                // The GPS answer is stored in SettingsManager before starting: 1 for not adding, 0
                // for adding.
                SettingsManager.getInstance().setGpsInfoTemplate(1);
                transferState.startTransfer();
                break;

            case R.id.button_gpsinfo_add:
                SettingsManager.getInstance().setGpsInfoTemplate(0);
                transferState.startTransfer();
                break;

            case R.id.button_selectTransferSize_OK:
                // Maps the checked row to a size template; for example, row 1 equals
                // fullHDPosition and selects image_size_FullHD. Any row other than 0 and 1 falls
                // through to VGA.
                if (transferSize == originalPosition) {
                    SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_original);
                    if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                        transferState.confirmAddGpsInfo();
                    } else {
                        transferState.startTransfer();
                    }
                } else if (transferSize == fullHDPosition) {
                    SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_FullHD);
                    if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                        transferState.confirmAddGpsInfo();
                    } else {
                        transferState.startTransfer();
                    }
                } else {
                    SettingsManager.getInstance().setImageSizeTemplate(SettingsManager.image_size_VGA);
                    if ((SettingsManager.getInstance().gpsInfo_transfer == 0) &&(GpsManager.getInstance(mContext).isEnabledGps()) && (GpsManager.isGrantedLocationPermission(mContext))) {
                        transferState.confirmAddGpsInfo();
                    } else {
                        transferState.startTransfer();
                    }
                }
                break;
        }
    }

    // get file type
    private boolean isObjectHandleMovie(int objectHandle) {
        // Reads the PTP object info dataset and reports whether its format code is MOV. Every
        // caller passes objectHandles[0].
        PtpInterface pi = PtpInterface.getInstance();
        PtpInterface.ObjectInfoDataset objInfo = new PtpInterface.ObjectInfoDataset();
        pi.GetObjectInfo(objectHandles[0], objInfo);
        if (objInfo.ObjectFormat == PtpInterface.ObjectFormatCode.MOV) {
            return true;
        }
        return false;
    }

    /**
     * Gallery adapter over objectsPath and objectsUnknown. Items are indexed only by position, so
     * path i must belong to objectHandles[i] for the highlight to follow the transfer.
     */
    public class TransferAdapter extends BaseAdapter {

        /**
         * Mirrors the flag passed to displayThumbnail. While it is false, every item is drawn at
         * the small size.
         */
        private boolean isStartTransfer = false;

        public TransferAdapter(Context context) {

        }

        public void setIsStartTransfer(boolean startTransfer) {
            this.isStartTransfer = startTransfer;
        }

        /**
         * Counts paths, not handles, so pick-up mode with its empty lists shows no thumbnails.
         */
        @Override
        public int getCount() {
            return objectsPath.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Reuses the recycled ImageView when one is passed in. The thumbnail comes from ImageCache
         * or, on a cache miss, from a down-sampled read of the file. Items flagged unknown show
         * the placeholder drawable stretched to fit instead.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(mContext);
            }

            Bitmap itemBitmap = ImageCache.getImage(objectsPath.get(position));
            if (itemBitmap == null) {
                itemBitmap = BitmapUtil.ReadInSampleSizeBitmap(objectsPath.get(position), 300, 200, false);
            }

            Bitmap bitmap = objectsUnknown.get(position) ?
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumb_item_undisplayed) :
                    itemBitmap;
            view.setImageBitmap(bitmap);

            if (objectsUnknown.get(position)) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            view.setPadding(2, 2, 2, 2);

            // Resets to full opacity, because a recycled view may still carry the dimming applied
            // below.
            view.setAlpha(255);

            // Scale factor for every size. It is 1 except on 800x480 and 854x480 displays, where
            // the current item shrinks, for example, from 300x200 to 240x160.
            double xsc = 1D;

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                if ((height == 480) && ((width == 800) || (width == 854))) {
                    // shrink thumbnails on small WVGA screens
                    xsc = 0.8D;
                }
            }
            int ofs = objectIndex;
            // Before a transfer, every item is 180x120. During one, the item at objectIndex is
            // 300x200 on a lighter background, the two items beside it are 240x160, and the rest
            // are 180x120.
            if (!isStartTransfer) {
                view.setLayoutParams(new Gallery.LayoutParams((int) (180 * xsc), (int) (120 * xsc)));
                view.setBackgroundColor(Color.argb(220, 150, 150, 150));
            } else {
                if (ofs == position) {
                    view.setLayoutParams(new Gallery.LayoutParams((int) (300 * xsc), (int) (200 * xsc)));
                    view.setBackgroundColor(Color.argb(220, 255, 255, 255));
                } else if (((ofs - 1) == position) || ((ofs + 1) == position)) {
                    view.setLayoutParams(new Gallery.LayoutParams((int) (240 * xsc), (int) (160 * xsc)));
                    view.setBackgroundColor(Color.argb(220, 150, 150, 150));
                } else {
                    view.setLayoutParams(new Gallery.LayoutParams((int) (180 * xsc), (int) (120 * xsc)));
                    view.setBackgroundColor(Color.argb(220, 150, 150, 150));
                }
            }
            // dim items that were already transferred
            if (ofs > position) {
                view.setAlpha(125);
                view.setBackgroundColor(Color.argb(125, 50, 50, 50));
            }
            return view;
        }
    }


    /**
     * Panel state machine. mode 0 covers the normal and image flows and mode 1 the pick-up flow,
     * while state picks the layout that refreshDialog shows. Each transition method sets state and
     * then calls refreshDialog, so the state and the visible panel stay in step.
     */
    public class TransferState {
        static final int NormalTransfer_SelectTransfer = 100;
        static final int NormalTransfer_SelectSize = 101;
        static final int NormalTransfer_Transfer = 102;
        static final int NormalTransfer_confirmImageTransfer = 103;
        static final int NormalTransfer_confirmImageTransferCheckBox = 104;
        static final int NormalTransfer_confirmPluralImageTransfer = 105;
        static final int NormalTransfer_confirmAddGpsInfo = 106;
        static final int PicupTransfer_OkCance = 200;
        static final int PicupTransfer_Transfer = 201;
        static final int PicupTransfer_confirmAddGpsInfo = 202;
        static final int Submode_NormalTransfer = 1;
        static final int Submode_PicupTransfer = 2;
        static final int Submode_ImageTransfer = 3;
        /**
         * States in the 100s belong to mode 0 and those in the 200s to mode 1. backKey and
         * refreshDialog both switch on these values.
         */
        private int state = NormalTransfer_SelectTransfer;
        private int mode = 0;
        private int submode = Submode_NormalTransfer;

        private void refreshDialog() {
            // show only the views belonging to the current state
            setAllViewVisiblityGONE();

            switch (state) {
                case NormalTransfer_SelectTransfer:
                    dialog.findViewById(R.id.linearLayout_selectTransferSize).setVisibility(View.VISIBLE);
                    createSizeListDialog();
                    break;

                case PicupTransfer_OkCance:
                    dialog.findViewById(R.id.linearLayout_confirmTransfer).setVisibility(View.VISIBLE);
                    // Category C cameras hide the cancel button with INVISIBLE, so OK keeps its
                    // place in the row.
                    if (ModulesManager.getInstance().getModule().getCameraCategory() == ModBase.CameraCategory.CategoryC)
                        dialog.findViewById(R.id.button_confirmTransfer_cancel).setVisibility(View.INVISIBLE);
                    break;

                case NormalTransfer_Transfer:
                    dialog.findViewById(R.id.linearLayout_transfer).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.imageView_none).setVisibility(View.INVISIBLE);
                    break;

                case PicupTransfer_Transfer:
                    dialog.findViewById(R.id.linearLayout_transfer).setVisibility(View.VISIBLE);
                    // The pick-up transfer shows only the bar and the counter, without the gallery
                    // or its placeholder image.
                    dialog.findViewById(R.id.galley_thumbnail).setVisibility(View.GONE);
                    dialog.findViewById(R.id.imageView_none).setVisibility(View.GONE);
                    break;

                case NormalTransfer_confirmImageTransfer:
                    dialog.findViewById(R.id.linearLayout_confirmTransfer_currentImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.textView_msg_confirmTransfer_currentImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.button_transfer_currentImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.button_cancel_currentImage).setVisibility(View.VISIBLE);
                    text_confirmPluralTransfer_currentImage.setVisibility(View.GONE);
                    dialog.findViewById(R.id.checkBox_transfer_showingImage).setVisibility(View.GONE);
                    break;

                case NormalTransfer_confirmImageTransferCheckBox:
                    dialog.findViewById(R.id.linearLayout_confirmTransfer_currentImage).setVisibility(View.VISIBLE);
                    text_confirmPluralTransfer_currentImage.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.checkBox_transfer_showingImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.textView_msg_confirmTransfer_currentImage).setVisibility(View.GONE);
                    dialog.findViewById(R.id.button_transfer_currentImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.button_cancel_currentImage).setVisibility(View.VISIBLE);

                    // The format string receives the number of selected objects. If the resource
                    // id is missing, getStringEx supplies a marker text instead.
                    String mes = getStringEx(R.string.N497_dlg_trans_plural_images_msg);
                    configuredString = String.format(mes, objectHandles.length);
                    text_confirmPluralTransfer_currentImage.setText(configuredString);
                    break;

                case NormalTransfer_confirmPluralImageTransfer:
                    dialog.findViewById(R.id.linearLayout_confirmTransfer_currentImage).setVisibility(View.VISIBLE);
                    text_confirmPluralTransfer_currentImage.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.checkBox_transfer_showingImage).setVisibility(View.GONE);
                    dialog.findViewById(R.id.button_transfer_currentImage).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.button_cancel_currentImage).setVisibility(View.VISIBLE);

                    dialog.findViewById(R.id.textView_msg_confirmTransfer_currentImage).setVisibility(View.GONE);

                    dialog.findViewById(R.id.checkBox_transfer_showingImage).setVisibility(View.INVISIBLE);
                    mes = getStringEx(R.string.N497_dlg_trans_plural_images_msg);
                    configuredString = String.format(mes, objectHandles.length);
                    text_confirmPluralTransfer_currentImage.setText(configuredString);
                    break;

                case PicupTransfer_confirmAddGpsInfo:
                case NormalTransfer_confirmAddGpsInfo:
                    dialog.findViewById(R.id.linearLayout_confirmAddGpsInfo).setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Builds a single-choice list over sizeList and pre-checks Full HD when the saved
         * image_size2 is Full HD, otherwise VGA. Pressing OK without tapping a row therefore uses
         * the pre-checked row. Row clicks update the static transferSize.
         */
        private void createSizeListDialog() {
            listView = (ListView) findViewById(R.id.listView_selectTransferSize);
            listView.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_list_item_single_choice, sizeList));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int pos;
            if (SettingsManager.getInstance().image_size2 == SettingsManager.image_size_FullHD) {
                pos = fullHDPosition;
                transferSize = fullHDPosition;
            } else {
                pos = vgaPosition;
                transferSize = vgaPosition;
            }
            listView.setItemChecked(pos, true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    transferSize = listView.getCheckedItemPosition();
                }
            });
        }

        /**
         * Hides the five top-level panels. Child views that single states toggle keep whatever
         * visibility they were last given.
         */
        private void setAllViewVisiblityGONE() {
            dialog.findViewById(R.id.linearLayout_confirmTransfer).setVisibility(View.GONE);
            dialog.findViewById(R.id.linearLayout_transfer).setVisibility(View.GONE);
            dialog.findViewById(R.id.linearLayout_confirmTransfer_currentImage).setVisibility(View.GONE);
            dialog.findViewById(R.id.linearLayout_confirmAddGpsInfo).setVisibility(View.GONE);
            dialog.findViewById(R.id.linearLayout_selectTransferSize).setVisibility(View.GONE);
        }

        /**
         * Stores mode and submode and opens the first panel. For mode 0, the image submode depends
         * on the current item, while other submodes show the plural confirmation. Mode 1 shows
         * OK/cancel. Any other mode value changes nothing.
         */
        public void setMode(int mode, int submode) {
            switch (mode) {
                case 0:
                    this.mode = mode;
                    this.submode = submode;
                    if (this.submode == Submode_ImageTransfer)
                        beforeImageTransfer();
                    else
                        confirmPluralImageTransfer();
                    break;

                case 1:
                    this.mode = mode;
                    this.submode = submode;
                    confirmTransfer();
                    break;

                default:
                    break;
            }
        }

        public int getMode() {
            return mode;
        }

        public void selectTransfer() {
            state = NormalTransfer_SelectTransfer;
            refreshDialog();
        }

        public void confirmTransfer() {
            state = PicupTransfer_OkCance;
            refreshDialog();
        }

        /**
         * With the current item checked, two or more selected objects lead to the plural question
         * and fewer to the single-image one. With it unchecked, any selection offers the checkbox
         * for adding the current item, and no selection asks about the current image only.
         */
        private void beforeImageTransfer() {
            if (currentListItem.checked) {
                if (objectHandles.length >= 2) {
                    confirmPluralImageTransfer();
                } else {
                    confirmImageTransfer();
                }
            } else {
                if (objectHandles.length >= 1) {
                    confirmImageTransferCheckBox();
                } else {
                    confirmImageTransfer();
                }
            }
        }

        private void confirmImageTransfer() {
            state = NormalTransfer_confirmImageTransfer;
            refreshDialog();
        }

        private void confirmImageTransferCheckBox() {
            state = NormalTransfer_confirmImageTransferCheckBox;
            refreshDialog();
        }

        private void confirmPluralImageTransfer() {
            state = NormalTransfer_confirmPluralImageTransfer;
            refreshDialog();
        }

        /**
         * The GPS panel state is chosen by mode so that backKey can tell the two flows apart.
         */
        private void confirmAddGpsInfo() {
            if (getMode() == 0) {
                state = NormalTransfer_confirmAddGpsInfo;
            } else {
                state = PicupTransfer_confirmAddGpsInfo;
            }
            refreshDialog();
        }

        /**
         * Shows the progress panel for the mode and opens the DSC session. The actual fetches
         * begin in onSessionOpened.
         */
        public void startTransfer() {
            if (getMode() == 0) {
                state = NormalTransfer_Transfer;
                refreshDialog();
                dsc.OpenSession(sessionOpenActivity);
            } else {
                state = PicupTransfer_Transfer;
                refreshDialog();
                dsc.OpenSession(sessionOpenActivity);
            }
        }

        // returns true when the dialog should be dismissed
        private boolean backKey() {
            // The size panel cancels through its own cancel button. The pick-up panels first
            // report cancelWithBackKey. The transfer panels cancel the fetch and return false so
            // that the callbacks close the dialog. Every other state simply allows dismissal.
            if (state == NormalTransfer_SelectTransfer) {
                onClick(button_selectTransferSize_cancel);
                return true;
            }
            if (state == PicupTransfer_OkCance) {
                TransferDialogListener.onClosed(false, cancelWithBackKey);
                onClick(button_selectTransferSize_cancel);
                return true;
            }
            if (state == NormalTransfer_Transfer) {
                onClick(button_transfer_cancel);
                return false;
            }
            if (state == PicupTransfer_Transfer) {
                onClick(button_transfer_cancel);
                return false;
            }
            if (state == PicupTransfer_confirmAddGpsInfo) {
                TransferDialogListener.onClosed(false, cancelWithBackKey);
                onClick(button_selectTransferSize_cancel);
                return true;
            }
            return true;
        }

        /**
         * Resolves the string through sessionOpenActivity. A missing resource yields the marker
         * text "<<undefined>>" instead of an exception.
         */
        private String getStringEx(int i) {
            String s = "<<undefined>>";

            try {
                s = sessionOpenActivity.getString(i);
            } catch (Resources.NotFoundException e) {

            }

            return s;
        }
    }

    /**
     * The current item's handle always comes first, and null entries in the input are skipped. Its
     * path and unknown flag come first in their lists too, so the gallery shows the object in
     * transfer.
     */
    public void combineObjectHandleArray(int objectHandleIntValue, Integer[] objectHandlesIN) {
        // For example, current handle 7 and input {3, null, 9} give {7, 3, 9}.
        ArrayList<Integer> addObjectHandle = new ArrayList<Integer>();
        addObjectHandle.add(objectHandleIntValue);
        for (int handleIndex = 0; handleIndex < objectHandlesIN.length; handleIndex++) {
            if (objectHandlesIN[handleIndex] != null) {
                addObjectHandle.add(objectHandlesIN[handleIndex]);
            }
        }
        objectHandles = addObjectHandle.toArray(new Integer[addObjectHandle.size()]);

        // Inserts into the lists the caller handed in, keeping their positions aligned with the
        // new handle array. currentListItem must be set.
        objectsUnknown.add(0, currentListItem.unknown);
        objectsPath.add(0, currentListItem.path);
    }

    /**
     * One instance serves all four DscController listener roles for this dialog.
     */
    private DscCallback dscCallback = new DscCallback();

    /**
     * The two progress callbacks share the same logic, one for the camera-side save and one for
     * the phone-side save. Progress arrives as a (progress, total) pair, and (-1, -1) ends the
     * current object.
     */
    private class DscCallback implements DscController.OnSessionOpenedListener,
            DscController.OnGetObjectListener, DscController.OnTransferedStateListener,
            DscController.OnGetObjectFromDscListener {

        /**
         * Set when any object's copy result reports transferedState 4. It is read once at the end
         * to choose resizeFaild over success.
         */
        private boolean isExistResizeFaild = false;

        public boolean isExistResizeFaild() {
            return isExistResizeFaild;
        }

        public void setExistResizeFaild(boolean isExist) {
            isExistResizeFaild = isExist;
        }

        /**
         * Ignores result and always queues a fetch of the object at objectIndex. mHandler moves
         * that fetch onto its own thread.
         */
        @Override
        public void onSessionOpened(boolean result) {
            Message msg = new Message();
            msg.what = Message_RequestGetObject;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onGetObject(long progress, long total, boolean available,
                                FolderManager.SaveFolderManager.CopyResult copyResult, DscController.GetObjectState state) {
            // On failure, DeviceStoreFull gets its own message and every other error state gets
            // the general one. Both end the loop, since no further fetch is queued.
            if (available == false) {
                Message msg = new Message();
                if (state.goErrorState.get() != DscController.GetObjectState.GetObjectErrorState.DeviceStoreFull) {
                    msg.what = Message_ErrorTransfer;
                } else {
                    msg.what = Message_ErrorDeviceStoreFull;
                }
                mHandler.sendMessage(msg);
                return;
            }

            // Overall progress is finished objects times 1000 plus the fraction of the current
            // object. For three objects at objectIndex 1 with progress 512 of 1024, that is 1000 +
            // 500 = 1500 of 3000, and the counter reads 1/3. The (-1, -1) end call gives a ratio
            // of 1 and fills the current object's share.
            int progressInDsc = objectIndex * Progress_ObjectCount;
            progressBar.setMax(objectHandles.length * Progress_ObjectCount);
            progressBar.setProgress(progressInDsc + (int) ((float) Progress_ObjectCount * ((float) progress / (float) total)));

            // The counter text is set through handler.post, on the thread that created the dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressCounterTextView.setText(String.format("%d/%d",
                            progressBar.getProgress() / Progress_ObjectCount,
                            objectHandles.length));
                }
            });

            // -1/-1 signals that the current object has been completely transferred
            if ((progress == -1) && (total == -1)) {

                // A completion that arrives after the index has passed the last handle is ignored.
                if (objectHandles.length <= objectIndex) {
                    // something is wrong!
                    return;
                }
                // copyResult may be null; only a non-null result with state 4 marks a resize
                // failure.
                if (copyResult != null) {
                    if (copyResult.transferedState == 4) {
                        setExistResizeFaild(true);
                    }
                }


                int objectHandle = objectHandles[objectIndex];
                // Objects finished after a cancel are not recorded as transferred.
                if ((!isCanceled)) {
                    TransferManager manager = TransferManager.getInstance();
                    manager.putTransferedObjectHandle(objectHandle);
                }

                // The next object is requested through mHandler only if some remain and nothing
                // was cancelled; otherwise the batch ends here.
                objectIndex++;
                if ((objectIndex < objectHandles.length) && (!isCanceled)) {
                    Message msg = new Message();
                    msg.what = Message_RequestGetObject;
                    mHandler.sendMessage(msg);
                } else {
                    if (TransferDialogListener != null) {

                        if (isCanceled) {
                            NccBaseActivity.DismissDialog(dialog);
                            TransferDialogListener.onClosed(false, cancelWithMessage);
                        } else {
                            // Blocks the calling thread for 300 ms before dismissing. It then
                            // reports true with resizeFaild if any object set the flag, otherwise
                            // with success.
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NccBaseActivity.DismissDialog(dialog);
                            if (dscCallback.isExistResizeFaild()) {
                                TransferDialogListener.onClosed(true, resizeFaild);
                            } else {
                                TransferDialogListener.onClosed(true, success);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Maps states 1, 2 and 3 to the not-create-folder, folder-full and device-store-full
         * messages. Other values send nothing.
         */
        @Override
        public void onTransferedState(int state) {
            Message msg = new Message();
            msg.what = Message_TransferedState;

            if (state == 1) {
                msg.obj = new Integer(R.string.N160_message_error_not_create_folder);
                mHandler.sendMessage(msg);
            } else if (state == 2) {
                msg.obj = new Integer(R.string.N161_message_error_folder_full);
                mHandler.sendMessage(msg);
            } else if (state == 3) {
                msg.obj = new Integer(R.string.N126_message_error_device_store_full);
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Same flow as onGetObject, but for the DSC-side save, reading DscCopyResult instead.
         */
        @Override
        public void onGetObjectFromDsc(long progress, long total, boolean available, DscFolderManager.SaveFolderManager.DscCopyResult dscCopyResult, DscController.GetObjectState state) {
            if (available == false) {
                Message msg = new Message();
                if (state.goErrorState.get() != DscController.GetObjectState.GetObjectErrorState.DeviceStoreFull) {
                    msg.what = Message_ErrorTransfer;
                } else {
                    msg.what = Message_ErrorDeviceStoreFull;
                }
                mHandler.sendMessage(msg);
                return;
            }

            int progressInDsc = objectIndex * Progress_ObjectCount;
            progressBar.setMax(objectHandles.length * Progress_ObjectCount);
            progressBar.setProgress(progressInDsc + (int) ((float) Progress_ObjectCount * ((float) progress / (float) total)));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressCounterTextView.setText(String.format("%d/%d",
                            progressBar.getProgress() / Progress_ObjectCount,
                            objectHandles.length));
                }
            });

            // -1/-1 signals that the current object has been completely transferred
            if ((progress == -1) && (total == -1)) {

                if (objectHandles.length <= objectIndex) {
                    // something is wrong!
                    return;
                }
                if (dscCopyResult != null) {
                    if (dscCopyResult.transferedState == 4) {
                        setExistResizeFaild(true);
                    }
                }


                int objectHandle = objectHandles[objectIndex];
                if ((!isCanceled)) {
                    TransferManager manager = TransferManager.getInstance();
                    manager.putTransferedObjectHandle(objectHandle);
                }

                objectIndex++;
                if ((objectIndex < objectHandles.length) && (!isCanceled)) {
                    Message msg = new Message();
                    msg.what = Message_RequestGetObject;
                    mHandler.sendMessage(msg);
                } else {
                    if (TransferDialogListener != null) {

                        if (isCanceled) {
                            NccBaseActivity.DismissDialog(dialog);
                            TransferDialogListener.onClosed(false, cancelWithMessage);
                        } else {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NccBaseActivity.DismissDialog(dialog);
                            if (dscCallback.isExistResizeFaild()) {
                                TransferDialogListener.onClosed(true, resizeFaild);
                            } else {
                                TransferDialogListener.onClosed(true, success);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the user closes an error dialog, reports transferFaild and clears the shared flag so
     * that a later error can be shown again.
     */
    public class ErrorMessageCallback implements NccMessageDialog.OnResultListener {
        @Override
        public void onResult(int result) {
            if (TransferDialogListener != null) {
                TransferDialogListener.onClosed(false, transferFaild);
            }
            setShowErrorMessage(false);
        }
    }

    /**
     * result is true only for a finished batch. cancelType carries one of the dialog's int result
     * constants.
     */
    public interface OnTransferDialogListener {
        void onClosed(boolean result, int cancelType);
    }

    public interface NccTransferListener {
        void OnClickYesListener();

        void OnClickNoListener();

        void OnClickCancelListener();
    }
}
