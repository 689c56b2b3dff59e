/*
 * Carries a message naming the page; the cause is the underlying failure, or null for a bad
 * status.
 */
package unnamed;

/** A sync that failed: an HTTP status other than 200 and 304, an unreadable page or an I/O error. */
public final class SyncException extends Exception {
   public SyncException(String message, Throwable cause) {
      super(message, cause);
   }
}
