/*
 * Runs the plugin through whole app launches, reading its state through getState and what the web
 * view last loaded. A bundle registered as pending boots as a trial on the next launch. Without
 * notifyAppReady, the trial is rolled back at the following launch or by the watchdog on the main
 * looper: its seq is blocked and its folder deleted. A changed stored binary value resets
 * everything to the built-in screens. Each launch builds a fresh activity over the same shared
 * preferences and files, so state carries from one launch to the next.
 */
package com.solberix.hr.liveupdate;

import static com.solberix.hr.liveupdate.TestBundles.call;
import static com.solberix.hr.liveupdate.TestBundles.launch;
import static com.solberix.hr.liveupdate.TestBundles.pending;
import static com.solberix.hr.liveupdate.TestBundles.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.solberix.hr.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatePluginTest {
    /**
     * The page the web view loads when no bundle folder is in use.
     */
    private static final String BUILT_IN = "file:///android_asset/public/index.html";

    private static JSObject state(MainActivity activity) {
        return call(activity, "getState", new JSObject()).getResolved();
    }

    private static String shown(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static String page(String folder) {
        return "file://" + folder + "/index.html";
    }

    /**
     * Advances the main looper by 30 seconds of virtual time, so any delayed watchdog task posted
     * by the plugin runs.
     */
    private static void waitForWatchdog() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void pendingBundleBootsAsTrialAndAnUnconfirmedTrialIsRolledBackNextStart() throws Exception {
        // The first launch records the binary, so the pending bundle registered after it survives
        // the next start.
        launch();
        String folder = pending(5);

        MainActivity trial = launch();
        assertEquals("applied_trial", state(trial).getString("lastEvent"));
        assertEquals(5, state(trial).getLong("trialSeq"));
        assertEquals(page(folder), shown(trial));

        // No notifyAppReady came during the trial, so this launch blocks seq 5, deletes its folder
        // and shows the built-in page again.
        MainActivity next = launch();
        assertEquals("rolled_back", state(next).getString("lastEvent"));
        assertEquals(0, state(next).getLong("trialSeq"));
        assertEquals("5", prefs().getString("blocked", ""));
        assertFalse(new File(folder).exists());
        assertEquals(BUILT_IN, shown(next));
    }

    @Test
    public void newVersionCodeResetsToBuiltInScreensAndRemovesBundles() throws Exception {
        launch();
        String folder = pending(5);
        launch();
        // A stored binary of "0" no longer matches native code 1, so the next launch must reset.
        prefs().edit().putString("binary", "0").commit();

        MainActivity upgraded = launch();
        assertEquals("binary_reset", state(upgraded).getString("lastEvent"));
        assertEquals(0, state(upgraded).getLong("trialSeq"));
        assertFalse(new File(folder).exists());
        assertEquals(BUILT_IN, shown(upgraded));
    }

    @Test
    public void getStateReportsTheStoredSeqs() throws Exception {
        MainActivity activity = launch();
        // Written after launch, so lastEvent still comes from the launch while the seqs come from
        // these keys. The trial 8 outranks good 7 as the current seq.
        prefs().edit().putString("good.seq", "7").putString("trial.seq", "8")
                .putString("pending.seq", "9").commit();

        JSObject state = state(activity);
        assertEquals(1, state.getInt("nativeCode"));
        assertEquals(1, state.getLong("builtinSeq"));
        assertEquals(8, state.getLong("currentSeq"));
        assertEquals(9, state.getLong("pendingSeq"));
        assertEquals(8, state.getLong("trialSeq"));
        assertEquals("binary_reset", state.getString("lastEvent"));
    }

    /** Bundle 5 confirmed as the good one, then bundle 6 booted as the trial; returns that launch. */
    private static MainActivity trialOverGood() throws Exception {
        launch();
        pending(5);
        // Confirming the trial of bundle 5 makes it the good bundle before 6 is registered.
        call(launch(), "notifyAppReady", new JSObject());
        pending(6);
        return launch();
    }

    /**
     * The folder pending() unpacks a bundle into, under files/liveupdate.
     */
    private static String folder(long seq) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "liveupdate/" + seq).getPath();
    }

    @Test
    public void notifyAppReadyKeepsTheTrialAndDeletesTheBundleItReplaced() throws Exception {
        MainActivity trial = trialOverGood();

        // Confirming makes 6 current and deletes the folder of 5. After that the watchdog leaves
        // the page alone, and a later launch still starts on 6.
        JSObject ready = call(trial, "notifyAppReady", new JSObject()).getResolved();
        assertEquals(6, ready.getLong("currentSeq"));
        assertEquals(0, ready.getLong("trialSeq"));
        assertFalse(new File(folder(5)).exists());
        waitForWatchdog();
        assertEquals(page(folder(6)), shown(trial));
        assertEquals(6, state(launch()).getLong("currentSeq"));
    }

    @Test
    public void watchdogRollsBackToTheGoodBundleOrTheBuiltInScreens() throws Exception {
        MainActivity trial = trialOverGood();

        // With the trial unconfirmed, the watchdog blocks 6, deletes its folder and returns to the
        // good bundle 5 in the same running activity.
        waitForWatchdog();
        assertEquals("rolled_back", state(trial).getString("lastEvent"));
        assertEquals(5, state(trial).getLong("currentSeq"));
        assertEquals("6", prefs().getString("blocked", ""));
        assertFalse(new File(folder(6)).exists());
        assertEquals(page(folder(5)), shown(trial));

        // Clearing the preferences removes the good bundle, so the next unconfirmed trial, 7, has
        // only the built-in page to fall back to.
        prefs().edit().clear().commit();
        launch();
        pending(7);
        MainActivity builtIn = launch();
        waitForWatchdog();
        assertEquals(BUILT_IN, shown(builtIn));
        assertEquals("7", prefs().getString("blocked", ""));
    }
}
