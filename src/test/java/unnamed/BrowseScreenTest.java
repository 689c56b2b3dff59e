/*
 * Drives the browse screen and its models under Robolectric, against a catalogue saved directly
 * through CatalogStore. The screen tests start MainActivity and read and click its views through
 * TestHost helpers. The model tests build BrowseViewModel directly and drive it by action number,
 * waiting for the main looper, where loads and updates run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;

import com.torronex.fireflyguitarwatch.MainActivity;
import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.CatalogSnapshot;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same settings file that the models read and write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(CatalogRepository.SETTINGS, 0);

    @After
    public void tearDown() {
        // Drops the WorkManager instance installed for this test, so the next test installs its
        // own.
        WorkManagerImpl.setDelegate(null);
    }

    private void save(Map<Long, Badge> badges) {
        List<Guitar> products = new ArrayList<>();
        // Three guitars, ids 1 to 3, titled G1 to G3, priced "9" and described D1 to D3, so their
        // lines read like "G1 · 9".
        for (long id = 1; id <= 3; id++) products.add(new Guitar(id, "G" + id, "g" + id, "9", "D" + id, List.of(), true, true, "", null, null));
        new CatalogStore(app, (byte) 0).saveCatalog(new CatalogSnapshot(products, badges, List.of(), Map.of()));
    }

    private View start() throws Exception {
        // MainActivity enqueues its periodic sync in onCreate, so WorkManager has to be set up
        // first.
        TestHost.installWorkManager(app);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        // Waits until the first load has replaced the loading line.
        TestHost.await(() -> !TestHost.lines(root).contains("Loading…"));
        return root;
    }

    private static void click(View root, String text) {
        // Clicks the first view whose text matches exactly; if none matches, the test fails.
        TestHost.views(root, new ArrayList<>()).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get().performClick();
    }

    private static void act(Object model, int action, Object value) {
        // Action numbers as MainActivity uses them: 1 selects a product id, 2 sets the in-stock
        // toggle, 3 toggles a tag, 4 sets the order.
        new StateActionHandler(1, model, model.getClass(), "a", "a", 0, (byte) action).dispatch(value);
    }

    private BrowseViewModel loaded() throws Exception {
        BrowseViewModel model = new BrowseViewModel(app);
        // The load runs asynchronously, so the helper waits for the loading flag to clear before
        // anything acts.
        TestHost.await(() -> !model.getState().loading);
        return model;
    }

    @Test
    public void openingNewProductClearsMarkAndSelects() throws Exception {
        save(Map.of(1L, Badge.NEW, 2L, Badge.NEW));
        View root = start();
        // The line text includes both the mark and the price, since both switches start on.
        click(root, "NEW G1 · 9");
        TestHost.await(() -> TestHost.lines(root).contains("Selected: G1\nD1"));
        assertEquals(List.of("G1 · 9", "NEW G2 · 9", "G3 · 9"), TestHost.lines(root).subList(1, 4));
        // Removing the badge from the saved file happens in the background, so the test polls
        // until the file shows it.
        TestHost.await(() -> new CatalogStore(app, (byte) 0).loadCatalog().getBadges().size() == 1);
        assertEquals(Map.of(2L, Badge.NEW), new CatalogStore(app, (byte) 0).loadCatalog().getBadges());
    }

    @Test
    public void settingsSwitchesAreKept() throws Exception {
        View root = start();
        String[] labels = {"Notify about new guitars", "Show NEW marks", "Show prices"};
        Map<String, Boolean> saved = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            click(root, labels[i]);
            // Runs the launched settings update before the saved values are checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The switches start on, so each click saves false; the expected map grows to hold
            // every key clicked so far and nothing else.
            saved.put(SettingsUpdateTask.KEYS.get(i), false);
            assertEquals(saved, prefs.getAll());
        }
        // A fresh activity has to read the saved values back and draw every switch unchecked.
        List<String> again = TestHost.lines(start());
        for (String label : labels) assertTrue(again.contains("[ ] " + label));
    }

    /** Toggle and option reach a new model; a tag toggles in place; an empty tag changes nothing. */
    @Test
    public void toggleOptionAndTags() throws Exception {
        BrowseViewModel model = loaded();
        act(model, 2, true);
        act(model, 4, ListOption.PRICE);
        // Toggling "a" twice removes it again, leaving [c, b] in insertion order.
        for (String tag : new String[] {"c", "a", "b", "a"}) act(model, 3, tag);
        assertEquals(List.of("c", "b"), new ArrayList<>(model.getState().tags));
        act(model, 3, "a");
        // A tag turned on again goes to the end.
        assertEquals(List.of("c", "b", "a"), new ArrayList<>(model.getState().tags));
        ScreenState state = model.getState();
        act(model, 3, "");
        // An empty tag leaves the very same state object, so nothing is emitted.
        assertSame(state, model.getState());
        // A fresh model built after the actions reads the saved toggle and order.
        ScreenState next = loaded().getState();
        assertTrue(next.inStockOnly);
        assertEquals(ListOption.PRICE, next.option);
    }

    /** The load drops opened badges and keeps the user's toggle and option (a model made off the main thread loads when the main looper runs); a plain product is only selected. */
    @Test
    public void loadKeepsUserChanges() throws Exception {
        save(Map.of(1L, Badge.NEW, 3L, Badge.NEW));
        // Built on another thread, so the load waits for the main looper and the actions below
        // happen before it.
        BrowseViewModel model = CompletableFuture.supplyAsync(() -> new BrowseViewModel(app)).get();
        model.openedBadgeIds.add(1L);
        act(model, 2, true);
        act(model, 4, ListOption.TITLE);
        // The saved values now differ from the user's choices; the load must still keep the
        // user's.
        prefs.edit().putBoolean(BrowseViewModel.IN_STOCK_ONLY, false).putString(BrowseViewModel.LIST_OPTION, "PRICE").commit();
        TestHost.await(() -> !model.getState().loading);
        ScreenState state = model.getState();
        assertTrue(state.inStockOnly);
        assertEquals(ListOption.TITLE, state.option);
        assertEquals(Map.of(3L, Badge.NEW), state.badges);
        act(model, 1, 2L);
        assertEquals(Long.valueOf(2), model.getState().selectedId);
        // Selecting a product without a badge leaves both the badge map and the opened set
        // untouched.
        assertSame(state.badges, model.getState().badges);
        assertEquals(Set.of(1L), model.openedBadgeIds);
    }
}
