/*
 * Static helpers that check and request the camera, wake-lock and external-storage permissions for
 * an activity. Each request method returns true only when the permission is already granted.
 * Otherwise it returns false at once and, unless the system says a rationale should be shown,
 * starts the system request. The outcome of that request arrives later in the activity's
 * onRequestPermissionsResult with the matching request code.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

//--------------------------------------------------------------------------------------------------

public class oxRequestPermission {
    /**
     * Request codes passed to requestPermissions; they differ so the result callback can tell the
     * three requests apart.
     */
    public final static int PERMISSIONS_REQUEST_CAMERA = 10;
    public final static int PERMISSIONS_REQUEST_WAKE_LOCK = 20;
    public final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 30;

    public static boolean HasPermissionCamera(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when the system suggests explaining why the camera is needed, typically after an
     * earlier denial; requestPermissionCamera skips asking in that case.
     */
    public static boolean IsHiddenPermissionCamera(Activity act) {
        return ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.CAMERA);
    }

    public static boolean requestPermissionCamera(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA);
        if ( permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, nothing is requested and the method still returns false.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            }
            // False also covers a request that has just started, since the grant is not known
            // until the callback.
            return false;
        }
        return true;
    }

    public static boolean HasPermissionWakeLock(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.WAKE_LOCK);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Follows the camera flow, using PERMISSIONS_REQUEST_WAKE_LOCK as the request code.
     */
    public static boolean requestPermissionWakeLock(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.WAKE_LOCK);
        if ( permission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.WAKE_LOCK)) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WAKE_LOCK}, PERMISSIONS_REQUEST_WAKE_LOCK);
            }
            return false;
        }
        return true;
    }

    public static boolean HasPermissionWriteSD(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Follows the camera flow, using PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE as the request
     * code.
     */
    public static boolean requestPermissionWriteSD(Activity act) {
        int permission = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        }
        return true;
    }
}

//--------------------------------------------------------------------------------------------------
