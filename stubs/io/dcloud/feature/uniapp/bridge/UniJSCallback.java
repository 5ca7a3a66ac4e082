// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a native method; invoke passes the result back to JS. */
public interface UniJSCallback {
    void invoke(Object data);
}
