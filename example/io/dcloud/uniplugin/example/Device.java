package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.dcloud.uniplugin.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * The device under Robolectric: its shadows give a camera, a surface and a codec only when told
 * to. This supplies what a phone would - a back and a front camera whose shutter gives a JPEG of
 * a solid colour, the preview surface appearing, and a pass-through H.264 encoder.
 */
public class Device {
    public static final int PHOTO_COLOR = Color.rgb(40, 90, 160);

    /** A back and a front camera, and a pass-through encoder for video/avc. */
    public static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 * 1024 * 1024, 4 * 1024 * 1024,
                (in, out) -> out.put(in)));
    }

    /** The camera component's preview surface appears with the given size. */
    public static void showSurface(HostActivity activity, int width, int height) {
        SurfaceView surfaceView = activity.findViewById(R.id.mSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** The phone's camera: reports its white balance modes; its shutter gives a landscape JPEG of PHOTO_COLOR. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("whitebalance-values", "auto,daylight");
            return parameters;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(size.width, size.height), Math.min(size.width, size.height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(PHOTO_COLOR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if (shutter != null) {
                shutter.onShutter();
            }
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
