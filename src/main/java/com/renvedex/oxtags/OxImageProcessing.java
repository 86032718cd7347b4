/*
 * Public entry points that load an image with changed contrast or resize and compress an image
 * file, each passing its arguments unchanged through OxImageProcessingImpl to the native library.
 */
package com.renvedex.oxtags;

import android.graphics.Bitmap;

import com.renvedex.oxtags.impl.OxImageProcessingImpl;

public class OxImageProcessing {
    public static Bitmap LoadImageAndChangeContrast(String pathfolder, String filename, short contrast) {
        return(OxImageProcessingImpl.LoadImageAndChangeContrast(pathfolder,filename,contrast));
    }

    public static boolean ResizeAndCompressImage(String pathfolder, String filename, short compression) {
        return(OxImageProcessingImpl.ResizeAndCompressImage(pathfolder,filename,compression));
    }
}
