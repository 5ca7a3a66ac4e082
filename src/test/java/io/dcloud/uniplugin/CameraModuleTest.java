/*
 * Exercises the camera module's JS-facing calls on the host page set up by PageTestBase: analytics
 * events, push start-up gated by privacy consent, push settings, device identifiers, camera
 * permission checks and requests, and video poster extraction. Each test calls page.cameraModule
 * with a callback made by page.callback under some name, then reads what JS got through
 * page.receivedAs under that same name. Analytics results come back through Umeng's own debug log
 * lines, so those tests turn ULog.DEBUG on before calling. Permission tests play the system's
 * answer by hand through onRequestPermissionsResult and grant.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.ULog;
import com.umeng.message.PushAgent;

import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraModuleTest extends PageTestBase {

    /** The events Umeng's analytics recorded, from its own log. */
    private static List<JSONObject> umengEvents() {
        // Only log lines that start with the ekv event prefix count, and the rest of each line is
        // parsed as one JSON object. Events therefore come back in log order, and the tests index
        // them by position.
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULog")) {
            if (item.msg.startsWith("----->>>>>ekv event json is ")) {
                events.add(JSON.parseObject(item.msg.substring("----->>>>>ekv event json is ".length())));
            }
        }
        return events;
    }

    /**
     * Builds the map one umMobClick call takes: key selects the event, and the other fields are
     * the ones the payment event is expected to carry. amount goes in as the integer 12.
     */
    private static Map<String, Object> options(String key) {
        Map<String, Object> options = new HashMap<>();
        options.put("key", key);
        options.put("userid", "u1");
        options.put("orderid", "o9");
        options.put("item", "film");
        options.put("amount", 12);
        return options;
    }

    /**
     * Opens the app's private preference file of that name, which is where the push code keeps its
     * flags and token.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void umMobClickSendsRegisterLoginAndPaymentEvents() {
        // umengEvents reads events only from the debug log, so debug logging must be on before the
        // calls.
        ULog.DEBUG = true;
        page.cameraModule.umMobClick(options("register"));
        page.cameraModule.umMobClick(options("login"));
        page.cameraModule.umMobClick(options("payment"));

        List<JSONObject> events = umengEvents();
        // The keys register, login and payment become the reserved ids __register, __login and
        // __finish_payment, in call order.
        assertEquals(Arrays.asList("__register", "__login", "__finish_payment"),
                Arrays.asList(events.get(0).get("id"), events.get(1).get("id"), events.get(2).get("id")));
        assertEquals("u1", events.get(0).get("userid"));
        // The login event leaves out orderid even though its options held one.
        assertFalse(events.get(1).containsKey("orderid"));
        JSONObject payment = events.get(2);
        // amount was passed as the integer 12 and comes back as the string "12".
        assertEquals(Arrays.asList("u1", "o9", "film", "12"),
                Arrays.asList(payment.get("userid"), payment.get("orderid"), payment.get("item"), payment.get("amount")));
    }

    @Test
    public void umMobClickIgnoresOtherKeysAndEmptyOptions() {
        ULog.DEBUG = true;
        // share is not one of the three known keys, so, like the empty map and null, it records no
        // event.
        page.cameraModule.umMobClick(options("share"));
        page.cameraModule.umMobClick(new HashMap<>());
        page.cameraModule.umMobClick(null);
        assertTrue(umengEvents().isEmpty());
    }

    @Test
    public void initUmPushWaitsForThePrivacyConsentThenInitialisesAndRegisters() {
        // Before privacy consent the call neither answers the callback nor writes the uminit flag.
        page.cameraModule.initUmPush(page.callback("initUmPush"));
        assertTrue(page.receivedAs("initUmPush").isEmpty());
        assertFalse(prefs("umeng").contains("uminit"));

        // Consent is given through the SDK. The second call then starts Umeng, stores uminit as
        // "1", and answers with the push registration id, which is also saved as deviceToken.
        SDK.setAgreePrivacy(app, true);
        page.cameraModule.initUmPush(page.callback("initUmPush"));

        assertTrue(UMConfigure.getInitStatus());
        assertEquals("1", prefs("umeng").getString("uminit", null));
        String token = (String) page.receivedAs("initUmPush").get(0);
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), token);
        assertEquals(token, prefs("umeng").getString("deviceToken", null));
    }

    @Test
    public void initAppliesThePushSettings() {
        // Even with null options, init writes the push settings: show notifications in the
        // foreground, and a display count of 3.
        page.cameraModule.init(null);
        assertTrue(prefs("umeng_push").getBoolean("notification_on_foreground", false));
        assertEquals(3, prefs("umeng_push").getInt("display_notification_number", 0));
    }

    @Test
    public void deviceInfoAndIdfvComeFromTheDevice() {
        // A known ANDROID_ID lets the test show that getIDFV answers with it unchanged.
        // getDeviceInfo answers with a JSON string that holds at least device_id and mac.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        page.cameraModule.getDeviceInfo(page.callback("getDeviceInfo"));
        page.cameraModule.getIDFV(page.callback("getIDFV"));

        JSONObject info = JSON.parseObject((String) page.receivedAs("getDeviceInfo").get(0));
        assertTrue(info.containsKey("device_id") && info.containsKey("mac"));
        assertEquals("a1b2c3", page.receivedAs("getIDFV").get(0));
    }

    @Test
    public void checkPermissionAnswersWithoutAskingAndReusesTheLastCallback() {
        // The first call finds no permission and answers false. After the grant, a call with a
        // null callback still answers true on "checkPermission", so the module reuses the last
        // callback it was given. No system request is made at any point.
        page.cameraModule.checkPermission(page.callback("checkPermission"));
        grant(Manifest.permission.CAMERA);
        page.cameraModule.checkPermission(null);
        assertEquals(Arrays.asList(false, true), page.receivedAs("checkPermission"));
        assertEquals(null, shadowOf(page).getLastRequestedPermission());
    }

    @Test
    public void requestCameraPermissionAsksTheSystemAndAnswersOnce() {
        page.cameraModule.requestCameraPermission(page.callback("request"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        // A result under any request code other than 1001 is ignored, and JS gets nothing.
        page.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.receivedAs("request").isEmpty());
        // Two results for 1001 give a single granted answer, because the callback is used once and
        // then dropped.
        page.onRequestPermissionsResult(1001, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        page.onRequestPermissionsResult(1001, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        page.cameraModule.requestCameraPermission(page.callback("request"));
        // An empty results array counts as denied.
        page.onRequestPermissionsResult(1001, camera, new int[0]);
        // With the permission already held, the request answers granted at once, without waiting
        // for a system result.
        grant(Manifest.permission.CAMERA);
        page.cameraModule.requestCameraPermission(page.callback("request"));

        // The three answers are granted, denied and granted, one for each request that got an
        // answer.
        assertEquals("[{\"status\":\"granted\"}, {\"status\":\"denied\"}, {\"status\":\"granted\"}]",
                page.receivedAs("request").toString());
    }

    @Test
    public void requestCameraPermissionWithoutAnActivityReportsAnError() {
        // The module is built with only the application context, so it has no activity to ask from
        // and answers with status error.
        CameraModule module = new CameraModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        module.requestCameraPermission(page.callback("request"));
        assertEquals("error", ((JSONObject) page.receivedAs("request").get(0)).get("status"));
    }

    @Test
    public void getPosterSavesTheFirstFrameAsPng() throws Exception {
        // The file only needs to exist. The shadow retriever serves the registered 8 x 6 frame for
        // that path at time 0.
        File video = new File(app.getCacheDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        page.cameraModule.getPoster("file://" + video.getPath(), null, page.callback("getPoster"));
        page.cameraModule.getPoster(new File(app.getCacheDir(), "missing.mp4").getPath(), null, page.callback("getPoster"));

        List<Object> posters = page.receivedAs("getPoster");
        assertEquals(1, posters.size());
        String poster = ((String) posters.get(0)).substring("file://".length());
        assertTrue(poster.startsWith(new File(app.getExternalFilesDir(null), "videoeditor/pic/videoPoster_").getPath()));
        assertTrue(poster.endsWith(".png") && new File(poster).length() > 0);
    }
}
