package unnamed;

/** A sync that failed: an HTTP status other than 200 and 304, an unreadable page or an I/O error. */
public final class il extends Exception {
   public il(String message, Throwable cause) {
      super(message, cause);
   }
}
