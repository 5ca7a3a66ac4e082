// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * A native component of a page: the host calls createView, which builds the view through
 * initComponentHostView, and forwards the Activity's lifecycle; fireEvent goes to the page.
 */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public T createView() {
        return initComponentHostView(mUniSDKInstance.getContext());
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
