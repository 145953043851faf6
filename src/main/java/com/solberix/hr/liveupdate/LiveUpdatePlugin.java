/*
 * Manages over-the-air screen bundles for a Capacitor WebView. On cold start it asks BundleCore
 * which bundle to serve and writes that choice into Capacitor's server base path. A newly applied
 * bundle runs as a trial that a main-thread watchdog rolls back unless JavaScript calls
 * notifyAppReady within the timeout. download validates its arguments, skips sequences that are
 * not newer, then fetches and hands the archive to BundleCore.accept on a background thread. State
 * shared by all paths lives in the SharedPreferences-backed store.
 */
package com.solberix.hr.liveupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The bridge between the WebView and downloaded screen bundles. Signatures,
 * integrity and storage rules live in {@link BundleCore}; this class handles
 * the download, Capacitor's server base path and the app-ready confirmation.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    private static final String PREFS = "SolberixLiveUpdate";
    /**
     * Trial window of 30 seconds; the watchdog fires this long after load unless notifyAppReady
     * cancels it first.
     */
    private static final long CONFIRM_TIMEOUT_MS = 30_000;

    /**
     * Key-value view over the PREFS preferences; BundleCore reads and writes keys such as
     * trial.seq and pending.seq through it.
     */
    private BundleCore.Store store;
    private long builtinSeq;
    private int nativeCode;
    /**
     * Last boot or rollback outcome, reported to JavaScript by state(); "error" when cold start
     * threw.
     */
    private String lastEvent = "none";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a trial watchdog is posted; notifyAppReady clears it.
     */
    private Runnable watchdog;

    @Override
    public void load() {
        // cold start: let BundleCore decide which bundle to serve
        SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // put(key, null) removes the key, and commit() writes synchronously, so a later cold start
        // sees every change that returned.
        store = new BundleCore.Store() {
            public String get(String key) { return sp.getString(key, null); }
            public void put(String key, String value) {
                SharedPreferences.Editor editor = sp.edit();
                if (value == null) editor.remove(key); else editor.putString(key, value);
                editor.commit();
            }
        };
        nativeCode = readVersionCode();
        // Sequence of the bundle shipped inside the APK; anti-rollback compares downloads against
        // it.
        builtinSeq = readBuiltinSeq();
        BundleCore.Boot boot;
        try {
            // The first lambda counts a directory as usable only when it contains index.html; the
            // second deletes a directory BundleCore discards, ignoring null or empty paths.
            boot = BundleCore.onColdStart(store, Integer.toString(nativeCode), builtinSeq,
                    dir -> dir != null && !dir.isEmpty()
                            && new File(dir, "index.html").isFile(),
                    dir -> {
                        if (dir != null && !dir.isEmpty()) BundleCore.deleteRecursive(new File(dir));
                    });
        } catch (Exception e) {
            // Any boot failure falls back to an empty server path, which serves the built-in
            // screens.
            Logger.error("LiveUpdate", "boot failed — using built-in screens", e);
            boot = null;
        }
        String serverPath = boot == null ? "" : boot.serverPath;
        lastEvent = boot == null ? "error" : boot.event;
        // Written on every cold start, so a path left by an earlier run is always replaced.
        persistServerPath(serverPath);
        // Only a freshly applied trial bundle needs confirmation; every other boot event starts no
        // watchdog.
        if (boot != null && "applied_trial".equals(boot.event)) startWatchdog();
    }

    /** Stores the server base path in Capacitor's WebView settings. */
    private void persistServerPath(String serverPath) {
        getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", serverPath == null ? "" : serverPath).commit();
    }

    /** Crash watchdog: no confirmation within the trial window => rollback. */
    private void startWatchdog() {
        watchdog = () -> {
            // the trial may have been closed already
            if (BundleCore.getLong(store, "trial.seq") == 0) return;
            Logger.warn("LiveUpdate", "new screens did not confirm in time — rolling back");
            // rollbackNow returns the path to serve afterwards; an empty string means the built-in
            // screens.
            String serverPath = BundleCore.rollbackNow(store, dir -> {
                if (!dir.isEmpty()) BundleCore.deleteRecursive(new File(dir));
            });
            lastEvent = "rolled_back";
            persistServerPath(serverPath);
            // Switches the live bridge immediately, in addition to persisting the path for the
            // next cold start.
            if (serverPath.isEmpty()) getBridge().setServerAssetPath("public");
            else getBridge().setServerBasePath(serverPath);
        };
        main.postDelayed(watchdog, CONFIRM_TIMEOUT_MS);
    }

    private int readVersionCode() {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // API 28 and later report a long version code, narrowed here to int; any lookup
            // failure gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private long readBuiltinSeq() {
        try {
            // Reads at most 4096 bytes from one read. For text {"seq": 12} the regex yields 12;
            // without a seq field the result is 0.
            try (InputStream in = getContext().getAssets().open("public/bundle.json")) {
                byte[] buf = new byte[4096];
                int read = in.read(buf);
                String text = new String(buf, 0, Math.max(read, 0), "UTF-8");
                Matcher m = Pattern
                        .compile("\"seq\"\\s*:\\s*(\\d+)").matcher(text);
                return m.find() ? Long.parseLong(m.group(1)) : 0L;
            }
        } catch (Exception e) {
            return 0L;
        }
    }

    private JSObject state() {
        JSObject out = new JSObject();
        out.put("nativeCode", nativeCode);
        out.put("builtinSeq", builtinSeq);
        // currentSeq falls back to builtinSeq when no downloaded bundle is active.
        out.put("currentSeq", BundleCore.currentSeq(store, builtinSeq));
        out.put("pendingSeq", BundleCore.getLong(store, "pending.seq"));
        out.put("trialSeq", BundleCore.getLong(store, "trial.seq"));
        out.put("lastEvent", lastEvent);
        return out;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state());
    }

    /** The app confirmed the new screens work: stop the watchdog and drop the stale bundle. */
    @PluginMethod
    public void notifyAppReady(PluginCall call) {
        if (watchdog != null) {
            // Cancelling first means the watchdog cannot roll back a trial that confirm is
            // closing.
            main.removeCallbacks(watchdog);
            watchdog = null;
        }
        // confirm returns the directory of the bundle the trial replaced, or null when there is
        // none to delete.
        String stale = BundleCore.confirm(store);
        if (stale != null) BundleCore.deleteRecursive(new File(stale));
        call.resolve(state());
    }

    /** https on the default port, no user info, and the allowed hosts only. */
    static boolean allowedUrl(String url) {
        try {
            URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null
                    || (parsed.getPort() != -1 && parsed.getPort() != 443)) {
                return false;
            }
            String host = parsed.getHost().toLowerCase();
            // The suffix check includes the leading dot, so a host that only ends in the same
            // letters without a dot separator does not match.
            return host.equals("vendor.example") || host.endsWith(".vendor.example")
                    || host.equals("portal.client.example");
        } catch (Exception e) {
            return false;
        }
    }

    // Required args are read and type-checked by hand. "Missing" can show up
    // as a null value or a key that was never sent - both handled explicitly.

    /** The Long only when the JS value is an integral number (or a parseable string). */
    static Long bridgeLong(JSONObject data, String key) {
        Object v = data == null ? null : data.opt(key);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            BigInteger b = (BigInteger) v;
            // Fewer than 63 bits keeps the value inside the long range; larger values give null.
            return b.bitLength() < 63 ? b.longValue() : null;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // treat an exact ".0" as an integer (900.0); any fractional part is rejected
            return (d == Math.rint(d) && Math.abs(d) < 9e15) ? (long) d : null;
        }
        // numeric strings are accepted; range checks are done by the callers
        if (v instanceof String) {
            try {
                // Example: " 42 " gives 42 and "4.2" gives null. Negative and zero values pass
                // here and are rejected by readDownloadArgs.
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static String bridgeString(JSONObject data, String key) {
        Object v = data == null ? null : data.opt(key);
        return v instanceof String ? (String) v : null;
    }

    static final class DownloadArgs {
        final String url;
        final long seq;
        final int minNative;
        final String sha256;
        final String sig;

        DownloadArgs(String url, long seq, int minNative, String sha256, String sig) {
            this.url = url;
            this.seq = seq;
            this.minNative = minNative;
            this.sha256 = sha256;
            this.sig = sig;
        }
    }

    /** Validates the whole required set before anything else; missing = BAD_INPUT. */
    static DownloadArgs readDownloadArgs(PluginCall call) throws BundleCore.Rejected {
        JSONObject data = call.getData();
        String url = bridgeString(data, "url");
        String sha256 = bridgeString(data, "sha256");
        String sig = bridgeString(data, "sig");
        Long seq = bridgeLong(data, "seq");
        // minNative defaults to 0 when absent, but a present invalid value rejects
        Long minNative = (data != null && data.has("minNative"))
                ? bridgeLong(data, "minNative") : Long.valueOf(0);
        // Example: seq 0, minNative -1 or minNative 3000000000 all fail, because seq must be
        // positive and minNative must fit in an int.
        if (url == null || sha256 == null || sig == null || seq == null
                || seq <= 0 || minNative == null || minNative < 0 || minNative > Integer.MAX_VALUE) {
            throw new BundleCore.Rejected("BAD_INPUT", "بيانات الحزمة ناقصة");
        }
        // The host is checked only after the shape checks pass, so malformed input reports
        // BAD_INPUT rather than BAD_URL.
        if (!allowedUrl(url)) throw new BundleCore.Rejected("BAD_URL", "رابط غير مسموح");
        return new DownloadArgs(url, seq, minNative.intValue(), sha256, sig);
    }

    /** Fetch + accept() with the cache file deleted on every path. */
    static void fetchAndAccept(
        BundleCore.Store store,
        long builtinSeq,
        int nativeCode,
        DownloadArgs args,
        File cacheDir,
        File bundleDir
    ) throws Exception {
        // The temp name depends only on seq; the finally block removes it whether fetch or accept
        // succeeds or throws.
        File tmp = new File(cacheDir, "liveupdate-" + args.seq + ".zip");
        try {
            fetch(args.url, tmp);
            // The embedded public key is passed to accept, which verifies sig and sha256 before
            // moving the bundle into bundleDir.
            BundleCore.accept(store,
                    BundleCore.publicKey(LiveUpdateKey.PUBLIC_KEY_SPKI_B64),
                    builtinSeq, nativeCode,
                    args.seq, args.minNative, args.sha256, args.sig, tmp, bundleDir);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        final DownloadArgs args;
        try {
            args = readDownloadArgs(call);
        } catch (BundleCore.Rejected e) {
            call.reject(e.getMessage(), e.code);
            return;
        }
        // anti-rollback: skip bundles that are not newer, before any network is touched
        if (args.seq <= BundleCore.highestKnownSeq(store, builtinSeq)) {
            JSObject out = state();
            out.put("status", "skip");
            call.resolve(out);
            return;
        }
        // Only one download runs at a time; a second concurrent call is rejected with BUSY rather
        // than queued.
        synchronized (this) {
            if (downloading) {
                call.reject("تنزيل جارٍ", "BUSY");
                return;
            }
            downloading = true;
        }
        // Network and file work run off the plugin thread; the flag is cleared in finally on every
        // outcome.
        new Thread(() -> {
            File bundlesRoot = new File(getContext().getFilesDir(), "liveupdate");
            //noinspection ResultOfMethodCallIgnored
            bundlesRoot.mkdirs();
            try {
                fetchAndAccept(store, builtinSeq, nativeCode, args,
                        getContext().getCacheDir(), bundlesRoot);
                JSObject out = state();
                out.put("status", "ready");
                call.resolve(out);
            } catch (BundleCore.Rejected e) {
                Logger.warn("LiveUpdate", "bundle " + args.seq + " rejected: " + e.code);
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                Logger.warn("LiveUpdate", "bundle " + args.seq + " download failed: " + e);
                // Any failure other than a Rejected is reported under one fixed code, and its
                // details go only to the log.
                call.reject("تعذر تنزيل التحديث", "DOWNLOAD_FAILED");
            } finally {
                downloading = false;
            }
        }).start();
    }

    static void fetch(String source, File out) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        // Redirects are not followed, so a 3xx response fails as HTTP_3xx and only the URL checked
        // by allowedUrl is ever fetched.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new BundleCore.Rejected("HTTP_" + status, "رد الخادم " + status);
            }
            long received = 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream o = new FileOutputStream(out)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    received += read;
                    // The cap is checked before each write, so the temp file never grows beyond it.
                    if (received > BundleCore.MAX_DOWNLOAD_BYTES) {
                        throw new BundleCore.Rejected("TOO_BIG", "حجم الحزمة أكبر من المسموح");
                    }
                    o.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * volatile so the background thread's reset in finally is seen by the next download call.
     */
    private volatile boolean downloading = false;
}
