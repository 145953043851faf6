/*
 * Stand-in for the Capacitor runtime's @PluginMethod (Capacitor cannot be built here; see README):
 * marks the plugin methods the web side may call.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
