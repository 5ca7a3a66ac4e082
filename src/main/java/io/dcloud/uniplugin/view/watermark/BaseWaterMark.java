/*
 * Base for watermark panels that sit in a RelativeLayout and turn with the device. The constructor
 * reads the screen density and starts an orientation listener. While BaseCamera.isAutoRotate is
 * set, each callback rotates this layout by 0, 90, 180 or 270 degrees. If isMoveWhenRotate says
 * so, it also shifts the layout so the turned panel keeps to its aligned edges, using the size of
 * the subclass's panel view. Static helpers turn a style map into alignment, alpha and text paint,
 * and destroyWaterMark stops the listener.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.BaseCamera;
import io.dcloud.uniplugin.util.DataUtil;

import java.util.Map;

/**
 * 水印基类，随设备方向旋转水印面板。
 */
public abstract class BaseWaterMark extends RelativeLayout {
    protected float density = 1.0f;//屏幕像素密度
    /**
     * Null or unknown values mean right in placeInParent. The rotation shift, however, treats
     * anything but left as right, and anything but top as bottom.
     */
    protected String positionHorizontal;//水平方向:left,center,right

    protected String positionVertical;//垂直方向:top,center,bottom

    public BaseWaterMark(Context context) {
        super(context);
        try {
            // The cast needs an Activity context; any failure is swallowed and density stays 1.0.
            WindowManager manager = ((Activity) context).getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        } catch (Exception ignored) {
        }
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }



    /**
     * Stops the sensor listener and drops it, so a second call does nothing. Until then the
     * listener keeps delivering events and keeps this view referenced.
     */
    public void destroyWaterMark() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener=null;
        }
    }

    private MyOrientationEventListener orientationListener;

    private class MyOrientationEventListener extends OrientationEventListener {

        Context mContext;

        public MyOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // The panel's size drives the shift, while the rotation and translation are applied to
            // this layout.
            View view = getWaterMarkPanelView();
            if (!BaseCamera.isAutoRotate) return;
            // Reported when the device lies flat; the last rotation is kept.
            if (rotation == ORIENTATION_UNKNOWN) {
                return;
            }
            if (view == null) {
                return;
            }

            // The degrees are split into quarters: 45-134 gives 270, 225-314 gives 90, 135-224
            // gives 180, and 0-44 or 315-359 gives 0.
            if (rotation >= 45 && rotation < 135) {
                //屏幕旋转(逆时针)
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // A quarter turn swaps the visual width and height, so each edge moves by half
                // their difference. Example: 200 by 120 gives -80. Left alignment shifts X by -40
                // to pull the turned left edge back, and right shifts it by +40. Top shifts Y by
                // +40 so the panel stays inside the top, and bottom shifts it by -40.
                int heightLength = viewHeight - viewWidth;
                if (isMoveWhenRotate()) {
                    if ("left".equals(positionHorizontal)) {
                        setTranslationX(heightLength / 2);
                    } else {
                        setTranslationX(-1 * heightLength / 2);
                    }

                    if ("top".equals(positionVertical)) {
                        setTranslationY(-heightLength / 2);
                    } else {
                        setTranslationY(heightLength / 2);
                    }
                }
                setRotation(270);
            } else if (rotation >= 225 && rotation < 315) {
                //屏幕旋转(顺时针)
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                int heightLength = viewHeight - viewWidth;
                if (isMoveWhenRotate()) {
                    if ("left".equals(positionHorizontal)) {
                        setTranslationX(heightLength / 2);
                    } else {
                        setTranslationX(-1 * heightLength / 2);
                    }
                    if ("top".equals(positionVertical)) {
                        setTranslationY(-1 * heightLength / 2);
                    } else {
                        setTranslationY(heightLength / 2);
                    }
                }
                setRotation(90);
            } else if (rotation >= 135 && rotation < 225) {
                //X/Y坐标轴的位移恢复为0
                if (isMoveWhenRotate()) {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                setRotation(180);
            } else {
                //X/Y坐标轴的位移恢复为0
                if (isMoveWhenRotate()) {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                setRotation(0);
            }
        }
    }

    /**
     * 按 positionHorizontal / positionVertical 把水印放到父布局中：left、center、right（默认），
     * top（默认）、center、bottom；边距为对齐一侧的距离
     */
    protected void placeInParent(int width, int height, int left, int top, int right, int bottom) {
        // New params are made on each call, so rules from an earlier call do not pile up.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule("left".equals(positionHorizontal) ? ALIGN_PARENT_LEFT
                : "center".equals(positionHorizontal) ? CENTER_HORIZONTAL : ALIGN_PARENT_RIGHT);
        params.addRule("bottom".equals(positionVertical) ? ALIGN_PARENT_BOTTOM
                : "center".equals(positionVertical) ? CENTER_VERTICAL : ALIGN_PARENT_TOP);
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    /**
     * style.alignLeft、style.alignTop（默认 true）换算为 positionHorizontal、positionVertical
     */
    protected void setAlignment(Map<String, Object> style) {
        // Only the exact string "false" flips a side: alignLeft false with alignTop absent gives
        // right and top.
        positionHorizontal = "false".equals(DataUtil.getStringValue(style, "alignLeft", "true")) ? "right" : "left";
        positionVertical = "false".equals(DataUtil.getStringValue(style, "alignTop", "true")) ? "bottom" : "top";
    }

    /**
     * style.alpha（0-1，默认 1）换算为 0-255
     */
    protected static int getAlpha255(Map<String, Object> style) {
        try {
            float alpha = Float.parseFloat(DataUtil.getStringValue(style, "alpha", "1"));
            // The value is clamped before scaling: 0.5 gives 128 (127.5 rounded), 1.5 gives 255
            // and -1 gives 0, while non-numeric text gives 255.
            return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        } catch (NumberFormatException e) {
            return 255;
        }
    }

    /**
     * 文字样式：stroke 颜色、strokeWidth 粗细、sizeDP 字号，未设置的取 fallback 中的值
     */
    protected static void setTextStyle(TextView view, Map<String, Object> style, Map<String, Object> fallback) {
        // Each value comes from style, then fallback, then a fixed default. The stroke colour is
        // also the text colour, and FILL_AND_STROKE thickens the glyphs by strokeWidth.
        // Color.parseColor throws IllegalArgumentException on colours it cannot read.
        String stroke = DataUtil.getStringValue(style, "stroke", DataUtil.getStringValue(fallback, "stroke", "#000000"));
        int strokeWidth = DataUtil.getIntValue(style, "strokeWidth", DataUtil.getIntValue(fallback, "strokeWidth", 1));
        int sizeDP = DataUtil.getIntValue(style, "sizeDP", DataUtil.getIntValue(fallback, "sizeDP", 12));
        view.setTextColor(Color.parseColor(stroke));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDP);
        view.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        view.getPaint().setStrokeWidth(strokeWidth);
    }

    /**
     * 旋转后是否移动位置
     *
     * @return true表示旋转后需要平移水印
     */
    protected abstract boolean isMoveWhenRotate();

    /**
     * 获取水印面板
     */
    protected abstract View getWaterMarkPanelView();

}
