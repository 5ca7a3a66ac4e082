// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.internal.sdk;

import android.content.Context;

/** The host's privacy consent: what the user chose in its privacy dialog, kept on the device. */
public class SDK {
    private static final String PREFS = "dcloud_privacy";
    private static final String KEY = "agree";

    public static boolean isAgreePrivacy(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    /** Called by the host's privacy dialog. */
    public static void setAgreePrivacy(Context context, boolean agree) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, agree).apply();
    }
}
