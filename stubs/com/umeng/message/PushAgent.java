// Stand-in for Umeng push (com.umeng.message): the served push SDK lacks this API and its push
// server can't be had. Registration makes this device's token once and keeps it on the device.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private final SharedPreferences prefs;

    private PushAgent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    /** One agent for the application. */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    /** Answers with the device token, or fails while Umeng has not been initialised. */
    public void register(UPushRegisterCallback callback) {
        if (!UMConfigure.getInitStatus()) {
            callback.onFailure("-1", "UMConfigure.init has not run");
            return;
        }
        String token = getRegistrationId();
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        callback.onSuccess(token);
    }

    /** The device token, empty before the first registration. */
    public String getRegistrationId() {
        return prefs.getString("device_token", "");
    }

    public void setNotificationOnForeground(boolean show) {
        prefs.edit().putBoolean("notification_on_foreground", show).apply();
    }

    public void setDisplayNotificationNumber(int number) {
        prefs.edit().putInt("display_notification_number", number).apply();
    }
}
