/*
 * Byte-level frame helpers: convert an ARGB bitmap to NV21, rotate NV21 frames a quarter turn
 * either way, and reorder NV21 into NV12. Callers supply every output buffer and none is allocated
 * here. Each NV21 buffer holds w*h luma bytes followed by w*h/2 interleaved V,U bytes.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;

/**
 * NV21 帧的旋转与格式转换。
 */
public class SYUtils {

    /**
     * 顺时针旋转 90 度：w x h 的 NV21 帧写入 dst，成为 h x w 的 NV21 帧
     */
    public static byte[] rotateYUV420Degree90(byte[] data, byte[] dst, int w, int h) {
        // Y plane: each source column x, read bottom to top, becomes output row x, so w=4, h=2
        // yields y[4], y[0], y[5], y[1], and so on.
        int i = 0;
        for (int x = 0; x < w; x++) {
            for (int y = h - 1; y >= 0; y--) {
                dst[i++] = data[y * w + x];
            }
        }
        // The chroma area has h/2 rows of w bytes holding V,U pairs; each pair moves as a unit, so
        // x steps by 2 and the byte order inside a pair is kept.
        for (int x = 0; x < w; x += 2) {
            for (int y = h / 2 - 1; y >= 0; y--) {
                dst[i++] = data[w * h + y * w + x];
                dst[i++] = data[w * h + y * w + x + 1];
            }
        }
        return dst;
    }

    /**
     * 逆时针旋转 90 度（顺时针 270 度）：w x h 的 NV21 帧写入 dst，成为 h x w 的 NV21 帧
     */
    public static byte[] rotateYUV420Degree270(byte[] data, byte[] dst, int w, int h) {
        int i = 0;
        // Counter-clockwise: columns are taken from the right edge, each read top to bottom, so
        // w=4, h=2 starts y[3], y[7], y[2], y[6].
        for (int x = w - 1; x >= 0; x--) {
            for (int y = 0; y < h; y++) {
                dst[i++] = data[y * w + x];
            }
        }
        // x starts at w-2 so that each step lands on the V byte of a pair, which assumes an even
        // w.
        for (int x = w - 2; x >= 0; x -= 2) {
            for (int y = 0; y < h / 2; y++) {
                dst[i++] = data[w * h + y * w + x];
                dst[i++] = data[w * h + y * w + x + 1];
            }
        }
        return dst;
    }

    /**
     * ARGB 像素转为 NV21（BT.601），写入 nv21 并返回
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height, byte[] nv21, int[] argb) {
        // argb must hold width*height ints, nv21 must hold width*height*3/2 bytes, and width and
        // height must not exceed the bitmap's size.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Integer BT.601 studio-range luma: pure red (255,0,0) gives (66*255+128)>>8 = 66,
                // plus 16 = 82.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[j * width + i] = (byte) clamp(y);
                // Chroma is sampled from the top-left pixel of each 2x2 block rather than
                // averaged, and V is written before U as NV21 requires.
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) clamp(v);
                    nv21[uvIndex++] = (byte) clamp(u);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * NV21 转 NV12（YUV420SemiPlanar）：Y 原样复制，每对 VU 交换为 UV
     */
    public static void NV21toI420SemiPlanar(byte[] nv21, byte[] nv12, int width, int height) {
        int ySize = width * height;
        System.arraycopy(nv21, 0, nv12, 0, ySize);
        // Walks the chroma area two bytes at a time and swaps V,U into U,V; for a 4x2 frame that
        // covers indices 8 to 11.
        for (int i = ySize; i + 1 < ySize + ySize / 2; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
    }
}
