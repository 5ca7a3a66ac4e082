/*
 * Applies the push settings to a PushAgent, and stores the device's registration id in the "umeng"
 * preferences after registration.
 */
package io.dcloud.uniplugin.helper;

import android.content.Context;

import com.android.HelloH5.um.SharedPreferencesHelper;
import com.umeng.message.PushAgent;

/**
 * 友盟推送的设置与注册成功后的设备端处理（不接入厂商通道）。
 */
public class PushHelper {

    /**
     * 应用的推送设置：前台时也显示通知，通知栏最多显示 3 条
     */
    public static void setting(PushAgent pushAgent) {
        pushAgent.setNotificationOnForeground(true);
        pushAgent.setDisplayNotificationNumber(3);
    }

    /**
     * 注册成功后：把设备 token 记入 "umeng" 配置，供应用绑定账号时使用
     */
    public static void registerDevicePush(Context context) {
        // The id is stored as a string through put, so a null id is stored as "null".
        new SharedPreferencesHelper(context, "umeng").put("deviceToken", PushAgent.getInstance(context).getRegistrationId());
    }
}
