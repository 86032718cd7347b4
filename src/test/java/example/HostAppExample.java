/*
 * Sets up a Robolectric device with one back-facing camera, an accelerometer, a rotation-vector
 * sensor and the camera permission. It then prints the engine version and a readiness check, and
 * launches OxCameraActivity through its lifecycle with an intent carrying a session number, photo
 * count, language and screen texts. Next it lists the views under the activity's root layout,
 * presses Back, and prints the result code and the extras read back from the result intent. It
 * asserts nothing and only writes to standard out.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvedex.oxtags.OxCameraActivity;
import com.renvedex.oxtags.OxThreadProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's part: a device with a back camera and sensors, the camera screen started with a
 * session, then Back. Run with: mvn test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers the info under camera id 0, so the shadowed Camera reports exactly this one
        // camera, mounted at a 90 degree sensor rotation.
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Granted before the activity is built, so any permission check made during setup already
        // sees CAMERA as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        System.out.println("engine: " + OxThreadProcess.versionOXProcess() + ", build " + OxThreadProcess.buildOXProcess());
        // Runs after the device setup above, so the check sees the shadowed camera, sensors and
        // permission rather than an empty device.
        System.out.println("IsOxCamReady: " + OxCameraActivity.IsOxCamReady(context));
        // Session and photo count are put as short values, so they must be read back with
        // getShortExtra, as is done below; a getter for another type returns its default instead.
        Intent intent = new Intent(context, OxCameraActivity.class)
                .putExtra(OxCameraActivity.OxCAMERA_SESSION, (short) 1)
                .putExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, (short) 0)
                .putExtra(OxCameraActivity.OxCAMERA_LANGUAGE, "en")
                .putExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, true)
                .putExtra(OxCameraActivity.OxCAMERA_CAMTARGETPAGE, "Aim at the page")
                .putExtra(OxCameraActivity.OxCAMERA_CAMPROCESSING, "Searching tags")
                .putExtra(OxCameraActivity.OxCAMERA_CAMERROR, "The photo could not be taken")
                .putExtra(OxCameraActivity.OxCAMERA_CAMNODETECTED, "No tags found")
                .putExtra(OxCameraActivity.OxCAMERA_CAMNOTSAMETYPE, "Not the same kind of page");
        // setup() runs create, start, postCreate, resume and visible in turn, so the layout exists
        // before its views are walked below.
        ActivityController<OxCameraActivity> controller = Robolectric.buildActivity(OxCameraActivity.class, intent).setup();
        Activity activity = controller.get();

        // Takes the first child of the content frame as the screen root; the cast requires that
        // child to be a ViewGroup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++)
            System.out.println("screen holds: " + screen.getChildAt(i).getClass().getSimpleName()
                    + " " + screen.getChildAt(i).getWidth() + "x" + screen.getChildAt(i).getHeight()
                    + (screen.getChildAt(i) instanceof TextView ? " '" + ((TextView) screen.getChildAt(i)).getText() + "'" : ""));

        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        // The -1 and false defaults are what print when an extra is absent from the result intent.
        System.out.println("result code: " + shadowOf(activity).getResultCode()
                + ", session " + result.getShortExtra(OxCameraActivity.OxCAMERA_SESSION, (short) -1)
                + ", nbphotos " + result.getShortExtra(OxCameraActivity.OxCAMERA_NBPHOTOS, (short) -1)
                + ", helpfirstflashcard " + result.getBooleanExtra(OxCameraActivity.OxCAMERA_MODEHELPFIRSTFLASCARD, false));
        // Completes the lifecycle after Back, so the activity is paused, stopped and destroyed
        // before the test ends.
        controller.pause().stop().destroy();
    }
}
