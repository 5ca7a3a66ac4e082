// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** permissions: the granted ones; allGranted: whether every requested one is. */
    void onGranted(List<String> permissions, boolean allGranted);
}
