/*
 * Picks camera preview and picture sizes and converts a 0-100 transparency into an alpha value.
 * Both size pickers treat aspect ratios within RATIO_TOLERANCE as equal, so 1.333 and 1.36 count
 * as the same ratio.
 */
package io.dcloud.uniplugin.util;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
    //宽高比视为相同的误差
    private static final double RATIO_TOLERANCE = 0.05;

    /**
     * 在支持的预览尺寸中选宽高比与大小都最接近 w x h 的一个（先比宽高比，再比大小）
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters parameters, int w, int h) {
        // When h is 0 the target ratio is infinite, no size passes either test below, and null is
        // returned.
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestSizeDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int sizeDiff = Math.abs(size.width - w) + Math.abs(size.height - h);
            // A size wins if its ratio is better by more than the tolerance, or if it ties on
            // ratio and is closer in size: for 1440x1080 (ratio 1.333), 640x480 beats 1280x720
            // (ratio difference 0.444).
            if (ratioDiff < bestRatioDiff - RATIO_TOLERANCE
                    || (Math.abs(ratioDiff - bestRatioDiff) <= RATIO_TOLERANCE && sizeDiff < bestSizeDiff)) {
                best = size;
                // Keeping the minimum means a size chosen for closeness alone never raises the
                // ratio bar for later candidates.
                bestRatioDiff = Math.min(ratioDiff, bestRatioDiff);
                bestSizeDiff = sizeDiff;
            }
        }
        return best;
    }

    /**
     * 在支持的拍照尺寸中选与预览宽高比相同的一个，按画质等级（1 低，2 中，3 高）从小到大取；
     * 没有同比例的尺寸时在全部尺寸中取
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters, int previewWidth, int previewHeight, int quality) {
        double targetRatio = (double) previewWidth / previewHeight;
        List<Camera.Size> sizes = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (Math.abs((double) size.width / size.height - targetRatio) <= RATIO_TOLERANCE) {
                sizes.add(size);
            }
        }
        if (sizes.isEmpty()) {
            sizes.addAll(parameters.getSupportedPictureSizes());
        }
        // Sorting by ascending pixel count lets the level map to a position: with 5 sizes, level 1
        // takes index 0, level 2 takes 4*1/2 = 2, and level 3 takes 4.
        Collections.sort(sizes, (a, b) -> Integer.compare(a.width * a.height, b.width * b.height));
        // Quality outside 1 to 3 is clamped, so 0 acts as low and 9 as high.
        int level = Math.max(1, Math.min(quality, 3));
        return sizes.get((sizes.size() - 1) * (level - 1) / 2);
    }

    /**
     * 透明度 0-100 转为 alpha 0-255：0 不透明（255），100 全透明（0）
     */
    public static int getAlphaValue255(int transparent) {
        int value = Math.max(0, Math.min(100, transparent));
        // Float division before rounding: 50 gives 127.5, which rounds to 128, and 30 gives 178.5,
        // which rounds to 179.
        return Math.round((100 - value) * 255 / 100f);
    }
}
