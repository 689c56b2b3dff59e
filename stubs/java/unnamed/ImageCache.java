// Stand-ins for the image loader's memory-cache pieces that CatalogStore's kind 26 reaches: the
// request, options and key types, the strong and weak caches and the URI keyers' helpers.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class LoadRequest {
    CacheMode memoryPolicy = CacheMode.ENABLED;
    SizePrecision precision = SizePrecision.EXACT;
    Map parameters = Collections.emptyMap();
    final Map<ValueKey, Object> extras = new LinkedHashMap<>();
}

final class LoadOptions {
    Context context;
    FileSystemAccess fileSystem = new FileSystemAccess();
    TargetSize size = TargetSize.ORIGINAL;
    final Map<ValueKey, Object> extras = new LinkedHashMap<>();
}

/** A memory-cache key; equal text and extras make equal keys. */
final class MemoryKey {
    final String key;
    final Map extras;

    MemoryKey(String key, Map extras) {
        this.key = key;
        this.extras = extras;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryKey && key.equals(((MemoryKey) o).key) && extras.equals(((MemoryKey) o).extras);
    }

    @Override
    public int hashCode() { return Objects.hash(key, extras); }
}

class Extent {
    static final Extent UNDEFINED = new Extent();

    @Override
    public String toString() { return "Undefined"; }
}

final class PixelExtent extends Extent {
    final int px;

    PixelExtent(int px) { this.px = px; }

    @Override
    public String toString() { return String.valueOf(px); }
}

final class TargetSize {
    static final TargetSize ORIGINAL = new TargetSize(Extent.UNDEFINED, Extent.UNDEFINED);
    final Extent width;
    final Extent height;

    TargetSize(Extent width, Extent height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() { return "Size(" + width + ", " + height + ")"; }

    @Override
    public boolean equals(Object o) { return o instanceof TargetSize && o.toString().equals(toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}

enum ScaleMode { FILL, FIT }

enum SizePrecision { EXACT, INEXACT }

enum CacheMode {
    ENABLED(true), READ_ONLY(true), WRITE_ONLY(false), DISABLED(false);

    final boolean readEnabled;

    CacheMode(boolean readEnabled) { this.readEnabled = readEnabled; }
}

final class LoaderCore {
    final LoaderComponents components = new LoaderComponents();
    final MemoryStore memoryCache = new MemoryStore();

    MemoryStore memoryCache() { return memoryCache; }
}

final class LoaderComponents {
    final List<KeyerEntry> keyers = new ArrayList<>();
}

/** The strong cache first, then weakly held images; both guarded by one lock. */
final class MemoryStore {
    final Object lock = new Object();
    final StrongStore strong = new StrongStore();
    final WeakStore weak = new WeakStore();
}

final class StrongStore {
    final LruStore cache = new LruStore();
}

/**
 * Has no maximum and never evicts, and nothing here changes size, unlike the platform's LruCache,
 * whose put adds the entry's sizeOf to the size and trims the oldest entries past the maximum.
 */
final class LruStore {
    final LinkedHashMap<Object, Object> map = new LinkedHashMap<>(0, 0.75f, true);
    int size;

    int currentSize() { return size; }

    int sizeOf(Object key, Object value) { return ((StrongEntry) value).size; }

    /** Called after an entry left the cache; plain entries need no cleanup. */
    void entryRemoved(Object key, Object oldValue, Object newValue) {}
}

final class StrongEntry {
    final LoadedImage image;
    final Map extras;
    final int size;

    StrongEntry(LoadedImage image, Map extras, int size) {
        this.image = image;
        this.extras = extras;
        this.size = size;
    }
}

final class WeakStore {
    final LinkedHashMap<Object, ArrayList<WeakEntry>> map = new LinkedHashMap<>();

    /** Drops the entries whose image was collected, and the keys left without entries. */
    void cleanUp() {
        for (Iterator<ArrayList<WeakEntry>> it = map.values().iterator(); it.hasNext();) {
            ArrayList<WeakEntry> entries = it.next();
            entries.removeIf(entry -> entry.imageRef.get() == null);
            if (entries.isEmpty()) it.remove();
        }
    }
}

final class WeakEntry {
    final WeakReference<LoadedImage> imageRef;
    final Map extras;

    WeakEntry(LoadedImage image, Map extras) {
        this.imageRef = new WeakReference<>(image);
        this.extras = extras;
    }
}

interface LoadedImage {
    boolean isShareable();

    int width();

    int height();
}

final class BitmapImage implements LoadedImage {
    final Bitmap bitmap;
    final boolean shareable;

    BitmapImage(Bitmap bitmap, boolean shareable) {
        this.bitmap = bitmap;
        this.shareable = shareable;
    }

    public boolean isShareable() { return shareable; }

    public int width() { return bitmap.getWidth(); }

    public int height() { return bitmap.getHeight(); }
}

final class CachedImage {
    final LoadedImage image;
    final Map extras;

    CachedImage(LoadedImage image, Map extras) {
        this.image = image;
        this.extras = extras;
    }
}

/** A key with the value a lookup gives when nothing is set under it. */
final class ValueKey {
    final Object defaultValue;

    ValueKey(Object defaultValue) { this.defaultValue = defaultValue; }
}

final class RequestKeys {
    static final ValueKey ALLOW_HARDWARE = new ValueKey(true);
}

final class OptionKeys {
    static final ValueKey MAX_BITMAP_SIZE = new ValueKey(TargetSize.ORIGINAL);
    static final ValueKey ADD_LAST_MODIFIED = new ValueKey(true);
    static final ValueKey TRANSFORMATIONS = new ValueKey(Collections.emptyList());
}

final class Lookups {
    static Object fromRequest(LoadRequest request, ValueKey key) { return request.extras.getOrDefault(key, key.defaultValue); }

    static Object fromOptions(LoadOptions options, ValueKey key) { return options.extras.getOrDefault(key, key.defaultValue); }

    /** The value the node sees for a composition local. */
    static Object fromNode(ModifierNode node, ValueKey key) { return node.locals.getOrDefault(key, key.defaultValue); }
}

interface LoadListener {}

interface InternalListener {}

final class KeyerEntry {
    final UriKeyer keyer;
    final TypeMatcher type;

    KeyerEntry(UriKeyer keyer, TypeMatcher type) {
        this.keyer = keyer;
        this.type = type;
    }
}

final class UriKeyer {
    final int mode;

    UriKeyer(int mode) { this.mode = mode; }
}

final class TypeMatcher {
    final Class<?> type;

    TypeMatcher(Class<?> type) { this.type = type; }

    boolean isInstance(Object value) { return type.isInstance(value); }
}

final class ParsedUri {
    final String text;
    final String scheme;
    final String path;

    ParsedUri(String text) {
        Uri uri = Uri.parse(text);
        this.text = text;
        this.scheme = uri.getScheme();
        this.path = uri.getPath();
    }

    @Override
    public String toString() { return text; }
}

final class UriPaths {
    static List<String> segments(ParsedUri uri) { return Uri.parse(uri.text).getPathSegments(); }

    /** The file path of a file URI or of one without a scheme, else null. */
    static String filePath(ParsedUri uri) {
        return uri.scheme == null || uri.scheme.equals("file") ? uri.path : null;
    }
}

final class FileSystemAccess {
    FileMetadata metadata(Path path) {
        File file = path.toFile();
        return new FileMetadata(file.exists() ? file.lastModified() : null);
    }
}

final class FileMetadata {
    final Long lastModified;

    FileMetadata(Long lastModified) { this.lastModified = lastModified; }
}

/** Path conversion, and a strategy object whose variant depends on the SDK level. */
final class PlatformCompat {
    final byte variant;

    PlatformCompat(byte variant) { this.variant = variant; }

    static Path toPath(String path) { return Paths.get(path); }
}
