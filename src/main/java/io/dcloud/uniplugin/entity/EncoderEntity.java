/*
 * Holds one frame waiting to be encoded and the watermark in use when it was taken; valid is
 * volatile because it is shared across threads.
 */
package io.dcloud.uniplugin.entity;

import android.graphics.Bitmap;

/**
 * 一帧待编码的数据：预览帧与当时的水印，valid 表示已处理完毕可以编码。
 */
public class EncoderEntity {
    public byte[] data;
    public Bitmap waterMark;
    public volatile boolean valid;
}
