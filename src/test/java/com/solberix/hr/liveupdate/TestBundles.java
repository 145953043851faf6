/*
 * Shared fixtures for the live-update tests. One EC key pair, made when the class loads, signs the
 * message built from seq, minApp and hash. zip and bundle write archives, and accept hashes and
 * signs a real zip before handing it to BundleCore.accept. store adapts the plugin's shared
 * preferences to BundleCore.Store, with a null value meaning removal. launch and call drive the
 * activity and its bridge the way an app start and the web side do.
 */
package com.solberix.hr.liveupdate;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.solberix.hr.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: bundles signed with a key the tests make, the app's store, launches and calls. */
final class TestBundles {
    /**
     * A 256-bit EC pair made once per test run. Tests pass its public half wherever BundleCore
     * checks a signature.
     */
    static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestBundles() {}

    /** A zip of the given name/text pairs. */
    static File zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name, text pairs, so their count must be even; an odd count fails
            // on the missing text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * A zip that passes accept's content checks: an index.html, and a bundle.json whose seq
     * matches the one offered.
     */
    static File bundle(File dir, long seq) throws Exception {
        return zip(new File(dir, seq + ".zip"), "index.html", "<p>" + seq + "</p>",
                "bundle.json", "{\"seq\": " + seq + "}");
    }

    /**
     * Signs a fixed prefix followed by seq, minApp and the hex hash, joined by colons; seq 5,
     * minApp 0 and hash h give prefix:5:0:h. A change to any one part makes the signature invalid.
     * The signature is returned as Base64.
     */
    static String sign(long seq, int minApp, String sha256Hex) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(("solberix-bundle:v1:" + seq + ":" + minApp + ":" + sha256Hex)
                .getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** BundleCore.accept with the test key, built-in seq 1 and native code 1. */
    static String accept(BundleCore.Store store, long seq, File zip, File bundlesDir) throws Exception {
        // Uses the zip's real hash and minApp 0, so native code 1 is always new enough.
        String hex = BundleCore.sha256(zip);
        return BundleCore.accept(store, KEYS.getPublic(), 1, 1, seq, 0, hex, sign(seq, 0, hex),
                zip, bundlesDir);
    }

    /** The preferences LiveUpdatePlugin keeps its state in. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SolberixLiveUpdate", Context.MODE_PRIVATE);
    }

    static BundleCore.Store store() {
        SharedPreferences sp = prefs();
        return new BundleCore.Store() {
            public String get(String key) { return sp.getString(key, null); }
            public void put(String key, String value) {
                // A null value removes the key, matching how BundleCore clears state. commit
                // writes synchronously, so the next read or launch sees the change.
                if (value == null) sp.edit().remove(key).commit(); else sp.edit().putString(key, value).commit();
            }
        };
    }

    /** Registers a bundle as pending in the app's store, as a finished download does. */
    static String pending(long seq) throws Exception {
        // Builds the zip in the cache folder and unpacks it under files/liveupdate, where the
        // plugin's bundles are kept.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        return accept(store(), seq, bundle(RuntimeEnvironment.getApplication().getCacheDir(), seq),
                new File(files, "liveupdate"));
    }

    static MainActivity launch() {
        // setup takes a new activity through creation, so the bridge builds and loads the plugin
        // again as on an app start.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static PluginCall call(MainActivity activity, String method, JSObject data) {
        PluginCall call = new PluginCall(data);
        // Returns as soon as the plugin method returns; methods that finish on another thread fill
        // in the call later.
        activity.getBridge().callPluginMethod("LiveUpdate", method, call);
        return call;
    }
}
