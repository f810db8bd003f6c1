/*
 * Returns a new list of the items the predicate accepts, in the collection's iteration order, and
 * leaves the input collection unchanged.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {
   public static <T> List<T> filter(Collection<T> items, CollectionUtils.Predicate<T> predicate) {
      ArrayList<T> result = new ArrayList<T>();
      Iterator<T> iterator = items.iterator();

      while(iterator.hasNext()) {
         T item = iterator.next();
         if(predicate.apply(item)) {
            result.add(item);
         }
      }

      return result;
   }

   public interface Predicate<T> {
      boolean apply(T item);
   }
}
