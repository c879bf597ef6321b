/*
 * Stand-in for Capacitor's runtime (not the real library, which can't be had here): the
 * annotation that names a plug-in for the web layer.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only a name, whereas Capacitor's annotation also takes permissions.
     */
    String name();
}
