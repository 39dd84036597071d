/*
 * Saves decoded bitmaps as JPEG files in a cache folder and loads them back, naming each cache
 * file after the flattened source image path.
 */
package com.belvelia.wu.wmau;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class ImageCache {	
	/**
	 * Returns null when the cache file is missing or decoding throws.
	 */
	public static Bitmap getImage(String mPath) {
		Bitmap mRet = null;
		String cache = getCachePathFromImagePath(mPath);
		if(cache.length() > 0) { 
			try { 
				if(new File(cache).exists() == false) { 
					mRet = null; 
				}else{ 
					BitmapFactory.Options mOpt = new BitmapFactory.Options(); 
					mRet = BitmapFactory.decodeFile(cache, mOpt);
				} 
			} catch(Exception exAnyErr) { 
				mRet = null;
			} 
		} 
		return mRet;
	}

	public static void setImage(String path, Bitmap bitmap){
		String cache = getCachePathFromImagePath(path);
		if (cache.length() > 0 && bitmap != null) {
    		ByteArrayOutputStream output = new ByteArrayOutputStream();
    		// The cache is always written as JPEG at quality 100, whatever the source format.
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
    		FileOutputStream fos = null;
    	    try {
    	        fos = new FileOutputStream(cache);
    	    } catch (FileNotFoundException e1) {
    	        e1.printStackTrace();
    	        return;
    	    }
    		try {
				fos.write(output.toByteArray());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				try { fos.close(); } catch (IOException closeError) { }
				return;
			}
		}
	}

	public static boolean isExistsImageCache(String mPath){
		String cache = getCachePathFromImagePath(mPath);
		return new File(cache).exists();
	}

	private static String getCachePathFromImagePath(String mPath) {
		// Example: "/sdcard/DCIM/a.nef" becomes "sdcard_DCIM_a.nef" inside the cache folder. A
		// path with no tokens makes nextToken throw, which leaves the name empty.
		StringTokenizer st = new StringTokenizer(mPath, "/", false);
		String fileName = "";
	    try {
			fileName = st.nextToken();
			while (st.countTokens() > 0) {
				fileName += "_" + st.nextToken();
			}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    return FolderManager.getInstance().GetCacheImageFolder() + fileName;
	}
	
	public static void clearCache() {
	}
}
