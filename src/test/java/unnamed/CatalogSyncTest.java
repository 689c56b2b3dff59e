/*
 * Runs the real CatalogSyncWorker through WorkManager against a local shop server. The server
 * serves a copy of the shop feed file, and the FEED_URL setting points the sync at it. One test
 * edits the saved catalogue between two syncs: 304 pages, badges and watched ids carry over, and
 * only added guitars are reported. The other shows that a first sync is quiet and that a failing
 * feed leaves the file untouched.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkInfo.State;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;
import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.CatalogSnapshot;
import com.torronex.fireflyguitarwatch.data.Guitar;
import com.torronex.fireflyguitarwatch.work.CatalogSyncWorker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final CatalogStore store = new CatalogStore(app, (byte) 0);
    private Path feed;
    private HttpServer server;
    private WorkManagerImpl workManager;

    @Before
    public void setUp() throws Exception {
        feed = tmp.getRoot().toPath().resolve("feed.jsonl");
        // A copy per test, so appending to it or deleting it leaves the original file alone.
        Files.copy(Path.of("stubs/shop/products.jsonl"), feed);
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = ShopServer.start(0, feed);
        // Has to be written before the worker builds its repository, which reads the address once;
        // commit writes synchronously.
        app.getSharedPreferences(CatalogRepository.SETTINGS, 0).edit().putString(CatalogRepository.FEED_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        workManager = TestHost.installWorkManager(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Enqueues one run and polls its WorkInfo until the run has finished, or has been tried and
     * put back in the queue, which is how a retry shows.
     */
    private State sync() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CatalogSyncWorker.class);
        workManager.enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        TestHost.await(() -> {
            try {
                info[0] = workManager.getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // ENQUEUED alone isn't enough, because a request is ENQUEUED before its first attempt
            // too.
            return info[0].getState().isFinished() || info[0].getRunAttemptCount() > 0 && info[0].getState() == State.ENQUEUED;
        });
        return info[0].getState();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Page 1 answers 304, so its cached (renamed) product must stay; badges and watched ids carry over. */
    @Test
    public void secondSyncMarksAddedGuitarNewAndReusesUnchangedPage() throws Exception {
        assertEquals(State.SUCCEEDED, sync());
        CatalogSnapshot first = store.loadCatalog();
        CachedPage page1 = first.getPages().get(1);
        Guitar cached = new Guitar(101L, "Cached Bass", "b", "1", "", List.of(), true, true, "", null, null);
        // Keeps page 1's ETag but renames its first product, so "Cached Bass" can only come back
        // through a reused page. Badge 102 and watched id 103 check the carry-over.
        store.saveCatalog(new CatalogSnapshot(first.getProducts(), Map.of(102L, Badge.NEW), List.of(103L),
                Map.of(1, new CachedPage(page1.etag, List.of(cached, page1.products.get(1))), 2, first.getPages().get(2))));
        // The appended guitar is the only id that the saved products lack.
        Files.writeString(feed, "{\"id\":104,\"title\":\"Mini Uke\",\"handle\":\"u\"}\n", StandardOpenOption.APPEND);

        assertEquals(State.SUCCEEDED, sync());
        CatalogSnapshot saved = store.loadCatalog();
        // Feed order is kept: the cached page 1 first, then the later pages, with the new guitar
        // last.
        assertEquals(List.of("Cached Bass", "Parlour Acoustic", "Offset Electric", "Mini Uke"),
                saved.getProducts().stream().map(Guitar::getTitle).collect(Collectors.toList()));
        assertEquals(Map.of(102L, Badge.NEW, 104L, Badge.NEW), saved.getBadges());
        assertEquals(List.of(103L), saved.getWatched());
        assertEquals(page1.etag, saved.getPages().get(1).etag);
        // Exactly one notification, naming only the added guitar; guitars already known aren't
        // announced.
        assertEquals(1, notifications().size());
        assertEquals("Mini Uke", "" + notifications().get(0).extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void firstSyncIsQuietAndFeedErrorRetriesWithoutSaving() throws Exception {
        assertEquals(State.SUCCEEDED, sync());
        // There was no previous catalogue, so there are no NEW badges and no notification.
        assertTrue(store.loadCatalog().getBadges().isEmpty());
        assertTrue(notifications().isEmpty());

        Path catalog = app.getFilesDir().toPath().resolve("catalog.json");
        byte[] before = Files.readAllBytes(catalog);
        // Deleting the feed makes the sync fail. The worker has to be put back in the queue, and
        // the saved file must stay the same byte for byte.
        Files.delete(feed);
        assertEquals(State.ENQUEUED, sync());
        assertArrayEquals(before, Files.readAllBytes(catalog));
    }
}
