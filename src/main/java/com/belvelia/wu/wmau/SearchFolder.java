/*
 * Collects the entries under a folder, sorts them in one of three modes and turns them into
 * ListItem records. GetFileList first widens a file path to its parent folder. It then has
 * getListFiles walk the tree depth-first, which caps depth by where each folder sits under
 * Nikon_WU and asks FolderManager which entries to keep. Hidden entries are dropped, the rest
 * sorted, and each becomes an item; in transfer mode, items also carry a hex object handle and a
 * transferred flag. A shared volatile flag, set by CancelGetFileList from another thread, stops
 * the sort or the item loop and makes GetFileList return null.
 */
package com.belvelia.wu.wmau;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class SearchFolder
{
    public static final int Mode_LastModified = 0;

    public static final int Mode_Transfer     = 1;

    public static final int Mode_String       = 2;

    /**
     * Shared by every call and cleared at the start of each GetFileList, so a cancel requested
     * before a call begins has no effect on it.
     */
    private static volatile boolean  isCancelGetFileList;

    public static void CancelGetFileList ()
    {
        isCancelGetFileList = true;
    }

    /**
     * Returns null when the path is a parentless file, when nothing was collected, or on cancel;
     * otherwise the non-hidden entries in sortMode order, with maxDepth further capped per folder
     * by getListFiles.
     */
    public static ListItem[] GetFileList (String path, final int sortMode, int maxDepth)
    {
        isCancelGetFileList = false;

        File filePath = new File (path);
        // A file path is replaced by its folder so the listing shows the file together with its
        // siblings.
        if (filePath.isFile ()) {
            filePath = filePath.getParentFile ();
            if (filePath == null) {
                return null;
            }
        }

        ArrayList<File> listFiles = new ArrayList<File> ();
        getListFiles (filePath, listFiles, maxDepth);

        // Sort order
        File[] files = listFiles.toArray (new File[listFiles.size ()]);
        // An empty walk gives null rather than an empty array.
        if (files == null || files.length == 0) {
            return null;
        }

        // Local class so Compare can read sortMode and the cancel flag directly from the enclosing
        // call.
        class Data
        {
            private File _data;

            public Data (File data)
            {
                _data = data;
            }

            public File getFile ()
            {
                return _data;
            }

            public int Compare (Data other)
            {
                // Throwing from inside the comparator is what aborts Arrays.sort on cancel; the
                // catch below swallows it and the flag check after the sort returns null.
                if (isCancelGetFileList) {
                    throw new IllegalArgumentException ();
                }
                if (other == null || other._data == null || _data == null) {
                    return 0;
                }

                switch (sortMode) {
                // Newest first: the larger lastModified sorts earlier by returning -1.
                case Mode_LastModified:
                    if (_data.lastModified () == other._data.lastModified ()) {
                        return 0;
                    } else if (_data.lastModified () > other._data.lastModified ()) {
                        return -1;
                    } else if (_data.lastModified () < other._data.lastModified ()) {
                        return 1;
                    }
                    break;

                case Mode_Transfer:
                    // XXXXXXXX.jpg
                    String str1 = _data.getName ().replaceAll (".jpg", "");
                    String str2 = other._data.getName ().replaceAll (".jpg", "");
                    // Only the low 13 bits of the hex name count, so 0x00012001 and 0x00002001
                    // both give 0x0001 and compare equal; a name that is not hex throws
                    // NumberFormatException, an IllegalArgumentException, so the sort's catch ends
                    // the sort there and the list stays partly sorted.
                    int num1 = Integer.valueOf (str1, 16) & 0x00001fff;
                    int num2 = Integer.valueOf (str2, 16) & 0x00001fff;
                    if (num1 == num2) {
                        return 0;
                    } else if (num1 > num2) {
                        return -1;
                    } else if (num1 < num2) {
                        return 1;
                    }
                    break;

                // Ascending, case-sensitive name order as defined by String.compareTo.
                case Mode_String:
                    if (_data.getName ().compareTo (other._data.getName ()) == 0) {
                        return 0;
                    } else if (_data.getName ().compareTo (other._data.getName ()) < 0) {
                        return -1;
                    } else if (_data.getName ().compareTo (other._data.getName ()) > 0) {
                        return 1;
                    }
                    break;

                default:
                    break;
                }

                return 0;
            }
        }
        class DataComparator implements Comparator<Object>
        {
            public DataComparator ()
            {

            }

            @Override
            public int compare (Object object1, Object object2)
            {
                return ((Data) object1).Compare ((Data) object2);
            }
        }
        // Hidden entries are removed before sorting, so they never reach the result.
        ArrayList<Data> listData = new ArrayList<Data> ();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isHidden () == false) {
                listData.add (new Data (files[i]));
            }
        }
        Object[] dataArray = listData.toArray ();
        try {
            Arrays.sort (dataArray, new DataComparator ());
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace ();
        }

        // End
        if (isCancelGetFileList) {
            isCancelGetFileList = false;

            return null;
        }

        // Create listItems
        ArrayList<ListItem> listItems = new ArrayList<ListItem> ();
        for (int i = 0; i < dataArray.length; i++) {
            if (isCancelGetFileList) {
                isCancelGetFileList = false;

                return null;
            }

            File file = ((Data) dataArray[i]).getFile ();
            int objectHandle = 0;
            boolean transferd = false;
            // Names that give handle 0 are left out of the result entirely, not listed with handle
            // 0.
            if (sortMode == Mode_Transfer) {
                objectHandle = getObjectHandle (file.getName ());
                if (objectHandle == 0) {
                    continue;
                }
                transferd = TransferManager.getInstance ().isTransferedObjectHandle (objectHandle);
            }

            ListItem item = new ListItem ();
            item.directory = file.isDirectory ();
            item.path = file.getAbsolutePath ();
            item.objectHandle = objectHandle;
            item.transfered = transferd;

            listItems.add (item);
        }

        return listItems.toArray (new ListItem[listItems.size ()]);
    }

    /**
     * Appends each kept folder before recursing into it, so a folder precedes its contents until
     * the later sort reorders them.
     */
    private static void getListFiles (File parentDir, ArrayList<File> resultList, int maxDepth)
    {
        // Check depth: the remaining search depth depends on where the folder sits under Nikon_WU
        String rootPath = parentDir.getAbsolutePath ();
        // Example with maxDepth 3: Nikon_WU/Card keeps 3 and becomes 2. Card/X is capped at 2 and
        // becomes 1, so X's children are listed. X/Y becomes 0, so Y's children are listed too.
        // Y's subfolders get -1 and list nothing. Any path outside Nikon_WU caps to 1 and becomes
        // 0, so only its direct children are listed.
        int depth = 1;
        if (rootPath.endsWith ("Nikon_WU")) {
            depth = maxDepth;
        } else if (rootPath.endsWith ("Nikon_WU/Capture")) {
            depth = maxDepth;
        } else if (rootPath.endsWith ("Nikon_WU/Card")) {
            depth = maxDepth;
        } else if (rootPath.indexOf ("Nikon_WU/Capture/") != -1) {
            depth = 1;
        } else if (rootPath.indexOf ("Nikon_WU/Card/") != -1) {
            depth = 2;
        }
        // The location can only lower the caller's depth, never raise it.
        if (maxDepth > depth) {
            maxDepth = depth;
        }
        maxDepth--;

        // Read files recursively
        File[] files = parentDir.listFiles ();
        // listFiles gives null for an unreadable folder or a non-directory; the folder itself was
        // already added by the caller and simply stays empty.
        if (files == null) {
            return;
        }

        ArrayList<File> fileList = new ArrayList<File> (Arrays.asList (files));
        if (maxDepth >= 0) {
            FolderManager fm = FolderManager.getInstance ();

            Iterator<File> iter = fileList.iterator ();
            while (iter.hasNext ()) {
                File file = iter.next ();
                if (file.isDirectory ()) {
                    if (fm.isSearchFolder (parentDir, file) == true) {
                        resultList.add (file);
                        getListFiles (file, resultList, maxDepth);
                    }
                } else {
                    if (fm.isSearchFolder (parentDir, null) == true) {
                        resultList.add (file);
                    }
                }
            }
        }
    }

    /**
     * Produces a 14-digit yyyyMMddHHmmss string. The time comes from ExifAnalyzer for NEF, from
     * the EXIF DateTime tag for JPG, and from the file's modification time otherwise. It returns
     * null if a JPG's EXIF cannot be opened.
     */
    private static String getCaptureDate (String path)
    {
        ExifInterface exif = null;
        String extension = FolderManager.getExtensionFromPath (path);
        if (extension.equalsIgnoreCase ("JPG")) {
            try {
                exif = new ExifInterface (path);
            } catch (IOException ex) {
                ex.printStackTrace ();
                return null;
            }
        }

        String dateTime = null;
        if (extension.equalsIgnoreCase ("NEF")) {
            ExifAnalyzer analyzer = new ExifAnalyzer (path);
            analyzer.analyze ();
            dateTime = analyzer.getCaptureDate ();
        } else if (exif != null) {
            dateTime = exif.getAttribute (ExifInterface.TAG_DATETIME);
        }

        String result;
        if (dateTime == null) {
            // Covers extensions other than JPG and NEF, and images whose date tag is absent.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
            File file = new File (path);
            result = sdf.format (file.lastModified ());
        } else {
            // Takes the digits from the EXIF "YYYY:MM:DD HH:MM:SS" layout, skipping the separators
            // at indices 4, 7, 10, 13 and 16. A value shorter than 19 characters throws
            // StringIndexOutOfBoundsException.
            result = String.format ("%s%s%s%s%s%s",
                    dateTime.substring (0, 4), // Year
                    dateTime.substring (5, 7), // Month
                    dateTime.substring (8, 10), // Date
                    dateTime.substring (11, 13), // Hour
                    dateTime.substring (14, 16), // Minute
                    dateTime.substring (17, 19) // Second
            );
        }

        return result;
    }

    /**
     * Parses the name minus ".jpg" as hex, for example "0001A2B3.jpg" gives 0x0001A2B3. It returns
     * that value only if it belongs to the current transfer folder, or if no folder is set;
     * otherwise it returns 0.
     */
    private static int getObjectHandle (String fileName)
    {
        int objectHandle;
        try {
            // Integer.valueOf accepts at most 0x7FFFFFFF, so "80000000.jpg" throws here and is
            // skipped like any non-hex name; "00000000.jpg" parses to 0 and is skipped by the
            // caller as well.
            objectHandle = Integer.valueOf (fileName.replaceAll (".jpg", ""), 16);
        } catch (NumberFormatException ex) {
            // Not a "<hex handle>.jpg" name, so the entry is skipped.
            return 0;
        }

        // objectHandle is in the current folder ?
        FolderManager fm = FolderManager.getInstance ();
        ListItem parent = fm.getCurrentTransferFolderListItem ();
        // With no current transfer folder, every handle that parses is accepted.
        if (parent == null) {
            return objectHandle;
        }
        if (fm.isParentFolderHandle (parent.objectHandle, objectHandle)) {
            return objectHandle;
        }

        return 0;
    }
}
