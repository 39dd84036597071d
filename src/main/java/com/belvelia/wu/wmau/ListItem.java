package com.belvelia.wu.wmau;

/**
 * リストアイテム
 */
public class ListItem {

    // フォルダパス or ファイルパス
    public String path = "";
	public boolean directory = false;
    /**
     * Only copied from the search result into the list; nothing here reads it.
     */
    public int  objectHandle;
    // 不明？
    public boolean unknown = false;
    // サムネイル表示
    public boolean hasThumbnail = false;
    // 読み込み済み？
    public boolean loaded = false;
    // チェック状態
    public boolean checked = false;
    // 転送済み
    public boolean transfered = false;
    // フォルダの回転
	public float rotation = 0;
    // フォルダ内ファイル数
	public int folder_fileCount;
    // フォルダパス(画像のフルパス)
	public String folder_pathImage = "";
	// ListView表示名称(ファイル名 or フォルダ名)
    public String displayName = "";
}
