/*
 * Lists the fields results can be sorted by, each with a stored integer code. fromInt reverses
 * getValue through a map built once in the static block, and returns null for codes outside 0 to
 * 5.
 */
package at.elsatro.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SortOrder {
	Amount(0),
	NumRooms(1),
	Size(2),
	Zip(3),
	PostingDate(4),	
	PricePerSquaremeter(5);
	
    private static final Map<Integer,SortOrder> valueLookup = new HashMap<Integer,SortOrder>();

    static {
         for (SortOrder s : EnumSet.allOf(SortOrder.class)) {
              valueLookup.put(s.getValue(), s);
         }
    }

    public static SortOrder fromInt(int i) {
         return valueLookup.get(i);
    }
    
    int value;

	SortOrder(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
