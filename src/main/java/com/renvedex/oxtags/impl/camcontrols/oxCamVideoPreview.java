/*
 * Shows the back camera's preview on a SurfaceView and configures the legacy
 * android.hardware.Camera for it. It sets continuous or auto focus, auto scene and white balance,
 * and no color effect. It also prefers the smallest 4:3 or 16:9 picture size above a 3 or 5
 * megapixel minimum, and picks a preview size with the same ratio that fits the view.
 * safeCameraOpenAndPreview opens and configures the camera, surfaceChanged reconfigures it with
 * the real surface size and starts focusing, and surfaceDestroyed releases it. Focus state lives
 * in mAutoFocusRunning and mAutoFocusSuccess; when a focus run settles, message 100 goes to the
 * handler in OxCameraActivityImpl.g_cbkoxtagsRef.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvedex.oxtags.impl.OxCameraActivityImpl;

import java.io.IOException;
import java.util.List;

public class oxCamVideoPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

	// Ratio picture and threshold
	public final float RATIO_4OVER3 = 1.33f;						
	/**
	 * Ratios are height over width with the shorter side as width. A size matches when it is
	 * within RATIO_RESOLUTION of a ratio; for example, 2048/1536 = 1.333 is 0.003 from 1.33.
	 */
	public final float RATIO_16OVER9 = 1.78f;
	public final float RATIO_RESOLUTION = 0.03f;			
	/**
	 * Each minimum picture size shrinks both dimensions by 2%, and sizes are compared strictly
	 * against it. So 1536x2048 gives a minimum of 1505x2007, and 1920x2560 gives 1881x2508.
	 */
	public final float PIXELS_RESOLUTION = 0.02f;			
	public final int CAM3MPIXELS_WIDTH = 1536;
	public final int CAM3MPIXELS_HEIGHT = 2048;
	public final int CAM5MPIXELS_WIDTH = 1920;
	public final int CAM5MPIXELS_HEIGHT = 2560;
	
	private SurfaceHolder mHolder = null;
	private Camera mCamera = null;
	/**
	 * A Surface.ROTATION_* value given at construction and read by getCameraDisplayOrientation;
	 * any other value counts as 0 degrees.
	 */
	private int mRotation;
	
	// Size of preview
	int mFrameWidth;
	/**
	 * Last surface size seen by surfaceChanged. It stays zero until then, so a camera opened
	 * earlier is first configured with a zero view size.
	 */
	int mFrameHeight;
	
	private boolean mPreviewRunning;
	private boolean mAutoFocusRunning;
	private boolean mAutoFocusSuccess;
	
	private boolean m16Over9Picture;	// Cam ratio 16/9 or 4/3
	private boolean m5MpxCamera;		// True or false for Camera with 5mpx
	public boolean get5MpxCamera () {return m5MpxCamera;}
	public boolean get16Over9Picture () {return m16Over9Picture;}
	/**
	 * True while a focus run is in progress or when the last run failed.
	 */
	public boolean getAdjustingFocus () { return ((mAutoFocusRunning) || (!mAutoFocusSuccess)); }
	public Camera getActiveCamera () { return mCamera; }
	
	// Parameter flash modes
	public static enum tCamFlash { 
		CAMERA_FLASH_OFF, CAMERA_FLASH_ON, CAMERA_FLASH_AUTO, CAMERA_FLASH_TORCH
	}
	public static enum tCamFocus {
		CAMERA_AUTOFOCUS_OFF, CAMERA_AUTOFOCUS_ON, CAMERA_AUTOFOCUS_CONTINOUS
	}
    private int mCameraID; 
    
	/**
	 * Registers this view for surface callbacks and picks the back camera index. The camera itself
	 * is opened later, by safeCameraOpenAndPreview.
	 */
	@SuppressWarnings("deprecation")
	public oxCamVideoPreview(Context context, int angleRotation) 
	{
		super(context);
		// - The SurfaceHolder is an abstraction for handling a Surface (the raw 
		// underlying byte buffer of an android.view.Surface). The SurfaceView is 
		// simply a link between the actual Surface and the View system..
		//
		// Handle callbacks in the order specified here:
		// created, changed and destroyed are used in sequence.

		mHolder = null;
		mCamera = null;
		mRotation = angleRotation;
		
		// SetHolder callback to get created, changed and destroyed events.
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		// SurfaceView deprecated setting, but required on Android versions prior to 3.0
		// Set Holder Type
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mPreviewRunning = false;
		mAutoFocusRunning = false;
		mAutoFocusSuccess = false;
		m16Over9Picture = false;
		m5MpxCamera = false;
		mCameraID = getCameraBackID();
	}
	
	public void startPreviewCam()
	{
		try {
			if (mCamera != null)
			{
				mCamera.startPreview();
			}
        }
        catch (RuntimeException e) 
        {
            e.printStackTrace();
        }
  	}
	
	public void stopPreviewCam ()
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
	}
	
	/**
	 * Acts only when no camera is held. Camera.open() with no argument opens the first back-facing
	 * camera, which is the index getCameraBackID looks for.
	 */
	@SuppressWarnings("deprecation")
	public void safeCameraOpenAndPreview() 
	{
		if (mCamera == null)
		{
			try 
			{
			    // Open camera
				mCameraID = getCameraBackID();
	            mCamera = Camera.open(); 
	            if (mCamera != null)
				{
		            // Camera Bad Rotation
		            int angle = getCameraDisplayOrientation(mCameraID, mCamera);
		            mCamera.setDisplayOrientation(angle);
		            
		            Camera.Parameters param = mCamera.getParameters();
		            // This call can release the camera and set mCamera to null, which is why the
		            // next check tests mCamera again.
		            SetCameraExtraParameters (param,mFrameWidth,mFrameHeight,angle);   
					
					if ((mHolder != null) && (mCamera != null))
					{
						mCamera.setPreviewDisplay(mHolder);
					}
				}
			} 
			// A camera held by another app, or one that fails once open, leaves no camera here.
			catch (IOException | RuntimeException e)
			{
				if (mCamera != null) mCamera.release();
		        mCamera = null;
		    }
			// startPreviewCam does nothing when no camera was opened.
			startPreviewCam();
			mPreviewRunning = true;
		}
	}
   
    // Surface will be destroyed when we return, so stop the preview.
	// Because the CameraDevice object is not a shared resource,
	// it's very important to release it when the activity is paused.
	@SuppressWarnings("deprecation")
	public void releaseCameraAndPreview() 
	{
		// The preview is stopped before the callback is cleared and the camera released. Nulling
		// mCamera lets a later safeCameraOpenAndPreview open the camera again.
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
		mPreviewRunning = false;
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
        	mCamera.release();
        	mCamera = null;
        }
    }
    
		
	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder sholder, int format, int wPreview, int hPreview) 
	{
		
		if (mHolder.getSurface() == null) 
		{
			return;
		}		
		// The width is stored even when the height is zero, but the camera is reconfigured only
		// when both sizes are nonzero.
		if (wPreview != 0)
		{
			mFrameWidth = wPreview;
			if (hPreview != 0)
			{
				mFrameHeight = hPreview;
				
				if ((mCamera != null))
				{
					// The preview is stopped before the parameters change, because the camera API
					// expects this before a new preview size is set.
					if (mPreviewRunning == true)
					{
						mCamera.stopPreview();
					}
			        
					// Camera Bad rotation
					int angle = getCameraDisplayOrientation(mCameraID, mCamera);
					mCamera.setDisplayOrientation(angle);
					Camera.Parameters param = mCamera.getParameters();
			        SetCameraExtraParameters(param,wPreview,hPreview, angle);
			        
					try
					{
						// Rechecked because SetCameraExtraParameters releases a camera that refuses
						// the parameter set.
						if (mCamera != null) mCamera.setPreviewDisplay(mHolder);
					}
					catch (IOException e) 
			        {
			            e.printStackTrace();
			        }
					startPreviewCam();
			     	mPreviewRunning = true;
					// Starts a focus run, which only does something when the focus mode is AUTO.
					setAutofocusRunning(true);
				}
			}
		}
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Be sure to stop the preview and release the camera in here.
		setAutofocusRunning(false);
		// Focus state is cleared before the camera is released.
		releaseCameraAndPreview();
	}		

	/**
	 * Returns the index of the first back-facing camera; the loop stops once one is found, and 0
	 * is returned when there is none.
	 */
	private int getCameraBackID() 
	{
	    Camera.CameraInfo camInfo = new Camera.CameraInfo();
	    int defaut = 0;

	    int cam = -1;
	    for (int n = 0, num = Camera.getNumberOfCameras(); n < num
	        && cam == -1; n++) 
	    {
	      Camera.getCameraInfo(n, camInfo);
	      if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) 
	      {
	        cam = n;
	      }
	    }	    
	    return (cam != -1) ? cam : defaut; 
  	}
	
	/**
	 * Sets torch or off, and only when the camera supports that mode. If the camera refuses the
	 * parameter set, the error is printed and the camera kept, unlike in SetCameraExtraParameters.
	 */
	public void setCameraTorchMode ( boolean bTorch )
	{
  	    Camera cam = getActiveCamera ();
	    if (cam != null)
	    {
		    Camera.Parameters paramCam = cam.getParameters();    
		    if (bTorch) setCameraFlashAndTorch(paramCam,tCamFlash.CAMERA_FLASH_TORCH);
		    else setCameraFlashAndTorch(paramCam,tCamFlash.CAMERA_FLASH_OFF);
		    try
		    {
			    mCamera.setParameters(paramCam);
		    }
		    catch (Exception e) 
		    {
		        e.printStackTrace();
		    }	    
	    }
	}
	
	/**
	 * Each requested mode is applied only if the camera lists it. A continuous request on a camera
	 * without continuous-picture falls back to FOCUS_MODE_AUTO, and a null list leaves the mode
	 * unchanged.
	 */
	private void setCameraFocus (Camera.Parameters cParam, tCamFocus modeAuto)
    {
		// Parameter auto-focus focus-mode
	    List<String> focusModes = cParam.getSupportedFocusModes();
	    if (focusModes != null)
	    {
		    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && (modeAuto == tCamFocus.CAMERA_AUTOFOCUS_ON)) 
		    {
		    	cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		    }
		    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED) && (modeAuto == tCamFocus.CAMERA_AUTOFOCUS_OFF)) 
		    {
		    	cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		    }
		    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && (modeAuto == tCamFocus.CAMERA_AUTOFOCUS_CONTINOUS)) 
		    {
		    	cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		    }
		    if ((!focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) && (modeAuto == tCamFocus.CAMERA_AUTOFOCUS_CONTINOUS)) 
		    {
		    	cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		    }
	    }	    
    }
	
	/**
	 * A flash mode is set only when supported; otherwise the current mode stays.
	 */
	private void setCameraFlashAndTorch (Camera.Parameters fParam, tCamFlash modeFlash)
	{
		// Parameter flash-mode
	    List<String> flashModes = fParam.getSupportedFlashModes();
	    if (flashModes != null)
	    {
		    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) && (modeFlash == tCamFlash.CAMERA_FLASH_AUTO)) 
		    {
		    	fParam.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		    }
		    if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF) && (modeFlash == tCamFlash.CAMERA_FLASH_OFF)) 
		    {
		    	fParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		    }
		    if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON) && (modeFlash == tCamFlash.CAMERA_FLASH_ON)) 
		    {
		    	fParam.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		    }
		    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && (modeFlash == tCamFlash.CAMERA_FLASH_TORCH)) 
		    {
		    	fParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		    }
	    }			
	}
		
	/**
	 * This setter and the two after it act only when the camera lists the wanted value, leaving
	 * the current setting otherwise.
	 */
	private void setCameraSceneAuto (Camera.Parameters sParam)
	{	
		// Parameter scene-mode
	    List<String> sceneModes = sParam.getSupportedSceneModes();
	    if (sceneModes != null)
	    {
	    	if (sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) 
		    {
	    		sParam.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		    }
	    }
	}
	
	private void setCameraWhitebalanceAuto (Camera.Parameters wParam)
	{	
	    List<String> whiteModes = wParam.getSupportedWhiteBalance();
	    if (whiteModes != null)
	    {
	    	if (whiteModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) 
		    {
	    		wParam.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		    }
	    }
	}
	
	private void setCameraColorEffectNone (Camera.Parameters cParam)
	{	
	    List<String> colorEffect = cParam.getSupportedColorEffects();
	    if (colorEffect != null)
	    {
	    	if (colorEffect.contains(Camera.Parameters.EFFECT_NONE)) 
		    {
	    		cParam.setColorEffect(Camera.Parameters.EFFECT_NONE);
		    }
	    }
	}
	
	/**
	 * Example: a back camera mounted at 90 degrees with ROTATION_0 gives (90 - 0 + 360) % 360 =
	 * 90, and with ROTATION_270 it gives (90 - 270 + 360) % 360 = 180.
	 */
	public int getCameraDisplayOrientation(int cameraId, Camera camera) 
	{
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        // Rotation mode
        int degrees = 0;
        switch (mRotation) 
        {
        	// Portrait
        	case Surface.ROTATION_0: degrees = 0; break;
        	// Landscape right
	        case Surface.ROTATION_90: degrees = 90; break;
	        // Portrait upside down
	        case Surface.ROTATION_180: degrees = 180; break;
	        // Landscape left
	        case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Example: a front camera at 270 with ROTATION_90 gives (270 + 90) % 360 = 0, then
            // (360 - 0) % 360 = 0.
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
	
	/**
	 * The order matters. The 5 Mpx check runs first because it sets the picture minimum, and the
	 * picture size comes before the preview size because its ratio, m16Over9Picture, sets the
	 * preview target.
	 */
	private void SetCameraExtraParameters(Camera.Parameters param,int wPreview,int hPreview, int orientation) 
	{
		setCameraFocus(param,tCamFocus.CAMERA_AUTOFOCUS_CONTINOUS);
	    setCameraSceneAuto (param);
	    setCameraWhitebalanceAuto (param);
	    setCameraColorEffectNone (param);
	    
		// Picture Size
	    List<Camera.Size> pictSizes = param.getSupportedPictureSizes();
	    if (pictSizes != null)
	    {
		    // Get size of camera (5mpx or 3mpx)
		    m5MpxCamera = IsCamera5Mpixels (param,orientation); 
	    }
	    
	    // Get picture size (16/9 or 4/3)
	    if (pictSizes != null)
	    {
		    m16Over9Picture = getBestPictureSizeAndRatio (param,m5MpxCamera);
	    }
        // Adjust preview Size (portrait dimensions)
	    List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
	    if (previewSizes != null)
	    {
			    // The view size is passed with the shorter side first, matching how each candidate
			    // size is swapped into the same order.
			    if ( wPreview > hPreview) getBestPreviewSize (param,hPreview,wPreview,m16Over9Picture);
			    else getBestPreviewSize (param,wPreview,hPreview,m16Over9Picture);
		}
        
		try 
		{
			mCamera.setParameters(param);
		}
		catch (Exception e) 
        {
            // A refused parameter set releases the camera and nulls mCamera, and callers check for
            // this before using it again.
            mCamera.release();
            mCamera = null;
        }
	}	
	
	// Only *.jpeg support
	private boolean getBestPictureSizeAndRatio (Camera.Parameters param, boolean bUse5MpxCamera)
	{
		// Sizes are first swapped so the shorter side is width. Among 4:3 sizes above the minimum,
		// a later size replaces the best only when both its dimensions are smaller. Example with
		// the 3 Mpx minimum: 3120x4160 and 1536x2048 both qualify, and 1536x2048 wins whatever
		// their order.
		boolean myBestPhoto16over9Size = false;
		// Best Picture Size with best ratio
	    List<Camera.Size> pictSizes = param.getSupportedPictureSizes();
		   
		// Minimal size, slightly below the camera resolution
		int minWidthPict;
		int minHeightPict;

		if (bUse5MpxCamera == true)
		{
			minWidthPict = (int)Math.floor((float)CAM5MPIXELS_WIDTH * (1.0f - PIXELS_RESOLUTION));
			minHeightPict = (int)Math.floor((float)CAM5MPIXELS_HEIGHT * (1.0f - PIXELS_RESOLUTION)); 
		}
		else
		{
			minWidthPict = (int)Math.floor((float)CAM3MPIXELS_WIDTH * (1.0f - PIXELS_RESOLUTION));
			minHeightPict = (int)Math.floor((float)CAM3MPIXELS_HEIGHT * (1.0f - PIXELS_RESOLUTION)); 				
		}

		Camera.Size bestPictSize = null;
		int bestWPicture4Over3 = 9999;
		int bestHPicture4Over3 = 9999;

		// Smallest picture size over the minimal size with ratio 4/3
		for (int i=0 ; i < pictSizes.size() ; i++)
	    {
	    	int tmpPWidth = pictSizes.get(i).width;
	    	int tmpPHeight = pictSizes.get(i).height;
	    	
	    	// set portrait dimension width x height
	    	if (tmpPWidth > tmpPHeight)
	    	{  	   
	    		tmpPWidth = pictSizes.get(i).height;
		    	tmpPHeight = pictSizes.get(i).width;
	    	}
	    	
	    	float picRatio = (float)tmpPHeight / (float)tmpPWidth;
	    	
	    	if ((tmpPWidth > minWidthPict) && (tmpPHeight > minHeightPict)
	    			&& (Math.abs(picRatio - RATIO_4OVER3) < RATIO_RESOLUTION)
	    			&& (tmpPWidth < bestWPicture4Over3) && (tmpPHeight < bestHPicture4Over3))
	    	{
	    		bestPictSize = pictSizes.get(i);
	    		bestWPicture4Over3 = tmpPWidth;
	    		bestHPicture4Over3 = tmpPHeight;
	    	}
	    }

	    // if 4/3 ratio not found find 16/9
	    if (bestPictSize == null)
	    {
	    	// Same rule for 16:9, tried only when no 4:3 size qualified.
	    	int bestWPicture16Over9 = 9999;
	    	int bestHPicture16Over9 = 9999;
	    	for (int i=0 ; i < pictSizes.size() ; i++)
		    {
		    	int tmpPWidth = pictSizes.get(i).width;
		    	int tmpPHeight = pictSizes.get(i).height;
		    	
		    	// set portrait dimension width x height
		    	if (tmpPWidth > tmpPHeight)
		    	{  	   
		    		tmpPWidth = pictSizes.get(i).height;
			    	tmpPHeight = pictSizes.get(i).width;
		    	}
		    	
		    	float picRatio = (float)tmpPHeight / (float)tmpPWidth;
		    	
		    	if ((tmpPWidth > minWidthPict) && (tmpPHeight > minHeightPict)
		    			&& (Math.abs(picRatio - RATIO_16OVER9) < RATIO_RESOLUTION)
		    			&& (tmpPWidth < bestWPicture16Over9) && (tmpPHeight < bestHPicture16Over9))
		    	{
		    		bestPictSize = pictSizes.get(i);
		    		bestWPicture16Over9 = tmpPWidth;
		    		bestHPicture16Over9 = tmpPHeight;
		    	}
		    }
	    }

	    // nothing found, use the first size
	    if (bestPictSize == null)
	    {
	    	// If neither ratio qualifies, the first listed size is used.
	    	bestPictSize = pictSizes.get(0);
	    }

	    param.setPictureSize(bestPictSize.width, bestPictSize.height);
	    param.setJpegQuality(90);
	    int picszBestWidth = bestPictSize.width;
	    int picszBestHeight = bestPictSize.height;
	    // The returned flag is set from the size actually chosen, so the fallback to the first
	    // listed size can still report 16:9.
	    if (picszBestWidth > picszBestHeight)
	    { 
	    	picszBestHeight = bestPictSize.width;
	    	picszBestWidth = bestPictSize.height;
	    }
	    	
	    // just inform the veracity of the size
	    if (Math.abs((float)picszBestHeight / (float)picszBestWidth - RATIO_16OVER9) < RATIO_RESOLUTION) 
	    	myBestPhoto16over9Size = true;
	    return myBestPhoto16over9Size;
	}
	
	/**
	 * Example: a 1080x1920 view with a 16:9 target takes 1920x1080 (read as 1080x1920, gaps 0 and
	 * 0) over 1280x720 (gaps 360 and 640).
	 */
	private void getBestPreviewSize(Camera.Parameters param, int widthView, int heightView, boolean b16over9)
	{	
		float ratioTarget;
	    List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
	    
		// Index 0 stays when no size has the target ratio and fits the view, as happens with a
		// zero view size.
		int idxBestPreviewSize = 0;
		int distBestW = 9999;
		int distBestH = 9999;
		if (b16over9 == true) ratioTarget = RATIO_16OVER9;
		else ratioTarget = RATIO_4OVER3;
				
		for (int i=0 ; i < previewSizes.size() ; i++)
	    {
	    	int tmpPWidth = previewSizes.get(i).width;
	    	int tmpPHeight = previewSizes.get(i).height;
	    	if (tmpPWidth > tmpPHeight)
	    	{
	    		tmpPWidth = previewSizes.get(i).height;
	    		tmpPHeight = previewSizes.get(i).width;
	    	}
	    	
	    	float previewRatio = (float)tmpPHeight / (float)tmpPWidth;
	    	
	    	// Preview Size with ratio 16/9 or 4/3 fitting in the view
	    	if (Math.abs(previewRatio - ratioTarget) <= RATIO_RESOLUTION)
	    	{
		    	if ((tmpPWidth <= widthView) && (tmpPHeight <= heightView))
		    	{
		    			// Both gaps must shrink, so a size closer in one dimension but farther in
		    			// the other does not replace the best.
		    			if (((widthView - tmpPWidth) < distBestW) && ((heightView - tmpPHeight) < distBestH))
		    			{
		    				idxBestPreviewSize = i;
		    				distBestW = (widthView - tmpPWidth);
		    				distBestH = (heightView - tmpPHeight);
		    			}
		    	}
	    	}
	    }
		
		param.setPreviewSize(previewSizes.get(idxBestPreviewSize).width, 
							 previewSizes.get(idxBestPreviewSize).height);
	}	
	
	/**
	 * Returns true at the first 4:3 or 16:9 size above 1881x2508 after the swap; for example,
	 * 2560x1920 qualifies.
	 */
	private boolean IsCamera5Mpixels (Camera.Parameters param, int angleRotation)
	{
		int minW5M = (int)Math.floor((float)CAM5MPIXELS_WIDTH * (1.0f - PIXELS_RESOLUTION));
		int minH5M = (int)Math.floor((float)CAM5MPIXELS_HEIGHT * (1.0f - PIXELS_RESOLUTION)); 
		
		List<Camera.Size> pictSizes = param.getSupportedPictureSizes ();
		if (pictSizes != null)
		for (int i=0 ; i < pictSizes.size() ; i++)
	    {
	    	int tmpPWidth = pictSizes.get(i).width;
	    	int tmpPHeight = pictSizes.get(i).height;
	    	
	    	// set portrait dimension width x height
	    	if (tmpPWidth > tmpPHeight)
	    	{  	   
	    		tmpPWidth = pictSizes.get(i).height;
		    	tmpPHeight = pictSizes.get(i).width;
	    	}
	    	
	    	float picRatio = (float)tmpPHeight / (float)tmpPWidth;	   
	    	boolean bRatioCheck = false;
	    	if ((Math.abs(picRatio - RATIO_4OVER3) < RATIO_RESOLUTION) || (Math.abs(picRatio - RATIO_16OVER9) < RATIO_RESOLUTION)) 
	    		bRatioCheck = true;
	    	if ((tmpPWidth > minW5M) && (tmpPHeight > minH5M) &&  (bRatioCheck))
	    	{
	    		return true;
	    	}
	    }	
		return false;
	}

	/**
	 * Starts a run only when the focus mode is AUTO, which SetCameraExtraParameters chooses when
	 * continuous-picture is unsupported. Any other mode, or bEnable false, counts as focused at
	 * once.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void setAutofocusRunning(boolean bEnable)
	{
		if (mCamera != null)
		{
		    // ParamCam Params
		    Camera.Parameters param = mCamera.getParameters();
		    String focusStr = param.getFocusMode();
		    if ((focusStr != null) && (focusStr.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0) && (bEnable == true))
		    {
		    	mAutoFocusRunning = true;
		    	mAutoFocusSuccess = false;
		    	// Cancels any running focus before starting a new one; a failure to start ends the
		    	// run unfocused, so the next call tries again.
		    	mCamera.cancelAutoFocus();	
			    try
			    {
			    	// The result arrives in onAutoFocus.
			    	mCamera.autoFocus(this);
			    } 
			    catch (Exception e) { mAutoFocusRunning = false; }	
		    }
		    else
		    {
		    	mAutoFocusRunning = false;
		    	mAutoFocusSuccess = true;
		    } 	
		}
	}
	
	/**
	 * In AUTO mode the success flag comes from the camera, and any other mode counts as success.
	 * mAutoFocusRunning is cleared before getAdjustingFocus is checked, so only a successful run
	 * sends message 100.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
	    // ParamCam Params
	    Camera.Parameters param = camera.getParameters();
	    String focusStr = param.getFocusMode();
		if ((focusStr != null) && (focusStr.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0))
		{
			mAutoFocusSuccess = false;
			if (success == true) 
			{	
				mAutoFocusSuccess = true; 
			}
		}
		else { mAutoFocusSuccess = true; }	
		mAutoFocusRunning = false;  
		// use it to refresh preview image ()
		if (this.getAdjustingFocus() == false)
		{
			// synthesize a picture
			sendEventTakeTimer();
		}
	}	

	private void sendEventTakeTimer()
	{
		Handler cbkHandler = OxCameraActivityImpl.g_cbkoxtagsRef.get();
		if (cbkHandler != null)
		{
			Message msg = cbkHandler.obtainMessage();
			Bundle mybdl = new Bundle();

			// Posted under key "msg", as in the accelerometer messages.
			mybdl.putShort("msg", (short)100);
			msg.setData(mybdl);
			cbkHandler.sendMessage(msg);
		}
	}

}
