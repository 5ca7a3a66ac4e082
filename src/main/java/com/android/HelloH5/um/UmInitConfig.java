/*
 * Reads the app key, the channel and the push secret from the manifest's application meta-data,
 * then pre-initialises and initialises UMConfigure with them.
 */
package com.android.HelloH5.um;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟初始化：appkey、渠道与推送密钥取自清单的 meta-data。
 */
public class UmInitConfig {

    public void UMinit(Context context) {
        Bundle metaData;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the meta-data or the package is missing, an empty Bundle is used, so all three
            // values come out null.
            metaData = info.metaData == null ? new Bundle() : info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = new Bundle();
        }
        String appKey = metaData.getString("UMENG_APPKEY");
        String channel = metaData.getString("UMENG_CHANNEL");
        String pushSecret = metaData.getString("UMENG_MESSAGE_SECRET");
        // preInit is called before init, with the same key and channel.
        UMConfigure.preInit(context, appKey, channel);
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, pushSecret);
    }
}
