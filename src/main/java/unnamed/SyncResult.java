/*
 * Empty on a first sync, since nothing gets NEW without a previous catalogue; the notifier then
 * posts nothing.
 */
package unnamed;

import com.torronex.fireflyguitarwatch.data.Guitar;

import java.util.List;

/** A sync's result: the guitars it saw for the first time. */
public final class SyncResult {
   public final List<Guitar> newGuitars;

   public SyncResult(List<Guitar> newGuitars) {
      this.newGuitars = newGuitars;
   }
}
