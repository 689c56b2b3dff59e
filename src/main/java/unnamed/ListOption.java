/*
 * Saved in the settings under its constant name; NEWEST is the starting and default choice.
 */
package unnamed;

/** The order that the user picked for the list; it is kept and shown. */
public enum ListOption {
   NEWEST,
   PRICE,
   TITLE
}
