// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves: the
// answer comes as one rxjava2 Boolean, asked through the XXPermissions stand-in's Fragment.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

import com.hjq.permissions.XXPermissions;

import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Emits true when every permission is granted, then completes. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> XXPermissions.with(activity).permission(permissions)
                .request((granted, allGranted) -> {
                    emitter.onNext(allGranted);
                    emitter.onComplete();
                }));
    }
}
