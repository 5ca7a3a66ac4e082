/*
 * Opens the native VideoAlbumActivity from a page and returns the edited video's path to JS.
 * openVideoEditor stores minDuration and maxDuration in public static fields and keeps the JS
 * callback in the static savedCallback. takeAlbum then asks for storage read and write permission
 * through RxPermissions and, once both are granted, starts the activity with REQUEST_CODE.
 * onActivityResult later passes the "outputPath" extra to that callback. testAsyncFunc and
 * testSyncFunc only return a fixed {"code":"success"} object.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.HelloH5.videoeditor.ui.activity.VideoAlbumActivity;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class GPVideoModule extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "GPVideoModule";
    private RxPermissions mRxPermissions;
    /**
     * Matched in onActivityResult to recognise the album activity's result.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Float, so it is null when the option is missing from the JSON.
     */
    public static Float maxDuration;
    public static Float minDuration;
    public static UniJSCallback savedCallback;

    @JSMethod(uiThread = true)
    public void openVideoEditor(JSONObject options, UniJSCallback jsCallback) {
        minDuration = options.getFloat("minDuration");
        maxDuration = options.getFloat("maxDuration");

        // The permission result arrives asynchronously, and the activity result comes later still,
        // so savedCallback is assigned before any result is handled.
        takeAlbum();

        // 保存回调方法以便稍后使用
        savedCallback = jsCallback;
    }

    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (null != callback) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject testInfo = new JSONObject();
        testInfo.put("code", "success");
        return testInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancellations and results without "outputPath" go to the
        // superclass, and the JS callback is not invoked for them.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("outputPath")) {
            // JS receives the edited video's path.
            savedCallback.invoke(data.getStringExtra("outputPath"));
            Log.e(TAG, "原生页面返回----" + data.getStringExtra("outputPath"));

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void takeAlbum() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // A new RxPermissions is bound to whichever Activity is current on each call.
            mRxPermissions = new RxPermissions(activity);
            mRxPermissions
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Permission request error: ", e);
                        }

                        @Override
                        public void onComplete() {}

                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(Boolean granted) {
                            // The context is checked again because this runs after the permission
                            // dialog, when the instance may have changed.
                            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                                Activity currentActivity = (Activity) mUniSDKInstance.getContext();
                                if (granted) {
                                    Intent intent = new Intent(currentActivity, VideoAlbumActivity.class);
                                    currentActivity.startActivityForResult(intent, REQUEST_CODE);
                                } else {
                                    // On denial a toast is shown, and the saved JS callback is not
                                    // answered.
                                    Toast.makeText(currentActivity, "给点权限行不行？", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Log.d(TAG, "mUniSDKInstance or context is null or not an instance of Activity");
                            }
                        }
                    });
        }
    }

    @Override
    public void destroy() {
    }
}
