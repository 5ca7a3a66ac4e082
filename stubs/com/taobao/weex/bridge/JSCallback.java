// Stand-in for the uni-app SDK's weex layer (the host runtime that loads this plug-in).
package com.taobao.weex.bridge;

/** A JS function handed to a native method. */
public interface JSCallback {
    void invoke(Object data);
}
