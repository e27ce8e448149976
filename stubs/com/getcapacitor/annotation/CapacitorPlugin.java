// Stand-in for Capacitor (com.getcapacitor), the plugin host: see Bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin; the bridge registers it under this name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
