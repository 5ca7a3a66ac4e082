/*
 * Runs one recording at a time. startMuxer creates the MP4 muxer and the encoder thread and starts
 * both. addVideoFrameData passes frames to the encoder, which is expected to call addTrackIndex
 * with its output format and queue encoded chunks through addMuxerData. run drains that queue into
 * the file. stopMuxer stops the encoder first, lets the queue drain, then stops and releases the
 * muxer.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 录像的混合器线程：VideoEncoderThread 编码出的 H.264 数据由这里写入 getFullPath(2) 的 MP4 文件。
 */
public class MediaMuxerThread extends Thread {
    /**
     * Null whenever no recording is running. addVideoFrameData reads it without the lock, so it
     * copies the field into a local first.
     */
    private static MediaMuxerThread mediaMuxerThread;

    private final MediaMuxer mediaMuxer;
    private final VideoEncoderThread videoThread;
    private final LinkedBlockingQueue<MuxerData> muxerDatas = new LinkedBlockingQueue<>();
    private int videoTrackIndex = -1;
    /**
     * volatile because these flags are written and read from different threads.
     */
    private volatile boolean isMuxerStart = false;
    private volatile boolean isExit = false;

    private MediaMuxerThread(String path) throws IOException {
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoThread = new VideoEncoderThread(new WeakReference<>(this));
    }

    /**
     * 开始录制：启动混合器线程与编码线程
     */
    public static synchronized void startMuxer() {
        // A second start while a recording is running is ignored.
        if (mediaMuxerThread != null) {
            return;
        }
        try {
            mediaMuxerThread = new MediaMuxerThread(BaseCamera.videoSavePath);
        } catch (IOException e) {
            UniLogUtils.e("创建混合器失败：" + e);
            return;
        }
        mediaMuxerThread.videoThread.setMuxerReady(true);
        mediaMuxerThread.videoThread.start();
        mediaMuxerThread.start();
    }

    /**
     * 停止录制：停止编码，写完队列中的数据，停止并释放混合器后返回
     */
    public static synchronized void stopMuxer() {
        if (mediaMuxerThread == null) {
            return;
        }
        MediaMuxerThread thread = mediaMuxerThread;
        // Clearing the field first stops addVideoFrameData from feeding frames during shutdown.
        mediaMuxerThread = null;
        try {
            // The encoder is stopped and joined before isExit is set, so whatever it queued is
            // written before run ends.
            thread.videoThread.exit();
            thread.videoThread.join();
            //等正在处理的帧结束，再释放编码线程的缓冲区
            thread.videoThread.scheduler.shutdown();
            thread.videoThread.scheduler.awaitTermination(1, TimeUnit.SECONDS);
            thread.videoThread.release();
            thread.isExit = true;
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // MediaMuxer.stop throws if the muxer never started, as happens when no track was added.
        if (thread.isMuxerStart) {
            thread.mediaMuxer.stop();
        }
        thread.mediaMuxer.release();
    }

    /**
     * 添加一帧预览数据与当前水印
     */
    public static void addVideoFrameData(byte[] data, Bitmap waterMark) {
        MediaMuxerThread thread = mediaMuxerThread;
        if (thread != null) {
            thread.videoThread.add(data, waterMark);
        }
    }

    /**
     * 添加视频轨道并启动混合器
     */
    public synchronized void addTrackIndex(int index, MediaFormat format) {
        // Only the first format is used and later calls are ignored. The muxer must have its track
        // before start, and there is one video track.
        if (isMuxerStart) {
            return;
        }
        videoTrackIndex = mediaMuxer.addTrack(format);
        mediaMuxer.start();
        isMuxerStart = true;
    }

    public boolean isMuxerStart() {
        return isMuxerStart;
    }

    public void addMuxerData(MuxerData data) {
        muxerDatas.add(data);
    }

    @Override
    public void run() {
        // After isExit is set, the loop keeps going until the queue is empty. The 10 ms poll
        // timeout lets it recheck isExit.
        while (!isExit || !muxerDatas.isEmpty()) {
            try {
                MuxerData data = muxerDatas.poll(10, TimeUnit.MILLISECONDS);
                // Data that arrives before the muxer has started is dropped.
                if (data != null && isMuxerStart) {
                    mediaMuxer.writeSampleData(videoTrackIndex, data.byteBuf, data.bufferInfo);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, and anything still queued is not written.
                return;
            }
        }
    }

    /**
     * 一段编码数据：复制字节与 BufferInfo，编码器的缓冲区随后即被释放（只有一条视频轨道，写入时用 videoTrackIndex）
     */
    public static class MuxerData {
        ByteBuffer byteBuf;
        MediaCodec.BufferInfo bufferInfo;

        public MuxerData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
            // The bytes are copied out of the encoder's buffer; for example, offset 16 and size
            // 1000 give a new 1000-byte buffer at position 0, recorded with offset 0. duplicate()
            // leaves the source buffer's position and limit as they were.
            this.byteBuf = ByteBuffer.allocate(bufferInfo.size);
            ByteBuffer source = byteBuf.duplicate();
            source.position(bufferInfo.offset);
            source.limit(bufferInfo.offset + bufferInfo.size);
            this.byteBuf.put(source);
            this.byteBuf.flip();
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.bufferInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }
}
