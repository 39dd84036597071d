/*
 * Loads bitmaps from image files in three ways: the EXIF thumbnail cropped to the image's aspect
 * ratio, the large embedded thumbnail, or a down-sampled decode of the full image. It also scales
 * the results and rotates them by EXIF orientation. SetExifRotateInfo writes a new orientation
 * into a JPEG and returns the matching rotation, using GetRotation for the current one. The
 * decoding loops retry with a larger inSampleSize after each OutOfMemoryError. The resize and
 * rotate helpers recycle the input bitmap whenever they produce a new one, so callers must use
 * only the returned bitmap.
 */
package com.belvelia.wu.wmau;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class BitmapUtil {
	public static final int ROTATE_TO_LEFT = 0;
	public static final int ROTATE_TO_RIGHT = 1;

	static public boolean hasSmallThumbnail(String filepath) {
		// True only when EXIF reports a thumbnail and its bytes can be read; an unreadable file
		// gives false.
		boolean ret = false;
		ExifInterface exif;
		try {
			exif = new ExifInterface(filepath);
			if (exif.hasThumbnail() && exif.getThumbnail() != null) {
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// Load EXIF thumbnail as Bitmap
	static public Bitmap ReadThumbnail(String filepath, int dstThumbnailW, int dstThumbnailH) {

		Bitmap ret = null;
		ExifInterface exif;
		byte[] thumbnail;

		if (filepath == null || filepath.length() == 0) {
			return ret;
		}
		try {
			exif = new ExifInterface(filepath);

			// If image is small size, the thumbnail is not shown.
			int Width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
			int Height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);

			// Images no larger than 480x640 portrait or 640x480 landscape return null, so no
			// thumbnail is produced for them; unknown dimensions skip this test.
			if (Width != -1 && Height != -1) {
				if (Width < Height && Width <= 480 && Height <= 640) {
					return ret;
				}
				if (Width >= Height && Width <= 640 && Height <= 480) {
					return ret;
				}
			}

			thumbnail = exif.getThumbnail();

			Bitmap bitmap_thumb = null;
			if (thumbnail != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				bitmap_thumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
			}

			// Crop Thumbnail
			if (bitmap_thumb != null) {
				int dstWidth = bitmap_thumb.getWidth();
				int dstHeight = bitmap_thumb.getHeight();
				float inputWidth = bitmap_thumb.getWidth();
				float inputHeight = bitmap_thumb.getHeight();
				float dstWidthD = 0;
				float dstHeightD = 0;

				int orgImageWidth,orgImageHeight;
				// Falls back to the requested thumbnail size when the image dimensions are missing
				// from EXIF.
				orgImageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, dstThumbnailW);
				orgImageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, dstThumbnailH);

				// Crops the thumbnail to the original image's aspect ratio and trims 5 pixels off
				// one side. Example: a 160x120 thumbnail of a 6000x4000 image gives 160/6000 <
				// 120/4000, so the width becomes 155 and the height becomes round(4000/6000 /
				// (120/160) * 120) - 5 = 102.
				if(inputWidth / orgImageWidth  < inputHeight / orgImageHeight){
					dstWidthD  = inputWidth - 5; // Trim 5 pixels
					dstHeightD = (float) orgImageHeight / orgImageWidth / (inputHeight / inputWidth) * inputHeight;
					dstWidthD  = Math.round(dstWidthD);
					dstHeightD = Math.round(dstHeightD) - 5; // Trim 5 pixels
				}else{
					dstHeightD = inputHeight  - 5; // Trim 5 pixels
					dstWidthD  = inputHeight / inputWidth / ((float) orgImageHeight / orgImageWidth) * inputWidth;
					dstWidthD  = Math.round(dstWidthD) - 5; // Trim 5 pixels
					dstHeightD = Math.round(dstHeightD);
				}

				dstWidth = (int) dstWidthD;
				dstHeight = (int) dstHeightD;

				// Rotate image.
				Matrix matrix = new Matrix();

				float rotateValue = 0.0f;
				// With a zero rotation the matrix leaves the pixels as they are. The crop that
				// follows is centred: the 155x102 area above starts at (80-77, 60-51) = (3, 9).
				matrix.postRotate(rotateValue);

				// Create the new Bitmap object.
				bitmap_thumb = Bitmap.createBitmap(bitmap_thumb, (((int) (inputWidth / 2.0f)) - (dstWidth / 2)), (((int) (inputHeight / 2.0f)) - (dstHeight / 2)), dstWidth, dstHeight, matrix, true);

			}

			return bitmap_thumb;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		}
		// Reached after an IOException or an OutOfMemoryError, returning null.
		return ret;
	}

	public static Bitmap ReadLargeThumbnail(String filepath) {

		if (filepath == null || filepath.length() == 0) {
			return null;
		}
		JpegAnalyzer analyzer = new JpegAnalyzer();
		byte[] bytebuf = analyzer.GetJpegLargeThumbnail(filepath);
		Bitmap image;

		if (bytebuf == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPurgeable = true;
			// Each OutOfMemoryError raises inSampleSize by one and decodes again; any other
			// exception returns null.
			while (true) {
				try {
					SoftReference<Bitmap> rb;
					rb = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(bytebuf, 0, bytebuf.length, options));
					image = rb.get();
					break;
				} catch (OutOfMemoryError e) {
					options.inSampleSize += 1;
				}
			}
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	public static Bitmap ReadInSampleSizeBitmap(String filepath, int dstWidth, int dstHeigh, boolean needDataOnMemory) {
		if (filepath == null || filepath.length() == 0) {
			return null;
		}
		byte[] bytebuf = null;
		ExifAnalyzer analyzer = new ExifAnalyzer(filepath);

		// RAW files are not decoded themselves; their embedded large thumbnail is decoded instead,
		// and a missing one returns null.
		if (ExifAnalyzer.isRAW(filepath)) {
			String cacheImageDir = FolderManager.getInstance().GetCacheImageFolder();
			File file = new File(filepath);
			String destFileName = file.getName();
			destFileName = cacheImageDir + destFileName.substring(0, destFileName.lastIndexOf(".")) + ".jpg";
			analyzer.analyze();
			bytebuf = analyzer.getLargeThumbnail();
			if (bytebuf == null) {
				return null;
			}
		} else{
			// Read data
			if (needDataOnMemory) {
				InputStream is = null;
				File file = new File(filepath);
				try {
					is = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}

				// The buffer is sized to the whole file; a failed read is only logged, and
				// decoding goes on with the buffer.
				bytebuf = new byte[(int) file.length()];
				try {
					is.read(bytebuf);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Bitmap image;
		try {
			// First decode with inJustDecodeBounds = true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			if (bytebuf != null) {
				BitmapFactory.decodeByteArray(bytebuf, 0, bytebuf.length, options);
			} else {
				BitmapFactory.decodeFile(filepath, options);
			}

			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// A bounds-only decode that cannot parse the data reports negative sizes, which
			// returns null.
			if (outWidth < 0 || outHeight < 0) {
				return null;
			}
			// Long sides are compared with long sides and short with short, so orientation does
			// not matter. Example: a 4000x3000 image for a 640x480 target gives max(3999/640,
			// 2999/480) = 6. A zero target size throws ArithmeticException, which is caught below
			// and gives null.
			int w = Math.max(dstWidth, dstHeigh);
			int h = Math.min(dstWidth, dstHeigh);
			int sw = Math.max(outWidth, outHeight) - 1;
			int sh = Math.min(outWidth, outHeight) - 1;

			// Calculate InSampleSize
			// The sample size is always a power of 2. If you set the value to a value that is not a power of 2,
			// the system rounds it down to the nearest power of 2.
			options.inSampleSize =  Math.max(sw / w, sh / h);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			while (true) {
				try {
					SoftReference<Bitmap> rb = bytebuf != null ? new SoftReference<>(BitmapFactory.decodeByteArray(bytebuf, 0, bytebuf.length, options)) :
																	new SoftReference<>(BitmapFactory.decodeFile(filepath, options));
					image = rb.get();
					break;
				} catch (OutOfMemoryError e) {
					options.inSampleSize += 1;
				}
			}
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	//Bitmap Resise
	public static Bitmap ResizeBitmap(Bitmap src, int dstWidgh, int dstHeigh, String exttype) {

		Bitmap resized=null,result=null;
		// For a portrait or square source the target box is turned as well. Example: 3000x4000
		// into 640x480 becomes 480x640, and scale = min(480/3000, 640/4000) = 0.16.
		if (src.getWidth() <= src.getHeight()) {
			int tmp = dstHeigh;
			dstHeigh = dstWidgh;
			dstWidgh = tmp;
		}
		float scaleWidth = ((float) dstWidgh) / (float) src.getWidth();
		float scaleHeigh = ((float) dstHeigh) / (float) src.getHeight();
		float scale = Math.min(scaleWidth, scaleHeigh);
		// MPO images are never enlarged but are always copied through the matrix; other types are
		// scaled only when they must shrink, and otherwise null is returned.
		if (exttype.equalsIgnoreCase("MPO") && scale > 1.0) {
			scale = 1.0F;
		}
		if (scale < 1.0 || exttype.equalsIgnoreCase("MPO")) {
			// Create matrix to resize Bitmap.
			Matrix matrix = new Matrix();
			try {
				//can occur OutOfMemoryError
				matrix.postScale(scale, scale);
				resized = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
				if (src != resized) {
					src.recycle();
				}
				result=resized;
			} catch (OutOfMemoryError e) {
				// After one OutOfMemoryError a garbage collection is requested and the copy is
				// tried once more; a second failure returns null, because resized is still unset.
				System.gc();
				try {
					//can occur OutOfMemoryError
					resized = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					if (src != resized) {
						src.recycle();
					}
					result=resized;
				} catch (OutOfMemoryError e2) {
					return resized;
				}

			}
		}
		return result;
	}

	// The function to retrieve a rotation angle.
	public static float GetRotation(String filepath){

		int rotateType = 0;
		float rotateValue = 0;

		// Get orientation type
		if(ExifAnalyzer.isRAW(filepath)){
			ExifAnalyzer analyzer = new ExifAnalyzer(filepath);
			analyzer.analyze();
			rotateType =  analyzer.getOrientation();
		}else{
			ExifInterface exif;
			try
			{
				exif = new ExifInterface(filepath);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return rotateValue;
			}
			rotateType =  exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		}

		// Get rotate value.
		switch (rotateType) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateValue = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateValue = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateValue = 270;
				break;

			// Any other orientation, including the mirrored ones, gives 0.
			default:
				break;
		}
		return rotateValue;
	}


	public static Bitmap RotateBitmap(Bitmap in, String filepath) {

		//Rotate thumbnail by Exif information.
		Matrix matrix = new Matrix();
		float rotateValue = GetRotation(filepath);
		// An orientation that gives 0 degrees returns the same bitmap object untouched.
		if (rotateValue != 0 ) {

			// Rotate image.
			matrix.postRotate(rotateValue);
			Bitmap out = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
			if (in != out) {
				in.recycle();
			}
			return out;

		} else {
			return in;
		}
	}

	//Set Rotation Exif information
	public static float SetExifRotateInfo(int direction, ListItem info) {
		ExifInterface exif = null;
		float rotateValue = 0.0f;
		int rotateType = 0, afterRotateType = 0;

		rotateValue = GetRotation(info.path);
		String Ext = FolderManager.getExtensionFromPath(info.path);
		// Only JPEG files get a new orientation tag; other types return their current rotation
		// unchanged.
		if (!Ext.equalsIgnoreCase("JPG") && !Ext.equalsIgnoreCase("JPEG")) {
			return rotateValue;
		}
		try {
			exif = new ExifInterface(info.path);
		} catch (IOException e) {
			e.printStackTrace();
			return rotateValue;
		}
		rotateType =  exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch (rotateType) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				if (direction == ROTATE_TO_RIGHT) {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_180;
				} else {
					afterRotateType = ExifInterface.ORIENTATION_NORMAL;
				}
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				if (direction == ROTATE_TO_RIGHT) {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_270;
				} else {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_90;
				}
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				if (direction == ROTATE_TO_RIGHT) {
					afterRotateType = ExifInterface.ORIENTATION_NORMAL;
				} else {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_180;
				}
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
				if (direction == ROTATE_TO_RIGHT) {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_90;
				} else {
					afterRotateType = ExifInterface.ORIENTATION_ROTATE_270;
				}
				break;
			default:
				// Unknown orientation: reset to normal.
				rotateValue = 0.0f;
				afterRotateType = ExifInterface.ORIENTATION_NORMAL;
				break;
		}
		// The result is the old rotation plus or minus 90, wrapped into the range 0 to 359.
		// Example: 270 turned right gives 360, which wraps to 0 and matches ORIENTATION_NORMAL.
		if (direction == ROTATE_TO_RIGHT) {
			rotateValue += 90;
		} else {
			rotateValue -= 90;
		}
		if (rotateValue < 0) {
			rotateValue += 360;
		}
		if (rotateValue >= 360) {
			rotateValue = rotateValue - 360;
		}
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + afterRotateType);
		try {
			// A failed save is only logged, and the computed rotation is still returned.
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotateValue;
	}
}
