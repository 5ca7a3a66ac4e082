// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.ui.action;

/** What the page declared for a component: its ref in the page. */
public class AbsComponentData {
    private final String ref;

    public AbsComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
