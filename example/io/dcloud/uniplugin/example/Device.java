package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.dcloud.uniplugin.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * The device under Robolectric: its shadows give a camera, a surface and a codec only when told
 * to. This supplies what a phone would - a back and a front camera whose shutter gives a JPEG of
 * a solid colour, the preview surface appearing, and a pass-through H.264 encoder.
 */
public class Device {
    public static final int PHOTO_COLOR = Color.rgb(40, 90, 160);

    /** A back and a front camera, an accelerometer, and a pass-through encoder for video/avc. */
    public static void install(Context context) {
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 * 1024 * 1024, 4 * 1024 * 1024,
                (in, out) -> out.put(in)));
    }

    /** The device turned to the given orientation (0, 90, 180, 270), as its accelerometer reports it. */
    public static void turn(Context context, int orientation) {
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        double angle = Math.toRadians(90 - orientation);
        float[] gravity = {(float) (-Math.cos(angle) * 9.8), (float) (Math.sin(angle) * 9.8), 0};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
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

    /**
     * The phone's camera: opens only with the camera permission; reports its white balance modes
     * and picture sizes; its shutter gives a landscape JPEG of PHOTO_COLOR.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("whitebalance-values", "auto,daylight");
            parameters.set("picture-size-values", "176x144,320x240,640x480,800x600");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
            shadow.setMaxNumMeteringAreas(1);
            shadow.setMaxNumFocusAreas(1);
            shadow.setSupportedFocusModes("auto", "continuous-picture", "continuous-video");
            shadow.setSupportedFlashModes("off", "on", "auto", "torch");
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
