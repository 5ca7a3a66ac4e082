/*
 * Hosts a camera preview component for a uni-app page on the android.hardware.Camera API, with
 * watermark views that are stamped onto saved photos and recorded video frames. The surface
 * callbacks drive the camera: surfaceChanged stores the save size in App and, once the camera
 * permission is granted, startPreview opens the camera, sizes the surface and queues NV21 callback
 * buffers; surfaceDestroyed stops recording and releases it. Camera side, focus and flash changes
 * take effect by restarting the preview, and zoom applies at the next start or tap. Photos go from
 * takePicture into saveImage, which rotates, scales, crops and stamps the watermark before writing
 * the file. While recording, onPreviewFrame hands each frame and a cached watermark bitmap to
 * MediaMuxerThread, with isPreviewing, isRecording and the static App sizes shared as state.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the surface lifecycle callback and the preview frame callback, so one object owns
 * the open camera from surfaceChanged until surfaceDestroyed. Only startPreview opens a camera,
 * and it calls stopPreview first, so at most one Camera is held at a time.
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {

    //当前 Camera 实例
    private Camera camera;
    /**
     * Registered with this as its callback once in initComponentHostView; surfaceCreated adopts
     * the given holder only while this is still null, and onActivityDestroy unregisters it.
     */
    private SurfaceHolder mHolder;
    /**
     * Starts true so the first recorded frame renders the overlay; every watermark setter sets it
     * again, and onPreviewFrame clears it after rebuilding lastWaterMark.
     */
    protected boolean isChangeWaterMark = true;
    /**
     * Overlay bitmap passed with every recorded frame until a setter marks the watermarks changed;
     * it is rebuilt only while the root has at least one child view, and onActivityDestroy
     * recycles it.
     */
    protected Bitmap lastWaterMark = null;
    /**
     * Parent of every watermark view; saveImage draws it onto photos and onPreviewFrame renders it
     * for video, so whatever sits in it gets stamped.
     */
    private RelativeLayout mWaterMarkRootView;
    /**
     * Image watermark views indexed like the list last passed to setImageWaterMark; null after an
     * empty or null list.
     */
    private WaterMark4Image[] waterMark4Images;
    /**
     * Tag watermark views indexed like the list last passed to setTagWaterMark; null after an
     * empty or null list.
     */
    private WaterMark4Tag[] waterMark4Tags;

    /**
     * Static, so every instance shares it: each surfaceChanged replaces it with one built from the
     * current context, and onActivityDestroy sets it to null.
     */
    public static Nv21Converter nv21Converter;

    //录制视频的帧率
    int frameRate = 25;
    //录制视频的比特
    int bitRate = 1;
    //分辨率
    int sizeLevel = 3;
    //可支持的最大可变焦倍数
    int maxZoom = 2;
    //当前可变焦倍数
    int mZoomFactor = 1;
    //保存的图片高度
    int saveHeight = 0;
    //保存的图片宽度
    int saveWidth = 0;

    /**
     * Preview surface; startPreview sets its height to the preview aspect ratio, and its touches
     * drive tap to focus.
     */
    private SurfaceView surfaceView;
    private FrameLayout frameLayout;
    /**
     * Focus marker, centred on each touch and hidden again by focusHideHandler.
     */
    private View mClickFocusView;

    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Inflates the layout, wires tap to focus and registers this as the surface callback; the
     * camera itself is opened later, from surfaceChanged. mHolder is only set while null, so the
     * callback is added once per component.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        View mRootView = LayoutInflater.from(context).inflate(R.layout.main_view, null);
        frameLayout = mRootView.findViewById(R.id.mFrameLayout);
        surfaceView = mRootView.findViewById(R.id.mSurfaceView);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without an open camera there is nothing to focus.
                if (camera == null) return false;
                // Maps the touch point into the camera area space, which runs from -1000 to 1000
                // on each axis: a touch at x=540 on a 1080 px wide view gives 540/1080*2000-1000 =
                // 0, the centre.
                int x = (int) (event.getX() / surfaceView.getWidth() * 2000 - 1000);
                int y = (int) (event.getY() / surfaceView.getHeight() * 2000 - 1000);

                // A 200 by 200 unit square around that point, clamped to the edges: at x=-950 the
                // left side is held at -1000 and the right side is -850.
                Rect rect = new Rect();
                rect.left = Math.max(x - 100, -1000);
                rect.top = Math.max(y - 100, -1000);
                rect.right = Math.min(x + 100, 1000);
                rect.bottom = Math.min(y + 100, 1000);

                // The marker is 80 dp square; half of that is subtracted below so its centre lands
                // on the touch.
                final int length = UniViewUtils.dip2px(80);
                int newX = (int) event.getX();
                // event.getY() is relative to the surface, so the surface's own top offset
                // v.getY() is added to get the coordinate used to place the marker.
                int newY = (int) (event.getY() + v.getY());

                // 坐标为负数时置为0，否则view会移动到屏幕外
                newX = newX <= 0 ? 0 : newX;
                newY = newY <= 0 ? 0 : newY;

                // 设置聚焦View的展示坐标，让聚焦View的中心点在触摸点上
                mClickFocusView.setVisibility(View.VISIBLE);
                mClickFocusView.setX(newX - length / 2);
                mClickFocusView.setY(newY - length / 2);

                // 1秒后自动隐藏聚焦View
                if(focusHideHandler != null) {
                    // Code 1 is the only message sent; handleMessage hides the marker whatever
                    // code it receives.
                    focusHideHandler.removeMessages(1);
                    focusHideHandler.sendEmptyMessageDelayed(1, 1000);
                }

                // Weight 1000 is the highest area weight the Camera API accepts.
                Camera.Area area = new Camera.Area(rect, 1000);
                Camera.Parameters parameter = camera.getParameters();
                // Reapplies the current zoom, so a setZoomFactor value also takes effect on the
                // next tap.
                if (parameter.isZoomSupported()) {
                    parameter.setZoom(mZoomFactor);
                }
                List<Camera.Area> areas = new ArrayList<>();
                List<Camera.Area> focusAreas = new ArrayList<>();
                // The count of metering areas decides for both lists: on a device that reports
                // none, both stay empty and the tapped area is not applied.
                if (parameter.getMaxNumMeteringAreas() > 0) {
                    areas.add(area); //获取关注区域
                    focusAreas.add(area); //获取焦点区域
                }
                // Auto mode makes autoFocus() run a single focus pass on the chosen area; it
                // replaces any continuous mode set in startPreview until the preview restarts.
                parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); //设置为自动对焦
                parameter.setFocusAreas(focusAreas); //设置焦点区域
                parameter.setMeteringAreas(areas); //设置关注区域

                // cancelAutoFocus stops any focus still running before the new areas are set.
                // Driver failures are swallowed, and the listener returns false either way.
                try {
                    camera.cancelAutoFocus();
                    camera.setParameters(parameter);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            UniLogUtils.e("开始对焦："+success);
                            // Reapplies the same parameters object captured from the touch, so the
                            // tapped area and auto mode stay set after the focus result arrives.
                            parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(parameter);
                        }
                    });
                } catch (Exception e) {
                }
                return false;
            }
        }); //注册surfaceView的触屏事件
        mClickFocusView = mRootView.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = mRootView.findViewById(R.id.mWaterMarkRootView);
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }

    @Override
    @UniComponentProp(name = "frameRate")
    public void frameRate(int frame){
        // The chained assignment writes the value both to this field and to the static
        // App.FRAME_RATE, which every instance shares.
        App.FRAME_RATE = this.frameRate = frame;
    }

    @Override
    @UniComponentProp(name = "bitRate")
    public void bitRate(int bit){
        // Same pattern: the static App.bitRate receives the value too.
        App.bitRate = this.bitRate = bit;
    }

    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int level){
        // quality is the level passed to Utils.getOptimalPictureSize in startPreview, so a change
        // applies at the next preview start.
        quality = this.sizeLevel = level;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is normally set in initComponentHostView already, so this branch only runs if
        // it was not; the camera is opened in surfaceChanged, not here.
        if (mHolder == null) {
            mHolder = holder;
            holder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceCreated w=" + App.saveWidth + " h=" + App.saveHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Sizes up to 9 px above 1080 or 1920 are snapped down: a height of 1085 becomes 1080 and
        // one of 1925 becomes 1920, while 1100 is kept. The width is snapped at 1080 only.
        App.saveHeight = height > 1080 && height <= 1089 ? 1080 : height;
        App.saveHeight = App.saveHeight > 1920 && App.saveHeight <= 1929 ? 1920 : App.saveHeight;
        App.saveWidth = width > 1080 && width <= 1089 ? 1080 : width;
        LogUtils.e("保存的高度 转移角度："+ App.saveHeight + "  " + App.saveWidth);

        App.windowWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
        // Rebuilt on every size change, replacing the shared static converter.
        nv21Converter = new Nv21Converter(mUniSDKInstance.getContext());
        // Opening waits until now because startPreview picks its preview size from App.saveHeight
        // and App.saveWidth, set just above; a further size change while previewing keeps the
        // running camera.
        if (!isPreviewing) {
            checkPermission(); //用来检测是否申请到了相机权限，有了之后再启动摄像头预览
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceChanged -- isPreviewing："+isPreviewing+"  isAutoPreview："+isAutoPreview);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording is stopped before the camera is released, so no further frame reaches the
        // muxer.
        if (isRecording) {
            stopRecord();
        }
        stopPreview(); //停止预览并释放相机
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceDestroyed");
    }

    /**
     * Name=图片水印
     * Comment=添加图片水印：可以实现多张图片，坐标和大小可由用户自行设置。
     * 1、setImageWaterMark
     * 2、[
     *
     * {
     *
     * 		src: '/storage/emulated/0/DCIM/22.PNG',-----------------------------------图片水印路径
     *
     * 		svgPath: 'M0 0 L10 10 M10 0 L0 10 M10 10 L10 0', ---------------------------svg路径（二选一）
     *
     * 		style: {
     *
     * 			width:20,   ----------------------------设置宽度（必设项，大于0）
     *
     * 			height:30, --------------------------------设置高度（必设项，大于0）
     *
     * 			x:0, --------------------------------------X轴坐标
     *
     * 			y:0 ---------------------------------------Y轴坐标
     *
     *                },
     *
     * 		svgStyle: { ----------------------------------svg属性样式 SVG 支持以下样式设置:stroke（描边的颜色，参数类型：String）,strokeWidth（描边线条的宽度，参数类型：float）
     *
     * 			stroke:'#ff0000',
     *
     * 			strokeWidth:1
     *
     *        }
     *
     * }
     *
     * ]
     */
    @UniJSMethod
    public void setImageWaterMark(List<Map<String, Object>> data) {
        try {
            // Storing the list and raising isChangeWaterMark makes the next recorded frame rebuild
            // the overlay. A null or empty list removes every image view and drops the array; if
            // that removal throws, the method returns.
            isChangeWaterMark = true;
            mImageData = data;
            if (data == null || data.size() == 0) {
                if (waterMark4Images != null && waterMark4Images.length > 0) {
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        if (waterMark4Images[i] != null) {
                            mWaterMarkRootView.removeView(waterMark4Images[i]);
                        }
                    }
                    waterMark4Images = null;
                }
            }
        }catch (Exception e){
            return;
        }
        if (data == null || data.size() == 0) {
            return;
        }
        // The array follows the list's length and keeps the views it holds; views past the list's
        // end are removed. Views are found again by the tags "img0", "img1", and so on, so existing
        // ones are updated in place instead of being added twice.
        if(waterMark4Images == null)
            waterMark4Images = new WaterMark4Image[data.size()];
        // Example: three views and a two item list remove index 2, and copyOf then cuts the array
        // to two slots; a longer list grows it with null slots that the loop below fills.
        for (int i = data.size(); i < waterMark4Images.length; i++) {
            mWaterMarkRootView.removeView(waterMark4Images[i]);
        }
        waterMark4Images = Arrays.copyOf(waterMark4Images, data.size());
        for (int i = 0; i < data.size(); i++) {
            WaterMark4Image waterMark4Image = mWaterMarkRootView.findViewWithTag("img" + i);
            if (waterMark4Image == null) {
                waterMark4Images[i] = new WaterMark4Image(mUniSDKInstance.getContext());
                waterMark4Image = waterMark4Images[i];
                waterMark4Image.setTag("img" + i);
                // The first argument to WaterMarkClickEvent differs by kind: 2 for images here, 4
                // for tags and 1 for the text watermark; the second argument is the list index.
                waterMark4Image.setOnClickListener(new WaterMarkClickEvent(2, i));
                mWaterMarkRootView.addView(waterMark4Image);
            }
            // New and existing views alike receive the item's data, so a repeated call with the
            // same length only updates content and layout.
            waterMark4Image.updateData(data.get(i));
        }
    }

    /**
     * Name=表格水印
     * Comment=添加表格水印：表格水印可实现 简单表格的自定义
     * 1、setTableWaterMark
     * 2、{
     *
     *     style: { -------------------------------------水印设置样式
     *
     *          alpha: 0.5, --------------------------------透明度 1、0 ~ 1 2、使用底色渐变已达到透明的目的，所以无需用参考透明度参数
     *
     *          alignLeft: true, ---------------------------左垂直对齐 false 代表右对齐，注意：默认为 true
     *
     *          alignTop: true, ---------------------------上垂直对齐 false 代表下对齐，注意：默认为 true
     *
     *     },
     *
     *     textStyle: { -----------------------------------文字样式
     *
     *          sizeDP: 3, --------------------------------文字大小dp 1、stroke: '#FF00FF', 字体颜色
     *
     *          strokeWidth: 1, ---------------------------字体粗细，最细 1f
     *
     *     },
     *
     *     title:{ ----------------------------------------标题设置
     *
     *          text:'菜品', -----------------------------标题内容，默认：“标题”
     *
     *          flag:true, -------------------------------是否显示此部分，默认：true
     *
     *     },
     *
     *     footer:{
     *
     *         text:'开始计算', ----------------------标题内容，默认：“标题”
     *
     *         flag:false, ----------------------------------是否显示此部分，默认：false
     *
     *     },
     *
     *     row: [ ---------------------------- 表格行设置，注意：最多显示 6 行
     *
     *         { height: 2, weight:2}, 每次最多显示 6 行表格，如果 行数大于等于 6 ，多余部分将被忽略
     *
     *         { height: 2, weight:3 },
     *
     *     ],
     *
     *     columns: [ ----------------------------列设置，注意：最多显示8列：超过部分将被舍弃
     *
     *         { weight:  1,key:'id',sort:false,textStyle:{stroke:"#FF00FF",strokeWidth:3.0,sizeDP:15} }, ----------- 编号，无序号
     *
     *         { weight:  2,key:'tag',tagKey:'color' }, ----------------------------------------------------------------------- 菜品，标签类型，使用color覆盖参考背景颜色
     *
     *         { weight:  3,key:'rato',key:'rato',textStyle:{stroke:"#f1f312",strokeWidth:3.0,sizeDP:15} ,unit:'个',key:'rato' }, -- 总重量
     *
     *         { weight:  4,key:'number'  } ----------------------------------------------------------------------------------- 水印编号
     *
     *     ],
     *
     *     data: [ ------------------------------ 数据
     *
     *         { id: '#001', tag:'中杯',color:'#52ECAD87',rato:'100',number:"0101"},
     *
     *         { id: '#002', tag:'中杯',color:'#00ECAD87',rato:'100'},
     *
     *         { id: '#003', tag:'中杯',color:'#5200ffff',rato:'100'},
     *
     *     ],
     *
     * }
     */
    @UniJSMethod
    public void setTableWaterMark(Map<String, Object> data) {
        /**
         * 都是用传递数据的方式去实现动态添加的
         */
        mTableData = data;
        // The map is stored and the overlay flagged before anything else, so a clearing call also
        // forces the recorded overlay to refresh.
        isChangeWaterMark = true;
        if (data == null || data.isEmpty()) {
            // Removal targets the view that newInstance returns; removeView does nothing when that
            // view is not a child of the root.
            WaterMark4Table waterMark4Table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(waterMark4Table);
            return;
        }
        WaterMark4Table waterMark4Table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
        // The view's name doubles as its tag, which is how the check below sees whether it is
        // already in the root, so repeated calls add it at most once while a child with that tag
        // exists.
        waterMark4Table.setTag(waterMark4Table.getWaterMarkName());
        if (mWaterMarkRootView.findViewWithTag(waterMark4Table.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(waterMark4Table);
        }
        // Runs on every non-empty call, whether the view was just added or was already present.
        waterMark4Table.updateData(data);
    }

    /**
     * Name=水印标签
     * Comment=添加水印标签：水印的样式和内容均可自定义
     * 1、setTagWaterMark
     * 2、[{
     *
     *     title:'标题',
     *
     *     style: {
     *
     *         alpha: 0.5,
     *
     *         alignLeft: true,
     *
     *         alignTop: true,
     *
     *         width:100,
     *
     *         height: 100,
     *
     *         textStyle:{
     *
     *             stroke:'#ff00ff',
     *
     *             strokeWidth:1.0,
     *         },
     *
     *         x: 0,
     *
     *         y: 0
     *
     *     }
     *
     * }],
     */
    @UniJSMethod
    public void setTagWaterMark(List<Map<String, Object>> data) {
        mTagData = data;
        // Follows the same steps as setImageWaterMark, with its list stored in mTagData and an
        // empty or null list removing every tag view.
        isChangeWaterMark = true;
        try {
            if (data == null || data.size() == 0) {
                if (waterMark4Tags != null && waterMark4Tags.length > 0) {
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        if (waterMark4Tags[i] != null) {
                            mWaterMarkRootView.removeView(waterMark4Tags[i]);
                        }
                    }
                    waterMark4Tags = null;
                }
            }
        }catch (Exception e){
            return;
        }
        if (data == null || data.size() == 0) {
            return;
        }
        // Same sizing scheme as setImageWaterMark, with views found by the tags "tag0", "tag1" and
        // so on.
        if(waterMark4Tags == null)
        waterMark4Tags = new WaterMark4Tag[data.size()];
        for (int i = data.size(); i < waterMark4Tags.length; i++) {
            mWaterMarkRootView.removeView(waterMark4Tags[i]);
        }
        waterMark4Tags = Arrays.copyOf(waterMark4Tags, data.size());
        for (int i = 0; i < data.size(); i++) {
            WaterMark4Tag waterMark4Tag = mWaterMarkRootView.findViewWithTag("tag" + i);
            if (waterMark4Tag == null) {
                waterMark4Tags[i] = new WaterMark4Tag(mUniSDKInstance.getContext());
                waterMark4Tag = waterMark4Tags[i];
                waterMark4Tag.setTag("tag" + i);
                waterMark4Tag.setOnClickListener(new WaterMarkClickEvent(4, i));
                mWaterMarkRootView.addView(waterMark4Tag);
            }
            waterMark4Tag.updateData(data.get(i));
        }
    }

    /**
     * Name=文字水印
     * Comment=添加文字水印：文字水印与表格水印使用同一种方式
     * 1、setTextWaterMark
     * 2、 {
     *
     * 		style: { ----------------------------------水印样式
     *
     * 			flexDirection: 'column', --------------线性布局类别 row 代表横向排列，column 代表纵向排列
     *
     * 			alignTag: 'left', -----------------------文字对齐 ' left ' ' right ' ' center '
     *
     * 			alpha: '1', -----------------------------颜色不透明色值 ， 取值范围 0 -- 1
     *
     * 			alignLeft: true, ------------------------水印横向位置 false 代表右对齐，注意：默认为 true
     *
     * 			alignTop: true, -------------------------水印横向位置 false 代表下对齐，注意：默认为 true
     *
     * 		},
     *
     *        data: [
     *
     * 	    {
     *
     * 		content: '编号：我是一个木有感情的破码手', ----------------文字内容，默认“ 破码” 注意：一个汉字和符号等于一位字符
     *
     *            style: { ----------------------------------该文字样式
     *
     * 			strokeWidth:1.0,
     *
     * 			weight: 1, ----------------------------本文字区域权值（占据总行宽的 1 /2），默认 1，存在多个文字水印权值的情况下相加计算
     *
     * 			sizeDP: 8, ----------------------------文字字体大小，默认密度值“8”，最小 3 dp* density
     *
     * 			stroke: '#ff0000' ---------------------文字颜色， 默认：黑色“ rgba(0,0,0,1.0) ”
     *
     *        },
     *
     * 	    {
     *
     * 		content: '时间：我木有感情',
     *
     * 			style: {
     *
     * 			strokeWidth:1.0,
     *
     * 			weight: 1,
     *
     * 			sizeDP: 8,
     *
     * 			stroke: '#ff00ff'
     *
     *        }
     *
     *    }
     *
     *   ]
     */
    @UniJSMethod
    public void setTextWaterMark(Map<String, Object> data) {
        // Stored in mProjectData; like the table, the text watermark is a single view from
        // WaterMark4Project.newInstance, found by its name tag.
        mProjectData = data;
        isChangeWaterMark = true;
        if (data == null || data.isEmpty()) {
            WaterMark4Project waterMark4Project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(waterMark4Project);
            return;
        }

        WaterMark4Project waterMark4Project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
        waterMark4Project.setTag(waterMark4Project.getWaterMarkName());
        if (mWaterMarkRootView.findViewWithTag(waterMark4Project.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(waterMark4Project);
            // The click listener is attached only when the view is first added, not on later
            // updates.
            waterMark4Project.setOnClickListener(new WaterMarkClickEvent(1, 0));
        }
        waterMark4Project.updateData(data);
    }

    /**
     * 保存图片。图片可进行缩放操作
     * 批注：水印位置与用户在预览区域看到的一致，这里将图片与水印一起保存，横屏拍摄时再根据拍照时的方向标识调整图片方向
     *
     * @param data byte[] 类型的图片数据
     * @return 图片保存路径，失败时为 null
     */
    public String saveImage(byte[] data) {
        // Any failure, including a null array or bytes that do not decode, lands in the catch,
        // which reports code 2004 through onReceiveInfo and returns null.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            Matrix matrix = new Matrix();
            //自动矫正相机拍照旋转角度
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                matrix.postRotate(90);
            }

            //缩放
            if (bitmap.getHeight() > App.saveWidth) {
                int bw = bitmap.getHeight();
                float fx = (App.saveWidth * 1.0f) / bw;//这个得到的是缩放的倍数值
                matrix.postScale(fx, fx);
            }
            // Rotation and scaling are done together in one filtered copy.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            matrix = new Matrix();
            if(cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) { //仅前置摄像头（自拍）时，进行俯仰反转处理
                matrix.postScale(1, -1);
            }
            // Crops from the top-left corner to at most the save size: with a 1080x1920 save size
            // the 1080x1440 image above is kept whole, while a taller one would lose its bottom
            // rows. For the front camera the same copy also flips the image vertically.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.min(App.saveWidth, bitmap.getWidth()), Math.min(App.saveHeight, bitmap.getHeight()), matrix, true);

            //在图片上绘制水印
            ImageUtil.mergeWaterMark2Photo(bitmap, mWaterMarkRootView);

            //根据 isAbleLandscape = true 时绘制图片方向（或旋转角度）
            if(isAbleLandscape && !"normal".equals(direction)) {
                matrix = new Matrix();
                if ("left".equals(direction)) {
                    matrix.setRotate(-90);
                }
                if ("right".equals(direction)) {
                    matrix.setRotate(90);
                }
                if ("reverse".equals(direction)) {
                    matrix.setRotate(180);
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            imageFileName = "lq_img_" + System.currentTimeMillis();

            // 保存相关
            if (!isSave2Album) {
                imageSavePath = FileUtil.saveSandBox(bitmap);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imageSavePath = FileUtil.saveFileUnderAndroidQ(mUniSDKInstance.getContext(), bitmap, imageFileName, imageFormat, imageSavePath, isSave2Album);
            } else {
                imageSavePath = FileUtil.saveFileOnAndroidQ(mUniSDKInstance.getContext(), imageSavePath, imageFileName, bitmap, isSave2Album);
            }
            // Success is reported once the file has been written, and the bitmap is recycled only
            // after that.
            backData("onTakePhotoSuccess",200,"拍照成功，图片保存成功！");

            if (bitmap != null && !bitmap.isRecycled()) { //回收防止内存泄漏
                bitmap.recycle();
            }
            return imageSavePath;
        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常："+e.toString());
            backData("onReceiveInfo", 2004,"拍照图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用来检测是否申请到了相机权限，有了之后再启动摄像头预览
     */
    public void checkPermission() {
        // The preview starts only when every requested permission is granted; on a denial nothing
        // starts and isPreviewing remains as it was, so a later call can ask again.
        XXPermissions.with(mUniSDKInstance.getContext()).permission("android.permission.CAMERA").request((permissions, allGranted) -> {
            UniLogUtils.e("权限--->" + allGranted + "  " + permissions.toString());
            if (allGranted) {
                startPreview();
            }
        });
    }

    /**
     * 预览回调
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Because the callback was set with setPreviewCallbackWithBuffer, the camera only delivers
        // frames into buffers queued by addCallbackBuffer, so each branch queues one back to keep
        // frames coming.
        if (isRecording) { //判断是否在录制，如果录制则添加数据
            if (data != null) {
                // The overlay bitmap is rendered only after a watermark setter has raised the
                // flag, not for every frame, and only while the root holds child views.
                if (isChangeWaterMark) {
                    isChangeWaterMark = false;
                    if (mWaterMarkRootView.getChildCount() > 0) {
                        lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);
                    }
                }
                // Each frame goes to the muxer with the current overlay, which is null if no
                // watermark has been rendered yet.
                MediaMuxerThread.addVideoFrameData(data, lastWaterMark);
                camera.addCallbackBuffer(getCacheBuffer());
            }
        } else { //未录制添加解码数据
            camera.addCallbackBuffer(getCacheBuffer(0));
        }
    }

    /**
     * 停止视频预览
     */
    private void stopPreview() {
        // The flag is cleared even when no camera is open, so this also serves to reset state.
        if (isPreviewing) {
            isPreviewing = false;
        }
        if (camera != null) {
            // The frame callback is removed before stopping and releasing, so no frame arrives for
            // a released camera. Setting camera to null makes tap to focus and takePhoto skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release(); //释放相机
            camera = null;
            UniLogUtils.e("原生相机插件 停止预览：stopPreview");
        }
    }

    // 防抖点击间隔（毫秒）
    private static final long DEBOUNCE_INTERVAL = 500L;
    /**
     * Static, so the 500 ms window is shared by every instance and by both startCamera and
     * stopCamera.
     */
    private static long lastClickTime = 0;

    /**
     * Only accepted calls move lastClickTime: calls at 1000 and 1300 ms give true and then false,
     * and a call at 1600 ms is accepted again because 600 > 500.
     */
    public static boolean isAllowed() {
        // 防止重复点击
        long curClickTime = System.currentTimeMillis();
        // 点击时间大于0.5秒视为有效
        if (curClickTime - lastClickTime > DEBOUNCE_INTERVAL) {
            lastClickTime = curClickTime;
            return true;
        }
        return false;
    }

    @UniJSMethod
    public void stopCamera() {
        // A stop within 500 ms of an accepted start is ignored, and a start within 500 ms of an
        // accepted stop likewise.
        if (isPreviewing && isAllowed()) {  //禁止重复调用停止
            stopPreview();
        }
    }

    @UniJSMethod
    public void startCamera() {
        if (!isPreviewing && isAllowed()) { //禁止重复调用开始
            startPreview();
        }
    }

    @UniJSMethod
    public Boolean getIsRunning() {
        // Reports the flag that startPreview sets before opening and clears on failure;
        // stopPreview, onActivityPause and onActivityDestroy also clear it.
        return isPreviewing;
    }

    /**
     * 开启视频预览
     */
    private void startPreview() {
        // Releasing first lets this method double as a restart: the settings methods below call
        // it, and Camera.open fails while the same camera is still held.
        stopPreview(); //先尝试停止释放相机以及其他准备工作

        // Set before opening and cleared again if opening or configuring fails.
        isPreviewing = true;
        try {
            camera = Camera.open(cameraType); // 按 cameraType 打开前置或后置摄像头
        } catch (RuntimeException e) {
            // No permission, or the camera is in use: nothing is open, so preview stays off.
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
            return;
        }
        // Turns the on-screen preview by 90° for portrait display; saveImage gives captured photos
        // the matching turn.
        camera.setDisplayOrientation(90); //预览画面旋转90度
        Camera.Parameters parameters = camera.getParameters(); //获取相机配置，用于设置相关参数
        parameters.setPreviewFormat(ImageFormat.NV21); //预览数据格式

        if (parameters.isZoomSupported()) {
            parameters.setZoom(this.mZoomFactor);
        }

        //获取最佳预览分辨率
        Camera.Size previewSize = Utils.getOptimalSizeByBest(parameters, App.saveHeight, App.saveWidth);
        UniLogUtils.e("最佳分辨率：" + previewSize.width + "  " + previewSize.height);
        App.previewWidth = previewSize.width;
        App.previewHeight = previewSize.height;
        // 设置自动对焦模式
        if (autoFocus) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        parameters.setRecordingHint(true); //提升录像启动速度

        //--------------------------------------------------------------------------------------------
        // flashModel
        if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) { // 仅后置摄像头时有闪光灯配置
            parameters.setFlashMode(flashMode);
        }
        //根据图片的大小，设置预览的界面
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.height = ScreenUtils.getAppScreenWidth() * App.previewWidth / App.previewHeight;
        surfaceView.setLayoutParams(layoutParams);
        parameters.setPreviewSize(App.previewWidth, App.previewHeight); //设置预览（可执行视频）分辨率，其中宽高的比例须与录像比例相同

        //拍照最佳的分辨率
        Camera.Size pictureSize = Utils.getOptimalPictureSize(parameters, App.previewWidth, App.previewHeight, quality); //尽量保存和预览界面的比例相同的分辨率
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        List<String> list = parameters.getSupportedWhiteBalance();
        if (list.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            UniLogUtils.e("支持白平衡，并设置为自动");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } else if (list.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            UniLogUtils.e("不支持白平衡，并设置白天模式");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        }
        try {
            // Bits per pixel of the preview format, 12 for NV21, stored in previewFormat.
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            camera.setParameters(parameters);
            camera.setPreviewDisplay(mHolder);
            // A buffer is queued before the callback is set and the preview started, so the first
            // frame has a buffer to land in.
            initCacheBuffer();
            camera.addCallbackBuffer(getCacheBuffer(0));
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();

        } catch (Exception e) {
            // Failures are logged and the flag is cleared, so startCamera or startPreviewByUser
            // can try again.
            e.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
        }
    }

    /**
     * Name=拍照
     * Comment=拍照，图片保存地址在 data.imagePath参数上
     */
    @UniJSMethod
    public void takePhoto(JSONObject param, UniJSCallback callback) {
        if (!isPreviewing) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }

        if (camera != null) {
            // The photo path is requested with 1 before capture and reset with 1 after saving;
            // recording uses 2 for the same pair of calls.
            getFullPath(1);

            // The shutter callback only reports. Passing null for the raw callback skips
            // uncompressed data, so pictureCallback receives the JPEG bytes.
            final Camera.ShutterCallback shutterCallback = () -> {
                backData("onReceiveInfo", 200, "拍照快门已按下");
                Log.d("照相", "按下快门");
            };

            final Camera.PictureCallback pictureCallback = (data, camera) -> {
                backData("onReceiveInfo", 200,"拍照的相片数据已经收到，等待进行保存处理保存");

                // The Camera API stops the preview after a capture, so it is restarted before the
                // slower save to unfreeze the screen.
                camera.startPreview(); //拍照完马上调用开启预览，从而取消冻结画面
                String imagePath = saveImage(data);
                JSONObject object = new JSONObject();
                Log.d("imagePath", String.valueOf(imagePath));
                try {
                    object.put("imagePath", imagePath);
                    object.put("image", imagePath); //同一图片路径的另一个字段名
                    Log.d("response: ", object.toString());
                    // The callback receives a JSON string; when saving failed, saveImage has
                    // already reported 2004 and the path given here is null.
                    callback.invoke(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resetFullPath(1);
                Log.d("照相", "拍照了");
            };
            camera.takePicture(shutterCallback, null, pictureCallback); //拍完照之后会把数据传出来
        }
    }

    /**
     * 记录录制视频开始，并记录当前的水印状态
     */
    @UniJSMethod
    public void startRecord() {
        // Checks the open camera rather than isPreviewing, since the frames come from it.
        if (camera == null) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        // Fresh buffers and a zero frame count come first, then the muxer starts; isRecording is
        // set last so onPreviewFrame only feeds frames to a started muxer.
        initCacheBuffer();
        frameCount = 0;
        camera.addCallbackBuffer(getCacheBuffer(0));
        backData("onReceiveInfo", 200,"开始录像");
        getFullPath(2);
        MediaMuxerThread.startMuxer(); // 开始录制
        isRecording = true;
    }

    /**
     * 设置相机可变焦倍数
     *
     * @param level 变焦等级
     */
    @UniJSMethod
    public void setZoomFactor(int level) {
        // The level is clamped to the range 1..maxZoom, so 0 or a negative value becomes 1. The
        // value takes effect on the next preview start or tap to focus.
        this.mZoomFactor = Math.max(1,Math.min(level, maxZoom));
    }

    /**
     * 记录录制视频结束，并并且销毁当前缓冲区的数据，生成目标视频
     */
    @UniJSMethod
    public void stopRecord() {
        // The flag drops first so onPreviewFrame stops feeding frames before the buffers are
        // destroyed and the muxer is stopped.
        isRecording = false;
        destroyCacheBuffer();
        MediaMuxerThread.stopMuxer();
        // getFullPath(2) is called again to get the finished file's path, and resetFullPath(2)
        // below clears it for the next recording.
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径：" + videoSavePath);
        if(isSave2Album) {
            // Album saving adds a media scan of the finished file; otherwise the file is only
            // written.
            FileUtil.scanMediaFile(mUniSDKInstance.getContext(), videoSavePath); //保存到相册
        }
        File videoFile = new File(videoSavePath);
        long fileSize = videoFile.length();
        // Example: 5,500,000 bytes gives 5371 after the integer division by 1024, then 5.245 MB
        // after dividing by 1024.0.
        UniLogUtils.e("写入数据 结束录制：文件大小= " + fileSize + "字节，" + (fileSize / 1024 / 1024.0) + " MB");
        resetFullPath(2);
        backData("onRecordSuccess",200, "录制视频保存成功！");
    }

    /**
     * Name=开启自动聚焦
     * Comment=设置为自动对焦
     */
    @UniJSMethod
    public void openAutoFocus() {
        this.autoFocus = true;
        // Settings are only applied in startPreview, so each of these methods restarts it; this
        // also opens the camera if the preview was stopped, without the permission request or the
        // 500 ms window.
        startPreview(); //重启预览
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }

    /**
     * Name=关闭自动聚焦
     * Comment=设置为关闭自动对焦
     */
    @UniJSMethod
    public void closeAutoFocus() {
        this.autoFocus = false;
        startPreview(); //重启预览
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }

    /**
     * Name=打开前置摄像头
     * Comment=打开前置摄像头
     */
    @UniJSMethod
    public void openFront() {
        this.cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT; //设置为前置摄像头类型
        startPreview(); //使用新的摄像头类型重启预览
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    /**
     * Name=打开后置摄像头
     * Comment=打开后置摄像头
     */
    @UniJSMethod
    public void openBack() {
        this.cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        startPreview();
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }

    /**
     * Name=打开闪光灯
     * Comment=打开闪光灯，未传类型时为 "on"
     */
    @UniJSMethod
    public void openFlash(String param) {
        // A null argument means "on"; startPreview applies the mode only while the back camera is
        // selected.
        this.flashMode = param == null ? "on" : param;
        startPreview();
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型：" + flashMode);
    }

    /**
     * Name=关闭闪光灯
     * Comment=关闭闪光灯
     */
    @UniJSMethod
    public void closeFlash() {
        this.flashMode = "off";
        startPreview();
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    /**
     * Name=开启预览
     * Comment=申请相机权限并在授权后开启预览
     */
    @UniJSMethod
    public void startPreviewByUser(){
        if (!isPreviewing) {
            // The preview starts later, in the permission callback, so this message is sent before
            // it has started.
            checkPermission();
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
        } else { // 如果已经是预览状态就什么都不需要做了
            backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
        }
    }

    /**
     * Name=停止预览
     * Comment=停止预览
     */
    @UniJSMethod
    public void stopPreviewByUser(){
        if (isPreviewing) {
            // Stops at once, without the 500 ms window that stopCamera applies.
            stopPreview();
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("原生相机插件生命周期：onActivityResume");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Only the flag is cleared here; the camera is released in surfaceDestroyed or
        // onActivityDestroy.
        isPreviewing = false;
        UniLogUtils.e("原生相机插件生命周期：onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        isPreviewing = false;

        if(orientationEventListener != null) {
            // Disabled and dropped so orientation events stop arriving after destroy.
            orientationEventListener.disable(); //注销监听
            orientationEventListener = null;
        }
        if(mWaterMarkRootView != null) { //列出可能造成内存泄漏的对象
            mWaterMarkRootView.removeAllViews(); //清理RelativeLayout的所有孩子
        }
        if(lastWaterMark != null && !lastWaterMark.isRecycled()) {
            lastWaterMark.recycle();
            lastWaterMark = null;
        }
        // stopRecord runs before the camera release below, so the video is closed first.
        if (isRecording) {
            stopRecord();
        }
        UniLogUtils.e("原生相机插件生命周期：onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");

        // Removing the touch listener and the surface callback keeps taps and later surface events
        // away from this component once the camera is gone.
        if (surfaceView != null) { //防止释放相机后触发
            surfaceView.setOnTouchListener(null); //取消监听
        }
        if (mHolder != null) { //清理surfaceView，防止内存泄漏
            mHolder.removeCallback(this);
        }
        // Releases the camera, then the frame buffers, and clears the static converter that every
        // instance shares.
        stopPreview(); //防止内存泄漏
        destroyCacheBuffer();
        nv21Converter = null;
    }

    /**
     * Created on the thread that constructs the component and uses that thread's looper. Each
     * touch replaces the pending message, so the marker hides 1 s after the last touch.
     */
    private FocusHideHandler focusHideHandler = new FocusHideHandler();
    private class FocusHideHandler extends Handler {
        //收到消息后隐藏聚焦View
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Returns if the instance or its context is gone; otherwise the context is cast to
            // Activity and the marker is hidden on its UI thread.
            if(mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return;
            ((Activity)mUniSDKInstance.getContext()).runOnUiThread(() -> {
                if(mClickFocusView != null) {
                    mClickFocusView.setVisibility(View.GONE);
                }
            });
        }
    }
}
