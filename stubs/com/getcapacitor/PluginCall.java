/*
 * Stand-in for the Capacitor runtime's PluginCall (Capacitor cannot be built here; see README).
 * It carries the web side's arguments and keeps what the plugin resolved or rejected for the web
 * side to read; a call may end on another thread.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private volatile JSObject resolved;
    private volatile String errorMessage;
    private volatile String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve(JSObject value) {
        resolved = value;
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
