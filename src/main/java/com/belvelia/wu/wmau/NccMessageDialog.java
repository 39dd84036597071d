/*
 * AlertDialog with either a single OK button or a Yes/No pair, reporting the choice as a RESULT_
 * integer through one listener. Touching outside does not cancel it, but other cancels report
 * RESULT_CANCEL. The main message and a sub-message are rebuilt into one HTML string whenever
 * either changes, with the sub-message in red on its own line. Button clicks notify the listener
 * first, then dismiss through NccBaseActivity.DismissDialog.
 */
package com.belvelia.wu.wmau;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

public class NccMessageDialog extends AlertDialog {

	// OKボタンのみ
	public static final int MODE_OK  = 0;
	// YES/NOボタン
	public static final int MODE_YESNO  = 1;


	// 選択された結果戻り値
	public static final int RESULT_OK  = 0;
	public static final int RESULT_YES = 1;
	public static final int RESULT_NO  = 2;
	public static final int RESULT_CANCEL  = 3;


	// コンストラクタ
	public NccMessageDialog(Context context, int iStyle, boolean bCancel) {
		super(context);

		// ResultListener is read when the cancel happens, so a listener set after construction
		// still receives RESULT_CANCEL.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(ResultListener != null) {
					ResultListener.onResult(NccMessageDialog.RESULT_CANCEL);
				}
			}
		});

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		// ボタンの配置スタイル
		switch(iStyle) {
		case MODE_OK:
			setButton(DialogInterface.BUTTON1, context.getString(R.string.N252_btn_ok),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The codes passed here, 0, 1 and 2, are decoded by onClickDialog into
					// RESULT_OK, RESULT_YES and RESULT_NO.
					onClickDialog(0);
				}
			});
			break;

		case MODE_YESNO:
			setButton(DialogInterface.BUTTON1, context.getString(R.string.N246_btn_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onClickDialog(1);
				}
			});
			setButton(DialogInterface.BUTTON2, context.getString(R.string.N247_btn_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onClickDialog(2);
				}
			});
			break;
		}
	}

	// 押された結果を受け取るリスナー
	public interface OnResultListener {
		public abstract void onResult(int result);
	}

	// リスナーを設定する
	public void setOnResultListener(OnResultListener listener) {
		ResultListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private String dialogMessage = null;
	private String dialogMessageSub = null;
	/**
	 * Each setter stores its part and rebuilds the whole message, so setMessage and setMessageSub
	 * can be called in either order.
	 */
	public void setMessage(String value){
		dialogMessage = value;
		updateMessage();

	}

	@Override
	public void setMessage(CharSequence value){
		// Routes the framework overload through the String version; toString drops any spans in
		// the text.
		setMessage(value.toString());
	}

	public void setMessageSub(String value) {
		dialogMessageSub = value;
		updateMessage();
	}

	private void updateMessage(){
		String strMsg    = "";
		String strSubMsg = "";

		String strHtml = null;

		if(dialogMessage != null){
			// From API 16 the text is escaped, e.g. "a<b" becomes "a&lt;b" and shows literally; on
			// older versions it is passed through as HTML.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				strMsg = android.text.Html.escapeHtml(dialogMessage);
			}else{
				strMsg = dialogMessage;
			}
		}

		if(dialogMessageSub != null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				strSubMsg = android.text.Html.escapeHtml(dialogMessageSub);
			}else{
				strSubMsg = dialogMessageSub;
			}
		}

		// When both parts are empty the dialog text is not touched, so any earlier message stays.
		// Message "Done" with no sub gives "Done<br><font color=#ff0000></font>", an empty red
		// second line.
		if(strMsg.equals("") && strSubMsg.equals("")) {
			strHtml = null;
		} else{
			strHtml = strMsg + "<br><font color=#ff0000>" + strSubMsg + "</font>";
		}
		if(strHtml != null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				super.setMessage(android.text.Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY));		//API Level 24以降
			}else{
				super.setMessage(android.text.Html.fromHtml(strHtml));	//API Level 23まで
			}
		}
	}

	// 結果を通知
	public void onClickDialog(int type){
		// Types outside 0 to 2 do nothing, and the dialog stays open.
		switch(type) {
		case 0:
			if(ResultListener != null) {
				ResultListener.onResult(NccMessageDialog.RESULT_OK);
			}
			NccBaseActivity.DismissDialog(this);
			break;
		case 1:
			if(ResultListener != null) {
				ResultListener.onResult(NccMessageDialog.RESULT_YES);
			}
			NccBaseActivity.DismissDialog(this);
			break;
		case 2:
			if(ResultListener != null) {
				ResultListener.onResult(NccMessageDialog.RESULT_NO);
			}
			NccBaseActivity.DismissDialog(this);
			break;
		}
	}


	/**
	 * Set through setOnResultListener and read by both the cancel listener and onClickDialog; null
	 * means results are dropped.
	 */
	private OnResultListener ResultListener = null;
}
