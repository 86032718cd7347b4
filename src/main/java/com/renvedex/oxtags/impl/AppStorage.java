/*
 * Resolves the app's external files directory as the root for every tmp and cache path, for two
 * accepted package names only. An empty string stands for "no root", and the cache helpers in
 * imageProcessingImpl return early on it. getOxRessources looks up a resource id by its name.
 */
package com.renvedex.oxtags.impl;

import android.content.Context;

import java.io.File;

public class AppStorage {
    static final String HOMEDIRECTORY1 = "com.renvedex.scribzee";
    static final String HOMEDIRECTORY2 = "com.renvedex.wanapp";

    public static final String TMP_FOLDER = "tmp";
    public static final String CACHE_SUBFOLDER = "cache";

    /**
     * Returns "" for a null context, for any other package, or when getExternalFilesDir gives
     * null; otherwise it returns the home path, creating its tmp subfolder first if that is
     * missing.
     */
    public static String HomeDirectory(Context ctxt) {
        if(ctxt != null) {
            if ((ctxt.getPackageName()).compareToIgnoreCase(HOMEDIRECTORY1) != 0 &&
                    (ctxt.getPackageName()).compareToIgnoreCase(HOMEDIRECTORY2) != 0)
                return ("");
            // getExternalFilesDir returns null when external storage is unavailable: no home then.
            File homeDir = ctxt.getExternalFilesDir(null);
            if(homeDir == null)
                return("");
            File homeTmp = new File(homeDir.getAbsolutePath() + "/" + TMP_FOLDER +"/");
            // If tmp exists as a plain file, nothing is created and the home path is still
            // returned; a failed mkdir is ignored in the same way.
            if(homeTmp.exists() == true && homeTmp.isDirectory() == true)
                return(homeDir.getAbsolutePath());
            if(homeTmp.exists() == false) {
                if(homeTmp.mkdir()) {}
            }
            return(homeDir.getAbsolutePath());
        }

        return("");
    }


    /**
     * mkdir creates one level only, so tmp must already exist under path, as HomeDirectory
     * arranges; returns "" for an empty path or when the folder still does not exist.
     */
    public static String createCacheDirectory(String path) {
        if(path.isEmpty() == true)
            return("");
        File homeTmp = new File(path + "/" + TMP_FOLDER + "/" + CACHE_SUBFOLDER + "/");
        if((homeTmp.exists() == false)||(homeTmp.isDirectory() == false)) {
            if(homeTmp.mkdir()) {}
        }
        if(homeTmp.exists() == true)
            return(homeTmp.getAbsolutePath());
        return("");
    }


    /**
     * getIdentifier returns 0 when no resource of type folder (for example "drawable") has this
     * name.
     */
    public static  int getOxRessources(Context ctxt ,String name, String folder){
        String packageName = ctxt.getPackageName();
        int resId = ctxt.getResources().getIdentifier(name, folder, packageName);
        return resId;
    }

}
