package io.dcloud.uniplugin;

/**
 * 相机插件的全局参数：预览与保存尺寸，以及录像编码参数。
 */
public class App {
    //保存的图片宽高（预览 SurfaceView 的尺寸）
    public static int saveWidth;
    public static int saveHeight;
    //页面宽高
    public static int windowWidth;
    public static int windowHeight;
    //相机预览分辨率（横向，宽大于高）
    public static int previewWidth;
    public static int previewHeight;
    //码率倍数：码率 = 宽 * 高 * bitRate
    public static int bitRate = 1;
    //录制视频的帧率
    public static int FRAME_RATE = 25;
    //关键帧间隔（秒）
    public static final int IFRAME_INTERVAL = 1;
}
