package app.ui;

import android.content.ContentValues;

public class ContentValuesHelper {
   public static boolean getBoolean(String key, ContentValues values) {
      boolean result;
      // True only for the value 1. A missing key, or a value that is no number, is false.
      if(Integer.valueOf(1).equals(values.getAsInteger(key))) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
