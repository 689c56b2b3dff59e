// Stand-ins for the emoji font loader's pieces that CatalogStore's kinds 19 and 21 reach: the load
// task and its callback, the font's load state and init callbacks, and the signature reader base.
// The system font provider is a device service: its stand-in answers with the font request for it.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.jvm.internal.Intrinsics;

abstract class LoadCallback {
    abstract void onLoaded(FontRequest request);

    abstract void onFailed(Throwable error);

    /** Null-safe equals. */
    static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
}

final class NamedThreadFactory implements ThreadFactory {
    private final String name;

    NamedThreadFactory(String name) { this.name = name; }

    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}

/**
 * Variant 2 looks for the system app that provides the emoji font and reads its certificates; the
 * callback hears the font request, or the failure, and the executor is shut down either way.
 */
final class LoadTask implements Runnable {
    static final String LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";
    private final CatalogStore loader;
    private final LoadCallback callback;
    private final ThreadPoolExecutor executor;

    LoadTask(CatalogStore loader, LoadCallback callback, ThreadPoolExecutor executor, byte variant) {
        this.loader = loader;
        this.callback = callback;
        this.executor = executor;
    }

    public void run() {
        try {
            // Unlike androidx's EmojiCompat background loader, which goes on to fetch the font and
            // hands its callback the loaded metadata, this stub stops at the FontRequest for the
            // system provider and passes that request to onLoaded.
            PackageManager packageManager = ((Context) loader.value).getPackageManager();
            for (ResolveInfo info : packageManager.queryIntentContentProviders(new Intent(LOAD_EMOJI_FONT), 0)) {
                ProviderInfo provider = info.providerInfo;
                if (provider != null && provider.applicationInfo != null
                        && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    List<byte[]> certificates = new ArrayList<>();
                    for (Signature signature : new PackageSignatureReader((byte) 0).getSignatures(packageManager, provider.packageName)) {
                        certificates.add(signature.toByteArray());
                    }
                    callback.onLoaded(new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font",
                            Collections.singletonList(certificates)));
                    return;
                }
            }
            callback.onFailed(new IllegalStateException("No emoji font provider is installed"));
        } catch (Throwable error) {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}

/** The emoji font's load state (0 loading, 1 loaded, 2 failed) and the callbacks waiting for it. */
final class EmojiSupport {
    private static final EmojiSupport INSTANCE = new EmojiSupport();
    final ReadWriteLock lock = new ReentrantReadWriteLock();
    final List<FontLoadCallback> callbacks = new ArrayList<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    byte state;

    static EmojiSupport get() { return INSTANCE; }

    int loadState() {
        lock.readLock().lock();
        try {
            return state;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Ends the load with state 1 or 2; the waiting callbacks hear it on the main thread. */
    void finish(byte state, Throwable error) {
        lock.writeLock().lock();
        try {
            this.state = state;
            mainHandler.post(new CallbackDispatch(new ArrayList<>(callbacks), state, error));
            callbacks.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }
}

/** Sets the loaded state and the owner's kept state once the font is in, or false if it failed. */
final class FontLoadCallback {
    private final MutableValue loaded;
    private final CatalogStore owner;

    FontLoadCallback(MutableValue loaded, CatalogStore owner) {
        this.loaded = loaded;
        this.owner = owner;
    }

    void onInitialized() {
        loaded.setValue(true);
        owner.value = new FixedState(true);
    }

    void onFailed(Throwable error) { owner.value = new FixedState(false); }
}

final class CallbackDispatch implements Runnable {
    private final List<FontLoadCallback> callbacks;
    private final int loadState;
    private final Throwable error;

    CallbackDispatch(List<FontLoadCallback> callbacks, int loadState, Throwable error) {
        this.callbacks = callbacks;
        this.loadState = loadState;
        this.error = error;
    }

    public void run() {
        for (FontLoadCallback callback : callbacks) {
            if (loadState == 1) {
                callback.onInitialized();
            } else {
                callback.onFailed(error);
            }
        }
    }
}

abstract class AbstractSignatureReader {
    final byte variant;

    AbstractSignatureReader(byte variant) { this.variant = variant; }

    abstract Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException;
}
