/*
 * Declares the methods of the native "oxtagscore" library and the static callbacks that native
 * code invokes to report progress. Each callback packs its values into a Bundle and sends it to a
 * Handler held by weak reference: the one in OxCameraActivityImpl for tag search, or the one in
 * OxThreadProcessImpl for paper init and progress. When that Handler has been garbage-collected,
 * the message is dropped. Because delivery goes through Handler.sendMessage, receivers run on the
 * Handler's thread, not on the thread that made the native call.
 */
package com.renvedex.oxtags.impl;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvedex.oxtags.OxCameraActivity;
import com.renvedex.oxtags.OxThreadProcess;

import java.util.Locale;

public class jnioxtags {

    static {
        // Catching the error keeps class loading from failing, and any later native call then
        // throws UnsatisfiedLinkError at the call.
        try {
            System.loadLibrary("oxtagscore");
        } catch (UnsatisfiedLinkError e) {}
    }

    // ----------------------------------------------------------------------
    // VERSION AND BUILD
    // ----------------------------------------------------------------------
    public static native String buildOXProcess();
    public static native String versionOXProcess();

    // Load and change contrast of an image
    public static native Bitmap ChangeContrast(String path_folder, String filename, short contrast);

    public static native boolean ResizeAndCompressImage(String path_folder, String filename, short image_compression,
                                                        boolean blur, boolean bitmatrix);


    // Dictionnary WORD service ****

    public static native boolean isWordInHWRDictionnary(String word);

    public static native int addWordInHWRDictionnary(String word);

    public static native int cleanAllHWRDictionnary();

    // ----------------------------------------------------------------------
    // Initialisation des photos et tags JSON
    // ----------------------------------------------------------------------
    public static native boolean initJSONPicture(String pathFolder);

    public static native boolean saveJSONPicture(String pathFolder, short session);

    public static native boolean removePageSearchTags(String pathFolder);

    public static native boolean SearchTags(String pathFolder, String filenameFrom, boolean bsearchHori, boolean bHD,
                                         boolean bSquare, boolean bLandscape, boolean bFlashCard, boolean okFormat,
                                         boolean b16over9, short imageQuality);

    public static native String saveBitmapInCache(Bitmap bitmap, boolean bHD, short image_compression, String pathFolder,
                                                  short index, boolean bOneTile);

    // ----------------------------------------------------------------------
    // IMAGE PROCESSING / JNI METHODS
    // ----------------------------------------------------------------------
    public static native boolean IsFlashCardDetected();
    public static native boolean IsRotateDetected();
    public static native short CategoryDetected();

    public static native Bitmap loadFinalPhotoWithFrame(String filename, String pathFolder, boolean okFormat);

    // ----------------------------------------------------------------------
    // SEARCH AREA
    // ----------------------------------------------------------------------
    public static native float searchAreaDissymetric(boolean option1, boolean option2, boolean option3);

    public static native float searchAreaHeight(boolean option1, boolean option2, boolean option3);

    public static native float searchAreaMarginX(boolean option1, boolean option2, boolean option3, boolean option4);

    public static native float searchAreaMarginY(boolean option1, boolean option2, boolean option3, boolean option4);

    public static native float searchAreaWidth(boolean option1, boolean option2, boolean option3);

    // CALLBACK FROM NATIVE
    public static void cbkSearchTagsCallback(short min, short max, short index, String feedback) {
        // get() returns null once the Handler has been collected, and then nothing is sent.
        Handler cbkoxtags = OxCameraActivityImpl.g_cbkoxtagsRef.get();
        if(cbkoxtags != null) {
            Message m = cbkoxtags.obtainMessage();
            Bundle b = new Bundle();
            // 99 is a bare literal, distinct from the named codes 10, 20 and 30, so a receiver has
            // to match it by number.
            b.putShort(OxCameraActivity.kmsg, (short) 99);
            b.putShort("min", min);
            b.putShort("max", max);
            b.putShort("value",index);
            b.putString("feedback", feedback);
            m.setData(b);
            cbkoxtags.sendMessage(m);
        }
    }

    // CALLBACK FROM NATIVE
    public static void cbkInitPaperCallback(short session, short nbdocument, short page, String pathseek){
        // Reports the start of session processing, naming the fixed init JSON file and the session
        // folder.
        Handler cbkoxtags = OxThreadProcessImpl.g_cbkoxtagsRef.get();
        if(cbkoxtags != null) {
            Message m = cbkoxtags.obtainMessage();
            Bundle b = new Bundle();
            b.putShort(OxThreadProcess.kmsg, OxThreadProcess.msgINITPAPER);
            b.putShort(OxThreadProcess.ksession, session); // session (cacheXXXX)
            b.putShort("nbdocument", nbdocument);
            b.putString("feedback", pathseek);
            b.putString("json", "oxfordtagsinit.json");
            // The path is relative to the home directory, so session 4 gives "tmp/cache4".
            b.putString("tmp", String.format(Locale.ENGLISH, "%s/%s%d", AppStorage.TMP_FOLDER, AppStorage.CACHE_SUBFOLDER, session));
            m.setData(b);
            cbkoxtags.sendMessage(m);
        }

    }

    // CALLBACK FROM NATIVE
    public static void cbkProgressPaperCallback(short session, short docIndex, short pageIndex, String filePage){
        // Reports progress for one page or one document; json names oxfordtags.json only at a
        // document's end.
        Handler cbkoxtags = OxThreadProcessImpl.g_cbkoxtagsRef.get();
        if(cbkoxtags != null) {
            Message m = cbkoxtags.obtainMessage();
            Bundle b = new Bundle();
            b.putShort(OxThreadProcess.kmsg, OxThreadProcess.msgPROCESSPAPER);
            b.putShort(OxThreadProcess.ksession, session); // session (cacheXXXX)
            b.putShort(OxThreadProcess.kdocIndex, docIndex); // document index
            b.putShort("pageIndex", pageIndex); // pageIndex
            b.putString("feedback", filePage);
            // setData keeps the same Bundle object, so the json and tmp keys added after this line
            // still reach the receiver.
            m.setData(b);
            // For example, docIndex 2 with pageIndex -1 marks document 2 as done, while docIndex 0
            // with pageIndex -1 gives an empty json value.
            if(pageIndex == -1 && docIndex > 0) // a document is done
                b.putString("json", "oxfordtags.json");
            else
                b.putString("json", "");
            b.putString("tmp", String.format(Locale.ENGLISH, "%s/%s%d", AppStorage.TMP_FOLDER, AppStorage.CACHE_SUBFOLDER, session));
            cbkoxtags.sendMessage(m);
        }
    }

    // JNI DATA EXTRACTION
    static public native boolean MoveCacheAndListDocuments(String pathFolder, String cacheFolder, short session);

    static public native boolean ExtractPagesAndEvents(String pathFolder, String cacheFolder, short session,
                                                     short quality, String bLanguage);

    static public native boolean RestorePagesAndEvents(String pathFolder, String cacheFolder, short session,
                                                       short quality, String bLanguage);

}
