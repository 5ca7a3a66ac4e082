// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: answers at once
// when the permissions are granted, otherwise asks the system through a headless Fragment.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            callback.onGranted(permissions, true);
        } else {
            PermissionFragment.request((Activity) context, permissions.toArray(new String[0]), callback);
        }
    }
}
