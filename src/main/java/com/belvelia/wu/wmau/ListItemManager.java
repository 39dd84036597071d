package com.belvelia.wu.wmau;

import java.util.ArrayList;

/**
 * リストアイテムを管理クラス
 */
public class ListItemManager {

	/**
	 * makeList完了通知
	 */
	public interface OnMakeListListener {
		public void onMakeListCompleted(String path, boolean cancel);
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ListItemManager manager = new ListItemManager();

	/**
	 * インスタンス生成.<br />
	 * シングルトンパターン
	 *
	 * @return インスタンス
	 */
	public static ListItemManager getInstance() {
		return manager;
	}

	// イメージファイルのパス
	public String imagePath = "";
	// フォルダパス
	public String folderPath = "";
	public int listIndex = 0;

	// リストアイテム
    // ファイル・フォルダが含まれる
	public ArrayList<ListItem> list = new ArrayList<ListItem>();

	private OnMakeListListener onMakeListListener = null;

	public boolean requestMakeListItem =  true;

	private volatile ThreadMakeList threadMakeList = null;

	private ListItemManager() {
	}

	/**
	 * リストアイテムのリストを返します.
	 *
	 * @return リスト
	 */
	public ArrayList<ListItem> getList() {
		return list;
	}

	/**
	 * リストを設定します.
	 *
	 * @param list
	 *            リスト
	 */
	public void setList(ArrayList<ListItem> list) {
		this.list = list;
	}

	/**
	 * リストをリセットします.
	 *
	 */
	public void resetList() {
		// Leaves list null; removePath checks for this, while getList returns null until a new
		// list is set.
		this.list = null;
	}

	/**
	 * リスナーを設定します.
	 *
	 * @param onMakeListListener
	 *            リスナー
	 */
	public void setOnMakeListListener(OnMakeListListener onMakeListListener) {
		this.onMakeListListener = onMakeListListener;
	}

	/**
	 * パスを削除します.
	 *
	 * @param path
	 *            パス
	 */
	public void removePath(String path){
		if(list==null){
			return;
		}

		// j-- re-checks the index after each removal, so every duplicate path is removed.
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).path.equals(path)) {
				list.remove(j);
				j--;
			}
		}
	}

	/**
	 * リストを生成します. 新しくスレッドを生成し、検索を行います.
	 *
	 * @param path
	 *            パス
	 * @param sortMode
	 *            Sort mode
	 * @param level
	 *            検索階層
	 */
	public void makeList(String path, int sortMode, int level) {
		// The earlier thread is only flagged, not stopped, and it may still finish and call the
		// listener.
		if (threadMakeList != null) {
			threadMakeList.setRequestCancel(true);
		}

		threadMakeList = new ThreadMakeList();
		threadMakeList.setPath(path);
		threadMakeList.setSortMode(sortMode);
		threadMakeList.setSearchDepth(level);
		threadMakeList.start();
	}

	/**
	 * 現在の操作をキャンセルします.
	 */
	public void cancelMakeList() {
		if (threadMakeList != null) {
			threadMakeList.setRequestCancel(true);
		}
	}

	public boolean isRequestMakeListItem() {
		return requestMakeListItem;
	}

	public void setRequestMakeListItem(boolean requestMakeListItem) {
		this.requestMakeListItem = requestMakeListItem;
	}
	/**
	 * リスト生成スレッド.
	 */
	private class ThreadMakeList extends Thread {

		public ThreadMakeList() {
		}

		private String path = "";

		public void setPath(String path) {
			this.path = path;
		}

		// Sort mode
		private int sortMode = 1;

		public void setSortMode(int sortMode) {
			this.sortMode = sortMode;
		}

		// 検索階層
        private int searchDepth = 10;

		public void setSearchDepth(int level) {
			this.searchDepth = level;
		}

		/**
		 * Written and read on different threads, so it is volatile and the worker sees a cancel at
		 * once.
		 */
		private volatile boolean requestCancel = false;

		public boolean isRequestCancel() {
			return requestCancel;
		}
		public void setRequestCancel(boolean requestCancel) {
			this.requestCancel = requestCancel;
		}

		@Override
		public void run() {
			// Cancel is checked only after this search returns, so a long search always runs to
			// the end.
			ListItem[] itemArray = SearchFolder.GetFileList(path, sortMode, searchDepth);

			if (itemArray == null) {
				// A null result is reported as completed, not cancelled, and the stored list stays
				// unchanged.
				if (onMakeListListener != null) {
					onMakeListListener.onMakeListCompleted(path, false);
				}
				return;
			}

			if (isRequestCancel()) {
				if (onMakeListListener != null) {
					onMakeListListener.onMakeListCompleted(path, true);
				}
				return;
			}

			ArrayList<ListItem> list = new ArrayList<ListItem>();
			for (int i = 0; i < itemArray.length; i++) {
				if (isRequestCancel()) {
					if (onMakeListListener != null) {
						onMakeListListener.onMakeListCompleted(path, true);
					}
					return;
				}

				ListItem item = null;
				// Only files are kept; directories are dropped, and just four fields are copied.
				if (!itemArray[i].directory) {
					item = new ListItem();
					item.path = itemArray[i].path;
					item.directory = itemArray[i].directory;
					item.objectHandle = itemArray[i].objectHandle;
					item.transfered = itemArray[i].transfered;

					list.add(item);
				}
			}

			setList(list);
			// Cleared from the worker thread only while it is still the current one, so a newer
			// thread started by makeList in the meantime stays cancellable.
			if (threadMakeList == this) {
				threadMakeList = null;
			}
			// The listener runs on this worker thread, not on the UI thread.
			if (onMakeListListener != null) {
				onMakeListListener.onMakeListCompleted(path, false);
			}
		}
	}
}
