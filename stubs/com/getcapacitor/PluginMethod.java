// Stand-in for Capacitor (com.getcapacitor), the plugin host: see Bridge.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the web side may call by its name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
