/*
 * Wraps one private SharedPreferences file, chosen by name. put picks the typed setter from the
 * value's runtime class. getDeviceInfo turns the test device info from UMConfigure into a JSON
 * string.
 */
package com.android.HelloH5.um;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟相关的本地配置。
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 按值的类型保存（String、Integer、Boolean、Long、Float）
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Types are checked in the order Integer, Boolean, Long, Float. Any other value, Double
        // included, is stored as String.valueOf(value); for example, 1.5d becomes "1.5" and null
        // becomes "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply() updates the in-memory copy at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 友盟测试设备信息：{"device_id": ..., "mac": ...}
     */
    public static String getDeviceInfo(Context context) {
        String[] info = UMConfigure.getTestDeviceInfo(context);
        JSONObject object = new JSONObject();
        // If the info is null or has fewer than two entries, the result is "{}".
        if (info != null && info.length >= 2) {
            object.put("device_id", info[0]);
            object.put("mac", info[1]);
        }
        return object.toJSONString();
    }
}
