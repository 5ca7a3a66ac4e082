/*
 * Base for the camera component. It holds the component's state, the watermark data, the save
 * paths, the preview callback buffers and the device direction. The static fields are shared with
 * the recording code. MediaMuxerThread reads videoSavePath directly, and the encoding side is said
 * to read cameraType. An OrientationEventListener keeps direction up to date, and
 * WaterMarkClickEvent reports watermark taps to JS as "onWaterMarkClick".
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相机组件基类：组件状态、给 JS 的事件、保存路径、预览回调缓冲区和设备方向。
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {
    //0 后置摄像头，1 前置摄像头（编码线程据此决定旋转方向）
    public static int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    //水印是否随设备旋转
    public static boolean isAutoRotate = true;
    //当前录像的保存路径（录像线程写入此处）
    protected static String videoSavePath;
    //预览回调缓冲区个数：0 号用于未录像时，其余轮流用于录像
    private static final int CACHE_BUFFER_COUNT = 5;

    protected boolean isPreviewing = false;
    protected boolean isAutoPreview = true;
    protected boolean isRecording = false;
    protected boolean autoFocus = true;
    protected String flashMode = "off";
    //拍照画质等级：1 低，2 中，3 高
    protected int quality = 3;
    //预览数据每像素位数
    protected int previewFormat = 12;
    /**
     * The image and tag lists are indexed by WaterMarkClickEvent. The project data is sent whole
     * for text watermarks.
     */
    protected List<Map<String, Object>> mImageData;
    protected Map<String, Object> mTableData;
    protected List<Map<String, Object>> mTagData;
    protected Map<String, Object> mProjectData;
    /**
     * Counts the buffers handed out while recording, which rotates them.
     */
    protected int frameCount = 0;
    protected String imageSavePath;
    protected String imageFileName;
    protected String imageFormat = "jpg";
    protected boolean isSave2Album = true;
    protected boolean isAbleLandscape = true;
    //设备方向：normal、left、right、reverse
    protected String direction = "normal";
    protected OrientationEventListener orientationEventListener;

    private byte[][] cacheBuffers;

    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // The listener uses the instance's context and is enabled from the constructor on, so
        // direction is tracked for the component's whole life.
        orientationEventListener = new OrientationEventListener(instance.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN comes when the device lies flat, and direction then keeps
                // its last value.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Each quarter is centred on a right angle; for example, 100 gives "right", while
                // 30 and 350 both fall to the else branch and give "normal".
                if (orientation >= 45 && orientation < 135) {
                    direction = "right";
                } else if (orientation >= 135 && orientation < 225) {
                    direction = "reverse";
                } else if (orientation >= 225 && orientation < 315) {
                    direction = "left";
                } else {
                    direction = "normal";
                }
            }
        };
        orientationEventListener.enable();
    }

    public abstract void frameRate(int frame);

    public abstract void bitRate(int bit);

    /**
     * 向 JS 发送组件事件 event，带上状态码与信息
     */
    public void backData(String event, int code, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        // fireEvent delivers params to JS as the given component event.
        fireEvent(event, params);
    }

    /**
     * @param type 1 图片：下一张照片保存的目录；2 视频：本次录像的 MP4 路径
     */
    public String getFullPath(int type) {
        // Any type other than 1 is treated as video. The image directory is cached until
        // resetFullPath(1) is called.
        if (type == 1) {
            if (imageSavePath == null) {
                imageSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            }
            return imageSavePath;
        }
        if (videoSavePath == null) {
            Context context = mUniSDKInstance.getContext();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // The file name carries the current milliseconds. It stays fixed until
            // resetFullPath(2), and startMuxer records to this static path.
            videoSavePath = new File(dir, "lq_video_" + System.currentTimeMillis() + ".mp4").getPath();
        }
        return videoSavePath;
    }

    /**
     * 清除路径，下一张照片或下一段录像使用新的路径
     */
    public void resetFullPath(int type) {
        if (type == 1) {
            imageSavePath = null;
        } else {
            videoSavePath = null;
        }
    }

    public void initCacheBuffer() {
        // Each buffer holds one preview frame at previewFormat bits per pixel; for example,
        // 640x480 at 12 bits gives 640*480*12/8 = 460800 bytes, times five buffers. The size is
        // taken from App when this runs, so a new preview size needs a new call.
        cacheBuffers = new byte[CACHE_BUFFER_COUNT][App.previewWidth * App.previewHeight * previewFormat / 8];
    }

    public byte[] getCacheBuffer(int index) {
        // Allocation is lazy, so a get after destroyCacheBuffer allocates again.
        if (cacheBuffers == null) {
            initCacheBuffer();
        }
        return cacheBuffers[index];
    }

    /**
     * 录像时轮流交出 1 号以后的缓冲区，等待编码的帧不会被下一帧覆盖
     */
    public byte[] getCacheBuffer() {
        // Indexes cycle 1, 2, 3, 4; for example, frameCount 0 gives 1, 3 gives 4, and 4 gives 1
        // again, so buffer 0 is never handed out here.
        return getCacheBuffer(1 + frameCount++ % (CACHE_BUFFER_COUNT - 1));
    }

    public void destroyCacheBuffer() {
        cacheBuffers = null;
    }

    /**
     * 水印点击：把水印类型（1 文字，2 图片，4 标签）、序号与设置时的数据发给 JS
     */
    public class WaterMarkClickEvent implements View.OnClickListener {
        private final int type;
        private final int index;

        public WaterMarkClickEvent(int type, int index) {
            this.type = type;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", type);
            params.put("index", index);
            // Text watermarks send the project data, not an indexed item. Types other than 1, 2
            // and 4 send no "data".
            if (type == 1) {
                params.put("data", mProjectData);
            } else if (type == 2) {
                params.put("data", mImageData.get(index));
            } else if (type == 4) {
                params.put("data", mTagData.get(index));
            }
            fireEvent("onWaterMarkClick", params);
        }
    }
}
