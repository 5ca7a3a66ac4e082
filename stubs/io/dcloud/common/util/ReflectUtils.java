// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.common.util;

import android.app.Application;
import android.content.Context;

public class ReflectUtils {
    /** The running process's Application, from ActivityThread. */
    public static Context getApplicationContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
