/*
 * Forwards to the native jnioxtags methods unchanged, except that ResizeAndCompressImage always
 * passes false for the blur and bitmatrix flags.
 */
package com.renvedex.oxtags.impl;

import android.graphics.Bitmap;

public class OxImageProcessingImpl {
    public static Bitmap LoadImageAndChangeContrast(String pathfolder, String filename, short contrast) {
        return(jnioxtags.ChangeContrast(pathfolder,filename, contrast));
    }

    public static boolean ResizeAndCompressImage(String pathfolder, String filename, short compression) {
        return(jnioxtags.ResizeAndCompressImage(pathfolder,filename, compression, false, false));
    }
}
