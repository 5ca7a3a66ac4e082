// Stand-in for the uni-app SDK (the host runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the setter of a component attribute that the page sets. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniComponentProp {
    String name();
}
