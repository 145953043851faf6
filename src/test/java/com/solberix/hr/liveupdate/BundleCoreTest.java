/*
 * Tests the bundle rules in BundleCore directly, against a Store kept in the app's shared
 * preferences. Tests cover how the current and highest known seqs are counted from the good, trial
 * and pending keys, what a cold start keeps or throws away, confirm and rollback with no trial,
 * and accept, which checks, unpacks and registers a zip. Each refusal is identified by the code on
 * BundleCore.Rejected. Deleted folders are recorded in a list rather than removed, so tests can
 * check which paths a step gave up and in what order.
 */
package com.solberix.hr.liveupdate;

import static com.solberix.hr.liveupdate.TestBundles.KEYS;
import static com.solberix.hr.liveupdate.TestBundles.accept;
import static com.solberix.hr.liveupdate.TestBundles.bundle;
import static com.solberix.hr.liveupdate.TestBundles.sign;
import static com.solberix.hr.liveupdate.TestBundles.store;
import static com.solberix.hr.liveupdate.TestBundles.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleCoreTest {
    /**
     * Shared-preferences store, the same one the plugin reads, so the keys put here are the ones
     * BundleCore sees.
     */
    private final BundleCore.Store store = store();
    /**
     * Collects every path BundleCore hands to its delete callback, in call order.
     */
    private final List<String> deleted = new ArrayList<>();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stores binary "1" to match the native code passed in, so no binary reset happens. The
     * built-in seq is 5, and the existence check answers true only for the listed paths, so they
     * are the folders treated as still holding their page.
     */
    private BundleCore.Boot coldStart(String... existing) {
        store.put("binary", "1");
        return BundleCore.onColdStart(store, "1", 5, List.of(existing)::contains, deleted::add);
    }

    /**
     * Nothing stored gives the built-in 5. Good seq 7 gives 7 while pending 9 counts only toward
     * the highest known. A trial seq of 8 then outranks the good 7.
     */
    @Test
    public void currentSeqCountsGoodAndTrialAndHighestKnownAddsPending() {
        assertEquals(5, BundleCore.currentSeq(store, 5));
        store.put("good.seq", "7");
        store.put("pending.seq", "9");
        assertEquals(7, BundleCore.currentSeq(store, 5));
        assertEquals(9, BundleCore.highestKnownSeq(store, 5));
        store.put("trial.seq", "8");
        assertEquals(8, BundleCore.currentSeq(store, 5));
    }

    /**
     * Each case pairs a pending seq with the blocked value. Every one must be refused: the event
     * is none, the good /b/7 keeps serving, the pending folder is the last path deleted, and
     * pending.seq is cleared.
     */
    @Test
    public void coldStartRefusesPendingThatIsBlockedNotNewerOrWithoutIndex() {
        store.put("good.seq", "7");
        store.put("good.path", "/b/7");
        String[][] cases = {{"9", "9"}, {"7", ""}, {"8", ""}};
        for (String[] c : cases) {
            store.put("blocked", c[1]);
            store.put("pending.seq", c[0]);
            store.put("pending.path", "/b/" + c[0]);
            // Only /b/9 has an index.html; 9 is blocked, 7 is not above the good seq, 8 lost it.
            BundleCore.Boot boot = coldStart("/b/7", "/b/9");
            assertEquals("none", boot.event);
            assertEquals("/b/7", boot.serverPath);
            assertEquals("/b/" + c[0], deleted.get(deleted.size() - 1));
            assertNull(store.get("pending.seq"));
        }
    }

    /**
     * Good seq 5 equals the built-in 5, so it is not newer. The empty server path means the
     * built-in screens, and the good folder and key are dropped.
     */
    @Test
    public void coldStartDropsAGoodBundleNotNewerThanBuiltIn() {
        store.put("good.seq", "5");
        store.put("good.path", "/b/5");
        BundleCore.Boot boot = coldStart("/b/5");
        assertEquals("", boot.serverPath);
        assertEquals(List.of("/b/5"), deleted);
        assertNull(store.get("good.seq"));
    }

    /**
     * Without a trial, confirm has nothing to promote and returns null. Rollback simply returns
     * the good path, keeps good.seq, blocks nothing and deletes nothing.
     */
    @Test
    public void confirmAndRollbackWithNoTrialChangeNothing() {
        store.put("good.seq", "7");
        store.put("good.path", "/b/7");
        assertNull(BundleCore.confirm(store));
        assertEquals("/b/7", BundleCore.rollbackNow(store, deleted::add));
        assertEquals("7", store.get("good.seq"));
        assertNull(store.get("blocked"));
        assertEquals(List.of(), deleted);
    }

    /**
     * TestBundles.accept uses built-in seq 1, so both 5 and 6 are newer. Accepting 6 unpacks into
     * bundles/6, repoints pending.seq and pending.path, and removes the folder of the pending 5 it
     * replaces.
     */
    @Test
    public void acceptUnpacksAValidBundleAsPendingAndReplacesTheEarlierOne() throws Exception {
        File bundles = tmp.newFolder("bundles");
        String first = accept(store, 5, bundle(tmp.getRoot(), 5), bundles);
        String second = accept(store, 6, bundle(tmp.getRoot(), 6), bundles);

        assertEquals(new File(bundles, "6").getPath(), second);
        assertTrue(new File(second, "index.html").isFile());
        assertEquals("6", store.get("pending.seq"));
        assertEquals(second, store.get("pending.path"));
        assertFalse(new File(first).exists());
    }

    private static String refusal(ThrowingRunnable accept) {
        return assertThrows(BundleCore.Rejected.class, accept).code;
    }

    /**
     * Offers the given entries as seq 5 with their true hash and a valid signature, so only the
     * zip's contents can cause the refusal.
     */
    private String refusal(File bundles, String... namesAndTexts) throws Exception {
        File zip = zip(tmp.newFile(), namesAndTexts);
        return refusal(() -> accept(store, 5, zip, bundles));
    }

    /**
     * With good seq 4 and seq 6 blocked, the cases are: 4 is not above the good seq, so OLDER; 6
     * is BLOCKED; minApp 2 above native code 1 needs a new app build; a claimed hash of "00",
     * though validly signed, is a HASH_MISMATCH.
     */
    @Test
    public void acceptRefusesBadBundlesAndLeavesNoFolderBehind() throws Exception {
        File bundles = tmp.newFolder("bundles");
        File zip = bundle(tmp.getRoot(), 5);
        String hex = BundleCore.sha256(zip);
        store.put("good.seq", "4");
        store.put("blocked", "6");

        assertEquals("OLDER", refusal(() -> accept(store, 4, zip, bundles)));
        assertEquals("BLOCKED", refusal(() -> accept(store, 6, zip, bundles)));
        assertEquals("NEEDS_APK", refusal(() -> BundleCore.accept(store, KEYS.getPublic(), 1, 1,
                5, 2, hex, sign(5, 2, hex), zip, bundles)));
        assertEquals("HASH_MISMATCH", refusal(() -> BundleCore.accept(store, KEYS.getPublic(), 1, 1,
                5, 0, "00", sign(5, 0, "00"), zip, bundles)));
        // Signed for minApp 1 but offered as minApp 0.
        assertEquals("BAD_SIGNATURE", refusal(() -> BundleCore.accept(store, KEYS.getPublic(), 1, 1,
                5, 0, hex, sign(5, 1, hex), zip, bundles)));
        // The entry name climbs out of the target folder.
        assertEquals("PATH_ESCAPE", refusal(bundles, "../index.html", "x"));
        // The zip has bundle.json but no index.html.
        assertEquals("NO_INDEX", refusal(bundles, "bundle.json", "{\"seq\": 5}"));
        // bundle.json says seq 9 while the zip is offered as seq 5.
        assertEquals("SEQ_MISMATCH", refusal(bundles, "index.html", "x", "bundle.json", "{\"seq\": 9}"));
        File empty = tmp.newFile();
        assertEquals("CORRUPT", refusal(() -> accept(store, 5, empty, bundles)));
        File broken = tmp.newFile();
        // Keeps only the first 40 bytes of a valid zip, so the archive is cut off mid-way.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
        assertEquals("CORRUPT", refusal(() -> accept(store, 5, broken, bundles)));

        // No refusal, including those raised after unpacking began, leaves a folder or a pending
        // seq behind.
        assertArrayEquals(new String[0], bundles.list());
        assertNull(store.get("pending.seq"));
    }
}
