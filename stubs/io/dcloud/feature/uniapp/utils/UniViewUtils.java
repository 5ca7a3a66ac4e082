// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Sizes from the display metrics. */
public class UniViewUtils {
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dip2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    /** The page's width in px. */
    public static int getWeexWidth(String instanceId) {
        return metrics().widthPixels;
    }

    /** The page's height in px. */
    public static int getUniHeight(String instanceId) {
        return metrics().heightPixels;
    }
}
