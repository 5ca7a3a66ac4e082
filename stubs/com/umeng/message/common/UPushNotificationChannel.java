// Stand-in for Umeng push (com.umeng.message): the served push SDK lacks this API.
package com.umeng.message.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The notification channels push messages are shown in, created on first use. */
public class UPushNotificationChannel {
    public static NotificationChannel getDefaultMode(Context context) {
        return channel(context, "upush_default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getSilenceMode(Context context) {
        return channel(context, "upush_silence", "Silence", NotificationManager.IMPORTANCE_LOW);
    }

    private static NotificationChannel channel(Context context, String id, String name, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        if (channel == null) {
            channel = new NotificationChannel(id, name, importance);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}
