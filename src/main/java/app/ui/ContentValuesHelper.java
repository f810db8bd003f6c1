package app.ui;

import android.content.ContentValues;

public class ContentValuesHelper {
   public static boolean getBoolean(String key, ContentValues values) {
      boolean result;
      // True only for the value 1. A missing key makes getAsInteger return null, which throws on
      // unboxing.
      if(values.getAsInteger(key) == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
