/*
 * Launches the main activity and checks a first start end to end: the LiveUpdate plugin, reached
 * through the bridge, reports a binary_reset event and built-in seq 1, and the web view shows the
 * page packaged in the app's assets.
 */
package com.solberix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchLoadsLiveUpdateThroughTheBridgeAndShowsBuiltInScreens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PluginCall call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("LiveUpdate", "getState", call);
        // On a first launch no stored state matches the native code, so the plugin starts from a
        // reset.
        assertEquals("binary_reset", call.getResolved().getString("lastEvent"));
        assertEquals(1, call.getResolved().getLong("builtinSeq"));
        assertEquals("file:///android_asset/public/index.html",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // A positive first byte read shows the packaged page is present and not empty.
        assertTrue(activity.getAssets().open("public/index.html").read() > 0);
    }
}
