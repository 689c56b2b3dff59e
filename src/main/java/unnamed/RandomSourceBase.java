/*
 * Hands out the calling thread's ThreadLocalRandom on each request and passes zero to the
 * superclass constructor.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomSourceBase extends RandomHolderBase {
   public Random getRandom() {
      return ThreadLocalRandom.current();
   }

   public RandomSourceBase() {
      super(0);
   }
}
