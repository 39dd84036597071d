/*
 * Reads a media file's name, size, capture date, pixel dimensions and GPS position into a
 * FileDetailInfo, and registers files with the Android media store. getFileDetailFromExif opens
 * the file with ExifInterface and builds display strings for the date and GPS values, keeping the
 * raw values in originalData. For NEF and NRW files it takes the date and dimensions from
 * ExifAnalyzer instead. insertContentResolver calls getFileDetailFromExif to reuse the raw date as
 * the capture time, picks a MIME type from the extension, and inserts a row only for the five
 * recognised extensions.
 */
package com.belvelia.wu.wmau.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.belvelia.wu.wmau.ExifAnalyzer;
import com.belvelia.wu.wmau.FolderManager;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileDetailUtil {

    /**
     * Result holder whose fields start empty or zero, so callers see these defaults for anything
     * the file lacks or that could not be read.
     */
    public static class FileDetailInfo {

        /**
         * Unformatted EXIF values kept next to the display strings; insertContentResolver parses
         * date back into a timestamp.
         */
        public static class OriginalData {

            public String date = "";
            public String latitude = "";
            public String longitude = "";
        }

        public String filename = "";
        public long filesize = 0;
        public String date = "";
        public int width = 0;
        public int height = 0;
        /**
         * Two-line display text, latitude then longitude, each as reference letter, degrees,
         * minutes and seconds to two decimals.
         */
        public String location = "";
        public OriginalData originalData = new OriginalData();
    }

    /**
     * Fills in as much as it can and returns the partly filled object early on a null path, a
     * directory or unreadable EXIF.
     */
    public static FileDetailInfo getFileDetailFromExif(String path) {
        FileDetailInfo info = new FileDetailInfo();
        if (path == null) {
            return info;
        }
        File f = new File(path);
        // set fileName
        info.filename = f.getName();
        // set fileSize
        info.filesize = f.length();

        // Name and size are set before this check, so a directory still reports them.
        if (f.isDirectory()) {
            return info;
        }
        // Open EXIF interface
        ExifInterface exif;
        // A file that ExifInterface cannot open yields only name and size.
        try {
            exif = new ExifInterface(path);
        }
        catch (IOException e) {
            e.printStackTrace();
            return info;
        }

        // Get date, width and height
        String date = "";
        String ext = FolderManager.getExtensionFromPath(path);
        // Nikon raw formats get their date and dimensions from ExifAnalyzer, but the exif object
        // opened above is still used below for GPS.
        if (ext.equalsIgnoreCase("NEF") || ext.equalsIgnoreCase("NRW")) {
            ExifAnalyzer analyzer = new ExifAnalyzer(path);
            analyzer.analyze();
            date = analyzer.getCaptureDate();
            info.width = analyzer.getImageWidth();
            info.height = analyzer.getImageHiehgt();
        }
        else {
            date = getAttribute(exif, ExifInterface.TAG_DATETIME);
            info.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            info.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        }

        // Expects the EXIF form YYYY:MM:DD hh:mm:ss and cuts fixed positions out of it, giving
        // YYYY/MM/DD hh:mm. The length test keeps substring(14, 16) in range, and a shorter value
        // leaves date empty.
        if (date != null && !date.equals("") && date.length() >= 16) {
            info.originalData.date = date;
            info.date = String.format("%s/%s/%s %s:%s", date.substring(0, 4), date.substring(5, 7),
                    date.substring(8, 10), date.substring(11, 13), date.substring(14, 16));
        }

        // Get location
        String latitude = getAttribute(exif, ExifInterface.TAG_GPS_LATITUDE);
        String latitudeRef = getAttribute(exif, ExifInterface.TAG_GPS_LATITUDE_REF);
        String longitude = getAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE);
        String longitudeRef = getAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE_REF);
        // Location is formatted only when all four tags are present, since getAttribute turns a
        // missing tag into an empty string.
        if (!latitude.equals("") && !latitudeRef.equals("") && !longitude.equals("") && !longitudeRef.equals("")) {
            String format;
            int degLa;
            int minLa;
            float secLa;
            int degLo;
            int minLo;
            float secLo;

            info.originalData.latitude = latitude;
            info.originalData.longitude = longitude;
            float[] latValues = getLocationValues(latitude);
            float[] lonValues = getLocationValues(longitude);
            // Without a seconds value, the fractional minutes are converted to seconds
            if (latValues[4] == 0) {
                // Example: latitude 35/1,4050/100,0/1 gives 35 degrees and 40.5 minutes truncated
                // to 40, and the leftover 0.5 * 60 gives 30 seconds.
                degLa = (int) (latValues[0] / latValues[1]);
                minLa = (int) (latValues[2] / latValues[3]);
                secLa = (latValues[2] / latValues[3] - minLa) * 60;
                degLo = (int) (lonValues[0] / lonValues[1]);
                minLo = (int) (lonValues[2] / lonValues[3]);
            }
            else {
                degLa = (int) (latValues[0] / latValues[1]);
                minLa = (int) (latValues[2] / latValues[3]);
                // Example: 35/1,40/1,1234/100 gives 35 degrees, 40 minutes and 12.34 seconds.
                secLa = latValues[4] / latValues[5];
                degLo = (int) (lonValues[0] / lonValues[1]);
                minLo = (int) (lonValues[2] / lonValues[3]);
            }
            // The longitude follows its own rule: without its seconds value, the fractional
            // minutes give the seconds.
            secLo = lonValues[4] == 0 ? (lonValues[2] / lonValues[3] - minLo) * 60 : lonValues[4] / lonValues[5];
            format = "%s %d° %d' %.2f\"\n%s %d° %d' %.2f\"";

            info.location = String.format(format, latitudeRef, degLa, minLa, secLa,
                    longitudeRef, degLo, minLo, secLo);
        }

        return info;
    }

    /**
     * Splits an EXIF rational string on every slash and comma into numerators and denominators in
     * order, so 35/1,40/1,1234/100 becomes {35, 1, 40, 1, 1234, 100}. The text after the last
     * separator fills the final slot. Slots left unfilled stay 0, which is what the caller tests
     * at index 4 to detect missing seconds.
     */
    private static float[] getLocationValues(String exifLocation) {
        int index = 0;
        int prevIndex = 0;
        char[] valuesChar = exifLocation.toCharArray();
        float[] locationValues = new float[6];
        for (int i = 0; i < valuesChar.length; ++i) {
            if (valuesChar[i] == '/' || valuesChar[i] == ',') {
                locationValues[index++] = Float.parseFloat(exifLocation.substring(prevIndex, i));
                prevIndex = i + 1;
            }
        }
        locationValues[index] = Float.parseFloat(exifLocation.substring(prevIndex));
        return locationValues;
    }

    /**
     * Turns a missing tag into an empty string so callers can compare with equals without null
     * checks.
     */
    private static String getAttribute(ExifInterface exif, String target) {
        String ret = exif.getAttribute(target);
        if (ret == null) {
            return "";
        }
        else {
            return ret;
        }
    }

    /**
     * Registers the file with the media store so gallery apps can list it, using the EXIF capture
     * date as DATE_TAKEN when one is available.
     */
    public static void insertContentResolver(Context context, String path) {
        File file = new File(path);
        FileDetailInfo fileinfo = FileDetailUtil.getFileDetailFromExif(path);
        String mime = "";
        String name = Uri.fromFile(file).getPath();
        // The extension is lower-cased here and compared ignoring case below, so JPG and jpg match
        // alike; MPO shares image/jpeg with JPG.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase();
        if (extension.equalsIgnoreCase("JPG")) {
            mime = "image/jpeg";
        }
        if (extension.equalsIgnoreCase("MOV")) {
            mime = "video/quicktime";
        }
        if (extension.equalsIgnoreCase("MPO")) {
            mime = "image/jpeg";
        }
        if (extension.equalsIgnoreCase("NEF")) {
            mime = "image/x-nikon-nef";
        }
        if (extension.equalsIgnoreCase("NRW")) {
            mime = "image/x-nikon-nrw";
        }

        // Fallback capture time, kept when the EXIF date is absent or does not parse.
        long dateTaken = System.currentTimeMillis();
        final String date_ex_format = "yyyy:MM:dd HH:mm:ss";
        String time = fileinfo.originalData.date;

        try {
            // Parsing with a ParsePosition returns null instead of throwing on an empty or
            // unparseable string, which keeps dateTaken at the current time.
            Date d = new SimpleDateFormat(date_ex_format).parse(time, new ParsePosition(0));
            if (d != null) {
                dateTaken = d.getTime();
            }
        }
        catch (IllegalArgumentException e) {
        }

        // Any other extension leaves mime empty, and nothing is inserted.
        if (mime.length() > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, file.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            // Only MOV maps to a video type, so it goes to the video collection and every other
            // recognised file goes to images.
            resolver.insert(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

    }

}
