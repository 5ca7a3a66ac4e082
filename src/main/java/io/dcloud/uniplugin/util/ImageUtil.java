/*
 * Renders a watermark view onto a bitmap, stretching it on each axis to the bitmap's size. The
 * target is either a new bitmap sized like a video frame or an existing photo drawn over in place.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.dcloud.uniplugin.App;

public class ImageUtil {

    /**
     * 水印层绘制成旋转后视频帧大小（App.previewHeight x App.previewWidth）的图片
     */
    public static Bitmap viewToBitmap4Video(View view) {
        // The width comes from previewHeight, so a 640x480 preview gives a 480x640 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(App.previewHeight, App.previewWidth, Bitmap.Config.ARGB_8888);
        drawScaled(view, new Canvas(bitmap), bitmap);
        return bitmap;
    }

    /**
     * 水印层按照片大小缩放后绘制到照片上
     */
    public static void mergeWaterMark2Photo(Bitmap photo, View root) {
        // The photo must be mutable, because Canvas rejects immutable bitmaps, and its own pixels
        // are overwritten wherever the view draws.
        drawScaled(root, new Canvas(photo), photo);
    }

    private static void drawScaled(View view, Canvas canvas, Bitmap target) {
        // A view that has not been laid out has zero size, so scaling is skipped to avoid an
        // infinite factor, and the view draws at its own size.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            canvas.scale((float) target.getWidth() / view.getWidth(), (float) target.getHeight() / view.getHeight());
        }
        view.draw(canvas);
    }
}
