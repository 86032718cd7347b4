/*
 * This activity collects page photos for one session. onCreate reads the session number, the photo
 * count and the help flag from the intent, and publishes the main-looper handler through the
 * static weak reference so the camera controls can post to it. It then stacks three views: the
 * preview, the tag-area layer and a fading message. Sensor and focus messages arrive in
 * onCameraMessage; a still device leads to takePicture, whose JPEG goes to onPicture. onPicture
 * saves the photo in the cache, runs the tag search and checks that the category matches earlier
 * pages. On success it shows the framed photo, records it in the JSON and counts it. Back returns
 * the session, the count and the help flag as the result.
 */
package com.renvedex.oxtags.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvedex.oxtags.OxCameraActivity;
import com.renvedex.oxtags.impl.camcontrols.oxCamAccelerometer;
import com.renvedex.oxtags.impl.camcontrols.oxCamVideoPreview;
import com.renvedex.oxtags.impl.camcontrols.oxCamViewTagsLayer;
import com.renvedex.oxtags.impl.camcontrols.oxFadeView;
import com.renvedex.oxtags.impl.camcontrols.oxPowerManager;
import com.renvedex.oxtags.impl.camcontrols.oxRequestPermission;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The camera screen: a preview with the corner-tag search areas over it, a photo taken each time
 * the device is held still, searched by the native engine and kept in the session's cache.
 */
public class OxCameraActivityImpl extends Activity {

    // the activity handler: accelerometer, focus and native search messages
    static public WeakReference<Handler> g_cbkoxtagsRef; // weak ref

    /**
     * Milliseconds handed to crossFadeAnimation for every message.
     */
    private static final long MESSAGE_FADE_DURATION = 1000;

    private String mHome;
    /**
     * Read from the intent and echoed back unchanged in the result on Back.
     */
    private short mSession;
    /**
     * Starts at the count from the intent and is passed to saveBitmapInCache as the file number,
     * so the fifth photo of a session that began at 4 is written as index 4. It grows only when a
     * page is kept.
     */
    private short mIndex;
    private boolean mHelpFirstFlashcard;
    /**
     * -1 means no page has been kept yet. The first kept page fixes the category, and later pages
     * of another category are dropped.
     */
    private short mCategory = -1;
    /**
     * Set by messages 103 and 104, then passed to both the tag layer and the search.
     */
    private boolean mLandscape;
    /**
     * Blocks a second takePicture while the JPEG callback is pending; it is cleared in that
     * callback or when takePicture throws.
     */
    private boolean mTakingPicture;

    private oxCamVideoPreview mPreview;
    private oxCamViewTagsLayer mTagsLayer;
    private TextView mMessage;
    private final oxCamAccelerometer mAccelerometer = new oxCamAccelerometer();
    private final oxPowerManager mPowerManager = new oxPowerManager();
    private final oxFadeView mFadeView = new oxFadeView();
    /**
     * Holds the results of the last search; CategoryDetected, IsFlashCardDetected and
     * IsRotateDetected are read right after addPageSearchTags.
     */
    private final imageProcessingImpl mImageProcess = new imageProcessingImpl();

    /**
     * Bound to the main looper, so messages posted from sensor or camera callbacks run on the UI
     * thread, where onCameraMessage may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onCameraMessage(msg.getData());
        }
    };

    /**
     * A weak reference, so the static field alone does not keep a finished activity alive; get()
     * returns null once the handler has been collected. Each call replaces the handler of any
     * earlier screen.
     */
    public static void setHandler(Handler cbkoxtags) {
        g_cbkoxtagsRef = new WeakReference<Handler>(cbkoxtags);
    }

    // a home folder (one of the licensed host packages) and a camera
    public static boolean IsOxCamReady(Context ctxt) {
        // An empty home path counts as not ready before any camera is queried.
        if(AppStorage.HomeDirectory(ctxt).isEmpty() == true)
            return(false);
        return(Camera.getNumberOfCameras() > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getShortExtra needs the extra to have been put as a short; otherwise the default 0 is
        // used.
        mSession = intent.getShortExtra(OxCameraActivity.OxCAMERA_SESSION, (short) 0);
        mIndex = intent.getShortExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, (short) 0);
        mHelpFirstFlashcard = intent.getBooleanExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, false);

        // Registered before the accelerometer is set up and registered, so its first messages
        // already reach this screen.
        setHandler(mHandler);
        mHome = AppStorage.HomeDirectory(this);
        AppStorage.createCacheDirectory(mHome);
        // "" is the signal to do nothing: no engine call without a home folder
        if(mHome.isEmpty() == false)
            imageProcessingImpl.initJSONPicture(mHome);

        // The order of addView sets the stacking and the child indexes: preview 0 at the bottom,
        // tag layer 1, message 2 on top. The tests find views by these indexes.
        FrameLayout root = new FrameLayout(this);
        mPreview = new oxCamVideoPreview(this, getWindowManager().getDefaultDisplay().getRotation());
        root.addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTagsLayer = new oxCamViewTagsLayer(this);
        root.addView(mTagsLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMessage = new TextView(this);
        mMessage.setTextColor(0xFFFFFFFF);
        mMessage.setBackgroundColor(0x99000000);
        mMessage.setTextSize(20);
        mMessage.setPadding(24, 12, 24, 12);
        // Stays hidden until showText fades it in.
        mMessage.setVisibility(View.INVISIBLE);
        root.addView(mMessage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        mAccelerometer.init(this);
        // false while the system asks: the answer comes back in onRequestPermissionsResult
        oxRequestPermission.requestPermissionCamera(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is held only between onResume and onPause.
        mPowerManager.acquireLock(this, getPackageName());
        // On first start the permission dialog is still open, so the camera opens from
        // onRequestPermissionsResult instead. On later resumes it opens here.
        if(oxRequestPermission.HasPermissionCamera(this) == true)
            openCamera();
        // activeMode is set before registering; onPause clears it before unregistering.
        mAccelerometer.activeMode = true;
        mAccelerometer.registerAccelerometer();
    }

    @Override
    protected void onPause() {
        mAccelerometer.activeMode = false;
        mAccelerometer.unRegisterAccelerometer();
        // Releases the camera while paused; onResume opens it again.
        mPreview.releaseCameraAndPreview();
        mPowerManager.releaseLock();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != oxRequestPermission.PERMISSIONS_REQUEST_CAMERA)
            return;
        // grantResults is empty when the permission request is interrupted, and that case is
        // treated as a denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            showMessage(OxCameraActivity.OxCAMERA_CAMERROR);
    }

    @Override
    public void onBackPressed() {
        // The host gets the session, the updated photo count and the help flag, which the dialog
        // may have turned off. If no page was kept, the count is the one received.
        Intent result = new Intent();
        result.putExtra(OxCameraActivity.OxCAMERA_SESSION, mSession);
        result.putExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, mIndex);
        result.putExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, mHelpFirstFlashcard);
        setResult(OxCameraActivity.msgCAMERARESULT, result);
        finish();
    }

    /**
     * The tag areas are redrawn after opening because get5MpxCamera and get16Over9Picture reflect
     * the picture size the preview just picked.
     */
    private void openCamera() {
        mPreview.safeCameraOpenAndPreview();
        showTagArea();
    }

    private void showTagArea() {
        // The areas depend on the picture-size class, the orientation and the picture ratio.
        mTagsLayer.setDisplayTagAreaMode(mPreview.get5MpxCamera(), false, mLandscape, mPreview.get16Over9Picture(), true);
    }

    // the text the host handed under that key
    private void showMessage(String key) {
        // A key the host did not supply gives null, which TextView shows as empty text.
        showText(getIntent().getStringExtra(key));
    }

    private void showText(String text) {
        // Cancels a running fade so the new text restarts the animation instead of overlapping the
        // old one.
        if(mFadeView.mAnimationSet != null)
            mFadeView.mAnimationSet.cancel();
        mMessage.setText(text);
        mFadeView.crossFadeAnimation(mMessage, MESSAGE_FADE_DURATION);
    }

    private void onCameraMessage(Bundle b) {
        switch(b.getShort(OxCameraActivity.kmsg)) {
            case 102: // moving
                showMessage(OxCameraActivity.OxCAMERA_CAMTARGETPAGE);
                // When a kept photo is on display (tagDisplayMode false), moving switches the
                // layer back to the search areas.
                if(mTagsLayer.tagDisplayMode == false)
                    showTagArea();
                break;
            case 101: // stable
                mPreview.setAutofocusRunning(true);
                // continuous focus sends no 100: the picture is taken at once
                if(mPreview.getAdjustingFocus() == false)
                    takePicture();
                break;
            case 100: // focus settled
                // Focus may settle after the device has moved again, so the picture is taken only
                // if it is still stable.
                if(mAccelerometer.cameraIsStable == true)
                    takePicture();
                break;
            case 103: // portrait
            case 104: // landscape
                // Both codes share this branch; only 104 means landscape.
                mLandscape = (b.getShort(OxCameraActivity.kmsg) == 104);
                showTagArea();
                break;
            case 99: // native search progress
                // Locale.ENGLISH keeps the digits ASCII on every device. For example, label
                // "Processing", value 2 and max 4 give "Processing 2/4".
                showText(String.format(Locale.ENGLISH, "%s %d/%d", getIntent().getStringExtra(OxCameraActivity.OxCAMERA_CAMPROCESSING),
                        b.getShort("value"), b.getShort("max")));
                break;
        }
    }

    // only while the search areas are shown: a kept photo stays on screen until the device moves
    private void takePicture() {
        Camera camera = mPreview.getActiveCamera();
        // There is no camera before permission, and no picture while one is pending or while a
        // kept photo is shown.
        if(camera == null || mTakingPicture == true || mTagsLayer.tagDisplayMode == false)
            return;
        mTakingPicture = true;
        try {
            // Only the JPEG callback is given. The preview stops after a picture, so the callback
            // restarts it. The flag is cleared only after onPicture returns, so no new shot starts
            // during the search.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    onPicture(data);
                    mTakingPicture = false;
                    mPreview.startPreviewCam();
                }
            });
        } catch (RuntimeException e) {
            // takePicture throws a RuntimeException when the camera refuses. The flag is cleared
            // so a later stable event can try again.
            mTakingPicture = false;
            showMessage(OxCameraActivity.OxCAMERA_CAMERROR);
        }
    }

    private void onPicture(byte[] data) {
        Bitmap bitmap = null;
        // Without a home folder nothing is decoded, file stays null and the error text is shown.
        // The activity test relies on this path.
        if(mHome.isEmpty() == false && data != null)
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        String file = null;
        if(bitmap != null)
            file = imageProcessingImpl.saveBitmapInCache(bitmap, mPreview.get5MpxCamera(), imageProcessingImpl.FINAL_COMPRESSION_VALUE, mHome, mIndex, false);
        if(file == null) {
            showMessage(OxCameraActivity.OxCAMERA_CAMERROR);
            // Every path through onPicture ends by resetting the stable event.
            mAccelerometer.resetStableEvent();
            return;
        }
        if(mImageProcess.addPageSearchTags(mHome, file, true, mPreview.get5MpxCamera(), false, mLandscape, false, false,
                mPreview.get16Over9Picture(), imageProcessingImpl.FINAL_COMPRESSION_VALUE) == true) {
            short category = mImageProcess.CategoryDetected();
            // For example, the first kept page has category 2 and a later page reports 3: the
            // later page's search tags are removed and mIndex is unchanged.
            if(mCategory != -1 && category != mCategory) {
                showMessage(OxCameraActivity.OxCAMERA_CAMNOTSAMETYPE);
                imageProcessingImpl.removePageSearchTags(mHome);
            }
            else {
                mCategory = category;
                // The dialog appears only while the flag is true; its negative button turns the
                // flag off for the rest of the session.
                if(mImageProcess.IsFlashCardDetected() == true && mHelpFirstFlashcard == true)
                    showHelpFirstFlashcard();
                mTagsLayer.setDisplayPhotoMode(imageProcessingImpl.loadFinalPhotoWithFrame(file, mHome, false), mImageProcess.IsRotateDetected());
                // Records the cached file under mSession. The test shows an entry such as
                // {"session":5,"file":"$file_004.jpg"}.
                imageProcessingImpl.saveJSONPicture(mHome, mSession);
                // The next photo is written under the next file number.
                mIndex++;
            }
        }
        else {
            showMessage(OxCameraActivity.OxCAMERA_CAMNODETECTED);
            // The test shows that removePageSearchTags also deletes the photo just saved in the
            // cache.
            imageProcessingImpl.removePageSearchTags(mHome);
        }
        mAccelerometer.resetStableEvent();
    }

    private void showHelpFirstFlashcard() {
        // The positive button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setPositiveButton(getIntent().getStringExtra(OxCameraActivity.OxCAMERA_CAMHELPFCGOTOIT), null)
                .setNegativeButton(getIntent().getStringExtra(OxCameraActivity.OxCAMERA_CAMHELPFCDONTSHOW), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHelpFirstFlashcard = false;
                    }
                })
                .show();
    }
}
