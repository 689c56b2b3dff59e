package unnamed;

import com.torronex.fireflyguitarwatch.data.Guitar;

import java.util.List;

/** A sync's result: the guitars it saw for the first time. */
public final class fp1 {
   public final List<Guitar> newGuitars;

   public fp1(List<Guitar> newGuitars) {
      this.newGuitars = newGuitars;
   }
}
