/*
 * Produces a rounded-corner, alpha-faded copy of a bitmap by filling a rounded-rectangle path with
 * a shader that samples the source, so the input bitmap is only read and never drawn on.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtil {

    /**
     * 圆角处理：返回副本，标记大于 0 的角按 radius 圆角，并按透明度 transparent（0-100）绘制
     *
     * @return 圆角后的图片，bitmap 为 null 时为 null
     */
    public static Bitmap fillet(Bitmap bitmap, int radius, int leftTop, int rightTop, int rightBottom, int leftBottom, int transparent) {
        if (bitmap == null) {
            return null;
        }
        // The output is always ARGB_8888, so the cut-away corners can be fully transparent
        // whatever config the source uses.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAlpha(Utils.getAlphaValue255(transparent));
        // Corner flags only switch the radius on or off: radius 20 with leftTop 1 and rightTop 0
        // gives a 20 px top-left curve and a square top-right corner.
        float lt = leftTop > 0 ? radius : 0;
        float rt = rightTop > 0 ? radius : 0;
        float rb = rightBottom > 0 ? radius : 0;
        float lb = leftBottom > 0 ? radius : 0;
        Path path = new Path();
        // The radii array holds x,y pairs clockwise from top-left, which is why each corner value
        // appears twice.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[]{lt, lt, rt, rt, rb, rb, lb, lb}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        return output;
    }
}
