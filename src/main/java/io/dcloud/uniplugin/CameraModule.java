/*
 * Bridges uni-app pages to native features: push and analytics setup gated on privacy consent,
 * device identifiers, analytics events, camera-permission checks and requests, and saving a local
 * video's first frame as a PNG poster. Most calls use the application context from ReflectUtils,
 * while the permission methods need the Activity held by mUniSDKInstance. requestCameraPermission
 * may only prompt, leaving the answer to onRequestPermissionsResult, which replies once through
 * the stored savedCallback. checkPermission never prompts and answers true or false at once
 * through PermissionGrantedCallback. initUmPush hands its callback to
 * UPushRegisterGrantedCallback, which later returns the push device token.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.android.HelloH5.um.SharedPreferencesHelper;
import com.android.HelloH5.um.UmInitConfig;
import com.android.HelloH5.videoeditor.utils.VideoUtil;
import com.taobao.weex.bridge.JSCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.common.UPushNotificationChannel;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.helper.PushHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CameraModule extends UniModule {
    /**
     * Must match the code filtered in onRequestPermissionsResult, or permission answers are never
     * delivered to JS.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    private static final String TAG = "CameraModule";

    /**
     * Kept between calls, so a later checkPermission with a null callback reports to the callback
     * from an earlier call.
     */
    private UniJSCallback checkPermissionCallback;
    /**
     * Holds a single pending request; a second requestCameraPermission before the system answers
     * replaces the first, and only the newer callback is answered.
     */
    private UniJSCallback savedCallback;
    /**
     * Assigned only inside initUmPush, after privacy consent.
     */
    SharedPreferencesHelper sharedPreferencesHelper;

    @UniJSMethod
    public void initWithAppkey(UniJSCallback callback) {
    }

    @UniJSMethod
    public void init(JSCallback json) {
        // Applies PushHelper settings to the PushAgent singleton but does not call register, so no
        // device token is produced here; initUmPush does the registration.
        PushAgent pushAgent = PushAgent.getInstance(ReflectUtils.getApplicationContext());
        PushHelper.setting(pushAgent);
    }

    @UniJSMethod
    public void getDeviceInfo(UniJSCallback callback) {
        if (null != callback) {
            String deviceInfo = SharedPreferencesHelper.getDeviceInfo(ReflectUtils.getApplicationContext());
            callback.invoke(deviceInfo);
        }
    }

    @UniJSMethod
    public void initUmPush(UniJSCallback callback) {
        // Without privacy consent nothing is initialised and the callback is never invoked.
        if (SDK.isAgreePrivacy(ReflectUtils.getApplicationContext())) {
            UMConfigure.submitPolicyGrantResult(ReflectUtils.getApplicationContext(), true);
            UmInitConfig uminit = new UmInitConfig();
            uminit.UMinit(ReflectUtils.getApplicationContext());
            sharedPreferencesHelper =
                new SharedPreferencesHelper(ReflectUtils.getApplicationContext(), "umeng");
            // Records in the "umeng" preferences that initialisation ran, as the string "1".
            sharedPreferencesHelper.put("uminit", "1");
            // 选择AUTO基础页面统计模式，会自动统计Activity，而不需要对每一个Activity都进行手动埋点设置。建议优先选择使用。
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            UPushNotificationChannel.getDefaultMode(ReflectUtils.getApplicationContext());
            UPushNotificationChannel.getSilenceMode(ReflectUtils.getApplicationContext());

            PushAgent pushAgent = PushAgent.getInstance(ReflectUtils.getApplicationContext());
            PushHelper.setting(pushAgent);
            // Registration finishes asynchronously, and the JS callback receives the device token
            // only on success.
            pushAgent.register(new UPushRegisterGrantedCallback(callback));
        }
    }

    @UniJSMethod
    public void umMobClick(Map<String, Object> options) {
        if (options == null || options.isEmpty()) {
            return;
        }

        // String.valueOf turns a missing entry into the text "null", so a login call without
        // "userid" sends userid "null".
        String key = String.valueOf(options.get("key"));
        String userId = String.valueOf(options.get("userid"));
        String orderid = String.valueOf(options.get("orderid"));
        String item = String.valueOf(options.get("item"));
        String amount = String.valueOf(options.get("amount"));

        // Any other key is ignored; only these three keys map to the fixed event ids.
        if ("register".equals(key)) {
            Map<String, String> attr = Collections.singletonMap("userid", userId);
            MobclickAgent.onEvent(ReflectUtils.getApplicationContext(), "__register", attr);
        } else if ("login".equals(key)) {
            Map<String, String> attr = Collections.singletonMap("userid", userId);
            MobclickAgent.onEvent(ReflectUtils.getApplicationContext(), "__login", attr);
        } else if ("payment".equals(key)) {
            // Payment carries four attributes, so a mutable map is used, with every value as its
            // string form, for example amount 9.9 becomes "9.9".
            Map<String, String> attr = new HashMap<String, String>();
            attr.put("userid", userId);
            attr.put("orderid", orderid);
            attr.put("item", item);
            attr.put("amount", amount);
            MobclickAgent.onEvent(ReflectUtils.getApplicationContext(), "__finish_payment", attr);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getIDFV(UniJSCallback callback) {
        String deviceId;
        if (null != callback) {
            // ANDROID_ID is used as the device identifier on Android.
            deviceId = Settings.Secure.getString(ReflectUtils.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
            Log.d(TAG, deviceId);
            callback.invoke(deviceId);
        }
    }

    @UniJSMethod(uiThread = true)
    public void checkPermission(UniJSCallback callback) {
        if (null != callback) {
            checkPermissionCallback = callback;
        }
        // Without an Activity, only a log line is written and the callback is not invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            checkCameraPermission(activity, new PermissionGrantedCallback(checkPermissionCallback));
        } else {
            Log.d(TAG, "mUniSDKInstance Null");
        }
    }

    /**
     * Checks the current grant state synchronously and never shows a prompt.
     */
    public static void checkCameraPermission(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionDenied();
        } else {
            callback.onPermissionGranted();
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestCameraPermission(UniJSCallback callback) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            // The system dialog is requested only when the permission is missing.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                // 请求相机权限
                ActivityCompat.requestPermissions(
                    activity, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                // 保存回调方法以便稍后使用
                if (callback != null) {
                    // The response is sent later from onRequestPermissionsResult, not from this
                    // method.
                    saveCallback(callback);
                }
            } else {
                // 如果权限已经被授予，直接调用回调
                JSONObject response = new JSONObject();
                response.put("status", "granted");
                if (callback != null) {
                    callback.invoke(response);
                }
            }
        } else {
            Log.e(TAG, "Context is not an instance of Activity");
            if (callback != null) {
                JSONObject response = new JSONObject();
                response.put("status", "error");
                response.put("message", "Context is not an instance of Activity");
                callback.invoke(response);
            }
        }
    }

    private void saveCallback(UniJSCallback callback) {
        // 保存回调以便稍后调用
        savedCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // 构造JSON对象来表示结果
            JSONObject response = new JSONObject();
            // An empty result array, as when the request is interrupted, counts as denied; only
            // the first entry is read because a single permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予
                response.put("status", "granted");
            } else {
                // 权限被拒绝
                response.put("status", "denied");
            }

            // 调用保存的回调方法
            if (savedCallback != null) {
                savedCallback.invoke(response);
                // Clearing it makes each stored callback fire at most once.
                savedCallback = null; // 清除保存的回调
            }
        }
    }

    // 创建一个接口来处理回调结果
    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    // 回调类处理权限授予结果
    private static class PermissionGrantedCallback implements PermissionCallback {
        private final UniJSCallback callback;

        PermissionGrantedCallback(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPermissionGranted() {
            // 权限已授予，执行相应操作
            if (callback != null) {
                callback.invoke(true);
            }
        }

        @Override
        public void onPermissionDenied() {
            if (callback != null) {
                callback.invoke(false);
            }
        }
    }

    private static class UPushRegisterGrantedCallback implements UPushRegisterCallback {
        private final UniJSCallback callback;

        UPushRegisterGrantedCallback(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String deviceToken) {
            Log.i(TAG, "deviceToken: " + deviceToken);
            if (callback != null) {
                callback.invoke(deviceToken);
            }

            PushHelper.registerDevicePush(ReflectUtils.getApplicationContext());
        }

        @Override
        public void onFailure(String code, String desc) {
            // A failed registration is only logged; the JS callback is not invoked.
            Log.e(TAG, "register failed! code:" + code + ",desc:" + desc);
        }
    }

    public static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists(); // 检查文件是否存在
    }

    @UniJSMethod(uiThread = true)
    public void getPoster(String filePath, Map<String, Object> options, UniJSCallback callback) throws IOException {
        if (null != callback) {
            filePath = filePath.replace("file://", "");
            // When the file does not exist, the callback is never invoked.
            if (isFileExists(filePath)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Releases the native retriever before rethrowing so a bad source does not
                    // keep it open.
                    retriever.setDataSource(filePath);
                } catch (RuntimeException e) {
                    retriever.release();
                    throw e;
                }

                // A millisecond timestamp gives each call its own name, videoPoster_<millis>.png.
                String tmpFileName = String.valueOf(System.currentTimeMillis());
                String saveTmpPath =
                    VideoUtil.getSaveEditThumbnailDir(ReflectUtils.getApplicationContext(), "pic") + "/";
                String newPath = saveTmpPath + "videoPoster_" + tmpFileName + ".png";

                // Time 0 asks for the frame at the very start of the video.
                Bitmap bitmap = retriever.getFrameAtTime(0);
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(newPath);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Throwable th) {
                    if (fos != null) {
                        fos.close();
                    }
                    retriever.release();
                    throw th;
                }
                fos.close();
                retriever.release();

                // 成功保存封面图，通过回调返回路径
                callback.invoke("file://" + newPath);
            }
        }
    }
}
