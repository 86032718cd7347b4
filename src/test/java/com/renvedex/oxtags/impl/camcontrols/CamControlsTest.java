/*
 * Unit tests for the camera controls with Robolectric shadows. The accelerometer control's
 * messages reach a handler registered as the camera handler. The preview's choice of picture and
 * preview size is driven by raw parameter strings. A shadow camera simulates a failed open and
 * refused parameters.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvedex.oxtags.OxCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Short> messages = new ArrayList<>();
    /**
     * Only the kmsg code of each message is recorded.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.getData().getShort(OxCameraActivity.kmsg));
        }
    };

    /**
     * Calls onSensorChanged directly, then idles so the messages it posted are delivered.
     */
    private static void send(oxCamAccelerometer listener, Sensor sensor, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accelerometerReportsMovingStableAndOrientationOnce() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(rotation);
        OxCameraActivity.setHandler(handler);
        oxCamAccelerometer accelerometer = new oxCamAccelerometer();
        accelerometer.init(context);
        accelerometer.activeMode = true;
        accelerometer.registerAccelerometer();

        // The second sample is sent without advancing the clock, so only the first one, movement
        // 102, is reported.
        send(accelerometer, accel, 5f, 5f, 9.8f);
        send(accelerometer, accel, 9f, 9f, 9.8f);    // within 200 ms: not measured
        assertEquals(Arrays.asList((short) 102), messages);

        // rotation is not throttled; each orientation is told once
        send(accelerometer, rotation, 0.5f, -0.5f, 0.5f, 0.5f);
        send(accelerometer, rotation, 0.5f, -0.5f, 0.5f, 0.5f);
        send(accelerometer, rotation, 0.7071f, 0f, 0f, 0.7071f);
        assertEquals(Arrays.asList((short) 102, (short) 104, (short) 103), messages);

        messages.clear();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            send(accelerometer, accel, 5f, 5f, 9.8f);
        }
        // the filter settles: three moving samples, then two quiet ones make it stable
        assertEquals(Arrays.asList((short) 102, (short) 102, (short) 101), messages);
        assertTrue(accelerometer.cameraIsStable);
    }

    /**
     * Sizes are set as raw parameter strings on a camera that is then released, so the preview's
     * own open sees them.
     */
    private oxCamVideoPreview openPreview(String pictureSizes, String previewSizes) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("picture-size-values", pictureSizes);
        params.set("preview-size-values", previewSizes);
        camera.setParameters(params);
        camera.release();
        oxCamVideoPreview preview = new oxCamVideoPreview(context, Surface.ROTATION_0);
        // the frame surfaceChanged gives on a device (Robolectric's holder has no surface)
        preview.mFrameWidth = 1080;
        preview.mFrameHeight = 1920;
        preview.safeCameraOpenAndPreview();
        return preview;
    }

    @Test
    public void previewPicksTheSmallest5MpxPictureAndAPreviewOfItsRatio() {
        // 3264x2448 is about 8 Mpx and 2592x1944 about 5 Mpx, so the smaller 4:3 size of at least
        // 5 Mpx, 2592, wins. The 4:3 preview 960x720 is taken rather than 640x480, and 1920x1080
        // is another ratio.
        oxCamVideoPreview preview = openPreview("640x480,3264x2448,2592x1944,3840x2160", "640x480,960x720,1920x1080");
        assertTrue(preview.get5MpxCamera());
        assertFalse(preview.get16Over9Picture());
        Camera.Parameters params = preview.getActiveCamera().getParameters();
        assertEquals(2592, params.getPictureSize().width);
        assertEquals(960, params.getPreviewSize().width);
        preview.releaseCameraAndPreview();

        // no 4:3 size large enough: 16:9
        preview = openPreview("1280x960,3840x2160", "960x720,1280x720,1920x1080");
        assertTrue(preview.get16Over9Picture());
        params = preview.getActiveCamera().getParameters();
        assertEquals(3840, params.getPictureSize().width);
        assertEquals(1920, params.getPreviewSize().width);
        preview.releaseCameraAndPreview();

        // a 3 Mpx camera
        preview = openPreview("1600x1200,2048x1536", "640x480");
        assertFalse(preview.get5MpxCamera());
        assertEquals(2048, preview.getActiveCamera().getParameters().getPictureSize().width);
    }

    // a device whose camera another app holds, or that refuses a parameter set
    @Implements(Camera.class)
    public static class ShadowRefusingCamera extends ShadowCamera {
        /**
         * The flags are static and are set explicitly at the start of the test that uses them.
         */
        static boolean inUse, refuses;

        @Implementation
        protected static Camera open() {
            if (inUse)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            if (refuses)
                throw new RuntimeException("setParameters failed");
            super.setParameters(params);
        }
    }

    @Test
    @Config(shadows = ShadowRefusingCamera.class)
    public void aCameraInUseOrRefusingItsParametersLeavesThePreviewWithoutCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A failed open leaves the preview without a camera instead of letting the exception
        // escape.
        ShadowRefusingCamera.inUse = true;
        ShadowRefusingCamera.refuses = false;
        oxCamVideoPreview busy = new oxCamVideoPreview(context, Surface.ROTATION_0);
        busy.safeCameraOpenAndPreview();
        assertNull(busy.getActiveCamera());

        // a size change on a device's holder, which has a surface, when the new parameters are refused
        ShadowRefusingCamera.inUse = false;
        // This proxy holder returns a new Surface for getSurface and null for every other method,
        // so surfaceChanged goes through its path for a holder that has a surface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? new Surface() : null);
        oxCamVideoPreview preview = new oxCamVideoPreview(context, Surface.ROTATION_0) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        preview.safeCameraOpenAndPreview();
        Camera camera = preview.getActiveCamera();
        assertNotNull(camera);
        // With the parameters refused, the size change releases the camera and clears the active
        // camera.
        ShadowRefusingCamera.refuses = true;
        preview.surfaceChanged(holder, 0, 1080, 1920);
        assertNull(preview.getActiveCamera());
        assertTrue(shadowOf(camera).isReleased());
    }
}
