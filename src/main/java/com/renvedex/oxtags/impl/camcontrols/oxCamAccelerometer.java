/*
 * Turns accelerometer and rotation-vector readings into movement and orientation messages, which
 * it posts to the handler held by OxCameraActivityImpl.g_cbkoxtagsRef. init must run first,
 * because it fetches the sensors and builds the timer runnable. registerAccelerometer then starts
 * both listeners, and unRegisterAccelerometer stops them and cancels the timer. Accelerometer
 * samples pass a gate, authorizeMeasure, which the runnable reopens about 200 ms after each
 * accepted event, while rotation samples are handled on every event. Callers turn movement
 * detection on through activeMode and read the result in cameraIsStable.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvedex.oxtags.impl.OxCameraActivityImpl;

public class oxCamAccelerometer implements SensorEventListener {

	// accelerometer detection
	public final float CAMERA_ACCELEROMETER_THRESHOLD = 0.3f;
	public final float CAMERA_ACCELEROMETER_INTERVAL = 0.2f;
	/**
	 * Number of calm samples counted before a steady report. Movement itself is judged against
	 * CAMERA_ACCELEROMETER_THRESHOLD, the filtered change in m/s² above which the device counts as
	 * moving.
	 */
	public final short CAMERA_MOVING_DELAY_TIME = 3;
	
	private SensorManager mSensorManager = null;
	
	private Sensor mAccelerometerSensor;
	private Sensor mRotationSensor;
	
	// Acceleration vector components
	private float[] accel_prev;
	
	// Camera Tools
	public boolean activeMode;
	public boolean cameraIsStable;
	/**
	 * Countdown of calm samples. It is reset to 3 on movement, and to 6 after each steady report
	 * or a call to resetStableEvent.
	 */
	private short nRefreshStep;
	
	// Measure context
	boolean authorizeMeasure;
	/**
	 * Last orientation that was sent, so a message goes out only when the orientation changes.
	 */
	boolean lastOrientationLanscape;
	
	// Timer 
	Runnable mTimerAcceleroRunnable;
	
	public void init(Context ctx)
	{
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// Seeds the low-pass filter so the first sample in onAccelerometer has a previous value to
		// blend with.
		accel_prev = new float[3]; 
		accel_prev[0] = 0.31f; 
		accel_prev[1] = 0.31f; 
		accel_prev[2] = 9.8f;

		activeMode = false;
		cameraIsStable = false;
		nRefreshStep = CAMERA_MOVING_DELAY_TIME;
		authorizeMeasure = false;
		lastOrientationLanscape = false;
		
		// Reopens the gate. onSensorChanged closes it on each accepted event, so accelerometer
		// samples are taken at most once per posted delay.
		mTimerAcceleroRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				authorizeMeasure = true;
			}
		};	
	}

	public void unRegisterAccelerometer () 
	{
		if (mSensorManager != null) 
		{
			mSensorManager.unregisterListener(this); 
		}
		authorizeMeasure = false;
		// With stop true this only removes a pending runnable, so no queued run can reopen the
		// gate after the listeners are gone.
		postTimerAuthorize(0, true);
	}
	
	public void registerAccelerometer() 
	{
		if (mSensorManager != null)
		{
			mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_UI);
			// The gate opens at once for the first sample, and the runnable is posted as well.
			authorizeMeasure = true;
			postTimerAuthorize (200, false);
		}
	}
	
	public void resetStableEvent()
	{
		// With the count at 6, the next steady report needs five calm samples, because the report
		// fires when the count reaches 1.
		nRefreshStep = (short) (CAMERA_MOVING_DELAY_TIME * 2);
	}
	
	private void postTimerAuthorize (long timer, boolean stop)
	{
		// Both posting and removing are skipped when the lookup returns no handler.
		Handler cbkHandler = OxCameraActivityImpl.g_cbkoxtagsRef.get();
		if ((cbkHandler != null) && (stop == false))
		{
			cbkHandler.postDelayed(mTimerAcceleroRunnable, timer);
		}
		if ((stop == true) && (cbkHandler != null))
		{
			cbkHandler.removeCallbacks(mTimerAcceleroRunnable);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// The gate closes and the runnable is reposted for any accepted event, rotation events
		// included, so a rotation event can use up the slot without a movement check.
		if (authorizeMeasure)
		{
			authorizeMeasure = false;
			if(event.sensor == mAccelerometerSensor)
		    {
				onAccelerometer(event);
			}
			postTimerAuthorize (200, false);
		}
		// Orientation is checked on every rotation event, whether the gate is open or closed.
		if(event.sensor == mRotationSensor)
	    {
			onRotation(event);
		}
	}

	// detect orientation portrait / lanscape
	private void onRotation(SensorEvent event) 
	{
		float[] vGravity = new float[4]; 
		System.arraycopy(event.values, 0, vGravity, 0, 4);

		float[] rotation_matrix = new float[9];
		SensorManager.getRotationMatrixFromVector(rotation_matrix, vGravity);
        
		float[] matrix_values = new float[9];
        // The remap makes device Z take the Y role before pitch and roll are read. getOrientation
        // returns radians, which are then converted to degrees.
        SensorManager.remapCoordinateSystem(rotation_matrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, matrix_values);
        
		float[] orientation_values = new float[3];
        SensorManager.getOrientation(matrix_values, orientation_values); 

        float fPitch = (orientation_values[1] * 180.0f) / 3.14159f;
        float fRoll = (orientation_values[2] * 180.0f) / 3.14159f;
        
        // very sensitive: a pitch threshold reduces error detection
        if (fPitch < 45.0f)
        {
	        // Roll below -80 degrees reports landscape, and roll between -25 and 25 reports
	        // portrait. Between -80 and -25 nothing is sent, so small swings near one limit do not
	        // flip the state.
	        if (fRoll < -80.0f)
	        {
	        	if (this.lastOrientationLanscape == false)
	        	{
	        		this.sendDeviceIsOriented(true);
	        	}
	        }
	        if ((fRoll > -25.0f) && (fRoll < 25.0f))
	        {
	        	if (this.lastOrientationLanscape == true)
	        	{
	        		this.sendDeviceIsOriented(false);
	        	}
	        }
        }
    }
	
	// detect if camera/device is moving
	private void onAccelerometer(SensorEvent event)
	{
		// low-pass filter of the acceleration
		accel_prev[0] = (event.values[0] * 0.6f) + (accel_prev[0] * (1.0f - 0.6f));
		accel_prev[1] = (event.values[1] * 0.6f) + (accel_prev[1] * (1.0f - 0.6f));
		accel_prev[2] = (event.values[2] * 0.6f) + (accel_prev[2] * (1.0f - 0.6f));
		// The filter keeps 0.6 of the new reading and 0.4 of the old, so each delta is 0.4 times
		// the change from the previous filtered value. For example, a filtered z of 9.8 and a
		// reading of 10.8 give a filtered value of 10.4 and a delta of 0.4, which is above the 0.3
		// threshold.
		float delta_X = (event.values[0] - accel_prev[0]);
		float delta_Y = (event.values[1] - accel_prev[1]);
		float delta_Z = (event.values[2] - accel_prev[2]);
		float mAccel = (float)Math.sqrt((delta_X * delta_X) + (delta_Y * delta_Y) + (delta_Z * delta_Z));
		
		if (activeMode)
		{
			if (mAccel > CAMERA_ACCELEROMETER_THRESHOLD)
			{
				nRefreshStep = CAMERA_MOVING_DELAY_TIME;
				sendDeviceIsMoving(true);
				cameraIsStable = false;
			}
			else
			{
				// After movement the count is 3. The first calm sample makes it 2, and the second
				// makes it 1, which sends the steady message and sets the count to 6. From then
				// on, continued calm resends the message every fifth sample.
				if (nRefreshStep > 0) nRefreshStep--;
				if (nRefreshStep == 1)
				{
					sendDeviceIsMoving(false);
					cameraIsStable = true;	
					nRefreshStep = (short)(CAMERA_MOVING_DELAY_TIME * 2);				
				}
			}
		}
		
	}
	
	private void sendDeviceIsMoving(boolean bIsMoving)
	{	
		if (OxCameraActivityImpl.g_cbkoxtagsRef != null)
		{
			Handler cbkHandler = OxCameraActivityImpl.g_cbkoxtagsRef.get();
			Message msg = cbkHandler.obtainMessage();
			Bundle mybdl = new Bundle();

			// The message is posted under key "msg": 102 when moving, 101 when steady.
			if (bIsMoving) mybdl.putShort("msg", (short)102);
			else mybdl.putShort("msg", (short)101);
	
			msg.setData(mybdl);
			cbkHandler.sendMessage(msg);
		}
	}
	
	private void sendDeviceIsOriented(boolean isLanscapeMode)
	{	
		if (OxCameraActivityImpl.g_cbkoxtagsRef != null)
		{
			Handler cbkHandler = OxCameraActivityImpl.g_cbkoxtagsRef.get();
			Message msg = cbkHandler.obtainMessage();
			Bundle mybdl = new Bundle();

			// The state is recorded only when a handler reference exists; otherwise the change is
			// sent again on the next matching rotation event.
			lastOrientationLanscape = isLanscapeMode;
			// The message is 104 for landscape and 103 for portrait.
			if (isLanscapeMode) mybdl.putShort("msg", (short)104);
			else mybdl.putShort("msg", (short)103);
	
			msg.setData(mybdl);
			cbkHandler.sendMessage(msg);
		}
	}
	
}
