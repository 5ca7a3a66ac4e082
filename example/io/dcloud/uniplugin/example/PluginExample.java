/*
 * Drives the plug-in the way a page's JS would, all in one test: it fakes the device, grants the
 * camera permission, builds HostActivity through to the resumed state, and makes the preview
 * surface appear. It then sets a text and a tag watermark, takes a photo, requests the camera
 * permission, calls the video module's async function, and finally tears the page down. The
 * callbacks print what JS receives through HostActivity.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: a page's JS using the plug-in, run under Robolectric
 * (mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false).
 * Prints every event and callback that JS receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the activity is built, so the two cameras, the accelerometer and the encoder
        // already exist when the page is created and resumed.
        Device.install(app);
        // Without this grant, PhoneCamera.open throws instead of returning a camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume, so HostActivity.onResume
        // has already called camera.onActivityResume.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity page = controller.get();
        // Calls surfaceCreated on each registered callback, then surfaceChanged with 1080x1440.
        Device.showSurface(page, 1080, 1440);
        System.out.println("preview running: " + page.camera.getIsRunning());

        // A text watermark is a map whose "data" is a list of lines, and each line has a "key" and
        // a "value".
        Map<String, Object> line = new HashMap<>();
        line.put("key", "Project");
        line.put("value", "North bridge");
        Map<String, Object> text = new HashMap<>();
        text.put("data", Collections.singletonList(line));
        page.camera.setTextWaterMark(text);
        Map<String, Object> tag = new HashMap<>();
        tag.put("title", "Checked");
        page.camera.setTagWaterMark(Arrays.asList(tag));
        // Runs whatever has been posted to the main looper so far, before the shutter is pressed.
        ShadowLooper.idleMainLooper();

        // PhoneCamera.takePicture answers with a JPEG of PHOTO_COLOR. Its long side is the width.
        page.camera.takePhoto(null, page.callback("takePhoto"));
        page.cameraModule.requestCameraPermission(page.callback("requestCameraPermission"));
        page.videoModule.testAsyncFunc(null, page.callback("testAsyncFunc"));
        // Pausing and destroying go through HostActivity, which forwards them to the camera
        // component and, on destroy, to the video module.
        controller.pause().stop().destroy();
    }
}
