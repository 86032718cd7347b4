/*
 * Robolectric tests of the camera screen, started through OxCameraActivity. Before each test a
 * back camera and the accelerometer and rotation-vector sensors are registered. The activity is
 * built from an intent carrying session 7, two photos, the help flag and two message texts. Views
 * are found by their child index in the root frame. The tests cover a still device leading to
 * focus, a picture and the Back result; the permission flow; and the readiness check.
 */
package com.renvedex.oxtags;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;


import com.renvedex.oxtags.impl.camcontrols.oxCamVideoPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OxCameraActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Sensor accelerometer;

    @Before
    public void deviceWithBackCameraAndSensors() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensor types the accelerometer control handles are added, so registering them
        // succeeds.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    private Intent cameraIntent() {
        return new Intent(context, OxCameraActivity.class)
                .putExtra(OxCameraActivity.OxCAMERA_SESSION, (short) 7)
                .putExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, (short) 2)
                .putExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, true)
                .putExtra(OxCameraActivity.OxCAMERA_CAMTARGETPAGE, "Aim at the page")
                .putExtra(OxCameraActivity.OxCAMERA_CAMERROR, "Camera error");
    }

    private static ViewGroup screen(Activity activity) {
        // The first child of the content view is the FrameLayout from onCreate: 0 is the preview,
        // 1 the tag layer and 2 the message.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message(Activity activity) {
        return ((TextView) screen(activity).getChildAt(2)).getText().toString();
    }

    /**
     * z stays at 9.8. Idling 200 ms means the next sample falls outside the window in which
     * samples are not measured.
     */
    private void accelerate(float x, float y) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void stillnessFocusesTakesAPictureAndBackHandsTheSessionBack() {
        // Granting before setup lets onResume open the camera directly instead of waiting for the
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera setup = Camera.open(0);
        Camera.Parameters params = setup.getParameters();
        // Only auto focus is offered, so the shot waits for the focus callback (message 100)
        // instead of being taken on the stable message.
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        setup.setParameters(params);

        Activity activity = Robolectric.buildActivity(OxCameraActivity.class, cameraIntent()).setup().get();
        Camera camera = ((oxCamVideoPreview) screen(activity).getChildAt(0)).getActiveCamera();
        assertNotNull(camera);

        // The first sample counts as movement, so message 102 shows the target-page text.
        accelerate(5f, 5f);
        assertEquals("Aim at the page", message(activity));
        // The same sample is repeated, up to ten times, until the filter reports stable and
        // autofocus is requested.
        for (int i = 0; i < 10 && !shadowOf(camera).hasRequestedAutoFocus(); i++)
            accelerate(5f, 5f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // the picture: this package has no home folder, so it cannot be kept
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Runs the posted focus message, which leads through takePicture and onPicture to the
        // error text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera error", message(activity));

        // No page was kept, so the count returned is still the 2 received.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(OxCameraActivity.msgCAMERARESULT, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(7, result.getShortExtra(OxCameraActivity.OxCAMERA_SESSION, (short) 0));
        assertEquals(2, result.getShortExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, (short) 0));
        assertTrue(result.getBooleanExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, false));
    }

    @Test
    public void cameraOpensOnlyOnceThePermissionIsGranted() {
        Activity activity = Robolectric.buildActivity(OxCameraActivity.class, cameraIntent()).setup().get();
        oxCamVideoPreview preview = (oxCamVideoPreview) screen(activity).getChildAt(0);
        // 10 is the request code that onRequestPermissionsResult accepts.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(preview.getActiveCamera());

        String[] camera = {Manifest.permission.CAMERA};
        // A denial leaves the camera closed and shows the error text.
        activity.onRequestPermissionsResult(10, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(preview.getActiveCamera());
        assertEquals("Camera error", message(activity));

        // The same request code with a grant opens the camera.
        activity.onRequestPermissionsResult(10, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(preview.getActiveCamera());
    }

    @Test
    public void cameraIsNotReadyOutsideTheLicensedHostApps() {
        // The test application has no home folder, so the check fails before any camera is
        // counted.
        assertFalse(OxCameraActivity.IsOxCamReady(context));
    }
}
