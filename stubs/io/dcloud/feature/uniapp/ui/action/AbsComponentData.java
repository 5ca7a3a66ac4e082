// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.ui.action;

/** What the page declared for a component; the plug-in reads none of it. */
public class AbsComponentData {
}
