/*
 * Immutable snapshot of everything the browse screen draws; the model builds a whole new one for
 * every change. copy builds a changed state and reuses the old field references for every bit set
 * in its mask.
 */
package unnamed;

import com.torronex.fireflyguitarwatch.data.Badge;
import com.torronex.fireflyguitarwatch.data.Guitar;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The browse screen's state. loading lasts until the saved catalogue is read; missing means there
 * is none yet and unreadable that the saved file can't be read.
 */
public final class ScreenState {
   public final List<Guitar> products;
   public final Map<Long, Badge> badges;
   public final List<String> productTypes;
   /**
    * Null means nothing is selected.
    */
   public final Long selectedId;
   public final boolean loading;
   public final boolean missing;
   public final boolean unreadable;
   public final boolean inStockOnly;
   /**
    * The model keeps tags in insertion order, so a tag turned off and on again moves to the end.
    */
   public final Set<String> tags;
   public final ListOption option;

   public ScreenState(List<Guitar> products, Map<Long, Badge> badges, List<String> productTypes, Long selectedId, boolean loading,
         boolean missing, boolean unreadable, boolean inStockOnly, Set<String> tags, ListOption option) {
      // Collections are stored as given and not copied, so callers must not change them after
      // building the state.
      this.products = products;
      this.badges = badges;
      this.productTypes = productTypes;
      this.selectedId = selectedId;
      this.loading = loading;
      this.missing = missing;
      this.unreadable = unreadable;
      this.inStockOnly = inStockOnly;
      this.tags = tags;
      this.option = option;
   }

   /** Bit k of mask keeps the state's own value instead of the (k + 1)th parameter after state. */
   public static ScreenState copy(ScreenState state, List<Guitar> products, Map<Long, Badge> badges, List<String> productTypes,
         Long selectedId, boolean loading, boolean missing, boolean unreadable, boolean inStockOnly, Set<String> tags,
         ListOption option, int mask) {
      // Example: to change only selectedId, pass mask 1023 minus 8, which is 1015. The other nine
      // arguments are then ignored and the old references kept, which is why the badge map stays
      // the same instance after a product is selected.
      return new ScreenState((mask & 1) != 0 ? state.products : products, (mask & 2) != 0 ? state.badges : badges,
            (mask & 4) != 0 ? state.productTypes : productTypes, (mask & 8) != 0 ? state.selectedId : selectedId,
            (mask & 16) != 0 ? state.loading : loading, (mask & 32) != 0 ? state.missing : missing,
            (mask & 64) != 0 ? state.unreadable : unreadable, (mask & 128) != 0 ? state.inStockOnly : inStockOnly,
            (mask & 256) != 0 ? state.tags : tags, (mask & 512) != 0 ? state.option : option);
   }
}
