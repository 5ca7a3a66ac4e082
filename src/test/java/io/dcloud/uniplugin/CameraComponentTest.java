/*
 * Robolectric tests drive the camera component through a page set up by the base class, calling
 * its JS-facing methods much as a script would. Each test checks the shadow camera's parameters,
 * files written to disk, or the ordered payloads delivered to named JS callbacks. Many tests begin
 * by starting the preview, because photo, recording and control calls act only on a running
 * camera.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;

import io.dcloud.uniplugin.example.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CameraComponentTest extends PageTestBase {

    @Test
    public void previewStartsOnceTheSurfaceAppearsAndCameraPermissionIsGranted() {
        // A surface alone is not enough: without camera permission the preview stays off, and
        // openFlash does not start it either.
        Device.showSurface(page, 1080, 1440);
        assertFalse(page.camera.getIsRunning());
        page.camera.openFlash(null);
        assertFalse(page.camera.getIsRunning());

        // The preview starts only once the permission result is delivered to the pending request;
        // the 640x480 preview then reflects the size chosen for a 1080x1440 surface.
        Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
        grant(Manifest.permission.CAMERA);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));

        assertTrue(page.camera.getIsRunning());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(640, App.previewWidth);
        assertEquals(480, App.previewHeight);
    }

    @Test
    public void startAndStopCameraAreDebouncedAndUserPreviewReportsItsState() throws Exception {
        startPreview();
        // Sleeping just past 500 ms clears the debounce window, so stopCamera takes effect, but a
        // startCamera right after it is ignored until another 510 ms pass.
        Thread.sleep(510);
        page.camera.stopCamera();
        assertFalse(page.camera.getIsRunning());
        page.camera.startCamera();
        assertFalse(page.camera.getIsRunning());
        Thread.sleep(510);
        page.camera.startCamera();
        assertTrue(page.camera.getIsRunning());

        // Each user call is made twice; the second only reports that nothing needed doing, as the
        // four messages after the first one show.
        page.camera.stopPreviewByUser();
        page.camera.stopPreviewByUser();
        assertFalse(page.camera.getIsRunning());
        page.camera.startPreviewByUser();
        page.camera.startPreviewByUser();
        assertTrue(page.camera.getIsRunning());
        assertEquals(Arrays.asList("手动预览模式：用户主动停止预览", "当前不是预览状态，无需停止预览",
                "手动预览模式：自动申请所需权限并在授权后启动预览", "当前已是预览状态，无需重复开启"),
                messages("onReceiveInfo").subList(1, 5));
    }

    @Test
    public void sizeLevelOnePicksTheSmallestPictureSizeOfThePreviewsAspectRatio() {
        // sizeLevel is set before startPreview so the choice applies when the camera is
        // configured, and level 1 yields the smallest size with the preview's 4:3 ratio.
        page.camera.sizeLevel(1);
        startPreview();
        Camera.Size size = camera().getParameters().getPictureSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
    }

    @Test
    public void tapSetsFocusAndMeteringAreasAndShowsTheMarkerForOneSecond() {
        View surface = page.findViewById(R.id.mSurfaceView);
        // A tap before the preview must be ignored without error; the later centre tap maps to 0
        // in the camera's -1000 to 1000 area coordinates.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        startPreview();
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                surface.getWidth() / 2f, surface.getHeight() / 2f, 0));

        View marker = page.findViewById(R.id.mClickFocusView);
        assertEquals(View.VISIBLE, marker.getVisibility());
        Camera.Parameters parameters = camera().getParameters();
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(0, parameters.getMeteringAreas().get(0).rect.centerX());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Advancing the main looper by one second runs the delayed hiding of the focus marker.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void takePhotoAndRecordingBeforePreviewAreRefused() {
        // Both refusals report code 400 through onReceiveInfo, at positions 1 and 2, and neither a
        // photo callback nor a recording follows.
        page.camera.takePhoto(null, page.callback("takePhoto"));
        assertEquals(400, ((Map<?, ?>) page.receivedAs("onReceiveInfo").get(1)).get("code"));
        assertTrue(page.receivedAs("takePhoto").isEmpty());
        page.camera.startRecord();
        assertEquals(400, ((Map<?, ?>) page.receivedAs("onReceiveInfo").get(2)).get("code"));
        assertFalse(page.camera.isRecording);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takePhotoSavesTheRotatedPhotoAndCallsBack() throws Exception {
        // Native graphics mode is needed here so the saved JPEG can be decoded and its real pixels
        // read.
        startPreview();
        page.camera.takePhoto(null, page.callback("takePhoto"));

        JSONObject result = new JSONObject((String) page.receivedAs("takePhoto").get(0));
        // image and imagePath carry the same path, and a height greater than the width shows the
        // rotation was applied.
        assertEquals(result.getString("imagePath"), result.getString("image"));
        Bitmap photo = BitmapFactory.decodeFile(result.getString("imagePath"));
        assertTrue(photo.getHeight() > photo.getWidth());
        assertColor(Device.PHOTO_COLOR, photo.getPixel(10, 10));
        assertEquals(1, page.receivedAs("onTakePhotoSuccess").size());
    }

    @Test
    public void recordingEncodesFramesIntoTheMp4AtTheRecordingPath() throws Exception {
        // The fake encoder copies its input to its output unchanged, so the file grows by raw
        // frame bytes, and onConfigured captures the MediaFormat for the rate checks.
        MediaFormat[] configured = new MediaFormat[1];
        // 4 << 20 is 4 MiB, used for both buffer sizes of the fake codec.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));
        page.camera.frameRate(30);
        // bitRate(2) acts as a multiplier on the frame area: 640*480*2 = 614400 is the expected
        // configured bit rate.
        page.camera.bitRate(2);
        startPreview();
        page.camera.startRecord();
        String path = page.camera.getFullPath(2);
        // The frame is sized as NV21, width*height*3/2, which is 460800 bytes at 640x480.
        byte[] frame = new byte[App.previewWidth * App.previewHeight * 3 / 2];
        // Frames are pushed until the file has data or 500 tries have passed, so encoder startup
        // time does not fail the test.
        for (int i = 0; i < 500 && new File(path).length() == 0; i++) {
            shadowOf(camera()).invokePreviewCallback(frame);
            Thread.sleep(20);
        }
        page.camera.stopRecord();

        assertTrue(new File(path).length() >= frame.length);
        assertEquals(30, configured[0].getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(App.previewWidth * App.previewHeight * 2, configured[0].getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(1, page.receivedAs("onRecordSuccess").size());
        // After stopRecord the path for type 2 changes, so this recording's file is not reused by
        // the next one.
        assertFalse(path.equals(page.camera.getFullPath(2)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesRecordedInQuickSuccessionEachKeepTheirOwnWatermark() throws Exception {
        startPreview();
        page.camera.startRecord();
        File video = new File(page.camera.getFullPath(2));
        int size = App.previewWidth * App.previewHeight * 3 / 2;
        byte[] frame = new byte[size];
        // Plain frames until the encoder runs, then the file is left to settle.
        for (int i = 0; i < 100 && video.length() == 0; i++) {
            MediaMuxerThread.addVideoFrameData(frame, null);
            Thread.sleep(100);
        }
        long start = 0;
        // The loop ends once the length stops changing over 200 ms, and that settled length
        // becomes start, the offset where the watermarked frames should begin.
        while (start != video.length()) {
            start = video.length();
            Thread.sleep(200);
        }
        // Three frames are queued back to back with distinct solid watermarks, which checks that
        // each queued frame keeps its own bitmap.
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap waterMark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            waterMark.eraseColor(color);
            MediaMuxerThread.addVideoFrameData(frame, waterMark);
        }
        for (int i = 0; i < 500 && video.length() < start + 3L * size; i++) {
            Thread.sleep(10);
        }
        page.camera.stopRecord();

        // The luma of red, green and blue, each at the first pixel of its own frame.
        byte[] bytes = Files.readAllBytes(video.toPath());
        // 82, 144 and 41 are the BT.601 luma of pure red, green and blue; each frame's first Y
        // byte is expected exactly size bytes after the previous frame's.
        assertEquals(Arrays.asList(82, 144, 41), Arrays.asList(bytes[(int) start] & 0xff,
                bytes[(int) start + size] & 0xff, bytes[(int) start + 2 * size] & 0xff));
    }

    @Test
    public void controlsRestartThePreviewWithTheirParameters() {
        startPreview();
        // The asserted zoom indexes show the component's mapping: factor 5 gives 2 and factor -3
        // gives 1.
        page.camera.setZoomFactor(5);
        page.camera.closeAutoFocus();
        assertEquals(2, camera().getParameters().getZoom());
        page.camera.setZoomFactor(-3);
        page.camera.openFlash(null);
        assertEquals("on", camera().getParameters().getFlashMode());
        assertEquals(1, camera().getParameters().getZoom());
        page.camera.closeFlash();
        assertEquals("off", camera().getParameters().getFlashMode());
        page.camera.openAutoFocus();
        assertEquals("continuous-video", camera().getParameters().getFocusMode());
        // Switching lenses reopens the camera, seen as the last opened id changing to 1 for front
        // and back to 0.
        page.camera.openFront();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        page.camera.openBack();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The six calls each post one message in call order, and setZoomFactor(-3) adds none
        // between them.
        assertEquals(Arrays.asList("关闭自动对焦", "开启拍照时的闪光灯类型：on", "关闭拍照时的闪光灯", "设置为自动对焦",
                "打开前置摄像头", "打开后置摄像头"), messages("onReceiveInfo").subList(1, 7));
    }

    @Test
    public void lifecycleEventsReachJsAndDestroyStopsRecordingAndReleasesTheCamera() throws Exception {
        startPreview();
        page.camera.startRecord();
        Camera camera = camera();
        // Drives pause, resume, pause, stop and destroy in turn; destroy must finish the running
        // recording, release the camera and remove the surface callbacks.
        controller.pause().resume().pause().stop().destroy();

        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf((android.view.SurfaceView) page.findViewById(R.id.mSurfaceView)).getFakeSurfaceHolder().getCallbacks().isEmpty());
        assertEquals(1, page.receivedAs("onRecordSuccess").size());
        assertNull(camera());
        List<Object> messages = messages("onReceiveInfo");
        // The tail reads pause, resume, pause, destroy, so stop adds no message between the second
        // pause and destroy.
        assertEquals(Arrays.asList("组件生命周期 onActivityPause", "组件生命周期 onActivityResume",
                "组件生命周期 onActivityPause", "组件生命周期 onActivityDestroy"), messages.subList(messages.size() - 4, messages.size()));
    }
}
