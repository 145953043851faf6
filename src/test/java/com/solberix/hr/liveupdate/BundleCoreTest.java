package com.solberix.hr.liveupdate;

import static com.solberix.hr.liveupdate.TestBundles.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleCoreTest {
    private final BundleCore.Store store = store();
    private final List<String> deleted = new ArrayList<>();

    private BundleCore.Boot coldStart(String... existing) {
        store.put("binary", "1");
        return BundleCore.onColdStart(store, "1", 5, List.of(existing)::contains, deleted::add);
    }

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

    @Test
    public void coldStartDropsAGoodBundleNotNewerThanBuiltIn() {
        store.put("good.seq", "5");
        store.put("good.path", "/b/5");
        BundleCore.Boot boot = coldStart("/b/5");
        assertEquals("", boot.serverPath);
        assertEquals(List.of("/b/5"), deleted);
        assertNull(store.get("good.seq"));
    }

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
}
