// Stand-in for the uni-app SDK's weex layer (the host runtime that loads this plug-in).
package com.taobao.weex;

import io.dcloud.feature.uniapp.common.UniModule;

public class WXSDKEngine {
    /** A module that the host tells when its page goes away. */
    public abstract static class DestroyableModule extends UniModule {
        public abstract void destroy();
    }
}
