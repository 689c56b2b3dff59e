/*
 * Packs many unrelated roles into one class: each constructor sets a kind tag and stores one
 * untyped value, and most instance methods cast that value to the type their role expects, so a
 * method only works on an instance built for it. The largest role persists a product catalog.
 * saveCatalog turns a snapshot into JSON through toJson and writes catalog.json under the
 * directory held in value, and loadCatalog reads it back through parseSnapshot and parseGuitar,
 * which drop malformed entries instead of failing. Another role builds memory cache keys with
 * newCacheKey and later checks hits with getCacheValue, the two linked by a size extra that the
 * first may add. Other methods position popups, run decay animations, transform a canvas, write to
 * a Parcel or a protobuf output, and wire font loading state.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.autofill.AutofillManager;

import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.CatalogSnapshot;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces at once; which of them is meaningful for a given instance
 * depends on the value its constructor stored.
 */
public final class CatalogStore implements MetadataLoader, PopupPositioner, SnapApproach, GroupWriter, FontLoadedSource {
    /**
     * Used as the second info factory when the default branch of the byte constructor can't load
     * the descriptor-based factory by reflection.
     */
    public static final SimpleInfoFactory FALLBACK_FACTORY = new SimpleInfoFactory((byte) 1);
    /**
     * Set once by each constructor; toString and the byte and Context constructors switch on it,
     * while other methods rely on the caller having built the instance with the matching value
     * type.
     */
    public final byte kind;
    /**
     * Holds a different type per role, such as a directory, Parcel, loader or node set; methods
     * cast it without a check, so calling a method on an instance of another kind throws
     * ClassCastException. It stays null for the byte-and-char constructor and kind 21.
     */
    public Object value;

    /**
     * Writes the same keys that parseGuitar reads, so products survive a round trip through
     * saveCatalog and loadCatalog.
     */
    public static JSONObject toJson(Guitar guitar) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", guitar.getId())
                .put("title", guitar.getTitle())
                .put("handle", guitar.getHandle())
                .put("price", guitar.getPrice())
                .put("description", guitar.getDescription())
                .put("images", new JSONArray(guitar.getImages()))
                .put("inStock", guitar.getInStock())
                .put("listed", guitar.getListed())
                .put("productType", guitar.getProductType());
        // Both timestamps are left out when null rather than written as JSON null; readLongOrNull
        // turns a missing key back into null.
        Number publishedAt = guitar.getPublishedAt();
        if (publishedAt != null) {
            o.put("publishedAt", publishedAt.longValue());
        }
        Number lastAvailableAt = guitar.getLastAvailableAt();
        if (lastAvailableAt != null) {
            o.put("lastAvailableAt", lastAvailableAt.longValue());
        }
        return o;
    }

    /**
     * Accepts a JSON number, whose fractional part longValue drops, or a numeric string; a missing
     * key, JSON null, an unparsable string or any other type gives null.
     */
    public static Long readLongOrNull(JSONObject obj, String key) {
        if (obj.has(key) && !obj.isNull(key)) {
            Object v = obj.opt(key);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof String) {
                return StringParsing.toLongOrNull((String) v);
            }
        }
        return null;
    }

    /**
     * Returns null when there is no products array, which loadCatalog passes on as no catalog;
     * every other section is optional and defaults to empty.
     */
    public static CatalogSnapshot parseSnapshot(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("products");
        if (arr == null) {
            return null;
        }
        // Entries that are not objects, or that parseGuitar rejects, are skipped, so one bad
        // product doesn't lose the rest.
        BuiltList products = ListBuilders.create();
        int i = 0;
        for (int n = arr.length(); i < n; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                Guitar g = parseGuitar(item);
                if (g != null) {
                    products.add(g);
                }
            }
        }
        BuiltList productList = ListBuilders.build(products);
        // Badge keys are product ids written as decimal strings by saveCatalog; keys that don't
        // parse as a long are ignored.
        JSONObject badgesObj = obj.optJSONObject("badges");
        if (badgesObj == null) {
            badgesObj = new JSONObject();
        }
        MapBuilder badgesBuilder = new MapBuilder();
        Iterator<String> keys = badgesObj.keys();
        while (keys.hasNext()) {
            String keyStr = keys.next();
            Long idLong = StringParsing.toLongOrNull(keyStr);
            if (idLong != null) {
                long id = idLong.longValue();
                Badge badge;
                // An unknown badge name makes valueOf throw; the throw is caught so only that
                // entry is dropped instead of the whole load failing.
                try {
                    badge = Badge.valueOf(badgesObj.optString(keyStr));
                } catch (Throwable e) {
                    badge = null;
                }
                // Only keep badges for products that are still in the catalog
                if (badge != null && (productList == null || !productList.isEmpty())) {
                    // Scans the product list linearly for each badge, so the cost grows with
                    // badges times products.
                    ListIterator it = productList.listIterator(0);
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Guitar candidate = (Guitar) it.next();
                        if (candidate.getId() == id) {
                            badgesBuilder.put(idLong, badge);
                            break;
                        }
                    }
                }
            }
        }
        MapBuilder badges = badgesBuilder.build();
        JSONArray watchedArr = obj.optJSONArray("watched");
        List watched = NoItems.INSTANCE;
        if (watchedArr != null) {
            // seen keeps only the first occurrence of each id; for example [3, 1, 3, 2] becomes
            // [3, 1, 2].
            HashSet<Long> seen = new HashSet<>();
            BuiltList list = ListBuilders.create();
            for (int index = 0; index < watchedArr.length(); index++) {
                // Null slots, and values that are neither numbers nor numeric strings, are
                // skipped.
                if (!watchedArr.isNull(index)) {
                    Object v = watchedArr.opt(index);
                    Long valueLong = null;
                    if (v instanceof Number) {
                        valueLong = Long.valueOf(((Number) v).longValue());
                    } else if (v instanceof String) {
                        valueLong = StringParsing.toLongOrNull((String) v);
                    }
                    if (valueLong != null && seen.add(valueLong)) {
                        list.add(valueLong);
                    }
                }
            }
            watched = ListBuilders.build(list);
            // Older files stored the oldest entry first
            if (!obj.optBoolean("watchedNewestFirst", false)) {
                // The reversal is a view over the built list; with the example above and no flag
                // the result reads [2, 1, 3]. saveCatalog always writes the flag as true, so files
                // it wrote keep their order.
                watched = new ReversedView(watched);
            }
        }

        JSONArray pagesArr = obj.optJSONArray("pages");
        Map pages = NoEntries.INSTANCE;
        if (pagesArr != null) {
            // LinkedHashMap keeps pages in file order here; saveCatalog sorts them by number when
            // writing.
            LinkedHashMap<Integer, CachedPage> pagesByNumber = new LinkedHashMap<>();
            for (int pageIndex = 0; pageIndex < pagesArr.length(); pageIndex++) {
                JSONObject pageEntry = pagesArr.optJSONObject(pageIndex);
                if (pageEntry != null && pageEntry.has("page") && !pageEntry.isNull("page")) {
                    // A non-numeric page value falls back to 0, which the check below rejects
                    // along with negative numbers.
                    int pageNumber = pageEntry.optInt("page", 0);
                    // Only the first entry for each page number is kept and later duplicates are
                    // ignored. An entry without a products array is skipped entirely, which leaves
                    // its number free for a later entry.
                    if (pageNumber >= 1 && !pagesByNumber.containsKey(Integer.valueOf(pageNumber))) {
                        JSONArray productArr = pageEntry.optJSONArray("products");
                        if (productArr != null) {
                            BuiltList pageItems = ListBuilders.create();
                            for (int productIndex = 0; productIndex < productArr.length(); productIndex++) {
                                JSONObject pageItem = productArr.optJSONObject(productIndex);
                                if (pageItem != null) {
                                    Guitar pageGuitar = parseGuitar(pageItem);
                                    if (pageGuitar != null) {
                                        pageItems.add(pageGuitar);
                                    }
                                }
                            }
                            BuiltList pageProducts = ListBuilders.build(pageItems);
                            // A missing or null etag is stored as the empty string; any other etag
                            // is trimmed.
                            String etag = "";
                            if (pageEntry.has("etag") && !pageEntry.isNull("etag")) {
                                etag = CharSequences.trim(pageEntry.optString("etag")).toString();
                            }
                            pagesByNumber.put(pageNumber, new CachedPage(etag, pageProducts));
                        }
                    }
                }
            }
            pages = pagesByNumber;
        }
        return new CatalogSnapshot(productList, badges, watched, pages);
    }

    /**
     * Returns null when the id or the handle is unusable; every other field falls back to a
     * default, so a product is kept whenever those two are present.
     */
    public static Guitar parseGuitar(JSONObject obj) {
        String titleText;
        // optLong returns the Long.MIN_VALUE fallback for a missing or non-numeric id, so an id
        // that really is Long.MIN_VALUE is rejected too.
        long idVal = obj.optLong("id", Long.MIN_VALUE);
        if (idVal == Long.MIN_VALUE || obj.isNull("id")) {
            return null;
        }
        // The handle is trimmed and must be non-empty; it also serves as the title fallback.
        String handleText = CharSequences.trim(obj.optString("handle")).toString();
        if (handleText.length() == 0) {
            return null;
        }
        JSONArray imagesArr = obj.optJSONArray("images");
        if (imagesArr == null) {
            imagesArr = new JSONArray();
        }
        BuiltList imageList = ListBuilders.create();
        for (int index = 0; index < imagesArr.length(); index++) {
            // Strings that fail URL parsing are skipped without error.
            String imageUrl = imagesArr.optString(index);
            URL url;
            try {
                url = new URL(imageUrl);
            } catch (MalformedURLException e) {
                continue;
            }
            // Only https images from the known image hosts are kept
            boolean isValid = false;
            if (LoadCallback.areEqual(url.getProtocol(), "https")) {
                if (url.getPort() == -1 || url.getPort() == 443) {
                    String host = url.getHost();
                    // The host test is an exact string match against the two names, so any other
                    // subdomain fails it.
                    if (LoadCallback.areEqual(host, "cdn.shopify.com") || LoadCallback.areEqual(host, "guitarsgarden.com")) {
                        isValid = true;
                    }
                }
            }
            if (isValid) {
                imageList.add(imageUrl);
            }
        }
        BuiltList images = ListBuilders.build(imageList);
        // A blank title falls back to the handle.
        String extractedTitle = CharSequences.trim(obj.optString("title")).toString();
        if (extractedTitle.length() == 0) {
            titleText = handleText;
        } else {
            titleText = extractedTitle;
        }
        // optString yields the empty string when price or description is missing; neither value is
        // trimmed.
        String price = obj.optString("price");
        String description = obj.optString("description");
        // A missing inStock counts as out of stock, while a missing listed counts as listed.
        boolean inStock = obj.optBoolean("inStock", false);
        boolean listed = obj.optBoolean("listed", true);
        String productType = "";
        // productType is checked for JSON null before it is read, then trimmed; a missing value
        // gives the empty string.
        if (obj.has("productType") && !obj.isNull("productType")) {
            productType = CharSequences.trim(obj.optString("productType")).toString();
        }
        Long publishedAt = readLongOrNull(obj, "publishedAt");
        Long lastAvailable = readLongOrNull(obj, "lastAvailableAt");
        return new Guitar(idVal, titleText, handleText, price, description, images, inStock, listed, productType, publishedAt, lastAvailable);
    }

    /**
     * Kind 3 wraps the flag in an AtomicBoolean.
     */
    public CatalogStore(boolean isInternal) {
        this.kind = (byte) 3;
        this.value = new AtomicBoolean(isInternal);
    }

    /**
     * Builds item content for index from the provider held in store.value, handing the factory the
     * current item keys and the provider's key index.
     */
    public static ItemContent createItem(CatalogStore store, int index) {
        LazyItemProvider provider = (LazyItemProvider) store.value;
        // Saves the thread's current snapshot and its read observer so both can be put back after
        // the non-observable read.
        SnapshotScope previous = Snapshots.currentThreadSnapshot();
        UnaryFunction observer = previous != null ? previous.readObserver() : null;
        SnapshotScope current = Snapshots.makeCurrentNonObservable(previous);
        ItemsSnapshot items;
        // Read the items without registering a snapshot read
        try {
            items = (ItemsSnapshot) provider.itemsState.getValue();
        } finally {
            // Restoring in finally puts the previous snapshot back even if getValue throws, so
            // later reads on this thread are observed again.
            Snapshots.restoreNonObservable(previous, current, observer);
        }
        return provider.itemFactory.createContent(index, items.keys, provider.keyIndex, new ItemContentBlock(index, items));
    }

    @Override
    public void load(LoadCallback callback) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer");
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
        // Zero core threads, at most one thread, an unbounded queue and a 15-second keep-alive:
        // tasks run one at a time, and the thread ends after 15 idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, queue, threadFactory);
        executor.allowCoreThreadTimeOut(true);
        // The task receives this store, the callback and the executor itself.
        executor.execute(new LoadTask(this, callback, executor, (byte) 2));
    }

    @Override
    public long calculatePosition(IntBounds anchorBounds, long windowSize, Direction layoutDirection, long popupSize) {
        // The producer yields an offset packed with x in the high 32 bits and y in the low 32
        // bits, and the sizes use the same packing. For example, offset (5 << 32) | 10 shifts the
        // anchor 5 right and 10 down.
        long offset = ((OffsetBox) ((Producer) this.value).get()).packed;
        // Only the horizontal position depends on layout direction; the vertical call always
        // passes true.
        int offsetX = PopupMath.position(anchorBounds.left + (int) (offset >> 32), (int) (popupSize >> 32), (int) (windowSize >> 32), layoutDirection == Direction.Ltr);
        // Packs x back into the high half and y into the low half; y is masked to 32 bits so that
        // a negative y can't spill into x.
        return PopupMath.position(anchorBounds.top + (int) (offset & 0xffffffffL), (int) (popupSize & 0xffffffffL), (int) (windowSize & 0xffffffffL), true)
                & 0xffffffffL | (long) offsetX << 32;
    }

    @Override
    public Object approach(ScrollTarget scope, Float offset, Float velocity, UnaryFunction onStep, ResumeHandle continuation) {
        // Starts a decay animation from the given offset, using an animation state that begins at
        // 0 with the fling velocity and the decay spec held in value.
        Object result = DecayAnimations.animateDecay(scope, offset.floatValue(), SharedUtils.animationState(0.0f, velocity.floatValue(), 28), (DecaySpec) this.value, onStep, continuation);
        // A suspended coroutine returns the marker unchanged so the caller resumes later;
        // otherwise the finished outcome is returned.
        if (result == CoroutineMarkers.COROUTINE_SUSPENDED) {
            return result;
        }
        return (AnimationOutcome) result;
    }

    public void add(TreeNode node) {
        // The node must already be attached; otherwise Failures.fail is called before the set is
        // touched.
        if (!node.isAttached()) {
            Failures.fail("DepthSortedSet.add called on an unattached node");
        }
        ((NodeSet) this.value).add(node);
    }

    /**
     * getClass forces a NullPointerException when value is null, and the cast a ClassCastException
     * when value isn't a ValueHolder; nothing else happens.
     */
    public void checkHolder() {
        ((ValueHolder) this.value).getClass();
    }

    /**
     * Both write methods forward to the Parcel stored in value, and writeTextUnit builds on them.
     */
    public void writeByte(byte data) {
        ((Parcel) this.value).writeByte(data);
    }

    public void writeFloat(float data) {
        ((Parcel) this.value).writeFloat(data);
    }

    /**
     * Writes one tag byte for the unit's type, then the float value unless the type is the zero
     * type, so a reader must read the float only in that case. Tag 1 stands for type 1 << 32 and
     * tag 2 for 2 << 32; the zero type and any other type both write 0.
     */
    public void writeTextUnit(long unit) {
        long type = TextUnits.type(unit);
        byte b = 0;
        if (!TextUnitTypes.matches(type, 0L)) {
            if (TextUnitTypes.matches(type, 1L << 32)) {
                b = (byte) 1;
            } else {
                if (TextUnitTypes.matches(type, 2L << 32)) {
                    b = (byte) 2;
                }
            }
        }
        writeByte(b);
        if (!TextUnitTypes.matches(TextUnits.type(unit), 0L)) {
            writeFloat(TextUnits.value(unit));
        }
    }

    /** Returns the cached image for the key if it may be used for this request. */
    public CachedImage getCacheValue(LoadRequest request, MemoryKey key, TargetSize size, ScaleMode scale) {
        CacheMode memoryPolicy = request.memoryPolicy;
        SizePrecision precision = request.precision;
        // When reads are disabled in the memory policy, the cache is never consulted.
        if (!memoryPolicy.readEnabled) {
            return null;
        }
        MemoryStore store = ((LoaderCore) this.value).memoryCache();
        CachedImage cached;
        if (store != null) {
            synchronized (store.lock) {
                // The strong cache is checked first; the weak store is searched only when the
                // strong cache has no entry.
                StrongEntry strongEntry = (StrongEntry) store.strong.cache.map.get(key);
                cached = strongEntry == null ? null : new CachedImage(strongEntry.image, strongEntry.extras);
                if (cached == null) {
                    WeakStore weakStore = store.weak;
                    ArrayList entries = weakStore.map.get(key);
                    if (entries != null) {
                        int count = entries.size();
                        // Weak entries for one key are scanned in order, and the first whose image
                        // is still reachable wins; cleanUp then runs over the weak store.
                        for (int index = 0; index < count; index++) {
                            WeakEntry entry = (WeakEntry) entries.get(index);
                            LoadedImage image = entry.imageRef.get();
                            cached = image == null ? null : new CachedImage(image, entry.extras);
                            if (cached != null) {
                                break;
                            }
                        }
                        weakStore.cleanUp();
                    }
                }
                // Images that can't be shared are taken out of the cache
                if (cached != null && !cached.image.isShareable()) {
                    // The entry is removed from both stores. Before entryRemoved is notified, the
                    // strong cache's size total is reduced by the removed entry's size.
                    synchronized (store.lock) {
                        LruStore strongCache = store.strong.cache;
                        Object removed = strongCache.map.remove(key);
                        if (removed != null) {
                            strongCache.size = strongCache.currentSize() - strongCache.sizeOf(key, removed);
                            strongCache.entryRemoved(key, removed, null);
                        }
                        store.weak.map.remove(key);
                    }
                }
            }
        } else {
            cached = null;
        }
        if (cached == null) {
            return null;
        }
        LoadedImage image = cached.image;
        BitmapImage bitmapImage = image instanceof BitmapImage ? (BitmapImage) image : null;
        if (bitmapImage != null) {
            // A null config is treated as ARGB_8888, so only a real hardware bitmap is rejected,
            // and only when the request disallows hardware bitmaps.
            Bitmap.Config bitmapConfig = bitmapImage.bitmap.getConfig();
            if ((bitmapConfig == null ? Bitmap.Config.ARGB_8888 : bitmapConfig) == Bitmap.Config.HARDWARE
                    && !(Boolean) Lookups.fromRequest(request, RequestKeys.ALLOW_HARDWARE)) {
                return null;
            }
        }
        // newCacheKey adds this size extra when transformations are present, and a key carrying it
        // only matches the exact same requested size.
        String requestedSize = (String) key.extras.get("coil#size");
        if (requestedSize != null) {
            if (!requestedSize.equals(size.toString())) {
                return null;
            }
        } else {
            Object isSampledValue = cached.extras.get("coil#is_sampled");
            Boolean isSampled = isSampledValue instanceof Boolean ? (Boolean) isSampledValue : null;
            // Without that extra, the scaling check runs when the cached image was sampled, or
            // when a non-original size is requested with a precision other than INEXACT; otherwise
            // the hit is returned as is.
            if ((isSampled != null ? isSampled.booleanValue() : false)
                    || !LoadCallback.areEqual(size, TargetSize.ORIGINAL) && precision != SizePrecision.INEXACT) {
                int srcWidth = image.width();
                int srcHeight = image.height();
                TargetSize maxSize;
                if (image instanceof BitmapImage) {
                    maxSize = (TargetSize) Lookups.fromRequest(request, OptionKeys.MAX_BITMAP_SIZE);
                } else {
                    maxSize = TargetSize.ORIGINAL;
                }
                Extent requestedWidth = size.width;
                // A non-pixel extent counts as unbounded (Integer.MAX_VALUE). For bitmap images,
                // each target dimension is also capped by the request's maximum bitmap size.
                int width = requestedWidth instanceof PixelExtent ? ((PixelExtent) requestedWidth).px : Integer.MAX_VALUE;
                Extent maxWidth = maxSize.width;
                int dstWidth = Math.min(width, maxWidth instanceof PixelExtent ? ((PixelExtent) maxWidth).px : Integer.MAX_VALUE);
                Extent requestedHeight = size.height;
                int height = requestedHeight instanceof PixelExtent ? ((PixelExtent) requestedHeight).px : Integer.MAX_VALUE;
                Extent maxHeight = maxSize.height;
                int dstHeight = Math.min(height, maxHeight instanceof PixelExtent ? ((PixelExtent) maxHeight).px : Integer.MAX_VALUE);
                double widthMultiplier = (double) dstWidth / srcWidth;
                double heightMultiplier = (double) dstHeight / srcHeight;
                // If either dimension is unbounded, FIT is used whatever scale was requested.
                int scaleOrdinal = (dstWidth != Integer.MAX_VALUE && dstHeight != Integer.MAX_VALUE ? scale : ScaleMode.FIT).ordinal();
                int delta;
                double scaleMultiplier;
                // Ordinal 0 takes the larger of the two ratios and ordinal 1 the smaller, with
                // delta the pixel difference on that side. For a 200x100 image and a 100x100
                // target the ratios are 0.5 and 1.0: ordinal 0 gives ratio 1.0 and delta 0, while
                // ordinal 1 gives 0.5 and delta 100.
                if (scaleOrdinal == 0) {
                    if (widthMultiplier > heightMultiplier) {
                        delta = Math.abs(dstWidth - srcWidth);
                        scaleMultiplier = widthMultiplier;
                    } else {
                        delta = Math.abs(dstHeight - srcHeight);
                        scaleMultiplier = heightMultiplier;
                    }
                } else if (scaleOrdinal == 1) {
                    if (widthMultiplier < heightMultiplier) {
                        delta = Math.abs(dstWidth - srcWidth);
                        scaleMultiplier = widthMultiplier;
                    } else {
                        delta = Math.abs(dstHeight - srcHeight);
                        scaleMultiplier = heightMultiplier;
                    }
                } else {
                    Failures.noBranch();
                    return null;
                }
                // A difference of at most one pixel is always accepted. Otherwise precision
                // ordinal 0 needs a ratio of exactly 1.0, and ordinal 1 accepts any ratio up to
                // 1.0, where the cached image is at least as large as needed. In the example, the
                // 0.5 ratio fails the first and passes the second.
                if (delta > 1) {
                    int precisionOrdinal = precision.ordinal();
                    if (precisionOrdinal == 0) {
                        if (scaleMultiplier != 1.0d) {
                            return null;
                        }
                    } else if (precisionOrdinal == 1) {
                        if (!(scaleMultiplier <= 1.0d)) {
                            return null;
                        }
                    } else {
                        Failures.noBranch();
                        return null;
                    }
                }
            }
        }
        return cached;
    }

    public ReadableValue getFontLoaded() {
        EmojiSupport emoji = EmojiSupport.get();
        // A load state of 1 returns a fixed true state and registers no callback.
        if (emoji.loadState() == 1) {
            return new FixedState(true);
        }
        // Otherwise a mutable false state is returned at once, and the callback registered here
        // updates it later.
        MutableValue loaded = States.mutableStateOf(Boolean.FALSE);
        FontLoadCallback callback = new FontLoadCallback(loaded, this);
        emoji.lock.writeLock().lock();
        try {
            // The state is read again under the write lock, since it may differ from what
            // loadState returned. For states 1 and 2 the callback isn't queued but is posted to
            // the main handler with the current state; any other state adds it to the callback
            // list.
            if (emoji.state != 1 && emoji.state != 2) {
                emoji.callbacks.add(callback);
            } else {
                Handler handler = emoji.mainHandler;
                byte state = emoji.state;
                List list = Arrays.asList(new FontLoadCallback[]{callback});
                handler.post(new CallbackDispatch(list, state, null));
            }
        } finally {
            emoji.lock.writeLock().unlock();
        }
        return loaded;
    }

    /**
     * Shrinks the drawing area by the four insets and moves the origin to the top-left inset. For
     * a 100x50 target, inset(10, 5, 20, 5) gives width 100 - 30 = 70, height 50 - 10 = 40 and a
     * translation of (10, 5).
     */
    public void inset(float dx, float dy, float rx, float ry) {
        DrawTarget target = (DrawTarget) this.value;
        CanvasOps canvas = target.canvas();
        float width = Float.intBitsToFloat((int) (target.size() >> 32)) - (rx + dx);
        float height = Float.intBitsToFloat((int) (target.size() & 0xffffffffL)) - (ry + dy);
        long packedSize = Float.floatToRawIntBits(height) & 0xffffffffL | (long) Float.floatToRawIntBits(width) << 32;
        // The size is packed as float bits, width high and height low. The check fails for
        // negative and for NaN results, because NaN >= 0 is false.
        if (!(Float.intBitsToFloat((int) (packedSize >> 32)) >= 0.0f)
                || !(Float.intBitsToFloat((int) (packedSize & 0xffffffffL)) >= 0.0f)) {
            SizeChecks.fail("Width and height must be greater than or equal to zero");
        }
        // The new size is stored on the target, while the canvas itself is only translated.
        target.setSize(packedSize);
        canvas.translate(dx, dy);
    }

    /**
     * Takes the first font size that differs from the 16L value: the node's text style first, then
     * the FONT_SIZE local override, then the base style's size, which is returned whatever it is.
     */
    public long resolveFontSize() {
        TextNode node = (TextNode) this.value;
        long fontSize = node.params.textStyle.fontSize;
        if (fontSize != 16L) {
            return fontSize;
        }
        FontSizeOverride override = (FontSizeOverride) Lookups.fromNode(node, TextLocals.FONT_SIZE);
        if (override != null) {
            long overrideSize = override.size;
            if (overrideSize != 16L) {
                return overrideSize;
            }
        }
        return ((TextStyleSpec) Lookups.fromNode(node, DefaultLocals.BASE_STYLE)).fontSize;
    }

    /**
     * Returns null, meaning no memory caching, when the policy is DISABLED or when no keyer
     * produces a key.
     */
    public MemoryKey newCacheKey(LoadRequest request, Object data, LoadOptions options, LoadListener listener) {
        CacheMode memoryPolicy = request.memoryPolicy;
        Map parameters = request.parameters;
        if (memoryPolicy == CacheMode.DISABLED) {
            return null;
        }
        List keyers = ((LoaderCore) this.value).components.keyers;
        int count = keyers.size();
        int index = 0;
        String str;
        // The first keyer that accepts the data and yields a key wins
        while (true) {
            if (index >= count) {
                str = null;
                break;
            }
            KeyerEntry entry = (KeyerEntry) keyers.get(index);
            UriKeyer keyer = entry.keyer;
            // Only keyers whose registered type accepts data are tried; a keyer that yields null
            // lets the search continue with the next one.
            if (entry.type.isInstance(data)) {
                switch (keyer.mode) {
                    case 0: {
                        ParsedUri uri = (ParsedUri) data;
                        // Resource URIs get the night-mode bits of the current configuration
                        // appended, so light and dark variants are cached separately.
                        if (LoadCallback.areEqual(uri.scheme, "android.resource")) {
                            String text = String.valueOf(uri);
                            Configuration configuration = options.context.getResources().getConfiguration();
                            str = text + ":" + (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK);
                            break;
                        }
                        str = null;
                        break;
                    }
                    case 1: {
                        ParsedUri uri = (ParsedUri) data;
                        String scheme = uri.scheme;
                        // Only file URIs or URIs with no scheme are handled here, and only when
                        // they have a path.
                        if (scheme != null && !scheme.equals("file") || uri.path == null) {
                            str = null;
                            break;
                        }
                        // Asset files are skipped, and so is every file when ADD_LAST_MODIFIED is
                        // off.
                        if (LoadCallback.areEqual(uri.scheme, "file") && LoadCallback.areEqual(Lists.firstOrNull(UriPaths.segments(uri)), "android_asset")
                                || !(Boolean) Lookups.fromOptions(options, OptionKeys.ADD_LAST_MODIFIED)) {
                            str = null;
                            break;
                        }
                        String filePath = UriPaths.filePath(uri);
                        if (filePath != null) {
                            FileSystemAccess fileSystem = options.fileSystem;
                            Long lastModified = fileSystem.metadata(PlatformCompat.toPath(filePath)).lastModified;
                            // Appending the last-modified time makes the key change whenever the
                            // file changes, so an image from an older version of the file isn't
                            // reused.
                            str = uri + "-" + lastModified;
                            break;
                        }
                        str = null;
                        break;
                    }
                    default:
                        // Other modes use the URI's text as is.
                        str = ((ParsedUri) data).text;
                        break;
                }
                if (str != null) {
                    break;
                }
            }
            index++;
        }
        if (str == null) {
            return null;
        }
        List transformations = (List) Lookups.fromRequest(request, OptionKeys.TRANSFORMATIONS);
        // With transformations the result depends on the output size, so the size is added to a
        // copy of the parameters and getCacheValue then requires the same size. The request's own
        // parameters map is left unchanged.
        if (!transformations.isEmpty()) {
            LinkedHashMap map = new LinkedHashMap(parameters);
            String sizeText = options.size.toString();
            map.put("coil#size", sizeText);
            return new MemoryKey(str, map);
        }
        return new MemoryKey(str, parameters);
    }

    public void notifyVisibility(View view, int virtualId, boolean visible) {
        // notifyViewVisibilityChanged is called only on API 27 and above; older versions do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ((AutofillManager) this.value).notifyViewVisibilityChanged(view, virtualId, visible);
        }
    }

    /**
     * Reads catalog.json from the directory in value. A missing file, a missing products array and
     * any read or parse failure all give null, so callers can't tell them apart.
     */
    public CatalogSnapshot loadCatalog() {
        File target = new File((File) this.value, "catalog.json");
        if (!target.exists()) {
            return null;
        }
        try {
            JSONObject rootObj = new JSONObject(SharedUtils.readText(target));
            return parseSnapshot(rootObj);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(TreeNode node) {
        // Applies the same attachment check as add.
        if (!node.isAttached()) {
            Failures.fail("DepthSortedSet.remove called on an unattached node");
        }
        return ((NodeSet) this.value).remove(node);
    }

    @Override
    public String toString() {
        // Only kind 16, which holds the node set, has its own string; every other kind uses
        // Object's default.
        switch (this.kind) {
            case 16:
                return ((NodeSet) this.value).toString();
            default:
                return super.toString();
        }
    }

    /**
     * The pivot is two floats packed as bits, x high and y low. Translating to the pivot, rotating
     * and translating back turns the canvas around the pivot instead of the origin.
     */
    public void rotate(float angle, long pivot) {
        CanvasOps canvas = ((DrawTarget) this.value).canvas();
        float pivotX = Float.intBitsToFloat((int) (pivot >> 32));
        float pivotY = Float.intBitsToFloat((int) (pivot & 0xffffffffL));
        canvas.translate(pivotX, pivotY);
        canvas.rotate(angle);
        canvas.translate(-pivotX, -pivotY);
    }

    /**
     * Handles the pivot the same way as rotate, so scaling keeps the pivot point fixed.
     */
    public void scale(float sx, float sy, long pivot) {
        CanvasOps canvas = ((DrawTarget) this.value).canvas();
        float pivotX = Float.intBitsToFloat((int) (pivot >> 32));
        float pivotY = Float.intBitsToFloat((int) (pivot & 0xffffffffL));
        canvas.translate(pivotX, pivotY);
        canvas.scale(sx, sy);
        canvas.translate(-pivotX, -pivotY);
    }

    /**
     * Moves only the canvas origin; the target's size is unchanged.
     */
    public void translate(float dx, float dy) {
        ((DrawTarget) this.value).canvas().translate(dx, dy);
    }

    /** Writes the snapshot to a temporary file first and then moves it in place. */
    public void saveCatalog(CatalogSnapshot snapshot) {
        try {
            // getClass throws NullPointerException at once for a null snapshot, before any file is
            // touched.
            snapshot.getClass();
            File target = new File((File) this.value, "catalog.json");
            File temp = new File((File) this.value, "catalog.json.tmp");
            JSONArray productsArr = new JSONArray();
            for (Guitar p : snapshot.getProducts()) {
                // Top-level products and page products both go through toJson, so they share one
                // field layout.
                productsArr.put(toJson(p));
            }
            JSONObject badgeObj = new JSONObject();
            for (Map.Entry<Long, Badge> entry : snapshot.getBadges().entrySet()) {
                long id = entry.getKey().longValue();
                Badge badge = entry.getValue();
                // Badge keys are written as decimal id strings and the values as enum names, the
                // form parseSnapshot reads back.
                badgeObj.put(String.valueOf(id), badge.name());
            }
            JSONArray watchedArr = new JSONArray();
            for (Number watchedId : snapshot.getWatched()) {
                watchedArr.put(watchedId.longValue());
            }
            JSONArray pagesArr = new JSONArray();
            // TreeMap sorts pages by number, so the file lists them in ascending order.
            TreeMap sortedPages = new TreeMap(snapshot.getPages());
            for (Iterator iterator = sortedPages.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry numberedPage = (Map.Entry) iterator.next();
                Integer pageNumber = (Integer) numberedPage.getKey();
                CachedPage pageEntry = (CachedPage) numberedPage.getValue();
                JSONArray pageProductsArr = new JSONArray();
                for (Guitar pageGuitar : pageEntry.products) {
                    pageProductsArr.put(toJson(pageGuitar));
                }
                JSONObject pageObj = new JSONObject()
                        .put("page", pageNumber.intValue())
                        .put("etag", pageEntry.etag)
                        .put("products", pageProductsArr);
                pagesArr.put(pageObj);
            }
            JSONObject root = new JSONObject()
                    .put("products", productsArr)
                    .put("badges", badgeObj)
                    .put("watched", watchedArr)
                    .put("watchedNewestFirst", true)
                    .put("pages", pagesArr);
            // The full JSON goes to the temp file first, so a failure while writing leaves an
            // existing catalog.json untouched.
            SharedUtils.writeText(temp, root.toString());
            // The old file is deleted before the rename. If the rename fails, the text is copied
            // into place and the temp file is deleted; if the old file exists and can't be
            // deleted, Failures.fail is called.
            if (!target.exists() || target.delete()) {
                if (!temp.renameTo(target)) {
                    SharedUtils.writeText(target, SharedUtils.readText(temp));
                    temp.delete();
                }
            } else {
                Failures.fail("Couldn't replace saved catalog");
            }
        } catch (Throwable th) {
            // Checked and unchecked exceptions alike reach the caller without a throws clause.
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes a protobuf group: a start-group tag (wire type 3), then the message fields through
     * the schema and the output's writer, then an end-group tag (wire type 4) with the same field
     * number.
     */
    public void writeGroup(int tag, Object value, MessageSchema schema) throws IOException {
        CodedOutput output = (CodedOutput) this.value;
        ProtoMessage message = (ProtoMessage) value;
        output.writeTag(tag, 3);
        schema.writeTo(message, output.writer);
        output.writeTag(tag, 4);
    }

    /**
     * Kind 19 keeps the application context; every other kind stores the app's files directory,
     * which loadCatalog and saveCatalog read from and write to.
     */
    public CatalogStore(Context context, byte type) {
        this.kind = type;
        switch (this.kind) {
            case 19:
                this.value = context.getApplicationContext();
                return;
            default:
                this.value = context.getApplicationContext().getFilesDir();
                return;
        }
    }

    public CatalogStore(int[] arcModes, float[] positions, float[][] points) {
        this.kind = (byte) 2;
        // There is one segment between each pair of neighboring positions, so arcModes and points
        // need at least positions.length - 1 and positions.length entries.
        int segmentCount = positions.length - 1;
        ArcSegment[][] segments = new ArcSegment[segmentCount][];
        int lastStart = 1;
        // lastStart begins at 1 and carries across segments, and an explicit 1 or 2 resets it;
        // with arcModes [3, 3, 1, 3] the modes come out as 2, 1, 1, 2.
        int mode = 1;
        int next;
        // Each segment's mode comes from arcModes: 0 maps to 3, 4 and 5 keep their value, and 1, 2
        // or 3 go through lastStart. An unknown value keeps the previous segment's mode.
        for (int pathIndex = 0; pathIndex < segmentCount; pathIndex = next) {
            switch (arcModes[pathIndex]) {
                case 0:
                    mode = 3;
                    break;
                case 1:
                    lastStart = 1;
                    mode = lastStart;
                    break;
                case 2:
                    lastStart = 2;
                    mode = lastStart;
                    break;
                case 3:
                    // Alternates the starting direction
                    if (lastStart != 1) {
                        lastStart = 1;
                    } else {
                        lastStart = 2;
                    }
                    mode = lastStart;
                    break;
                case 4:
                    mode = 4;
                    break;
                case 5:
                    mode = 5;
                    break;
            }
            float[] startPoints = points[pathIndex];
            next = pathIndex + 1;
            float[] endPoints = points[next];
            float startPosition = positions[pathIndex];
            float endPosition = positions[next];
            // Values are taken two at a time from the start and end point arrays, giving one
            // ArcSegment per pair, each spanning startPosition to endPosition.
            int count = startPoints.length / 2 + startPoints.length % 2;
            ArcSegment[] splines = new ArcSegment[count];
            for (int index = 0; index < count; index++) {
                int offset = index * 2;
                splines[index] = new ArcSegment(mode, startPosition, endPosition, startPoints[offset], startPoints[offset + 1], endPoints[offset], endPoints[offset + 1]);
            }
            segments[pathIndex] = splines;
        }
        // value ends up as one array of arc segments per interval between neighboring positions.
        this.value = segments;
    }

    public CatalogStore(View view) {
        this.kind = (byte) 22;
        this.value = view;
        // Stores the view and posts a task for it to the UI thread; the task runs later, not
        // inside the constructor.
        UiThread.post(new ViewTask(this, (byte) 6));
    }

    public CatalogStore(CodedOutput output) {
        this.kind = (byte) 8;
        this.value = output;
        // Links the output back to this object, so writes made through output.writer, such as
        // those in writeGroup, come back here.
        output.writer = this;
    }

    public CatalogStore(Object value, byte kind) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * Kind 26 keeps only the loader, whose memory cache and keyers getCacheValue and newCacheKey
     * read.
     */
    public CatalogStore(LoaderCore loader, InternalListener internalListener) {
        this.kind = (byte) 26;
        this.value = loader;
    }

    /**
     * value stays null with this overload.
     */
    public CatalogStore(byte kind, char dummy) {
        this.kind = kind;
    }

    /**
     * Creates the value each kind needs; kind 21 stores null explicitly, and any kind not listed
     * gets the protobuf info factory.
     */
    public CatalogStore(byte kind) {
        this.kind = kind;
        switch (this.kind) {
            case 4:
                this.value = new AtomicInteger(0);
                return;
            case 10:
                this.value = new ExecutorDispatcher(BackgroundExecutors.LONG_TASKS);
                return;
            case 14:
                this.value = Handlers.createAsync(Looper.getMainLooper());
                return;
            case 16:
                this.value = new NodeSet(SharedUtils.NODE_ORDER);
                return;
            case 21:
                this.value = null;
                return;
            case 24:
                this.value = States.mutableStateOf(Boolean.FALSE);
                return;
            case 25: {
                ValuesStore store = new ValuesStore();
                this.value = store;
                // A released store is kept without entering it. Otherwise a store already entered
                // makes Failures.fail run before enter is called again.
                if (!store.released) {
                    if (store.entered) {
                        Failures.fail("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?");
                    }
                    store.enter();
                    store.entered = true;
                }
                return;
            }
            case 27:
                this.value = new CopyOnWriteArrayList<>();
                return;
            case 29:
                // Picks one of two compatibility variants depending on whether the device runs API
                // 28 (P) or later.
                this.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new PlatformCompat((byte) 10) : new PlatformCompat((byte) 11);
                return;
            default: {
                InfoFactory descriptorFactory;
                // The descriptor-based factory is only present in full protobuf builds
                try {
                    descriptorFactory = (InfoFactory) Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory")
                            .getDeclaredMethod("getInstance").invoke(null);
                } catch (Exception e) {
                    descriptorFactory = FALLBACK_FACTORY;
                }
                // SimpleInfoFactory is tried first, then the descriptor factory or its fallback.
                InfoFactory[] factories = {SimpleInfoFactory.INSTANCE, descriptorFactory};
                CompositeInfoFactory composite = new CompositeInfoFactory();
                composite.factories = factories;
                this.value = composite;
                return;
            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable is rethrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
