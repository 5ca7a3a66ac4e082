/*
 * Encodes camera preview frames to H.264 and passes the output to a muxer thread that is held only
 * weakly. add() puts each NV21 frame into a LinkedBlockingQueue. run() takes frames one at a time
 * in arrival order, then rotates, watermarks and encodes each one on this same thread. Because all
 * processing runs here, the scratch arrays, bitmap and canvas are reused without locking. The
 * codec is created in run() only after setMuxerReady(true), and run() waits on lock while the
 * muxer is not ready. release() ends the loop through exit() and joins it, then frees the codec
 * and buffers.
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

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.util.SYUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

//录制视频
public class VideoEncoderThread_v3 extends Thread {
	private MediaCodec mMediaCodec; // 编码器
	private WeakReference<MediaMuxerThread> mediaMuxer;
	private static final String MIME_TYPE = "video/avc"; // H.264视频
	/**
	 * Size of one YUV 4:2:0 frame, width*height*3/2. For example, 640x480 gives 460800 bytes, and
	 * add() drops frames of any other size.
	 */
	private int length;// 单帧数据的长度
	/**
	 * Unbounded, so put() never waits for space. Only run() takes from it.
	 */
	private BlockingQueue<EncoderEntity> frameBytes;
	private byte[] mFrameData;

	/**
	 * Static, so each new instance overwrites it for all instances.
	 */
	private static int BIT_RATE; // 需要调整下码率信息微调好的视频效果
	/**
	 * In microseconds, so each dequeue waits at most 10 ms.
	 */
	private static final int TIMEOUT_USEC = 10000;

	public int getW() {
		return App.previewWidth;
	}

	public int getH() {
		return App.previewHeight;
	}


	/**
	 * Output of bitmapToNv21, reused for every frame.
	 */
	private byte[] nv21;
	/**
	 * Scratch space for bitmapToNv21, one int per pixel.
	 */
	private int[] argb;
	// 计算yuv数组的长度
	public VideoEncoderThread_v3(WeakReference<MediaMuxerThread> mediaMuxer) {
		this.mediaMuxer = mediaMuxer;
		frameBytes = new LinkedBlockingQueue<>();
		length = getW() * getH() * 3 / 2;
		mFrameData = new byte[length];
		nv21 = new byte[getW()*getH()*3/2];
		this.argb = new int[getW()*getH()];
		this.output = new byte[getW()*getH()+getW()*getH()/2];

		BIT_RATE = getW()*getH()* App.bitRate;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(25);
		prepare();
	}

	Paint paint ;
	private MediaFormat mediaFormat;
	private MediaCodec.BufferInfo mBufferInfo;
	private void prepare() {
		mBufferInfo = new MediaCodec.BufferInfo();
		// Width and height are swapped because processFrame rotates every frame by 90 or 270
		// degrees, so encoded frames are H wide and W tall.
		mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);//Nv12
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL); // 关键帧间隔时间  单位s

	}

	private void startMediaCodec() throws IOException {
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		// Set only after start() succeeds. add() and the encode branch of run() both depend on it.
		isStart = true;
	}


	private volatile boolean isStart = false;
	private volatile boolean isExit = false;
	private final Object lock = new Object();
	/**
	 * Wakes run() if it is blocked waiting for the muxer.
	 */
	public void setMuxerReady(boolean muxerReady){
		synchronized (lock){
			Log.e("=====视频录制",Thread.currentThread().getId()+" video -- setMuxerReady..."+muxerReady);
			isMuxerReady = muxerReady;
			lock.notifyAll();
		}
	}
	private volatile boolean isMuxerReady = false;
	// 添加到缓存中进行进行编码
	public void add(byte[] srcByte, Bitmap water){
		UniLogUtils.e("子线程 添加到待处理队列中！！！"+isMuxerReady+":"+isStart );
		if (srcByte.length != length){
			UniLogUtils.e("遇到不一样长度的了: 长度："+length+"  实际长度："+srcByte.length );
			return;
		}
		if (frameBytes != null && isMuxerReady && isStart) {
			EncoderEntity entity = new EncoderEntity();
			entity.data = srcByte;
			entity.waterMark=water;
			try{
				frameBytes.put(entity);
				UniLogUtils.e("线程队列size:"+frameBytes.size());
			}catch (InterruptedException e){
				// If put is interrupted, pending frames are discarded and the interrupt reaches
				// the caller as an unchecked exception.
				if (frameBytes!=null) frameBytes.clear();
				throw new RuntimeException(e);
			}
		}
	}

	public int sizeOfFrame(){
		if (frameBytes == null) return -1;
		return frameBytes.size();
	}

	@Override
	public void run() {
		super.run();
		while (!isExit){
			if (isStart){
				// When the queue is empty, polls again every 2 ms.
				if (frameBytes.isEmpty()){
					if (isStart) {
						UniLogUtils.e("子线程 库存已经取用完 ");

						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else {
					try {
						// take() returns at once here because the queue is not empty and no other
						// thread takes from it.
						EncoderEntity entity = frameBytes.take();
						entity.data = processFrame(entity);
						encodeFrame(entity);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}else {
				// With no running codec, first releases any old codec and then waits under lock
				// until the muxer is ready or exit() is called.
				stopMediaCodec();
				if (!isMuxerReady){

					synchronized (lock){
						try {
							Log.e("=====视频录制","video -- 等待混合器准备...");
							// Checked again under the lock, so a setMuxerReady or exit since the check
							// above is not missed.
							if (!isMuxerReady && !isExit) lock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// If run() was woken by exit() instead, this is skipped and the loop ends. If
				// starting the codec throws IOException, it is retried on the next pass after 2
				// ms.
				if (isMuxerReady) {
					try {
						Log.e("=====视频录制","video -- startMediaCodec...");
						startMediaCodec();
					} catch (IOException e) {
						UniLogUtils.e("startMediaCodec 方法启动时异常："+e.toString());
						isStart = false;
						try {
							Thread.sleep(2);
						} catch (InterruptedException ex) {
						}
					}

				}
			}
		}
		Log.e("=====视频录制", "Video 录制线程 退出...");
	}
	/**
	 * Sets the flag under lock and notifies, so a run() waiting for the muxer wakes up and leaves
	 * its loop.
	 */
	public void exit(){
		synchronized (lock){
			this.isExit = true;
			lock.notifyAll();
		}
	}
	private byte[] output;

	/**
	 * Created on the first frame, H wide and W tall to match the rotated frame.
	 */
	private Bitmap bitmapAll;
	private Canvas canvas;

	/**
	 * Rotates (90 degrees for the back camera, 270 otherwise), draws the watermark at the top-left
	 * and converts back to NV21. The bitmap is reused across frames; the canvas is rebound each
	 * call and detached afterwards. A null return makes encodeFrame skip the frame.
	 */
	private byte[] processFrame(EncoderEntity entity){
		if (entity.data==null){
			return null;
		}
		if (this.bitmapAll == null){
			this.bitmapAll = Bitmap.createBitmap(getH(),getW(), Bitmap.Config.ARGB_8888);
		}
		if (this.canvas == null){
			this.canvas = new Canvas(this.bitmapAll);
		}else{
			// The canvas is detached at the end of each call, so it must be bound again here.
			this.canvas.setBitmap(this.bitmapAll);
		}

		byte[] i420 ;
		if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK){
			// The result shares the output array and stays valid only until the next frame is
			// rotated.
			i420  = SYUtils.rotateYUV420Degree90(entity.data, output, getW(), getH());
		}else {
			i420  = SYUtils.rotateYUV420Degree270(entity.data, output, getW(), getH());
		}
		Allocation bmpout = LuanQingCamera.nv21Converter.nv21ToBitmap(i420,getH(),getW());
		if (bmpout == null) return null;

		bmpout.copyTo(this.bitmapAll);
		if (entity.waterMark!=null){
			this.canvas.drawBitmap(entity.waterMark,0,0,paint);
		}
		// The result is the shared nv21 array. encodeFrame consumes it before the next frame
		// overwrites it.
		byte[] result = SYUtils.bitmapToNv21(this.bitmapAll,this.bitmapAll.getWidth(),this.bitmapAll.getHeight(),nv21,argb);
		this.canvas.setBitmap(null);
		return result;
	}

	/**
	 * Converts the NV21 frame to semi-planar data in mFrameData, queues it into the codec, then
	 * drains every output buffer that is ready.
	 */
	private void encodeFrame(EncoderEntity entity) {
		Log.w("=====视频录制", "VideoEncoderThread.encodeFrame()");
		if (entity.data == null) {
			return;
		}
		SYUtils.NV21toI420SemiPlanar(entity.data, mFrameData,getW(),getH());
		if (entity != null) {
			entity.data = null;//帮助回收
		}
		ByteBuffer[] encoderInputBuffers = mMediaCodec.getInputBuffers();
		ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
		// If no input buffer frees up within 10 ms the frame is dropped, but pending output is
		// still drained.
		int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuf = encoderInputBuffers[inputBufferIndex];
			inputBuf.clear();
			inputBuf.put(mFrameData);
			// The timestamp is System.nanoTime in microseconds. End of stream is flagged only if
			// isExit is already true at this moment.
			mMediaCodec.queueInputBuffer(inputBufferIndex, 0,	mFrameData.length, System.nanoTime() / 1000, isExit ? MediaCodec.BUFFER_FLAG_END_OF_STREAM :0);
		} else {
			Log.e("=====视频录制", "input buffer not available");
		}
		int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
		// Any other negative status, such as try-again-later, ends the drain until the next frame.
		while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
				MediaFormat outputFormat = mMediaCodec.getOutputFormat();
				MediaMuxerThread mediaMuxerThread = mediaMuxer.get();
				if (mediaMuxerThread != null) {
					// The muxer gets this as track 0 along with the codec's output format.
					mediaMuxerThread.addTrackIndex(0, outputFormat);
				}
			}else {

				ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {//是编码需要的特定数据，不是媒体数据
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0) {
					MediaMuxerThread mediaMuxerThread = mediaMuxer.get();
					// Encoded data is written only after the muxer has started; earlier output is
					// discarded.
					if (mediaMuxerThread != null&&mediaMuxerThread.isMuxerStart()) {
						mediaMuxerThread.addMuxerData(new MediaMuxerThread.MuxerData(0, outputBuffer, mBufferInfo));
					}

				}

				// Every dequeued output buffer must be released, or the codec runs out of buffers
				// and stalls.
				mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			}
			outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
		}
	}
	/**
	 * Accepts a null codec, so the idle branch of run() can call it on every pass. It always
	 * clears isStart.
	 */
	private void stopMediaCodec(){
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
		isStart = false;
		Log.e("=====视频录制", "stop video 录制...");
	}
	/**
	 * Waits for run() to end before the codec, bitmap and queue go. Afterwards frameBytes is null,
	 * so add() ignores frames and sizeOfFrame() returns -1.
	 */
	public void release(){
		exit();
		try {
			join();
		} catch (InterruptedException e) {
		}
		stopMediaCodec();

		this.mFrameData = null;
		this.nv21=null;this.argb=null;this.output=null;
		// Recycling happens only after join(), so run() can no longer be drawing into the bitmap.
		if (bitmapAll!=null)bitmapAll.recycle();
		if (canvas!=null) canvas = null;
		if (frameBytes != null){
			frameBytes.clear();
			frameBytes = null;

		}
	}

}
