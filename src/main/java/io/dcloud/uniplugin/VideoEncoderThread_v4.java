/*
 * Encodes camera preview frames to H.264 with an asynchronous MediaCodec and passes the encoded
 * output to a weakly held MediaMuxerThread. add() queues frames once the muxer is ready and the
 * codec has started. The codec's input callback then rotates each frame, draws its optional
 * watermark, converts it to semi-planar YUV and queues it. Output buffers and the output format go
 * to the muxer under track index 0. run() waits on lock until setMuxerReady(true) and then starts
 * the codec. exit() ends that loop, and release() also stops the codec and drops the buffers.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.renderscript.Allocation;
import android.util.Log;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.util.SYUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * 视频录制线程
 */
public class VideoEncoderThread_v4 extends Thread {
    /**
     * Filled by add() on the caller's thread and drained in onInputBufferAvailable, on the codec
     * callback thread or, for a kept input buffer, in add(). Vector's synchronized methods cover
     * each single add or remove.
     */
    private volatile Vector<EncoderEntity> frameBytes;

    /**
     * Monitor for the wait/notify handshake between run(), setMuxerReady() and exit().
     */
    private final Object lock = new Object();

    private MediaCodec mMediaCodec;
    private MediaCodec.Callback callback;
    /**
     * Input buffers the codec offered while no frame was queued. The codec does not offer them
     * again, so add() fills the first one with the next frame.
     */
    private final Vector<Integer> freeInputs = new Vector<>();

    /**
     * True from just before codec start until stopMediaCodec; together with isMuxerReady it gates
     * both add() and the input callback.
     */
    private volatile boolean isStart = false;
    private volatile boolean isExit = false;
    private volatile boolean isMuxerReady = false;

    private static final String MIME_TYPE = "video/avc";
    /**
     * Static, yet recomputed by each constructor as pixel count times App.bitRate, e.g. 1280x720
     * with bitRate 3 gives 2,764,800.
     */
    private static int BIT_RATE; // 比特率
    private MediaFormat mediaFormat;
    /**
     * Expected NV21 frame size w*h*3/2, e.g. 640x480 gives 460,800 bytes; add() drops any frame of
     * another size.
     */
    private int length;
    private byte[] mFrameData;
    /**
     * Weak, so the encoder does not keep the muxer alive; every use checks get() for null.
     */
    private WeakReference<MediaMuxerThread> mediaMuxer;

    /**
     * Sizes all reusable frame buffers from the preview size at construction, so they no longer
     * match if App.previewWidth or App.previewHeight change afterwards; the codec itself is
     * created only later by run().
     */
    public VideoEncoderThread_v4(WeakReference<MediaMuxerThread> muxerThread) {
        this.mediaMuxer = muxerThread;
        frameBytes = new Vector<EncoderEntity>();
        length = getW() * getH() * 3 / 2;
        mFrameData = new byte[length];
        nv21 = new byte[getH() * getW() * 3 / 2];
        argb = new int[getH() * getW()];
        output = new byte[getH() * getW() + getH() * getW() / 2];
        BIT_RATE = getH() * getW() * App.bitRate;
        paint.setColor(Color.WHITE);//设置颜色
        paint.setTextSize(25);
        prepare();
    }

    public int getW() {
        return App.previewWidth;
    }

    public int getH() {
        return App.previewHeight;

    }

    private void prepare() {
        // Width and height are swapped because processFrame rotates every frame by 90 or 270
        // degrees before encoding.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());//设置视频的宽高值
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE); // 设置视频的比特率(但这不是实际视频的比特率)
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);//CBR比特率
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);//设置帧率
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL); //I帧间隔单位秒
    }

    private void startMediaCodec() {
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);

            mMediaCodec.setCallback(callback = new MediaCodec.Callback() {
                @Override
                public synchronized void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                    UniLogUtils.e("检测数据写入 混合线程 进程检查2 onInputBufferAvailable " + frameBytes.size() + " " + !isStart + "  " + isExit + "  " + (!isMuxerReady));
                    if (isStart && !isExit && isMuxerReady) {
                        if (!frameBytes.isEmpty()) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(index);
                            if (inputBuffer != null) {
                                EncoderEntity entity = frameBytes.remove(0);
                                entity.data = processFrame(entity);
                                // Timestamp in microseconds, taken when the frame is queued rather
                                // than when it was captured.
                                long pts = System.nanoTime() / 1000;
                                // Converts the rotated NV21 frame into the layout declared as
                                // COLOR_FormatYUV420SemiPlanar in prepare().
                                SYUtils.NV21toI420SemiPlanar(entity.data, mFrameData, getW(), getH());
                                inputBuffer.clear();
                                if (mFrameData != null) {
                                    inputBuffer.put(mFrameData);
                                }
                                codec.queueInputBuffer(index, 0,
                                        mFrameData.length,
                                        pts, 0);
                            }
                            UniLogUtils.e("检测数据写入 数据写入完成 ：" + mFrameData.length + "  " + inputBuffer.position());
                        } else {
                            freeInputs.add(index);
                        }
                    }
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    UniLogUtils.e("检测数据写入 混合线程 onOutputBufferAvailable = " + index + "   " + (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
                    if (index >= 0) {
                        ByteBuffer encodedData = codec.getOutputBuffer(index);
                        // Codec-config buffers are not written as samples; the muxer gets that
                        // data through the format passed to addTrackIndex.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            info.size = 0;
                        }
                        if (info.size != 0) {
                            if (encodedData != null) {
                                MediaMuxerThread thread = mediaMuxer.get();
                                // Encoded data reaching this point before the muxer has started is
                                // released below and lost.
                                if (thread != null && thread.isMuxerStart()) {
                                    thread.addMuxerData(new MediaMuxerThread.MuxerData(0, encodedData, info));
                                }
                            }
                        }
                        //写入完成 释放
                        codec.releaseOutputBuffer(index, false);
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    UniLogUtils.e("编码器出错：" + e.toString());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    MediaMuxerThread thread = mediaMuxer.get();
                    if (thread != null) {
                        // Track slot 0 is the video track; the same index tags each sample in
                        // onOutputBufferAvailable.
                        thread.addTrackIndex(0, format);
                    }
                }
            });
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            isStart = true;
            mMediaCodec.start();
        } catch (Exception e) {
            UniLogUtils.e("=====检测数据写入 捕获到异常：" + e.toString());
        }

    }

    /**
     * Set under lock so notifyAll wakes a run() blocked waiting for the muxer.
     */
    public void setMuxerReady(boolean isMuxerReady) {
        synchronized (lock) {
            Log.e("=====视频录制", Thread.currentThread().getId() + " video -- setMuxerReady..." + isMuxerReady);
            this.isMuxerReady = isMuxerReady;
            lock.notifyAll();
        }
    }

    //添加数据
    public void add(byte[] data, Bitmap waterMark) {
        //视频数据不对 不添加
        if (data.length != length) {
            return;
        }
        // Frames arriving before the muxer is ready or the codec has started are discarded, not
        // buffered.
        if (frameBytes != null && isMuxerReady && isStart) {
            EncoderEntity encoderEntity = new EncoderEntity();
            encoderEntity.data = data;
            encoderEntity.waterMark = waterMark;
            frameBytes.add(encoderEntity);
            UniLogUtils.e("检测数据写入 队列size:" + frameBytes.size());
            // Feeds at most one kept input buffer per call, on the caller's thread.
            if (!freeInputs.isEmpty()) {
                callback.onInputBufferAvailable(mMediaCodec, freeInputs.remove(0));
            }
        }
    }

    /**
     * Returns -1 once release() has nulled the queue.
     */
    public int sizeOfFrame() {
        if (frameBytes == null) {
            return -1;
        }
        return frameBytes.size();
    }

    @Override
    public void run() {
        super.run();
        while (!isExit) {
            if (!isStart) {
                UniLogUtils.e("=====进入到run方法");
                // Also clears freeInputs and isStart, so buffer indices from an earlier codec are
                // never reused with a new one.
                stopMediaCodec();
                if (!isMuxerReady) {
                    synchronized (lock) {
                        try {
                            Log.e("=====视频录制", "video -- 等待混合器准备...");
                            // If it wakes while the muxer is still not ready, the check below
                            // fails and the loop comes back here.
                            // Checked again under the lock, so a setMuxerReady or exit since
                            // the check above is not missed.
                            if (!isMuxerReady && !isExit) lock.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                }
                //录制开始
                if (isMuxerReady) {
                    Log.e("=====视频录制", "video -- startMediaCodec...");
                    startMediaCodec();
                }
            }
        }
        Log.e("=====视频录制", "Video 录制线程 退出...");
    }

    /**
     * Set under lock so a run() waiting for the muxer wakes, sees isExit and leaves the loop.
     */
    public void exit() {
        synchronized (lock) {
            isExit = true;
            lock.notifyAll();
        }
    }

    private byte[] nv21;
    private Bitmap bitmapAll;
    private Canvas canvas;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] output;
    private int[] argb;

    /**
     * Rotates the frame into a portrait bitmap H wide by W tall, turning it 90 degrees for the
     * back camera and 270 for the front. It then draws the watermark at the top-left and converts
     * the bitmap back to NV21 in the reused nv21 buffer. Returns null for null input or a failed
     * conversion.
     */
    private byte[] processFrame(EncoderEntity entity) {
        byte[] data = entity.data;
        if (data == null) {
            return null;
        }
        if (bitmapAll == null) {
            bitmapAll = Bitmap.createBitmap(getH(), getW(), Bitmap.Config.ARGB_8888);
        }
        if (canvas == null) {
            canvas = new Canvas(bitmapAll);
        } else {
            canvas.setBitmap(bitmapAll);
        }
        //旋转yuv 竖屏yuv换取一个
        byte[] rotated;
        //BEHIND后置，FRONT前置摄像头
        if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotated = SYUtils.rotateYUV420Degree90(data, output, getW(), getH());
        } else {
            rotated = SYUtils.rotateYUV420Degree270(data, output, getW(), getH());
        }
        Allocation rgba = LuanQingCamera.nv21Converter.nv21ToBitmap(rotated, getH(), getW());
        if (rgba == null) {
            return null;
        }
        rgba.copyTo(bitmapAll);
        if (entity.waterMark != null) {
            canvas.drawBitmap(entity.waterMark, 0f, 0f, paint);//在 0，0坐标开始画入
        }
        byte[] bitmapToNv21 = SYUtils.bitmapToNv21(bitmapAll, bitmapAll.getWidth(), bitmapAll.getHeight(), nv21, argb);
        // Detaches the bitmap between frames; the next call binds it again at the top.
        canvas.setBitmap(null);
        return bitmapToNv21;
    }


    private void stopMediaCodec() {
        if (mMediaCodec != null) {
            // stop() discards pending callbacks; the callback can only be removed once the codec
            // is no longer executing.
            mMediaCodec.stop();
            mMediaCodec.setCallback(null);
            mMediaCodec.release();
            mMediaCodec = null;
        }
        freeInputs.clear();
        isStart = false;
    }


    /**
     * Order matters: exit() first ends run(), then the codec stops before its buffers are dropped;
     * a nulled frameBytes makes add() skip and sizeOfFrame() return -1.
     */
    public void release() {
        //退出线程
        exit();
        //停止编码
        stopMediaCodec();
        mFrameData = null;
        nv21 = null;
        argb = null;
        output = null;
        if (bitmapAll != null) {
            bitmapAll.recycle();
        }
        if (canvas != null) {
            canvas = null;
        }
        if (frameBytes != null) {
            frameBytes.clear();
            frameBytes = null;
        }
    }
}
