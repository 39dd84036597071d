package com.belvelia.wu.wmau;

/**
 * 設定メニューの1行 (アイコンと文字列).
 */
public class MenuListRow {
	/**
	 * 0 means no icon, and MenuListArrayAdapter then hides the image.
	 */
	private int icon;
	private String text;

	/**
	 * @param icon アイコンのリソースID (0はアイコンなし)
	 * @param text 表示文字列
	 */
	public MenuListRow(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
