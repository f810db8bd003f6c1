/*
 * Converts between Date, epoch milliseconds and two text forms: day.month.year, and an ISO-style
 * timestamp with milliseconds and zone offset. Null input gives null, or 0 for toMillis. Text that
 * fails to parse is logged and replaced by the current time.
 */
package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
   /**
    * A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the default
    * locale and time zone.
    */
   private static SimpleDateFormat createDateFormat() {
      return new SimpleDateFormat("dd.MM.yyyy");
   }

   private static SimpleDateFormat createIsoFormat() {
      // Z writes the offset as, for example, +0100, with no colon, and parsing expects the same
      // form.
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
   }

   public static Date fromMillis(Long millis) {
      Date result;
      if(millis == null) {
         result = null;
      } else {
         result = new Date(millis.longValue());
      }

      return result;
   }

   public static String formatDate(Date date) {
      String result;
      if(date == null) {
         result = null;
      } else {
         result = createDateFormat().format(date);
      }

      return result;
   }

   public static String formatIsoDate(Date date) {
      String result;
      if(date == null) {
         result = null;
      } else {
         result = createIsoFormat().format(date);
      }

      return result;
   }

   public static Date parseDate(String text) {
      Date result;
      if(text == null) {
         result = null;
      } else {
         // A parse failure yields the current time rather than null, so callers get a non-null
         // Date either way.
         try {
            return createDateFormat().parse(text);
         } catch (ParseException e) {
            LogUtils.logError("that shouldn't happen", e);
            result = new Date();
         }
      }

      return result;
   }

   public static Date parseIsoDate(String text) {
      Date result;
      if(text == null) {
         result = null;
      } else {
         try {
            return createIsoFormat().parse(text);
         } catch (ParseException e) {
            LogUtils.logError("that shouldn't happen", e);
            result = new Date();
         }
      }

      return result;
   }

   public static long toMillis(Date date) {
      long millis;
      if(date == null) {
         millis = 0L;
      } else {
         millis = date.getTime();
      }

      return millis;
   }
}
