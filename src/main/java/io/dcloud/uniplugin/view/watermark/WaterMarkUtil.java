/*
 * Static helpers that add a watermark to a RelativeLayout and clear it again, stopping the first
 * child's orientation listener along the way.
 */
package io.dcloud.uniplugin.view.watermark;

import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class WaterMarkUtil {
    public static BaseWaterMark baseView;

    /**
     * 清除所有子布局
     */
    public static void removeAllChildView(RelativeLayout surfaceView) {
        // A null layout is ignored. Only the first child is checked for a BaseWaterMark and
        // stopped before every child is removed.
        if (surfaceView == null) return;
        if (surfaceView.getChildCount()>0) {
            View view = surfaceView.getChildAt(0);
            if (view instanceof BaseWaterMark) {
                ((BaseWaterMark) view).destroyWaterMark();
            }
            surfaceView.removeAllViews();
        }
    }

    public static void addViewToSurfaceView(RelativeLayout surfaceView, BaseWaterMark child) {
        if (child != null) {
            surfaceView.addView(child);
        } else {
            // A null child is only logged; nothing is added.
            UniLogUtils.e("添加子视图失败！");
        }
    }

}
