/*
 * Stand-in for the Capacitor runtime's Plugin base class (Capacitor cannot be built here; see
 * README). The Bridge hands each plugin itself and the context, then calls load().
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;
    Context context;

    public void load() {}

    public Context getContext() {
        return context;
    }

    public Bridge getBridge() {
        return bridge;
    }
}
