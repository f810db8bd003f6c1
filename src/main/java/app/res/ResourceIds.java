/*
 * Exposes three fixed integer resource identifiers as public constants.
 */
package app.res;

public final class ResourceIds {
   public static final int primaryResId = 2131296502;
   public static final int secondaryResId = 2131296765;
   public static final int tertiaryResId = 2131296863;

}
