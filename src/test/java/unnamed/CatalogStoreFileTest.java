/*
 * Checks the catalogue file rules of CatalogStore. A save fully replaces the previous file and
 * loads back equal. Parsing drops entries that break the product, badge, watched and page rules. A
 * missing or unusable file loads as null. parseSnapshot is given JSON directly, so each rule can
 * be shown on a small input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.CatalogSnapshot;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogStoreFileTest {
    private static final String IMG = "https://cdn.shopify.com/a.jpg";

    private static JSONObject json(String text) throws Exception {
        // Lets the tests write JSON with single quotes; text that contains an apostrophe can't be
        // written this way.
        return new JSONObject(text.replace('\'', '"'));
    }

    private static Guitar guitar(long id, String title, String handle, List<String> images, Long publishedAt, Long lastAvailableAt) {
        // Fills in an empty price, description and product type, so the cases differ only in the
        // fields under test.
        return new Guitar(id, title, handle, "", "", images, false, true, "", publishedAt, lastAvailableAt);
    }

    @Test
    public void saveThenLoadRoundTripsTheSnapshot() {
        Context context = RuntimeEnvironment.getApplication();
        CatalogStore store = new CatalogStore(context, (byte) 0);
        Guitar first = new Guitar(1, "Strat", "strat", "999.00", "Sunburst", List.of(IMG), true, false, "Electric", 100L, 200L);
        Guitar second = guitar(2, "Tele", "tele", List.of(), null, null);
        CatalogSnapshot snapshot = new CatalogSnapshot(List.of(first, second), Map.of(1L, Badge.NEW),
                List.of(2L, 1L), Map.of(1, new CachedPage("\"e1\"", List.of(second))));
        // Saved first and then overwritten, so the equality below shows that the second save
        // replaced the first.
        store.saveCatalog(new CatalogSnapshot(List.of(second), Map.of(), List.of(), Map.of()));
        store.saveCatalog(snapshot);
        // A new store instance loads from the file, not from anything the first store kept.
        assertEquals(snapshot, new CatalogStore(context, (byte) 0).loadCatalog());
    }

    /** Products need an id and a handle; images only https on the two hosts at the default port. */
    @Test
    public void productRulesDropIncompleteProductsAndForeignImages() throws Exception {
        // Rejected: no id, a null id, a non-numeric id, no handle and a blank handle. Product 5
        // shows trimming, a blank title falling back to the handle, and a numeric string and a
        // fraction both read as whole numbers: 12 and 12.9 both give 12. It also shows images
        // filtered by scheme, host and port. Product 6 shows that an unreadable time and null both
        // give null.
        CatalogSnapshot snapshot = CatalogStore.parseSnapshot(json("{'products':[{'handle':'a'},{'id':null,'handle':'b'},"
                + "{'id':'x','handle':'c'},{'id':3},{'id':4,'handle':'  '},{'id':5,'handle':' h ','title':' ','publishedAt':'12',"
                + "'lastAvailableAt':12.9,'images':['" + IMG + "','https://guitarsgarden.com:443/b.jpg','http://cdn.shopify.com/c.jpg',"
                + "'https://x.cdn.shopify.com/d.jpg','https://cdn.shopify.com:8443/e.jpg','https://example.com/f.jpg','nonsense']},"
                + "{'id':6,'handle':'k','publishedAt':'soon','lastAvailableAt':null}]}"));
        assertEquals(List.of(guitar(5, "h", "h", List.of(IMG, "https://guitarsgarden.com:443/b.jpg"), 12L, 12L),
                guitar(6, "k", "k", List.of(), null, null)), snapshot.getProducts());
    }

    @Test
    public void badgesWatchedAndPagesFollowTheFileRules() throws Exception {
        // Badge keys must be numeric, name a listed product and hold a known Badge. Watched
        // entries must read as ids. Page numbers start at 1 and need a products list; the first
        // entry for a number wins, and the ETag is trimmed.
        String body = "'products':[{'id':1,'handle':'a'},{'id':4,'handle':'d'}],'badges':{'1':'NEW','2':'NEW','4':'OLD','1x':'NEW'},'watched':[1,'2',1,null,'x',3],"
                + "'pages':[{'page':0,'products':[]},{'page':'x','products':[]},{'page':3},{'page':1,'etag':' e ','products':[{'id':1,'handle':'a'}]},"
                + "{'page':1,'etag':'dup','products':[]},{'page':2,'products':[]}]";
        CatalogSnapshot old = CatalogStore.parseSnapshot(json("{" + body + "}"));
        Guitar a = guitar(1, "a", "a", List.of(), null, null);
        // Watched [1, "2", 1, null, "x", 3] gives [3, 2, 1]: null and non-numbers are dropped,
        // each id appears once, and the order is reversed. Page 2 has no ETag and gets an empty
        // one.
        assertEquals(new CatalogSnapshot(List.of(a, guitar(4, "d", "d", List.of(), null, null)), Map.of(1L, Badge.NEW), List.of(3L, 2L, 1L),
                Map.of(1, new CachedPage("e", List.of(a)), 2, new CachedPage("", List.of()))), old);
        // With watchedNewestFirst true, the same list keeps file order: [1, 2, 3].
        assertEquals(List.of(1L, 2L, 3L), CatalogStore.parseSnapshot(json("{'watchedNewestFirst':true," + body + "}")).getWatched());
    }

    @Test
    public void missingOrCorruptFileGivesNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "catalog.json");
        file.delete();
        CatalogStore store = new CatalogStore(context, (byte) 0);
        // No file gives null.
        assertNull(store.loadCatalog());
        Files.writeString(file.toPath(), "{'products':[");
        // Truncated JSON gives null.
        assertNull(store.loadCatalog());
        Files.writeString(file.toPath(), "{\"badges\":{}}");
        // Valid JSON without a products list also gives null; BrowseViewModel shows that as
        // unreadable, because the file exists.
        assertNull(store.loadCatalog());
    }
}
