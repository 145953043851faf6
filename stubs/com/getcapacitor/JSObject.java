/*
 * Stand-in for the Capacitor runtime's JSObject (Capacitor cannot be built here; see README):
 * a JSONObject whose put does not throw a checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, int value) {
        return putUnchecked(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putUnchecked(key, value);
    }

    public JSObject put(String key, String value) {
        return putUnchecked(key, value);
    }

    private JSObject putUnchecked(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
