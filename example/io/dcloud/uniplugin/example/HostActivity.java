package io.dcloud.uniplugin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.uniplugin.CameraModule;
import io.dcloud.uniplugin.GPVideoModule;
import io.dcloud.uniplugin.LuanQingCamera;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The uni-app runtime's part: one page holding the camera component and the two modules. It
 * forwards the Activity's results, permission results and lifecycle as the runtime does, and
 * prints (and keeps, in order) every event and callback that the page's JS receives.
 */
public class HostActivity extends Activity {
    public UniSDKInstance instance;
    public LuanQingCamera camera;
    public CameraModule cameraModule;
    public GPVideoModule videoModule;
    /** What JS received: event or callback name, and its data. */
    public final List<Map.Entry<String, Object>> received = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new UniSDKInstance(this);
        instance.setEventListener(this::toJs);
        camera = new LuanQingCamera(instance, null, new AbsComponentData());
        setContentView(camera.createView());
        cameraModule = new CameraModule();
        cameraModule.mUniSDKInstance = instance;
        videoModule = new GPVideoModule();
        videoModule.mUniSDKInstance = instance;
    }

    /** A JS function handed to a native method. */
    public UniJSCallback callback(String name) {
        return data -> toJs(name, data);
    }

    private void toJs(String name, Object data) {
        System.out.println("JS <- " + name + ": " + data);
        received.add(new AbstractMap.SimpleEntry<>(name, data));
    }

    /** The data of everything JS received under this name, in order. */
    public List<Object> receivedAs(String name) {
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, Object> entry : received) {
            if (entry.getKey().equals(name)) {
                data.add(entry.getValue());
            }
        }
        return data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cameraModule.onActivityResult(requestCode, resultCode, data);
        videoModule.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cameraModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        videoModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        camera.onActivityDestroy();
        videoModule.destroy();
        super.onDestroy();
    }
}
