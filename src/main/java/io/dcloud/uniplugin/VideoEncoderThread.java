/*
 * Encodes camera preview frames to H.264 and passes the output to a muxer thread that is held only
 * weakly. add() queues each NV21 frame in frameBytes and sends it to a pool of three threads,
 * where a FrameTask rotates it, draws the watermark and marks it valid. run(), on this thread,
 * removes a frame only when the head of the queue is valid, so frames are encoded in capture order
 * even when workers finish out of order. The caller, the workers and this thread all share
 * isStart, isMuxerReady and isExit. release() stops the loop and joins it, then frees the codec,
 * the pool and the queue.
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

import androidx.core.util.Pools;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.entity.EncoderPool;
import io.dcloud.uniplugin.util.SYUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//录制视频
public class VideoEncoderThread extends Thread {
	private MediaCodec mMediaCodec; // 编码器
	private WeakReference<MediaMuxerThread> mediaMuxer;
	private static final String MIME_TYPE = "video/avc"; // H.264视频
	/**
	 * encodeFrame hands each entity to this pool once its data has been converted into mFrameData.
	 */
	private volatile EncoderPool encoderPool = new EncoderPool();
	/**
	 * Size of one YUV 4:2:0 frame, width*height*3/2. For example, 640x480 gives 460800 bytes, and
	 * add() drops frames of any other size.
	 */
	private int length;// 单帧数据的长度
	/**
	 * Written by add() on the caller's thread, read and trimmed by run(), and its elements are
	 * updated by workers. Vector synchronizes each single call.
	 */
	private volatile Vector<EncoderEntity> frameBytes;
	/**
	 * Reused for every frame and touched only by encodeFrame on this thread.
	 */
	private byte[] mFrameData;

	/**
	 * Static, so each new instance overwrites it for all instances.
	 */
	private static int BIT_RATE; // 需要调整下码率信息微调好的视频效果
	/**
	 * In microseconds, so each dequeue waits at most 10 ms.
	 */
	private static final int TIMEOUT_USEC = 10000;

	/**
	 * Keeps up to 20 idle FrameTasks for reuse.
	 */
	private final Pools.Pool<FrameTask> mRunnablePool = new Pools.SynchronizedPool<>(20);

	ExecutorService scheduler;

	/**
	 * Rebinds a pooled task to the new entity, or creates a task when the pool is empty.
	 */
	public FrameTask acquire(EncoderEntity encoder) {
		FrameTask task = mRunnablePool.acquire();
		if (task == null) {
			task = new FrameTask(encoder);
		}else {
			task.encoder = encoder;
		}
		return task;
	}

	/**
	 * Called from FrameTask.run's finally block, so a task becomes reusable as soon as it
	 * finishes.
	 */
	public void release(FrameTask task) {
		mRunnablePool.release(task);
	}

	public int getW() {
		return App.previewWidth;
	}

	public int getH() {
		return App.previewHeight;
	}


	// 计算yuv数组的长度
	public VideoEncoderThread(WeakReference<MediaMuxerThread> mediaMuxer) {
		this.mediaMuxer = mediaMuxer;
		frameBytes = new Vector<>();
		scheduler = Executors.newFixedThreadPool(3);

		length = getW() * getH() * 3 / 2;
		mFrameData = new byte[length];

		// Preview area times App.bitRate. For example, 640x480 with bitRate 3 gives 921600 bits
		// per second.
		BIT_RATE = getW()*getH()* App.bitRate;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(25);

		// Only builds the format. The codec itself is created later in run().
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
			// The entity is queued before it is submitted, so its position in frameBytes fixes its
			// encoding order no matter which worker finishes first.
			frameBytes.add(entity);
			scheduler.execute(acquire(entity));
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
					EncoderEntity entity = frameBytes.get(0);
					// If the head has not been processed yet, it stays in place and the loop
					// sleeps 10 ms, so later frames cannot overtake it.
					if (entity!=null&&entity.valid){
						frameBytes.remove(0);//移除当前帧数据
						/**
						 * scheduler = Executors.newFixedThreadPool(3);的时候，底层为 LinkedBlockingQueue，这里是有序的
						 * scheduler = Executor.newCachedThreadPool();时候，底层为SynchronousQueue，这里是无序的
						 */


						UniLogUtils.e("宿主子线程 帧数据总元素："+frameBytes.size()+ "  isExit="+isExit+"");
						encodeFrame(entity);
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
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
				// starting the codec throws IOException, it is retried on the next pass after 5
				// ms.
				if (isMuxerReady) {
					try {
						Log.e("=====视频录制","video -- startMediaCodec...");
						startMediaCodec();
					} catch (IOException e) {
						UniLogUtils.e("startMediaCodec 方法启动时异常："+e.toString());
						isStart = false;
						try {
							Thread.sleep(5);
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
	/**
	 * Runs on worker threads. Rotates the frame 90 degrees for the back camera and 270 otherwise,
	 * renders it into an H x W bitmap, draws the watermark at the top-left and converts back to
	 * NV21. Each call has its own buffers, so each entry keeps its own frame. A null return still
	 * gets marked valid, so the entry leaves the queue and encodeFrame skips it.
	 */
	private byte[] processFrame(EncoderEntity entity){
		if (entity.data==null){
			UniLogUtils.e("遇到了空的数据");
			return null;
		}
		byte[] i420 ;
		if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK){
			i420  = SYUtils.rotateYUV420Degree90(entity.data, new byte[length], getW(), getH());
		}else {
			i420  = SYUtils.rotateYUV420Degree270(entity.data, new byte[length], getW(), getH());
		}

		// H wide and W tall, to match the rotated frame.
		Bitmap bitmap = Bitmap.createBitmap(getH(),getW(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Allocation bmpout = LuanQingCamera.nv21Converter.nv21ToBitmap(i420,getH(),getW());
		if (bmpout == null) return null;

		bmpout.copyTo(bitmap);
		if (entity.waterMark!=null){
			canvas.drawBitmap(entity.waterMark,0,0,paint);
		}

		// Fresh output arrays on every call keep concurrent workers from sharing buffers.
		byte[] result = SYUtils.bitmapToNv21(bitmap,bitmap.getWidth(),bitmap.getHeight(),new byte[length],new int[getW()*getH()]);

		bitmap.recycle();
		canvas.setBitmap(null);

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
		if (!entity.valid) return;
		SYUtils.NV21toI420SemiPlanar(entity.data, mFrameData,getW(),getH());
		if (entity != null) {
			entity.data = null;
			//释放
			encoderPool.release(entity);
		}

		ByteBuffer[] encoderInputBuffers = mMediaCodec.getInputBuffers();
		ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
		// If no input buffer frees up within 10 ms the frame is dropped, but pending output is
		// still drained.
		int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuf = encoderInputBuffers[inputBufferIndex];
			// 这里时刻记得先把ByteBuffer对象的position移到首位，否则可能导致已写入的编码数据没办法全部都消耗到
			inputBuf.clear();
			// put需要一个ByteBuffer（数据容器），所以我们上面才把需要编码的视频数据转到ByteBuffer中
			inputBuf.put(mFrameData);
			UniLogUtils.e("写入数据-> 输 入 流"+mFrameData.length+" isExit="+isExit);
			// 现在告诉编码器，输入的缓冲区中包含了1帧要编码的数据
			// presentationTimeUs 是一个增长的时间戳，这里特意使用System.nanoTime() / 1000，因为这个方法返回的是以纳秒为单位的时间
			mMediaCodec.queueInputBuffer(inputBufferIndex, 0,
					mFrameData.length, System.nanoTime() / 1000, isExit ? MediaCodec.BUFFER_FLAG_END_OF_STREAM :0);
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
				boolean isKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
				Log.i("子线程关键帧", "is key frame :%s" + isKeyFrame);

				if (mBufferInfo.size != 0) {
					MediaMuxerThread mediaMuxerThread = mediaMuxer.get();
					// Encoded data is written only after the muxer has started; earlier output is
					// discarded.
					if (mediaMuxerThread != null&&mediaMuxerThread.isMuxerStart()) {
						UniLogUtils.e("写入数据-> 输出流"+mBufferInfo.size+"  "+entity.valid);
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
	 * Waits for run() to end before the codec and buffers go. Afterwards frameBytes is null, so
	 * add() ignores frames and sizeOfFrame() returns -1.
	 */
	public void release(){
		// The loop must end before the codec is stopped, because run() may be inside encodeFrame.
		exit();
		try {
			join();
		} catch (InterruptedException e) {
		}
		stopMediaCodec();
		try {
			scheduler.shutdown();
			scheduler = null;
		}catch (Exception e){}

		this.mFrameData = null;

		if (frameBytes != null){
			frameBytes.clear();
			frameBytes = null;
		}
	}
	/**
	 * Worker-side step that fills entity.data with the processed frame and marks it ready for
	 * run().
	 */
	private class FrameTask implements Runnable{
		private volatile EncoderEntity encoder;
		FrameTask(EncoderEntity encoder){
			this.encoder = encoder;
		}
		@Override
		public void run() {
			try {
				// Does nothing while exiting or while the codec is not running.
				if (!isExit&&isStart){
					encoder.data = processFrame(encoder);
					encoder.valid = true;
					UniLogUtils.e("子线程处理完毕并添加到主队列"+Thread.currentThread().getName());
					Thread.sleep(1);
				}
			} catch (InterruptedException ignored) {

			}finally {
				release(this);
			}
		}
	}

}
