/*
 * Static helpers shared by the Robolectric tests: two prepare the host before an activity runs,
 * await pumps the main looper while a test polls, and views and lines flatten a view tree into
 * text that a test can print or compare.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in tests: WorkManager installed by hand, waiting on the main looper, the screen's text. */
final class TestHost {
    static WorkManagerImpl installWorkManager(Context context) {
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl workManager = new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true);
        // Makes WorkManager.getInstance answer with this instance until the delegate is set back
        // to null.
        WorkManagerImpl.setDelegate(workManager);
        return workManager;
    }

    /** Gives the default network the validated capability that WorkManager's network constraint waits for. */
    static void connectNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network as Robolectric reports it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns without idling. Each
        // pass then checks the deadline, idles the main looper so posted callbacks run, and sleeps
        // 10 ms. Past the deadline it throws AssertionError, which StartApp catches.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text views under root in order, checked buttons marked [x] and unchecked ones [ ]. */
    static List<TextView> views(View root, List<TextView> into) {
        // Preorder walk: a view comes before its children, and children come in index order, so
        // lines follow the layout's order.
        if (root instanceof TextView) into.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), into);
        }
        return into;
    }

    static List<String> lines(View root) {
        List<String> lines = new ArrayList<>();
        for (TextView view : views(root, new ArrayList<>())) {
            // A CompoundButton is a TextView, so views collects it like any other text view; here
            // it is marked by its checked state.
            String box = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            lines.add(box + view.getText());
        }
        return lines;
    }
}
