/*
 * Stand-in for the Capacitor runtime's Logger (Capacitor cannot be built here; see README).
 */
package com.getcapacitor;

import android.util.Log;

public class Logger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
