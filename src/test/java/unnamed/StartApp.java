/*
 * The order of the steps in start matters. WorkManager and the feed address are set up before the
 * first MainActivity, so the sync it enqueues uses them. The network is marked connected so that
 * the sync's network constraint can pass.
 */
package unnamed;

import android.app.Application;

import androidx.work.impl.WorkManagerImpl;

import com.torronex.fireflyguitarwatch.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host would: mvn -q test -Dtest=StartApp -Dshop.url=http://127.0.0.1:PORT
 * points the feed at that address, opens MainActivity, lets the enqueued sync run, opens the
 * screen again and prints what it shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl workManager = TestHost.installWorkManager(app);
        // commit writes synchronously, so the address is stored before the activity is built.
        app.getSharedPreferences(CatalogRepository.SETTINGS, 0).edit().putString(CatalogRepository.FEED_URL, System.getProperty("shop.url", CatalogRepository.SHOP_URL)).commit();
        TestHost.connectNetwork(app);
        print("Screen at start", Robolectric.buildActivity(MainActivity.class).setup().get());
        try {
            TestHost.await(() -> new File(app.getFilesDir(), "catalog.json").exists());
            System.out.println("The sync saved the catalogue.");
        } catch (AssertionError e) {
            System.out.println("No catalogue was saved in time: " + workManager.getWorkInfosForUniqueWork(MainActivity.SYNC_WORK).get());
        }
        print("Screen opened again", Robolectric.buildActivity(MainActivity.class).setup().get());
        // Clears the delegate so that later tests in the same run do not reach this WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    private static void print(String title, MainActivity activity) throws InterruptedException {
        // Waits until the screen no longer shows the loading text, then prints it.
        TestHost.await(() -> !TestHost.lines(activity.findViewById(android.R.id.content)).contains("Loading…"));
        System.out.println("== " + title);
        for (String line : TestHost.lines(activity.findViewById(android.R.id.content))) System.out.println(line);
    }
}
