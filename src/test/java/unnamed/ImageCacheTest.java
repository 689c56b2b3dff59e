/*
 * Robolectric tests of CatalogStore's memory-cache role over a LoaderCore: how newCacheKey builds
 * a MemoryKey, and when getCacheValue hands a cached image to a request. put writes into the
 * strong cache directly, so each test controls exactly what is cached. The request and options
 * fields are shared and changed step by step, so each assertion depends on the settings made
 * before it.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final LoaderCore core = new LoaderCore();
    private final CatalogStore store = new CatalogStore(core, (InternalListener) null);
    private final LoadOptions options = new LoadOptions();
    private final LoadRequest request = new LoadRequest();
    private final TargetSize original = TargetSize.ORIGINAL;

    public ImageCacheTest() {
        // Three UriKeyer modes are registered for ParsedUri data, and the first test relies on
        // them together to key resource, file and asset URIs.
        for (int mode = 0; mode < 3; mode++) core.components.keyers.add(new KeyerEntry(new UriKeyer(mode), new TypeMatcher(ParsedUri.class)));
        options.context = RuntimeEnvironment.getApplication();
    }

    private static BitmapImage image(int w, int h, boolean shareable) {
        return new BitmapImage(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), shareable);
    }

    /**
     * The size has to be added by hand to match the entry, because the map is written directly;
     * the policy test reads this counter back.
     */
    private void put(MemoryKey key, LoadedImage image, Map extras, int size) {
        core.memoryCache.strong.cache.map.put(key, new StrongEntry(image, extras, size));
        core.memoryCache.strong.cache.size += size;
    }

    private MemoryKey key(String uri) {
        return store.newCacheKey(request, new ParsedUri(uri), options, null);
    }

    private LoadedImage get(MemoryKey key, TargetSize size, ScaleMode scale) {
        CachedImage cached = store.getCacheValue(request, key, size, scale);
        return cached == null ? null : cached.image;
    }

    private LoadedImage get(MemoryKey key, TargetSize size) {
        return get(key, size, ScaleMode.FIT);
    }

    private static TargetSize size(int w, int h) {
        return new TargetSize(new PixelExtent(w), new PixelExtent(h));
    }

    @Test
    public void keysResourceAndFileUrisAndReadsCachedImageBack() throws Exception {
        // The night qualifier sets the night bits of uiMode, 32, which the resource key is
        // expected to carry after a colon.
        RuntimeEnvironment.setQualifiers("+night");
        MemoryKey res = key("android.resource://pkg/7");
        assertEquals("android.resource://pkg/7:32", res.key);
        File file = File.createTempFile("img", ".png");
        file.deleteOnExit();
        String uri = "file://" + file.getAbsolutePath();
        // A file key adds the file's last-modified time, so rewriting the file gives a new key. An
        // android_asset path gets no suffix.
        assertEquals(uri + "-" + file.lastModified(), key(uri).key);
        assertEquals("file:///android_asset/a.png", key("file:///android_asset/a.png").key);
        BitmapImage image = image(10, 10, true);
        put(res, image, Map.of(), 4);
        // A key built again for the same URI finds the entry, so keys compare by value.
        assertSame(image, get(key("android.resource://pkg/7"), original));
    }

    @Test
    public void policyStrongWeakAndUnshareableRules() {
        MemoryKey key = key("http://h/a");
        BitmapImage strong = image(10, 10, true), gone = image(10, 10, true), weak = image(10, 10, true);
        ArrayList<WeakEntry> entries = new ArrayList<>(Arrays.asList(new WeakEntry(gone, Map.of()), new WeakEntry(weak, Map.of()), new WeakEntry(strong, Map.of())));
        entries.get(0).imageRef.clear();
        core.memoryCache.weak.map.put(key, entries);
        put(key, strong, Map.of(), 4);
        // DISABLED gives no key and no read, and WRITE_ONLY still reads nothing. READ_ONLY reads
        // and prefers the strong entry.
        request.memoryPolicy = CacheMode.DISABLED;
        assertNull(key("http://h/a"));
        assertNull(get(key, original));
        request.memoryPolicy = CacheMode.WRITE_ONLY;
        assertNull(get(key, original));
        request.memoryPolicy = CacheMode.READ_ONLY;
        assertSame(strong, get(key, original));
        core.memoryCache.strong.cache.map.clear();
        // With the strong map emptied, the weak list answers with its first live image. The
        // cleared entry is expected to be dropped, which leaves 2.
        assertSame(weak, get(key, original));
        assertEquals(2, entries.size());
        BitmapImage single = image(10, 10, false);
        // An unshareable image is handed out once and then removed from both caches. The counter
        // shows it: the 4 from the first put stays after the map was cleared by hand, this put
        // adds 5 for 9, and the read takes the 5 off again, leaving 4.
        put(key, single, Map.of(), 5);
        assertSame(single, get(key, original));
        assertTrue(core.memoryCache.strong.cache.map.isEmpty());
        assertTrue(core.memoryCache.weak.map.isEmpty());
        assertEquals(4, core.memoryCache.strong.cache.size);
    }

    @Test
    public void hardwareAndTransformedKeyRules() {
        MemoryKey plain = key("http://h/a");
        BitmapImage hw = new BitmapImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.HARDWARE, false), true);
        put(plain, hw, Map.of(), 1);
        assertSame(hw, get(plain, original));
        request.extras.put(RequestKeys.ALLOW_HARDWARE, false);
        assertNull(get(plain, original));
        request.parameters = Map.of("p", "1");
        request.extras.put(OptionKeys.TRANSFORMATIONS, Arrays.asList("t"));
        options.size = size(100, 100);
        MemoryKey key = key("http://h/a");
        // With transformations set, the key's extras hold the parameter value and then the size.
        assertEquals(Arrays.asList("1", "Size(100, 100)"), new ArrayList<>(key.extras.values()));
        BitmapImage image = image(200, 100, true);
        put(key, image, Map.of(), 1);
        // A transformed entry serves only the size in its key: 100x100 hits even though the image
        // is 200x100, while 100x50 and the original size miss.
        assertSame(image, get(key, size(100, 100)));
        assertNull(get(key, size(100, 50)));
        assertNull(get(key, original));
    }

    /** The 200x100 example of the comments, then sampled images. */
    @Test
    public void sizeAndPrecisionRules() {
        MemoryKey key = key("http://h/a");
        TargetSize target = size(100, 100);
        put(key, image(200, 100, true), Map.of(), 1);
        // Under EXACT precision the 200x100 image serves a 100x100 target at FILL but not at FIT.
        // INEXACT precision then accepts FIT as well.
        assertNotNull(get(key, target, ScaleMode.FILL));
        assertNull(get(key, target));
        request.precision = SizePrecision.INEXACT;
        assertNotNull(get(key, target));
        put(key, image(200, 100, true), Map.of("coil#is_sampled", true), 1);
        // A sampled image still serves smaller or partly undefined targets, but not 400x400, which
        // is larger than the image on both sides.
        assertNotNull(get(key, target));
        assertNotNull(get(key, new TargetSize(new PixelExtent(100), Extent.UNDEFINED), ScaleMode.FILL));
        assertNull(get(key, size(400, 400)));
        request.precision = SizePrecision.EXACT;
        // Under EXACT the original size misses until MAX_BITMAP_SIZE is set to 200x100, the
        // image's own size.
        assertNull(get(key, original));
        request.extras.put(OptionKeys.MAX_BITMAP_SIZE, size(200, 100));
        assertNotNull(get(key, original));
        put(key, image(101, 100, true), Map.of(), 1);
        // 101x100 against 100x100 still hits, so one pixel off is expected to count as a match.
        assertNotNull(get(key, target));
    }
}
