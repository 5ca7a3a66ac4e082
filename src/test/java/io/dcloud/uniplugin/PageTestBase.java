/*
 * Base for the page tests. Before each test it resets the camera type, installs the shadowed
 * device and opens the example host activity through setup, so subclasses start with app,
 * controller and page ready. Helpers grant permissions, show a preview surface, reach the page
 * camera's inner Camera, compare colours loosely, and pull the msg field out of received events.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.hardware.Camera;

import io.dcloud.uniplugin.example.Device;
import io.dcloud.uniplugin.example.HostActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A page of the example host on Robolectric's device, as the runtime opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class)
public abstract class PageTestBase {
    protected Application app;
    protected ActivityController<HostActivity> controller;
    protected HostActivity page;

    @Before
    public void openPage() {
        // cameraType is static, so it is set back to 0 before each page opens.
        BaseCamera.cameraType = 0;
        app = RuntimeEnvironment.getApplication();
        // The device is installed before the activity is built, so the page already sees it as it
        // starts.
        Device.install(app);
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        page = controller.get();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void startPreview() {
        grant(Manifest.permission.CAMERA);
        // After the camera permission is granted, a 1080 x 1440 portrait surface gives the camera
        // somewhere to show its preview.
        Device.showSurface(page, 1080, 1440);
    }

    protected Camera camera() {
        // Reads the page camera's private camera field by reflection, so renaming that field
        // breaks every caller of this helper.
        return ReflectionHelpers.getField(page.camera, "camera");
    }

    /** Colours equal but for JPEG's small losses. */
    protected static void assertColor(int expected, int actual) {
        // Each of red, green and blue may differ by at most 15, and alpha is not compared. On
        // failure the message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** The msg of each event of this name that JS received. */
    @SuppressWarnings("unchecked")
    protected List<Object> messages(String event) {
        List<Object> messages = new ArrayList<>();
        // Treats every payload of the event as a map. Each msg is kept in the order received, and
        // is null where the map has none.
        for (Object params : page.receivedAs(event)) {
            messages.add(((Map<String, Object>) params).get("msg"));
        }
        return messages;
    }
}
