/*
 * Builds paths under a root from AppStorage.HomeDirectory and passes them to native jnioxtags
 * methods for photos, JSON tag files, tag search and page extraction. Each session uses a folder
 * tmp/cacheN, where N is the session number, so session 3 uses root/tmp/cache3, while tmp/cache is
 * a shared folder. The static cache helpers return early on an empty root and delete only regular
 * files, leaving every folder in place. The detection queries take no arguments, so their answers
 * come from the native side alone.
 */
package com.renvedex.oxtags.impl;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Locale;

public class imageProcessingImpl {
    /* Image processing constants */
    public static final float FRAME_LINE_WIDTH = 2.0f;
    public static final int MAXSIZEOF_HWRDICO = 500;
    /**
     * OxThreadProcessImpl passes this as image_compression when extracting or restoring session
     * pages.
     */
    public static final short FINAL_COMPRESSION_VALUE = 90;
    /**
     * %03d pads the index to three digits, so index 7 gives "$file_007.jpg", and an index above
     * 999 would give four digits.
     */
    public static final String FILE_FORMAT_CACHE = "$file_%03d.jpg";		// 000 -> 999

    // IMAGE / PICTURE
    public static String saveBitmapInCache(Bitmap bitmap, boolean bHD, short image_compression, String pathroot, short index, boolean bOneTile)
    {
        return(jnioxtags.saveBitmapInCache(bitmap, bHD, image_compression, pathroot + "/" + AppStorage.TMP_FOLDER, index, bOneTile));
    }

    public static Bitmap loadFinalPhotoWithFrame(String filename, String pathroot, boolean bOneTile) {
        return(jnioxtags.loadFinalPhotoWithFrame(filename, pathroot + "/" + AppStorage.TMP_FOLDER, bOneTile));
    }

    // JSON
    public static boolean initJSONPicture(String pathroot) {
        return(jnioxtags.initJSONPicture(pathroot + "/" + AppStorage.TMP_FOLDER));
    }

    public static boolean saveJSONPicture(String pathroot, short session) {
        return(jnioxtags.saveJSONPicture(pathroot + "/" + AppStorage.TMP_FOLDER, session));
    }


    public static boolean removePageSearchTags(String pathroot) {
        return(jnioxtags.removePageSearchTags(pathroot + "/" + AppStorage.TMP_FOLDER));
    }

    public boolean addPageSearchTags(String pathroot, String filename, boolean bAuto, boolean bfor5Mpx, boolean bOldFrm, boolean bA4, boolean bFlashCard, boolean bOneTile, boolean b16over9, short image_compression)
    {
        // Arguments go by position, so bAuto, bfor5Mpx, bOldFrm, bA4 and bOneTile arrive natively
        // as bsearchHori, bHD, bSquare, bLandscape and okFormat.
        return(jnioxtags.SearchTags(pathroot + "/" + AppStorage.TMP_FOLDER, filename, bAuto, bfor5Mpx, bOldFrm, bA4, bFlashCard, bOneTile, b16over9, image_compression));
    }

    // Jni Access
    public boolean IsFlashCardDetected()
    {
        return (jnioxtags.IsFlashCardDetected());
    }
    public boolean IsRotateDetected() { return (jnioxtags.IsRotateDetected()); }

    public short CategoryDetected() { return(jnioxtags.CategoryDetected());	}

    // a missing cache folder counts as empty
    public static boolean IsCacheFolderEmpty(String pathroot) {
        // An empty root counts as empty without touching the file system, as does a missing cache
        // folder.
        if(pathroot.isEmpty() == true)
            return(true);
        String cacheFolder = pathroot + "/" + AppStorage.TMP_FOLDER + "/" + AppStorage.CACHE_SUBFOLDER + "/";
        File cacheFolderFile = new File(cacheFolder);
        if(cacheFolderFile.exists() == true && cacheFolderFile.isDirectory() == true) {

            // listFiles also counts subfolders, so a folder that holds only subfolders reports not
            // empty here, even though cleanCacheFolder would leave them.
            File files[] = cacheFolderFile.listFiles();
            if(files.length != 0)
                return(false);
        }
        return(true);
    }

    public static void cleanCacheFolder(String pathroot) {
        if(pathroot.isEmpty() == true)
            return;
        String cacheFolder = pathroot + "/" + AppStorage.TMP_FOLDER + "/" + AppStorage.CACHE_SUBFOLDER + "/";
        File cacheFolderFile = new File(cacheFolder);
        if(cacheFolderFile.exists() == true && cacheFolderFile.isDirectory() == true) {

            File files[] = cacheFolderFile.listFiles();
            // Only regular files are deleted, and a failed delete is ignored, so a later
            // IsCacheFolderEmpty check can still return false.
            for(File file :files)
            {
                if(file.isFile() == true)
                    file.delete();
            }

        }
    }

    /**
     * Deletes the regular files of tmp/cacheN only; for example, session 12 targets
     * root/tmp/cache12, and the folder itself is kept.
     */
    public static void removeCacheXXXXFolder(String pathroot, short session, boolean bWithDirectory) {
        if(pathroot.isEmpty() == true)
            return;
        String cacheFolder = pathroot + "/" + AppStorage.TMP_FOLDER + "/" + String.format(Locale.ENGLISH, "%s%d", AppStorage.CACHE_SUBFOLDER, session);
        File cacheFolderFile = new File(cacheFolder);
        if(cacheFolderFile.exists() == true && cacheFolderFile.isDirectory() == true) {

            File files[] = cacheFolderFile.listFiles();
            for(File file :files)
            {
                if (file.isFile() == true)
                    file.delete();
            }

        }
    }

    public boolean MovePicturesInTmp(String pathroot, short session) {
        // The native side gets the tmp folder and the bare name "cacheN" rather than a full path;
        // the ProcessThread extracts pages only when this returns true.
        return(jnioxtags.MoveCacheAndListDocuments(pathroot + "/" + AppStorage.TMP_FOLDER, String.format(Locale.ENGLISH, "%s%d", AppStorage.CACHE_SUBFOLDER, session), session));
    }

    public boolean ExtractPagesAndEventsUpdateJSONDocument(String pathroot, short session, short image_compression, String language) {
        // Same argument layout as MovePicturesInTmp; processOXSession has already reduced language
        // to one of its accepted codes or "en".
        return(jnioxtags.ExtractPagesAndEvents(pathroot + "/" + AppStorage.TMP_FOLDER, String.format(Locale.ENGLISH, "%s%d", AppStorage.CACHE_SUBFOLDER, session), session, image_compression, language));
    }

    public boolean RestorePagesUpdateJSONDocument(String pathroot, short session, short image_compression, String language) {
        // Takes the same arguments as extraction and is reached only when the session's
        // oxfordtags.json exists.
        return(jnioxtags.RestorePagesAndEvents(pathroot + "/" + AppStorage.TMP_FOLDER, String.format(Locale.ENGLISH, "%s%d", AppStorage.CACHE_SUBFOLDER, session), session, image_compression, language));
    }

}
