/*
 * Shared base activity for the app's screens. On creation it loads settings and the locale if they
 * are not yet loaded, initializes the folder managers, builds an extension-to-icon table,
 * registers receivers and prepares NFC dispatch. An isValidActivity flag is true from the end of
 * onResume until pause or finish, and mErrorHandler ignores messages while it is false. Error,
 * info and confirm dialogs follow a priority order. An NDEF tag arriving in onNewIntent is parsed
 * by NfcDataUtil; when it yields a request, startNFCConnect asks the user or opens the top screen.
 * It also builds share and view intents, tracks back-key long presses and checks permissions.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.util.GpsManager;
import com.belvelia.wu.wmau.util.Logger;
import com.belvelia.wu.wmau.util.NfcDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses inherit lifecycle handling, dialogs and key handling. The static fields below are
 * shared by every instance, so a value one screen sets through them is seen by the next screen.
 */
public class NccBaseActivity extends Activity {
	/**
	 * デバッグタグ
	 */
	private static final String DEBUGTAG = "NccBaseActivity";
	/**
	 * 設定メニュー
	 */
	static public final int MENU_SET = 0;
	/**
	 * 情報
	 */
	static public final int MENU_INFO = 1;
	/**
	 * その他
	 */
	static public final int MENU_MORE = 2;

	/**
	 * Values repeat across these constants (MENU_SET, MENU_SHARE and MENU_GROUP_TOP are all 0), so
	 * an id alone does not identify a menu entry without knowing which set it belongs to.
	 */
	static public final int MENU_GROUP_TOP = 0;

	/**
	 * フォルダ表示メニュー
	 */
	static public final int MENU_GROUP_IMAGE = 1;

	/**
	 * サムネイル表示メニュー
	 */
	static public final int MENU_GROUP_THUMBNAIL = 2;

	/**
	 * 共有
	 */
	static public final int MENU_SHARE = 0;

	/**
	 * 削除
	 */
	static public final int MENU_DELETE = 1;

	/**
	 * アプリ終了
	 */
	static public final int MENU_EXIT = 2;

	/**
	 * ファイル情報
	 */
	static public final int MENU_DETAIL = 21;

	/**
	 * 右に回転
	 */
	static public final int MENU_ROTATE_R = 22;

	/**
	 * 左に回転
	 */
	static public final int MENU_ROTATE_L = 23;
	/**
	 * スロット変更
	 */
	static public final int MENU_SLOT = 24;

	/**
	 * フォルダ表示
	 */
	static public final int MENU_GROPU_FOLDER = 3;

	/**
	 * メッセージ処理種類：何もしない
	 */
	final static int Message_None = 0;

	/**
	 * メッセージ処理種類：エラーメッセージダイアログを表示
	 */
	final static int Message_ShowErrorMessage = 1;

	/**
	 * メッセージ処理種類：情報メッセージダイアログを表示
	 */
	final static int Message_ShowMessage = 2;

	/**
	 * メッセージ処理種類：確認メッセージダイアログを表示
	 */
	final static int Message_ShowConfirmContinueMessage = 3;

	/* フルスクリーン表示 画像再生、画像共有起動モード */
	public final static int IMAGE_MODE_PLAY = 0;
	public final static int IMAGE_MODE_SHARE = 1;
	public final static int IMAGE_MODE_TRANSFER = 2;

	/* 画像詳細表示のモード */
	public static final int START_IMAGE_SHARE = 0;
	/**
	 * startExternalApp compares only against START_IMAGE_PLAY; any other value, START_IMAGE_SHARE
	 * included, takes the send branch.
	 */
	public static final int START_IMAGE_PLAY = 1;

	/* 使用する静的なインスタンス */
	protected static FolderManager folderManager = FolderManager.getInstance();
	/**
	 * Static initializers run once when the class loads, so every subclass instance holds the same
	 * singleton objects.
	 */
	protected static ListItemManager listItemManager = ListItemManager
			.getInstance();
	protected static DscController dsc = DscController.getInstance();
	protected static DscFolderManager dscFolderManager = DscFolderManager
			.getInstance();
	protected static NfcDataUtil nfcDataUtil = NfcDataUtil.getInstance();

	/* 表示中のダイアログ */
	protected ProgressDialog progressDialog = null;

	/* 機能モジュール管理 */
	protected ModulesManager modules = ModulesManager.getInstance();

	/* GPSコンテキスト */
	protected GpsManager gpsManager = null;

	/**
	 * Stays null until onPause or NFCMessageCallback fetches it from the system.
	 */
	ActivityManager activityManager = null;

	/**
	 * Keys are upper-case extension names and HashMap lookups are case-sensitive, so a lower-case
	 * "jpg" finds nothing. The map is rebuilt in every onCreate.
	 */
	public HashMap<String, ExtInfo> mapExtResouceId = null;

	/**
	 * 画面を生成
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Settings are loaded only the first time. SetContext must come before load, and the
		// application context keeps the shared settings object from depending on this screen's
		// lifetime.
		super.onCreate(savedInstanceState);
		Logger.d(DEBUGTAG, "onCreate Start (" + getLocalClassName() + ")");

		// Records which screen is in front so NfcDataUtil can tell screens apart. onResume sets it
		// again when returning to an existing instance.
		nfcDataUtil.setDisplayClassName(getLocalClassName());

		// gps用のマネージャ初期化
		gpsManager = GpsManager.getInstance(this);

		// プリファレンス設定
		SettingsManager settingsManager = SettingsManager.getInstance();
		if (false == settingsManager.isLoad()) {
			settingsManager.SetContext(getApplicationContext());
			settingsManager.load();
		}

		// 言語設定の反映
		settingsManager.setLocale(settingsManager.language, this, false);

		// フォルダマネージャーの初期化
		if (FolderManager.getInstance().isInitialized() == false)
			FolderManager.getInstance().Initialize(this);

		// Each manager is initialized once per process; later screens see isInitialized() as true
		// and skip this step.
		if (DscFolderManager.getInstance().isInitialized() == false)
			DscFolderManager.getInstance().Initialize(this);

		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 拡張子リソースIDのマップ初期化
		mapExtResouceId = new HashMap<String, ExtInfo>();
		// Arguments are icon, showThumbnail, showExtName and valid. For example, JPG shows a
		// thumbnail without an extension label, AVI shows a label without a thumbnail, and NEF
		// shows both.
		mapExtResouceId.put("AVI", new ExtInfo(R.drawable.ico_avi, false, true,
				true));
		mapExtResouceId.put("JPG", new ExtInfo(R.drawable.ico_jpg, true, false,
				true));
		mapExtResouceId.put("MOV", new ExtInfo(R.drawable.ico_mov, false, true,
				true));
		mapExtResouceId.put("MPO", new ExtInfo(R.drawable.ico_mpo, true, true,
				true));
		mapExtResouceId.put("NEF", new ExtInfo(R.drawable.ico_nef, true, true,
				true));
		mapExtResouceId.put("NRW", new ExtInfo(R.drawable.ico_nrw, true, true,
				true));
		mapExtResouceId.put("WAV", new ExtInfo(R.drawable.ico_wav, false, true,
				true));

		// ログイン状態の変化を検出するレシーバを登録
		LoginUserReceiver.registerLoginUserReceiver(this);

		// スクリーン状態の変化を検出するレシーバを登録
		ScreenSwitchingReceiver.registerScreenSwitchingReceiver(this);
		
		// NFC処理の初期化
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// The pending intent targets this same class with SINGLE_TOP, so a tag read while this
		// screen is in front arrives through onNewIntent instead of creating a second instance.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		// 各種タグをフィルタリングする
		intentFilter = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED), };
		// One set of four tag technologies; intentFilter above matches NDEF discovery only.
		techList = new String[][] { new String[] { NfcA.class.getName(),
				NfcB.class.getName(), MifareUltralight.class.getName(),
				Ndef.class.getName() } };

		// Any screen other than StartupActivity launches the startup screen if startup has not run
		// yet. This activity is not finished here and continues its own onCreate.
		if (!(this instanceof StartupActivity)) {
			if (!StartupActivity.isStarted()) { // 初回はスタートアップを経由する
				Intent startupIntent = new Intent(this, StartupActivity.class);
				startupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startupIntent);
			}
		}
	}

	/**
	 * Builds a Handler on the calling thread, so the caller needs a Looper. The icon change runs
	 * later through the queue rather than immediately. Connected and disconnected states each map
	 * to one fixed drawable.
	 */
	public void updateDscConnectionIcon(int viewId, boolean isDscConnected) {
		Handler h = new Handler();
		final ImageView iv = (ImageView) findViewById(viewId);

		if (true == isDscConnected) {
			h.post(new Runnable() {
				@Override
				public void run() {
					iv.setImageResource(R.drawable.btn_dsc_connected_normal);
				}
			});
		} else {
			h.post(new Runnable() {
				@Override
				public void run() {
					iv.setImageResource(R.drawable.btn_dsc_disconnected_normal);
				}
			});
		}
	}

	/**
	 * 画面開始時に呼び出し
	 */
	public void onStart() {
		super.onStart();
		Logger.d(DEBUGTAG, "onStart Start (" + getLocalClassName() + ")");
		
		// The empty branch leaves the NFC dialog alone while NfcDataUtil still holds an SSID or a
		// pending NFC intent. The dialog is dismissed only when neither is present.
		if(!(nfcDataUtil.getNFCSSID().equalsIgnoreCase("") && nfcDataUtil.getNFCIntent() == null)){}
		else {
			DismissDialog(NFCMessageDialog);
		}
		// プリファレンス設定
		SettingsManager settingsManager = SettingsManager.getInstance();
		if (false == settingsManager.isLoad()) {
			settingsManager.SetContext(getApplicationContext());
			settingsManager.load();
		}

		// 言語設定の反映
		settingsManager.setLocale(settingsManager.language, this, false);
	}

	/**
	 * 画面操作が可能になったタイミングで呼び出し
	 */
	protected void onResume() {
		super.onResume();
		Logger.d(DEBUGTAG, "onResume Start (" + getLocalClassName() + ")");

		// 外部アプリ起動用のバリアを解除する。
		multiTouchBarrierForExternalApp = false;

		// 表示画面クラスを設定する。
		nfcDataUtil.setDisplayClassName(getLocalClassName());
		// The flag is set true here. Back key, home key, finishActivity, StartActivity and
		// screen-off clear it. A stored NFC intent is then replayed through onNewIntent, which
		// also sets isDoneOnNewIntent.
		setPauseByNFC(true); // 一時的にtrueに設定
		if (nfcDataUtil.isSetNFCIntent())
			onNewIntent(nfcDataUtil.getNFCIntent());

		// NFC関係の処理
		if (mNfcAdapter != null) {
			// Passing null filters and tech lists sends every discovered tag to this activity
			// while it is in the foreground.
			mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}

		// This static flag becomes true after any onNewIntent with a non-empty action. While it
		// stays true, onResume skips reloading settings and rebuilding progressDialog, so the
		// previous dialog instance is kept.
		if (isDoneOnNewIntent == false) {
			// プリファレンス設定
			SettingsManager settingsManager = SettingsManager.getInstance();
			if (false == settingsManager.isLoad()) {
				settingsManager.SetContext(getApplicationContext());
				settingsManager.load();
			}

			// 言語設定の反映
			settingsManager.setLocale(settingsManager.language, this, false);

			// プログレスダイアログの初期化
			DismissDialog(progressDialog);
			// The old dialog is dismissed before being replaced. The new one can be cancelled with
			// the back key but not by touching outside it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
		}

		// Set last, so mErrorHandler starts showing dialogs only after the rest of resume has run.
		setValidActivity(true);
	}

	/**
	 * 画面が一時停止するときに呼び出し
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		Logger.d(DEBUGTAG, "onPause Start (" + getLocalClassName() + ")");
		
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		setValidActivity(false);

		// Defaults to true; resetAppActivity turns it off so this pause skips the custom
		// animation.
		if (isPendingTransition()) {
			overridePendingTransition(R.anim.activity_enter_anim,
					R.anim.activity_exit_anim);
		}
		// 画面スリープ解除フラグを解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// GPS用の受信解除
		GpsManager gpsManager = GpsManager.getInstance(this);
		// Location updates stop on every pause, so a screen that needs GPS must request updates
		// again after resuming.
		gpsManager.removeLocationUpdates();
		
		// NFC関係の処理
		if(isFinishing()) {
			// Foreground dispatch is turned off here only when the activity is finishing, not on
			// an ordinary pause.
			if (mNfcAdapter != null) {
				mNfcAdapter.disableForegroundDispatch(this);
			}
		}
		super.onPause();
	}

	/**
	 * 画面を破棄するときに呼び出し
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(DEBUGTAG, "onDestroy Start (" + getLocalClassName() + ")");

		// Looks up the view with id root and strips drawables from its whole tree. If no such view
		// exists, cleanupView returns at once.
		cleanupView(findViewById(R.id.root));
	}

	/**
	 *
	 * NFCによる起動
	 *
	 *
	 */
	private NfcAdapter mNfcAdapter = null;
	private PendingIntent pendingIntent = null;
	private IntentFilter[] intentFilter = null;
	private String[][] techList;
	private IntentFilter filter;
	/**
	 * Static, so one screen's value is seen by every other screen in the process; onResume reads
	 * it.
	 */
	protected static boolean isDoneOnNewIntent = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A null intent or empty action returns before isDoneOnNewIntent is set. Any non-empty
		// action, even a non-NFC one, sets the flag before the NDEF check.
		if (intent == null)
			return;

		String action = intent.getAction();

		if (TextUtils.isEmpty(action))
			return;

		isDoneOnNewIntent = true;

		// NFC起動処理
		if (!action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
			return;

		// The intent is stored only while reqSSIDFromNDEF parses it, then cleared, so onResume
		// will not replay it a second time.
		nfcDataUtil.setNFCIntent(intent);
		boolean isReqSSIDFromNDEF = nfcDataUtil.reqSSIDFromNDEF();

		// 処理終了後
		nfcDataUtil.clearNFCIntent();

		// 処理中ダイアログチェック
		if (null != NFCMessageDialog) {
			// While an NFC dialog is already asking the user, a newly parsed tag is dropped
			// without starting another connect.
			if (NFCMessageDialog.isShowing()) {
				// 何もしない
				return;
			}
		}

		// Only a tag that produced a request leads to startNFCConnect; other NDEF content ends
		// here.
		if (isReqSSIDFromNDEF) {
			nfcDataUtil.setDisplayClassName(getLocalClassName());
			startNFCConnect();
		}
		return;
	}

	/**
	 * 言語設定変更時の画面再設定
	 *
	 * @param newConfig
	 *            設定情報
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(DEBUGTAG, "onConfigurationChanged Start ("
				+ getLocalClassName() + ")");
		
		// 言語設定の反映
		SettingsManager settingsManager = SettingsManager.getInstance();
		settingsManager.setLocale(settingsManager.language, this, false);
	}

	/**
	 * Depth-first. For example, for a root layout holding an ImageButton, it clears the layout's
	 * background, then the button's image and background. Images are nulled only on ImageView and
	 * its subclasses; backgrounds are nulled on every view.
	 */
	public static final void cleanupView(View view) {
		if (view == null)
			return;
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0, count = group.getChildCount(); i < count; ++i)
				cleanupView(group.getChildAt(i));
		}
	}

	/**
	 * True between the end of onResume and onPause or finishActivity; mErrorHandler checks it
	 * before showing anything.
	 */
	private boolean isValidActivity = false;

	public void setValidActivity(boolean isValid) {
		isValidActivity = isValid;
	}

	public boolean isValidActivity() {
		return isValidActivity;
	}

	/**
	 * Marks NccLicenseActivity to finish the app, disables the pause animation and NFC dispatch,
	 * then kills this process.
	 */
	public void resetAppActivity(Activity curActivity) {
		Intent top = new Intent(curActivity, NccLicenseActivity.class);
		setPendingTransition(false);
		NccLicenseActivity.setFinishApp(true);
		overridePendingTransition(R.anim.activity_enter_anim,
				R.anim.activity_exit_anim);

		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		curActivity.finish();
		finish();
	}

	private boolean isPendingTransition = true;

	public void setPendingTransition(boolean isPending) {
		isPendingTransition = isPending;
	}

	public boolean isPendingTransition() {
		return isPendingTransition;
	}

	/**
	 * A Handler created without a Looper argument binds to the thread that builds the activity, so
	 * background work can post messages here. Example: a message with what
	 * Message_ShowErrorMessage and obj holding an Integer string id closes the progress dialog and
	 * shows that string as an error. Message_None and unknown codes do nothing.
	 */
	protected final Handler mErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isValidActivity()) {
				return;
			}
			// msg.obj must be an Integer or null; any other type throws here, and null makes every
			// case a no-op.
			Integer resourceId = (Integer) msg.obj;
			switch (msg.what) {
			case Message_ShowErrorMessage:
				if (resourceId != null) {
					/* ダイアログを閉じる */
					DismissDialog(progressDialog);

					/* エラーダイアログを表示 */
					showErrorMessage(null, getString(resourceId));
				}
				break;
			case Message_ShowMessage:
				if (resourceId != null) {
					/* ダイアログを閉じる */
					DismissDialog(progressDialog);

					/* メッセージダイアログを表示 */
					showMessage(null, getString(resourceId));
				}
				break;
			case Message_ShowConfirmContinueMessage:
				if (resourceId != null) {
					/* ダイアログを閉じる */
					DismissDialog(progressDialog);

					/* 確認ダイアログを表示 */
					showConfirmContinueMessage(null, getString(resourceId));
				}
				break;
			}
		}
	};

	/**
	 * ダイアログを閉じる
	 *
	 * @param dialog
	 *            閉じる対象となるダイアログ
	 */
	public static void DismissDialog(Dialog dialog) {
		// Static and null-safe, so subclasses can pass any dialog field even before it is created.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 共通：表示中のメッセージダイアログがある：返信
	 *
	 * @return 表示中のメッセージダイアログがある true 表示中のメッセージダイアログがない false
	 */
	public boolean isShowingMessageDialog() {
		// Checks the error, info and confirm dialogs; an NFC dialog or progress dialog does not
		// count.
		if (errorMessageDialog != null && errorMessageDialog.isShowing())
			return true;
		else if (messageDialog != null && messageDialog.isShowing())
			return true;
		else if (confirmMessageDialog != null && confirmMessageDialog.isShowing())
			return true;
		else
			return false;
	}

	/**
	 * 共通：表示中のメッセージダイアログがある：返信（当行アクティビティ以外で）
	 *
	 * @return 表示中のメッセージダイアログがある true 表示中のメッセージダイアログがない false
	 */
	public boolean isShowingOtherMessageDialog() {
		// A transfer error showing elsewhere blocks all three show methods in this class.
		if (NccTransferDialog.isShowingErrorMessage())
			return true;
		else
			return false;
	}

	/**
	 * エラーメッセージダイアログ
	 */
	protected NccMessageDialog errorMessageDialog = null;

	/**
	 * エラーメッセージダイアログを表示
	 *
	 * @param title
	 *            タイトル：null の場合はタイトルを表示しない
	 * @param message
	 *            メッセージ：null の場合は設定しない
	 */
	protected void showErrorMessage(String title, String message) {
		// Error dialogs have top priority: a showing error dialog suppresses a repeat call, and
		// the info and confirm dialogs are closed. The close happens even when the transfer check
		// below then returns without showing anything.
		if (errorMessageDialog != null) {
			// ダイアログの表示中ならば再度表示しない
			if (errorMessageDialog.isShowing())
				return;
		}

		/*
		 * 情報メッセージダイアログが表示されているなら閉じる
		 */
		if (messageDialog != null) {
			DismissDialog(messageDialog);
		}

		/*
		 * 確認メッセージダイアログが表示されているなら閉じる
		 */
		if (confirmMessageDialog != null) {
			DismissDialog(confirmMessageDialog);
		}

		if (isShowingOtherMessageDialog()) {
			return;
		}

		// エラーメッセージダイアログを初期化
		errorMessageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_OK, (title != null));
		errorMessageDialog.setOnResultListener(errorMessageCallback);
		errorMessageDialog.setOnCancelListener(errorMessageCallback);

		// タイトルを設定
		if (title != null)
			errorMessageDialog.setTitle(title);

		// メッセージをセット
		if (message != null)
			errorMessageDialog.setMessage(message);

		// 付加情報をセット
		errorMessageDialog.setMessageSub(null);

		// ダイアログ表示
		errorMessageDialog.show();
	}

	/**
	 * メッセージダイアログ
	 */
	protected NccMessageDialog messageDialog = null;
	/**
	 * Built by startNFCConnect. onNewIntent checks it to ignore tags while it is showing, and
	 * onStart may dismiss it.
	 */
	protected NccMessageDialog NFCMessageDialog = null;
	/**
	 * 確認メッセージダイアログ
	 */
	protected NccMessageDialog confirmMessageDialog = null;

	/**
	 * NFC情報をコールバック
	 */
	public class NFCMessageCallback implements
			NccMessageDialog.OnResultListener {

		/**
		 * OK and YES check the top activity of the most recent task. If the top screen is already
		 * in front, it reruns onResume to replay pending NFC data. Otherwise it sets
		 * returnActivity so finishActivity opens the top screen. NO and CANCEL drop the stored
		 * SSID.
		 */
		@Override
		public void onResult(int result) {
			// NFC情報を初期化
			nfcDataUtil.setDisplayClassName("");
			
			switch (result) {
			case NccMessageDialog.RESULT_OK:
			case NccMessageDialog.RESULT_YES:
				activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				String curActivityName = null;
				// getRunningTasks(3).get(0) is the most recent task, and topActivity is the screen
				// shown in it.
				if(activityManager != null)
					curActivityName = activityManager.getRunningTasks(3).get(0).topActivity.getClassName();
				// Compared by fully qualified class name, so only the exact top screen class
				// matches.
				if(curActivityName !=null && curActivityName.equals("com.belvelia.wu.wmau.NccTopActivity"))
				{
					OkButtomClicked = true;
					onResume();
					break;
				}
				returnActivity = NccTopActivity.class;
				OkButtomClicked = true;
				finishActivity();
				break;
			case NccMessageDialog.RESULT_NO:
			case NccMessageDialog.RESULT_CANCEL:
				nfcDataUtil.clearNFCSSID();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * メッセージダイアログをコールバック
	 */
	public class MessageCallback implements NccMessageDialog.OnResultListener {
		/**
		 * Each info dialog gets its own callback instance, so nextIntent belongs to one dialog
		 * only.
		 */
		private Intent nextIntent = null;

		public Intent getNextIntent() {
			return nextIntent;
		}

		public void setNextIntent(Intent nextIntent) {
			this.nextIntent = nextIntent;
		}

		@Override
		public void onResult(int result) {
			// Any result other than RESULT_CANCEL starts nextIntent when one is set; with no
			// intent, closing the dialog does nothing more.
			if (result != NccMessageDialog.RESULT_CANCEL) {
				Intent intent = getNextIntent();
				if (intent != null)
					startActivity(intent);
			}
		}
	}

	/**
	 * メッセージダイアログイベントのコールバック
	 */
	public class ErrorMessageCallback implements
			NccMessageDialog.OnResultListener,
			DialogInterface.OnCancelListener {
		/**
		 * Every result, and a cancel, ends the screen through finishActivity, which may open
		 * returnActivity.
		 */
		@Override
		public void onResult(int result) {
			finishActivity();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			finishActivity();
		}
	}

	/**
	 * One shared instance is reused by every error dialog of this screen.
	 */
	ErrorMessageCallback errorMessageCallback = new ErrorMessageCallback();

	public interface OnConfirmContinueMessage {
		void onResult(int result);

		void onCancel(DialogInterface dialog);
	}

	/**
	 * When set, this listener receives every result and cancel of the confirm dialog. When it is
	 * null, OK and YES keep the screen and anything else finishes it.
	 */
	private OnConfirmContinueMessage ConfirmContinueMessage = null;

	public void setOnConfirmContinueMessage(
			OnConfirmContinueMessage confirmContinueMessageEvent) {
		ConfirmContinueMessage = confirmContinueMessageEvent;
	}

	/**
	 * 確認ダイアログメッセージのコールバック
	 */
	public class ConfirmContinueMessageCallback implements
			NccMessageDialog.OnResultListener,
			DialogInterface.OnCancelListener {
		@Override
		public void onResult(int result) {
			if (ConfirmContinueMessage != null) {
				ConfirmContinueMessage.onResult(result);
			} else {
				switch (result) {
				case NccMessageDialog.RESULT_OK:
				case NccMessageDialog.RESULT_YES:
					break;
				default:
					finishActivity();
					break;
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (ConfirmContinueMessage != null) {
				ConfirmContinueMessage.onCancel(dialog);
			} else {
				finishActivity();
			}
		}
	}

	protected ConfirmContinueMessageCallback confirmContinueMessageCallback = new ConfirmContinueMessageCallback();

	/**
	 * メッセージダイアログを表示
	 *
	 * @param title
	 *            タイトル：null の場合はタイトルを表示しない
	 * @param message
	 *            メッセージ：null の場合は設定しない
	 * @param nextIntent
	 *            ボタンが押された場合に発火するインテント
	 */
	void showMessageCore(String title, String message, Intent nextIntent) {
		// Info dialogs rank below error dialogs: a showing error or info dialog suppresses this
		// call, and a showing confirm dialog is closed to make room.
		if (errorMessageDialog != null) {
			// エラーダイアログの表示中ならば再度表示しない
			if (errorMessageDialog.isShowing())
				return;
		}

		if (messageDialog != null) {
			// ダイアログの表示中ならば再度表示しない
			if (messageDialog.isShowing())
				return;
		}

		/*
		 * 確認メッセージダイアログが表示されているなら閉じる
		 */
		if (confirmMessageDialog != null) {
			DismissDialog(confirmMessageDialog);
		}

		if (isShowingOtherMessageDialog()) {
			return;
		}

		// メッセージダイアログを初期化
		messageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_OK, (title != null));
		// Even with no nextIntent, the callback is attached; onResult then has nothing to start.
		MessageCallback messageCallback = new MessageCallback();
		messageDialog.setOnResultListener(messageCallback);

		if (nextIntent != null) {
			messageCallback.setNextIntent(nextIntent);
		}

		// タイトルを設定
		if (title != null)
			messageDialog.setTitle(title);

		// メッセージをセット
		if (message != null)
			messageDialog.setMessage(message);

		// 付加情報をセット
		messageDialog.setMessageSub(null);

		// ダイアログ表示
		messageDialog.show();
	}

	/**
	 * 通常のメッセージ表示
	 *
	 * @param title
	 *            タイトル：null の場合はタイトルを表示しない
	 * @param message
	 *            メッセージ：null の場合は設定しない
	 */
	protected void showMessage(String title, String message) {
		showMessageCore(title, message, null);
	}

	/**
	 * GPS警告メッセージダイアログを表示
	 *
	 * @param nextIntent
	 *            ボタンが押された場合に発火するインテント
	 */
	protected void showMessageGpsWarning(Intent nextIntent) {
		String message = getString(R.string.N504_message_error_gpsinfo_notadd);
		showMessageCore(null, message, nextIntent);
	}

	/**
	 * 確認ダイアログを表示
	 *
	 * @param title
	 *            タイトル：null の場合はタイトルを表示しない
	 * @param message
	 *            メッセージ：null の場合は設定しない
	 */
	protected void showConfirmContinueMessage(String title, String message) {
		// Confirm dialogs have the lowest priority: any showing error, info or confirm dialog, or
		// a transfer error, prevents a new one.
		if (errorMessageDialog != null) {
			/*
			 * エラーメッセージダイアログが表示されているならば 確認ダイアログを表示しない
			 */
			if (errorMessageDialog.isShowing())
				return;
		}

		if (messageDialog != null) {
			/*
			 * メッセージダイアログが表示されているならば 確認メッセージダイアログを表示しない
			 */
			if (messageDialog.isShowing())
				return;
		}

		if (confirmMessageDialog != null) {
			// ダイアログの表示中ならば再度表示しない
			if (confirmMessageDialog.isShowing())
				return;
		}

		if (isShowingOtherMessageDialog()) {
			return;
		}

		// 確認ダイアログを初期化
		confirmMessageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, (title != null));
		// The same callback handles both buttons and the back-key cancel, so it decides between
		// continuing and finishActivity.
		confirmMessageDialog.setOnResultListener(confirmContinueMessageCallback);
		confirmMessageDialog
				.setOnCancelListener(confirmContinueMessageCallback);

		// タイトルを設定
		if (title != null)
			confirmMessageDialog.setTitle(title);

		// メッセージをセット
		if (message != null)
			confirmMessageDialog.setMessage(message);

		// 付加情報をセット
		confirmMessageDialog.setMessageSub(null);

		// ダイアログ表示
		confirmMessageDialog.show();
	}

	/**
	 * 画像共有アプリに起動
	 *
	 * @param paths
	 * @param shareFlag
	 */
	protected void startShareActivity(ArrayList<String> paths, int shareFlag) {
		// 選択ファイルのパスを取得
		if (paths == null) {
			return;
		}

		// An empty list returns here, so startExternalApp always receives at least one URI.
		int size = paths.size();
		if (size == 0) {
			return;
		}

		ArrayList<Uri> imageUris = null;
		imageUris = new ArrayList<Uri>();

		Uri shareUri = null;
		File shareFile = null;
		String mime = null;
		String mimePre = null;
		String dotExt = null;
		boolean isImage = false;
		boolean isSound = false;
		boolean isVideo = false;

		// For each path, a URI is built and its extension is compared with the previous one. After
		// the loop, mime holds the first extension if all match, or "*" if any neighbour differs.
		// For example, a.jpg, b.jpg gives "jpg", and a.jpg, b.nef, c.nef gives "*", because a
		// later match never resets the value.
		for (int i = 0; i < size; i++) {
			// ファイルパスからURIを取得
			shareFile = new File(paths.get(i));
			// From Android N on, a content URI from the FileProvider with this authority is used
			// instead of a file URI; the read grant added in startExternalApp applies to these URIs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				shareUri = FileProvider.getUriForFile(this, "com.belvelia.wu.wmau.provider", shareFile);
			} else {
				shareUri = Uri.fromFile(shareFile);
			}
			imageUris.add(shareUri);

			dotExt = MimeTypeMap.getFileExtensionFromUrl(shareUri.getPath()).toLowerCase();
			if (mimePre != null) {
				// 選択ファイルの種別が異なれば
				if (!dotExt.equals(mimePre)) {
					mime = "*";
				}
			} else mime = dotExt;
			mimePre = dotExt;
			// Each file counts as sound, video, or, failing both checks, image.
			if (FolderManager.isSoundFile(paths.get(i))) {
				isSound = true;
			} else if (FolderManager.isVideoFile(paths.get(i))) {
				isVideo = true;
			} else {
				isImage = true;
			}
		}

		String mimeType = "application/*";
		// MIME Type
		if (isImage == true && isSound == false && isVideo == false) {
			mimeType = String.format("image/%s", mime);
		} else if (isImage == false && isSound == true) {
			mimeType = String.format("audio/%s", mime);
		} else if (isImage == false && isSound == false && isVideo == true) {
			mimeType = String.format("video/%s", "*");
		} else if (isImage == false && isSound == true && isVideo == true) {
			mimeType = String.format("audio/%s", "*");
		}

		startExternalApp(imageUris, mimeType, shareFlag);

	}

	// 他アプリーケーション起動
	private void startExternalApp(ArrayList<Uri> imageUris, String mime,
			int shareFlag) {
		// Set after a chooser launches and cleared in onResume, so a second tap before returning
		// cannot open another chooser.
		Intent intent = null;

		// 起動見送りフラグ
		if (multiTouchBarrierForExternalApp)
			return;

		// Play mode views only the first URI with the computed type; the other URIs are ignored.
		if (shareFlag == START_IMAGE_PLAY) {
			intent = new Intent(Intent.ACTION_VIEW, imageUris.get(0));
			intent.setDataAndType(imageUris.get(0), mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		} else {
			// 複数ファイル共有
			if (imageUris.size() > 1) {
				// More than one URI is shared as a list in EXTRA_STREAM; a single URI is sent as
				// one stream extra.
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						imageUris);
			}
			// 単一ファイル共有
			else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}

			intent.setType(mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			// Request code 0; onActivityResult ignores the outcome. The barrier is set only if the
			// chooser started, so ActivityNotFoundException leaves it false.
			startActivityForResult(
					Intent.createChooser(intent, "Application"), 0);
			// 起動見送りフラグセット
			multiTouchBarrierForExternalApp = true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	private boolean multiTouchBarrierForExternalApp = false;

	// NFC設定用リターン指定
	protected static boolean OkButtomClicked = false;
	/**
	 * One-shot target: finishActivity reads it, clears it, then opens it. NFCMessageCallback sets
	 * it to the top screen.
	 */
	protected static Class<?> returnActivity = null;
	/**
	 * False after the home key, back key, finishActivity or StartActivity. onResume sets it back
	 * to true.
	 */
	private boolean NfcPauseInfo = true;

	/**
	 * 親画面に戻る
	 */
	protected void finishActivity() {
		// Marks the screen invalid first so late mErrorHandler messages are ignored, then clears
		// the NFC pause state.
		setValidActivity(false);
		setPauseByNFC(false);

		if (returnActivity != null) {
			// 引き継ぐオブジェクト
			Class<?> returnActivityCopy = returnActivity;
			// Cleared before starting the activity, so a second finishActivity call just finishes
			// without opening it again.
			returnActivity = null; // さっさと解放

			if (returnActivityCopy == NccBrowseActivity.class) {
				// フォルダ表示に戻る場合はフォルダ情報をクリア
				dscFolderManager.clearFolderList();
			}

			Intent intent = new Intent(this, returnActivityCopy);
			startActivity(intent);
		}
		finish();
	}

	protected String getStringEx(int resId) {
		// Returned unchanged when the id has no string resource, so callers always get non-null
		// text.
		String ret = "<<undefined>>";

		try {
			ret = getString(resId);
		} catch (Resources.NotFoundException e) {
		}
		return ret;
	}

	void setTextViewText(int resId, String text) {
		TextView textView = (TextView) findViewById(resId);
		if (textView != null) {
			textView.setText(text);
		}
	}

	String getMetadataString(String name) {
		// Stays "" only when the package lookup fails. A key absent from the metadata bundle makes
		// getString return null.
		String ret = "";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			ret = appInfo.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public float dpToPixel(float dp) {
		// Example: density 2.0 turns 16dp into 32.0px. The result is not rounded.
		return dp * getResources().getDisplayMetrics().density;
	}

	// NFCによる起動処理
	public void startNFCConnect() {
		// Three cases. With Wi-Fi off, it asks to turn Wi-Fi on. With a camera session open and
		// its device info read, or Wi-Fi connected, it asks to switch to the NFC camera. Otherwise
		// it goes straight to the top screen. Both dialogs use NFCMessageCallback and are skipped
		// while the screen is finishing.
		NccWifiManager wifiManager = NccWifiManager.getInstance();
		if (wifiManager.isWifiEnabled() == false) // WiFiがOFF状態の場合
		{
			// 画面終了中でなければダイアログを表示
			if(!isFinishing()){
				NFCMessageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, true);
				NFCMessageDialog.setOnResultListener(new NFCMessageCallback());
				NFCMessageDialog.setMessage(getString(R.string.N511_dlg_wifi_setting_ON_msg));
				NFCMessageDialog.setMessageSub(null);
	
				// ダイアログを表示
				NFCMessageDialog.show();
			}
		} // カメラまたはWiFiに接続済みの場合
		else if ((dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion && dsc
				.isGotDeviceInfo())
				|| (NccWifiManager.isWifiConnected()) == true){
			if(!isFinishing()){
			// NFCカメラへの接続切り替えを確認する
			NFCMessageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, true);
			NFCMessageDialog.setOnResultListener(new NFCMessageCallback());
			NFCMessageDialog.setMessage(getString(R.string.N512_dlg_wifi_change_TO_NFC_camera));
			NFCMessageDialog.setMessageSub(null);
			NFCMessageDialog.show();
			}
		} else // 未接続の場合
		{
			//起動フラグ保持
			Intent intent = new Intent(this, NccTopActivity.class);
			// Clears the shown screen name and sets OkButtomClicked, just as the OK branch of
			// NFCMessageCallback does, before opening the top screen.
			nfcDataUtil.setDisplayClassName("");
			OkButtomClicked = true;
			startActivity(intent);
		}
	}

	/**
	 * Each check matches manufacturer and model case-insensitively against fixed pairs. Any device
	 * not listed returns false.
	 */
	public static class AndroidModelManager {
		public AndroidModelManager() {
		}

		// 利用可能なメモリの少ない機種の判別
		public static boolean isLowMemoryModel() {
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("KYOCERA")
					&& android.os.Build.MODEL.equalsIgnoreCase("101K")) {
				return true;
			}
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("ZTE")
					&& android.os.Build.MODEL.equalsIgnoreCase("009Z")) {
				return true;
			}
			return false;
		}
		
		// WiFiロックが利用可能な機種の判別
		public static boolean isWifiLockAvailable() {
			//Panasonic P-07C
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("PANASONIC")
					&& android.os.Build.MODEL.equalsIgnoreCase("P-07C")) {
				return true;
			}
			//Panasonic 003P
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("PANASONIC")
					&& android.os.Build.MODEL.equalsIgnoreCase("003P")) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Value holder for mapExtResouceId entries; all fields are set by the constructor.
	 */
	class ExtInfo {
		int resourceId = 0;
		boolean showThumbnail = false;
		boolean showExtName = false;
		boolean valid = true;

		public ExtInfo(int resouceId, boolean showThumbnail,
				boolean showExtName, boolean valid) {
			this.resourceId = resouceId;
			this.showThumbnail = showThumbnail;
			this.showExtName = showExtName;
			this.valid = valid;
		}
	}

	/**
	 * The system calls this when the user leaves the screen through a home-style action; that
	 * pause is then not treated as an NFC pause.
	 */
	@Override
	public void onUserLeaveHint() {
		NfcPauseInfo = false; //ホームキー
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts only to the press, not the release. On the top screen it stores a marker name in
		// NfcDataUtil instead of the class name.
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			NfcPauseInfo = false; //バックキー
			if(getLocalClassName().equals("NccTopActivity"))nfcDataUtil.setDisplayClassName("BackKeyOnTop");
		}
		return super.dispatchKeyEvent(event);
	}
	
	private Runnable backKeyLongTapProc;
	private Handler backKeyTrackHandler;
	
	private final String backKeyOnTop = "BackKeyOnTop";
	private final String topActivityPackageName = "com.belvelia.wu.wmau.NccTopActivity";
	private final String topActivityClassName = "NccTopActivity";
	
    /**
     * The first back press, when no long-tap check is pending, schedules a check after the system
     * long-press timeout. Repeated key events are ignored. When the check fires,
     * onBackKeyTap(true) runs and the pending runnable is cleared.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: //BackKey Event
            if (backKeyTrackHandler == null) {
                backKeyTrackHandler = new Handler();
            }
            if (event.getRepeatCount() == 0 && backKeyLongTapProc == null) {
                backKeyLongTapProc = new Runnable() {
                    @Override
                    public void run() {
                        onBackKeyTap(true);
                        backKeyLongTapProc = null;
                    }
                };
                backKeyTrackHandler.postDelayed(backKeyLongTapProc, ViewConfiguration.getLongPressTimeout() /*ms*/);
            }
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // A null runnable means the long tap already fired, so the release is consumed and the
            // default back action does not run. Example: with a 500ms timeout, holding for 600ms
            // gives a long tap at 500ms and swallows the release.
            if (backKeyLongTapProc == null) {
                return true;
            }
            backKeyTrackHandler.removeCallbacks(backKeyLongTapProc);
            backKeyLongTapProc = null;
            // For a short tap the pending check is cancelled; if onBackKeyTap(false) handles it,
            // the platform's back handling is skipped.
            if (onBackKeyTap(false)) {
                return true;
            }
            break;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * 各サブクラスでbackの動作を上書きするメソッド
     * @param longTap 長押しならtrue
     * @return 処理した場合はtrue
     */
    public boolean onBackKeyTap(boolean longTap) {
        // Reports the tap as unhandled, so a short tap falls through to the platform's back
        // handling and a long tap does nothing.
        return false;
    }
    
	/**
	 * NFCによる一時停止中かどうかを返す
	 */
	protected boolean isPauseByNFC() {
		// The screen being off always clears the NFC pause flag before it is returned.
		if (dsc.getScreenState() == DscController.ScreenState.ScreenOff)
			NfcPauseInfo = false;
		return NfcPauseInfo;
	}

	protected void setPauseByNFC(boolean info) {
		NfcPauseInfo = info;
	}
	
	/**
	 * Same as startActivity, except the next pause is not treated as an NFC pause.
	 */
	public void StartActivity(Intent intent) {
		setPauseByNFC(false);
		startActivity(intent);
	}
		
	/**
	 * Order matters: isGrantedStoragePermission reads index 0.
	 */
	protected static final String[] PERMISSIONS = {
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION" };

	protected boolean isGrantedPermission() {
		// Below Android M, permissions are granted at install time, so both checks return true.
		// From M on, this check fails on the first permission not granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : PERMISSIONS) {
				int permissionState = PermissionChecker.checkSelfPermission(this, permission);
				Logger.d("permissionState", permission + " permissionState is "
						+ permissionState);
				if (permissionState != PermissionChecker.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	protected boolean isGrantedStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Checks storage only; a missing location permission does not affect this result.
			int permissionState = PermissionChecker.checkSelfPermission(this, PERMISSIONS[0]);
		
			if (permissionState != PermissionChecker.PERMISSION_GRANTED) {
				return false;
			} 
			else {
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Results from the chooser started in startExternalApp are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
