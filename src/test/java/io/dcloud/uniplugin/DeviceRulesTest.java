/*
 * Checks the rules inside the camera and media helpers: how preview and picture sizes are chosen,
 * the ring of NV21 cache buffers, copying encoded samples for the muxer, rounded-corner bitmaps,
 * and saving photos below Android Q. Each test builds its own inputs and checks the results
 * directly. It uses the page from PageTestBase only for its camera and context.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaCodec;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.Utils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class DeviceRulesTest extends PageTestBase {

    @Test
    public void previewSizeIsTheClosestInAspectThenInSizeAndPictureSizeFollowsQuality() {
        grant(android.Manifest.permission.CAMERA);
        // Shadow parameters let the test set exactly which preview sizes are supported.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        shadow.addSupportedPreviewSize(1280, 720);
        shadow.addSupportedPreviewSize(1920, 1080);
        shadow.addSupportedPreviewSize(1440, 1080);
        // For 1800x1000 (ratio 1.8), both 16:9 sizes (about 1.78) are closest in aspect, and
        // 1920x1080 is nearer in size. For 1280x960 (4:3), 1440x1080 is the only size with a
        // matching aspect.
        assertEquals(1920, Utils.getOptimalSizeByBest(parameters, 1800, 1000).width);
        assertEquals(1440, Utils.getOptimalSizeByBest(parameters, 1280, 960).width);

        // Picture sizes are set through the raw parameter string. With a 1440x1080 preview,
        // quality 3, 2 and 1 pick widths 4000, 1600 and 640, going from the largest down as
        // quality falls.
        parameters.set("picture-size-values", "4000x3000,1600x1200,640x480,1920x1080");
        assertEquals(4000, Utils.getOptimalPictureSize(parameters, 1440, 1080, 3).width);
        assertEquals(1600, Utils.getOptimalPictureSize(parameters, 1440, 1080, 2).width);
        assertEquals(640, Utils.getOptimalPictureSize(parameters, 1440, 1080, 1).width);
    }

    @Test
    public void recordingBuffersRingPastBufferZeroAndOutliveTheirDestruction() {
        // An 8x4 preview makes each buffer 8*4*12/8 = 48 bytes, the NV21 size at 12 bits per
        // pixel.
        App.previewWidth = 8;
        App.previewHeight = 4;
        page.camera.initCacheBuffer();
        // Buffer 0 is reached only by index. The no-argument getter hands out four other buffers
        // in turn and then returns to the first, so buffer 0 is never among them.
        byte[] idle = page.camera.getCacheBuffer(0);
        assertEquals(8 * 4 * 12 / 8, idle.length);
        Set<byte[]> handedOut = new HashSet<>();
        byte[] first = page.camera.getCacheBuffer();
        handedOut.add(first);
        for (int i = 0; i < 3; i++) {
            handedOut.add(page.camera.getCacheBuffer());
        }
        assertEquals(4, handedOut.size());
        assertTrue(!handedOut.contains(idle));
        assertTrue(first == page.camera.getCacheBuffer());

        // After destruction, index 0 yields a new array. The arrays already handed out stay valid
        // for whoever holds them.
        page.camera.destroyCacheBuffer();
        assertNotSame(idle, page.camera.getCacheBuffer(0));
    }

    @Test
    public void muxerDataKeepsItsOwnCopyOfTheEncodedSample() {
        // The sample is bytes 1 to 3 of the codec buffer (offset 1, size 3), with a 9 on each
        // side.
        ByteBuffer codecBuffer = ByteBuffer.wrap(new byte[]{9, 1, 2, 3, 9});
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(1, 3, 40, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        MediaMuxerThread.MuxerData data = new MediaMuxerThread.MuxerData(0, codecBuffer, info);
        // Changing the codec buffer and the info after construction leaves the muxer data as it
        // was. This shows it keeps its own copy of both the bytes and the timing.
        codecBuffer.put(2, (byte) 7);
        info.set(0, 0, 0, 0);

        byte[] sample = new byte[3];
        data.byteBuf.get(sample);
        assertArrayEquals(new byte[]{1, 2, 3}, sample);
        assertEquals(3, data.bufferInfo.size);
        assertEquals(40, data.bufferInfo.presentationTimeUs);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filletRoundsOnlyTheFlaggedCornersAtTheGivenTransparency() {
        Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        // With radius 10 and only the first corner flag set, the top-left corner pixel becomes
        // fully clear while the other corners stay blue. With the last argument at 100, even the
        // centre pixel is clear.
        Bitmap rounded = BitmapUtil.fillet(square, 10, 1, 0, 0, 0, 0);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.BLUE, rounded.getPixel(19, 0));
        assertEquals(Color.BLUE, rounded.getPixel(0, 19));
        assertEquals(0, Color.alpha(BitmapUtil.fillet(square, 10, 0, 0, 0, 0, 100).getPixel(10, 10)));
    }

    @Test
    public void photosBeforeAndroidQGoToThePublicFolderInTheirFormatAndAreScanned() throws Exception {
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String folder = new File(app.getExternalCacheDir(), "Pictures").getPath();
        // Saving writes name.format into the given folder, returns that path, and hands it to the
        // media scanner. saveSandBox instead stores under the app's internal files directory.
        String path = FileUtil.saveFileUnderAndroidQ(app, photo, "lq_img_1", "png", folder, true);

        assertEquals(new File(folder, "lq_img_1.png").getPath(), path);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertTrue(FileUtil.saveSandBox(photo).startsWith(app.getFilesDir().getPath()));
    }
}
