// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "uniapp";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
