/*
 * Gates app start on EULA acceptance and routes NFC NDEF intents. onCreate has three outcomes. If
 * the static finish flag is set, it kills the process. If the stored license flag is true, it
 * forwards to StartupActivity. Otherwise it shows a locale-specific EULA page in a WebView with
 * yes/no buttons. Tag intents, the already-launched flag and the displayed screen name live in the
 * shared NfcDataUtil singleton. onResume turns on foreground dispatch. Once the license is
 * accepted, onPause turns dispatch off and finishes this activity.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvelia.wu.wmau.util.NfcDataUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class NccLicenseActivity extends Activity implements View.OnClickListener {
	/**
	 * Built once in onCreate and reused by every forward to StartupActivity, including the accept
	 * button in onClick.
	 */
	Intent start_intent;
	SettingsManager stgManager;
	DebugModeManager dbgManager;

	WebView webView;
	View button_yes;

	private NfcAdapter mNfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilter;
	private String[][] techList;
	/**
	 * Static singleton shared across activity instances; it carries the NFC intent, the launched
	 * flag and the displayed class name between screens.
	 */
	protected static NfcDataUtil nfcDataUtil = NfcDataUtil.getInstance();

	/**
	 * Static, so it survives across instances within the process; when true, the next onCreate
	 * clears it and kills the process instead of showing anything.
	 */
	private static boolean finishAppFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if(NccLicenseActivity.isFinishApp()){
			NccLicenseActivity.setFinishApp(false);
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			setContentView(R.layout.ncc_license_dialog);

			stgManager = SettingsManager.getInstance();
			// The context is supplied before load(), and stgManager.license is only read after
			// load() returns.
			stgManager.SetContext(getApplicationContext());
			stgManager.load();
			dbgManager = DebugModeManager.getInstance();

			Intent nfc_intent = getIntent();
			String action = nfc_intent.getAction();

			start_intent = new Intent(this, StartupActivity.class);

			// getDefaultAdapter returns null on devices without NFC, which is why every later use
			// of mNfcAdapter checks for null.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

			// Create a PendingIntent object so the Android system can
			// populate it with the details of the tag when it is scanned.
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), 0);
			// Declare intent filters to handle the intents that the developer
			// wants to intercept.
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			// onResume passes null instead of intentFilter and techList, and with null filters
			// foreground dispatch delivers any discovered tag to this activity.
			intentFilter = new IntentFilter[]{ndef};
			// techList array of tech lists.
			techList = new String[][]{new String[]{NfcA.class.getName(), NfcB.class.getName(), MifareUltralight.class.getName(),
					Ndef.class.getName()}};

			// License already accepted: the branch depends on whether the app was launched before
			// and whether this start came from an NDEF tag.
			if(stgManager.license == true){
				if(nfcDataUtil.getAlreadyLaunched() && (action != null && action.equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED))){
					// If another screen is showing, the intent is stored. For "BackKeyOnTop" the
					// name is cleared and StartupActivity restarted. On API 17 and above it is
					// started only when ApplicationManager reports no activity; below API 17
					// nothing is started.
					if(nfcDataUtil.getDisplayClassName().equalsIgnoreCase("StartupActivity") == false){
						nfcDataUtil.setNFCIntent(nfc_intent);
						if(nfcDataUtil.getDisplayClassName().equalsIgnoreCase("BackKeyOnTop")){
							nfcDataUtil.setDisplayClassName("");
							startActivity(start_intent);
						}else{
							if(Build.VERSION.SDK_INT >= 17){
								if(((ApplicationManager)this.getApplicationContext()).activityExists() == false){
									startActivity(start_intent);
								}
							}
						}
						finish();
					}else{
						// StartupActivity is the displayed screen, so the name is cleared and
						// StartupActivity restarted to take the new tag intent.
						nfcDataUtil.setDisplayClassName("");
						nfcDataUtil.setNFCIntent(nfc_intent);
						startActivity(start_intent);
						finish();
					}
				}else if(!nfcDataUtil.getAlreadyLaunched() && (action != null && action.equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED))){
					nfcDataUtil.setNFCIntent(nfc_intent);
					nfcDataUtil.setAlreadyLaunched(true);
					startActivity(start_intent);
				}else{
					// Plain launch: stale NFC intent and SSID are cleared so an earlier tag is not
					// reused; this activity then finishes in onPause because the license is
					// accepted.
					nfcDataUtil.clearNFCIntent();
					nfcDataUtil.clearNFCSSID();
					nfcDataUtil.setAlreadyLaunched(true);
					startActivity(start_intent);
				}
			}else{//ライセンスに同意していない
				button_yes = findViewById(R.id.button_yes);
				if(dbgManager.isDebugMode() == true){
					int licenseDebugMode = dbgManager.dbgDebugLogInfo.LicenseDebugMode;
				}
				// Enabled right away, so acceptance does not wait for the page;
				// LicenseWebView.onPageFinished only ever enables it again.
				button_yes.setEnabled(true);
				findViewById(R.id.button_yes).setOnClickListener(this);
				findViewById(R.id.button_no).setOnClickListener(this);

				webView = (WebView)findViewById(R.id.webview_license);
				LicenseWebView lw = new LicenseWebView();
				webView.setWebViewClient(lw);
				String license_url = "";
				// Prefix checks run top to bottom, e.g. "fr_CA" loads eula_fr; Chinese needs
				// exactly "zh_TW" or "zh_CN", so "zh_HK" and any unmatched locale load the English
				// page.
				if(Locale.getDefault().toString().startsWith("ja")) {
					license_url = "file:///android_asset/eula_jp.html";
				} else if(Locale.getDefault().toString().startsWith("en")) {
					license_url = "file:///android_asset/eula_en.html";
				} else if(Locale.getDefault().toString().startsWith("es")) {
					license_url = "file:///android_asset/eula_es.html";
				} else if(Locale.getDefault().toString().startsWith("fr")) {
					license_url = "file:///android_asset/eula_fr.html";
				} else if(Locale.getDefault().toString().startsWith("de")) {
					license_url = "file:///android_asset/eula_de.html";
				} else if(Locale.getDefault().toString().startsWith("it")) {
					license_url = "file:///android_asset/eula_it.html";
				} else if(Locale.getDefault().toString().startsWith("nl")) {
					license_url = "file:///android_asset/eula_nl.html";
				} else if(Locale.getDefault().toString().startsWith("sv")) {
					license_url = "file:///android_asset/eula_sv.html";
				} else if(Locale.getDefault().toString().equals("zh_TW")) {
					license_url = "file:///android_asset/eula_zh-rTW.html";
				} else if(Locale.getDefault().toString().equals("zh_CN")) {
					license_url = "file:///android_asset/eula_zh-rCN.html";
				} else if(Locale.getDefault().toString().startsWith("ko")) {
					license_url = "file:///android_asset/eula_kr.html";
				} else {
					license_url = "file:///android_asset/eula_en.html";
				}
				// A tag that launched the app before acceptance is kept, so it is still stored
				// after the user agrees.
				if(action != null && action.equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED)){
					nfcDataUtil.setNFCIntent(nfc_intent);
				}
				webView.loadUrl(license_url);
			}
		}
    }

    @Override
	protected void onResume() {
		super.onResume();
		if (mNfcAdapter != null){
			mNfcAdapter.enableForegroundDispatch(this, pendingIntent,
					null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The transition animation is applied on every pause, accepted or not.
		overridePendingTransition( R.anim.activity_enter_anim, R.anim.activity_exit_anim);
		// After acceptance, leaving this screen disables dispatch and finishes it so it does not
		// stay in the back stack; before acceptance it stays to await an answer.
		if(stgManager.license == true) {
			if (mNfcAdapter != null){
				mNfcAdapter.disableForegroundDispatch(this);
			}
			NccLicenseActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NccLicenseActivity.this.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getAction();
		// Null or empty actions and any non-NDEF action are ignored; only an NDEF discovery
		// replaces the stored intent.
		if (TextUtils.isEmpty(action)) {
			return;
		}

		if (!action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			return;
		}
		nfcDataUtil.setNFCIntent(intent);
	}


	public void onClick(View v) {
		if(v.getId() == R.id.button_yes){
			// Acceptance is saved before StartupActivity starts; because license is now true, the
			// following onPause finishes this activity.
			stgManager.license = true;
			stgManager.save();
			nfcDataUtil.setAlreadyLaunched(true);

			this.startActivity(start_intent);
		}else if(v.getId() == R.id.button_no){
			if (mNfcAdapter != null){
				mNfcAdapter.disableForegroundDispatch(this);
			}

			// Declining saves nothing; dispatch is turned off and the process ends.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public static boolean isFinishApp() {
		return finishAppFlag;
	}

	/**
	 * Setting true makes the next onCreate of this activity kill the process.
	 */
	public static void setFinishApp(boolean userAuthConfirmPasswordFlag) {
		finishAppFlag = userAuthConfirmPasswordFlag;
	}

	private String getLicenseUrl(String url, String id, String pass) {
		String ret = url;
		if(!id.equals("") && !pass.equals("")) {
			ret = String.format("http://%s:%s@%s", id, pass, url.replaceAll("http://", ""));
		}
		return ret;

	}

	private class LicenseWebView extends WebViewClient {
		private String mId;
		private String mPassword;
		private String mUrl;
		/**
		 * Starts true, so onPageFinished leaves the button alone unless an auth request was
		 * answered first.
		 */
		boolean isError = true;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		public void setIdPass(String id, String password, String url) {
			mId = id;
			mPassword = password;
			mUrl = url;
		}

		/**
		 * Credentials are sent only when the requested host matches mUrl's host, and, if mUrl
		 * names a port, the ports match. Otherwise it returns without calling proceed or cancel. A
		 * malformed URL is only printed.
		 */
		public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
			try {
				URL aURL = new URL(mUrl);
				URL bURL = new URL(aURL.getProtocol() + "://" + host);
				if (!aURL.getHost().equals(bURL.getHost())) {
					return;
				} else if (aURL.getPort() != -1 && aURL.getPort() != bURL.getPort()) {
					return;
				}
				handler.proceed(mId, mPassword);
				isError = false;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Enables the button only if an auth request succeeded with no load error reported
			// after it.
			if (!isError) {
				button_yes.setEnabled(true);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error clears the success recorded by an earlier auth answer.
			isError = true;
		}
	}
 
}
