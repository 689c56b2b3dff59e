/*
 * Pulls the shop's paged JSON feed over HTTP and turns it into one saved catalogue snapshot.
 * syncNow walks the pages in order through fetchPage, which reuses a page from the previous
 * snapshot when the server answers 304 to that page's ETag. It then rebuilds the badges against
 * the previous products and saves everything in one write. A failing page throws before the save,
 * so a failed sync leaves the saved catalogue as it was. The feed address is read from the
 * settings once per repository object.
 */
package unnamed;

import android.content.Context;

import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.CatalogSnapshot;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.io.ByteStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The catalogue repository: syncs the shop's feed into the saved catalogue. */
public final class CatalogRepository {
   /** The app's settings store, and its key for the feed's base address. */
   public static final String SETTINGS = "settings";
   /**
    * Settings key whose value, when present, replaces SHOP_URL as the base address.
    */
   public static final String FEED_URL = "feed_url";
   public static final String SHOP_URL = "https://guitarsgarden.com";
   private final CatalogStore store;
   private final String baseUrl;

   public CatalogRepository(Context context) {
      this.store = new CatalogStore(context, (byte) 0);
      // Read once here, so a change to the setting reaches only repositories built afterwards.
      this.baseUrl = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(FEED_URL, SHOP_URL);
   }

   /**
    * Fetches the feed's pages from 1 until one has no products and saves the merged catalogue:
    * guitars the saved one lacks get NEW, except on the very first sync; the other badges stay with
    * their products, and the watched ids stay.
    */
   public SyncResult syncNow() throws SyncException {
      CatalogSnapshot previous = store.loadCatalog();
      // Without a previous snapshot no page has a cached copy, so every request goes out without
      // If-None-Match.
      Map<Integer, CachedPage> oldPages = previous == null ? Collections.emptyMap() : previous.getPages();
      Map<Integer, CachedPage> pages = new LinkedHashMap<>();
      List<Guitar> products = new ArrayList<>();
      // No upper bound: the loop ends only at an empty page or a thrown SyncException. Pages keep
      // their order in the LinkedHashMap, and products keep feed order, duplicates included.
      for (int number = 1; ; number++) {
         CachedPage page = fetchPage(number, oldPages.get(number));
         // The empty page that ends the walk isn't stored, so the next sync asks for it again
         // without an ETag.
         if (page.products.isEmpty()) {
            break;
         }
         pages.put(number, page);
         products.addAll(page.products);
      }
      // The previous products, not the previous badges, decide which ids count as already seen.
      Set<Long> known = new HashSet<>();
      if (previous != null) {
         for (Guitar guitar : previous.getProducts()) {
            known.add(guitar.getId());
         }
      }
      Map<Long, Badge> badges = new LinkedHashMap<>();
      List<Guitar> newGuitars = new ArrayList<>();
      for (Guitar guitar : products) {
         long id = guitar.getId();
         if (known.contains(id)) {
            // A known product keeps its previous badge, NEW included, until something clears it. A
            // product gone from the feed loses its badge, because only current products are
            // walked.
            Badge badge = previous.getBadges().get(id);
            if (badge != null) {
               badges.put(id, badge);
            }
         } else if (previous != null && badges.put(id, Badge.NEW) == null) {
            newGuitars.add(guitar);
         }
      }
      // Watched ids carry over unchanged, even ids no longer in the feed.
      List<Long> watched = previous == null ? Collections.emptyList() : previous.getWatched();
      // The single write happens only after every page has been read.
      store.saveCatalog(new CatalogSnapshot(products, badges, watched, pages));
      return new SyncResult(newGuitars);
   }

   /** Asks for the page with the cached page's ETag; a 304 answer gives the cached page back. */
   private CachedPage fetchPage(int number, CachedPage cached) throws SyncException {
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/products.json?page=" + number).openConnection();
         try {
            // An empty ETag means the server sent none, so the page is asked for without a
            // condition.
            if (cached != null && !cached.etag.isEmpty()) {
               connection.setRequestProperty("If-None-Match", cached.etag);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
               return cached;
            }
            if (code != HttpURLConnection.HTTP_OK) {
               // Any other status aborts the sync with no cause, including a 304 when nothing was
               // cached.
               throw new SyncException("HTTP " + code + " for page " + number, null);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
               // Reads the whole body and decodes it as UTF-8.
               body = new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
            }
            JSONArray items = new JSONObject(body).getJSONArray("products");
            List<Guitar> products = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
               JSONObject item = items.optJSONObject(i);
               // Entries that aren't objects, and those parseGuitar rejects with null, are
               // skipped. A page whose every entry is rejected therefore counts as empty and ends
               // the walk.
               Guitar guitar = item == null ? null : CatalogStore.parseGuitar(item);
               if (guitar != null) {
                  products.add(guitar);
               }
            }
            String etag = connection.getHeaderField("ETag");
            // A missing ETag header is stored as an empty string.
            return new CachedPage(etag == null ? "" : etag, products);
         } finally {
            // Disconnects on every path, including the 304 return and thrown errors.
            connection.disconnect();
         }
      } catch (IOException | JSONException e) {
         // Network and JSON failures both come out as SyncException, with the original error as
         // cause.
         throw new SyncException("Couldn't read page " + number, e);
      }
   }
}
