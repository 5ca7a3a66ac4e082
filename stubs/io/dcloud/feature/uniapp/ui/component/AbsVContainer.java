// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** A component that holds other components; the parent a component is created in. */
public abstract class AbsVContainer<T extends ViewGroup> extends UniComponent<T> {
    public AbsVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }
}
