package com.renvedex.oxtags.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class OxThreadProcessImpl {
    private static String g_Language;
    private static String g_pathRoot;


    static public WeakReference<Handler> g_cbkoxtagsRef; // weak ref

    /**
     * Holds its own references to the shared root and language, so a later session or clean call
     * that replaces them cannot leave this task with a null path or language.
     */
    private class ProcessThread extends AsyncTask< Integer, Integer, Boolean> {
        private String pathRoot;
        private String language;

        // called at the beginning, on the UI thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // These are captured on the UI thread before the work starts, so a later
            // processOXSession call cannot change the values this task sees.
            pathRoot = g_pathRoot;
            language = g_Language;
        }

        // variable argument parameters (Integer...)
        // In this section, you only implement the background processing of the task
        protected Boolean doInBackground(Integer ... session) {
            // session[0] is always set, because processOXSession passes exactly one Integer.
            short lsession = session[0].shortValue();

            imageProcessingImpl processWorker = new imageProcessingImpl();

            // 'tmp/cacheXXXX' folder -> 'tmp/' folder
            if(processWorker.MovePicturesInTmp(pathRoot, lsession)) {
                imageProcessingImpl.cleanCacheFolder(pathRoot);
                processWorker.ExtractPagesAndEventsUpdateJSONDocument(pathRoot, lsession, imageProcessingImpl.FINAL_COMPRESSION_VALUE, language);
            }
        // The result is always null, so onPostExecute would never see success or failure.
        return null;
        }

    }


    // EXPORT FUNCTIONS
    ///////////////////////////////////////
    /////////////// INIT OXTAGS ///////////////////////
    public static boolean InitOXSession(Context ctxt, Handler cbkoxtags) {
            // A null handler is rejected and the previous reference is left in place.
            if(cbkoxtags == null)
                return(false);
            g_cbkoxtagsRef = new WeakReference<Handler>(cbkoxtags);
            return(true);
    }

    public static boolean cleanOXSession(Context ctxt) {
        // HomeDirectory runs twice here; an empty path makes both steps no-ops, and the method
        // then reports empty.
        imageProcessingImpl.cleanCacheFolder(AppStorage.HomeDirectory(ctxt));
        return(imageProcessingImpl.IsCacheFolderEmpty(AppStorage.HomeDirectory(ctxt)));
    }

    public static boolean cleanOneOXSession(short session, Context ctxt) {
        if(((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY1) != 0) &&
                ((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY2) != 0))
            return(false);
        // This overwrites the shared root that later tasks read in onPreExecute.
        g_pathRoot = AppStorage.HomeDirectory(ctxt);
        imageProcessingImpl.removeCacheXXXXFolder(g_pathRoot, session, false);
        return(true);
    }

    /////////////// PROCESS OXTAGS ///////////////////////
    public boolean processOXSession(short session, String language, Context ctxt) {
        if(((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY1) != 0) &&
                ((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY2) != 0))
            return(false);
        g_pathRoot = AppStorage.HomeDirectory(ctxt);
        // create its tmp/cacheXXXX folder, or clear it if it already exists
        String cacheFolder = String.format(Locale.ENGLISH, "%s/%s/%s%d", g_pathRoot, AppStorage.TMP_FOLDER, AppStorage.CACHE_SUBFOLDER, session);
        File cacheFolderFile = new File(cacheFolder);
        // An existing folder keeps its subfolders and only has its files removed; mkdir has no
        // effect if tmp is missing.
        if(cacheFolderFile.exists() == true && cacheFolderFile.isDirectory() == true) {
            // cache_session clear
            imageProcessingImpl.removeCacheXXXXFolder(g_pathRoot, session, false);
        }
        else
            cacheFolderFile.mkdir();
        // unsupported languages fall back to English
        if(language.compareTo("fr") != 0 && language.compareTo("en") != 0 && language.compareTo("es") != 0 && language.compareTo("da") != 0 &&
        language.compareTo("de") != 0 && language.compareTo("pt") != 0 && language.compareTo("pl") != 0 && language.compareTo("no") != 0 &&
        language.compareTo("sv") != 0 && language.compareTo("it") != 0 && language.compareTo("nl") != 0)
            language = "en";
        // Any language outside the eleven listed codes, for example "ja", is replaced by "en"
        // before it reaches native code.
        g_Language = language;
        ProcessThread process = new ProcessThread();
        // The serial executor runs sessions one at a time in the order they were submitted, so two
        // sessions never move files at once.
        process.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (int) session);
        return(true);
    }

    /////////////// RESTORE OXTAGS ///////////////////////
    public boolean restoreOXSession(short session, Context ctxt) {
        if(((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY1) != 0) &&
                ((ctxt.getPackageName()).compareToIgnoreCase(AppStorage.HOMEDIRECTORY2) != 0))
            return(false);
        g_pathRoot = AppStorage.HomeDirectory(ctxt);
        String oxfordTagsJSON = String.format(Locale.ENGLISH, "%s/%s/%s%d/oxfordtags.json", g_pathRoot, AppStorage.TMP_FOLDER, AppStorage.CACHE_SUBFOLDER, session);
        File oxfordTagsJSONFile = new File(oxfordTagsJSON);
        // Files are cleared only when oxfordtags.json is absent; otherwise the session's pages are
        // sent again from it.
        if(oxfordTagsJSONFile.exists() == false)
            imageProcessingImpl.removeCacheXXXXFolder(g_pathRoot, session, false);
        else
            return((new imageProcessingImpl()).RestorePagesUpdateJSONDocument(g_pathRoot, session, imageProcessingImpl.FINAL_COMPRESSION_VALUE, g_Language));
        return(false);
    }

}
