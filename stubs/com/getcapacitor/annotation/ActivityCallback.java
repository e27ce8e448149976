// Stand-in for Capacitor (com.getcapacitor), the plugin host: see Bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the method that Plugin.startActivityForResult names to receive the result. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityCallback {}
