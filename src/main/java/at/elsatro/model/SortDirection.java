/*
 * Lists sort directions with their stored integer codes. fromInt maps a code back through a map
 * filled once in the static block, and an unknown code gives null.
 */
package at.elsatro.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SortDirection {
	Ascending(0),
	Descending(1);
	
    private static final Map<Integer,SortDirection> valueLookup = new HashMap<Integer,SortDirection>();

    static {
         for (SortDirection s : EnumSet.allOf(SortDirection.class)) {
              valueLookup.put(s.getValue(), s);
         }
    }

    public static SortDirection fromInt(int i) {
         return valueLookup.get(i);
    }
    
    int value;

	SortDirection(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
