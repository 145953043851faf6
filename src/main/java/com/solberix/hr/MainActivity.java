/*
 * Capacitor bridge activity that adds the LiveUpdate plugin to its registered plugins before
 * handing start-up to the base onCreate.
 */
package com.solberix.hr;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.solberix.hr.liveupdate.LiveUpdatePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // سجّل إضافة LiveUpdate يدوياً قبل تحميل الجسر.
        registerPlugin(LiveUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
