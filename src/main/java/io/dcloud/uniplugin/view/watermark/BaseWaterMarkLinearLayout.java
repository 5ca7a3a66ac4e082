/*
 * Base LinearLayout watermark that turns its panel with the device. The constructor always starts
 * an orientation listener, and destroyWaterMark stops it. Every callback rotates and shifts the
 * view from getWaterMarkPanelView directly, not this layout, without checking any auto-rotate
 * flag, and logs which branch it took.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.App;

public abstract class BaseWaterMarkLinearLayout extends LinearLayout {
    private MyOrientationEventListener orientationListener;

    public BaseWaterMarkLinearLayout(Context context) {
        super(context);
        orientationListener = new MyOrientationEventListener(context);
        orientationListener.enable();
    }

    public void destroyWaterMark() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener=null;
        }
    }

    private class MyOrientationEventListener extends OrientationEventListener {

        Context mContext;

        public MyOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public void onOrientationChanged(int rotation) {
            View view = getWaterMarkPanelView();
            if (view == null) {
                return;
            }
            // The inclusive ranges 50-145 and 200-300 turn the panel. Everything else, including
            // ORIENTATION_UNKNOWN (-1) when the device lies flat, resets it upright with no shift.
            if (rotation >= 50 && rotation <= 145) {
                UniLogUtils.e("转移角度：50 - 145");
                //屏幕旋转(逆时针)
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                int defaultPadding = UniViewUtils.dip2px(10);
                // Moves the turned panel toward the right edge: App.windowWidth less two 10dp
                // paddings. Example: window 1080, padding 30 and a 200 by 120 panel give
                // rightDistance 820 and heightLength -40, so X shifts by 860 and Y by -40.
                int rightDistance = App.windowWidth - defaultPadding - defaultPadding - viewWidth;
                int heightLength = (viewHeight - viewWidth)/2;
                view.setTranslationX(rightDistance - heightLength);
                view.setTranslationY(heightLength);
                view.setRotation(270);
            } else if (rotation >= 200 && rotation <= 300) {
                UniLogUtils.e("转移角度：200 - 300");
                //屏幕旋转(顺时针)
                int viewWidth = view.getWidth();
                // Both axes shift by minus half of width minus height: 200 by 120 gives -40 on X
                // and on Y.
                int heightLength = viewWidth - view.getHeight();
                int distance = -1 * heightLength / 2;
                view.setTranslationX(distance);
                view.setTranslationY(distance);
                view.setRotation(90);
            } else {
                UniLogUtils.e("转移角度：其他角度");
                view.setRotation(0);
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
        }
    }

    /**
     * 获取水印面板
     */
    protected abstract View getWaterMarkPanelView();
}
