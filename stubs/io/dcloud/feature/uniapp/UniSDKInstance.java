// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * One page of the host: wraps the page's Activity and passes the events its components fire to
 * the page's JS, here to the listener the host sets.
 */
public class UniSDKInstance {
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private static int nextId = 1;
    private final Context context;
    private final String instanceId = String.valueOf(nextId++);
    private EventListener eventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(type, params);
        }
    }
}
