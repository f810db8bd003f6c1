package at.elsatro.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The numbers are what the legal_form columns store and what the server is sent; None means
 * "buy or rent". fromInt returns null for any other value.
 */
public enum LegalForm {
    Unknown(-1, null),
    None(0, null),
    Kauf(1, "zum Kauf"),
    Miete(2, "zur Miete");

    private static final Map<Integer, LegalForm> valueLookup = new HashMap<Integer, LegalForm>();

    static {
        for (LegalForm l : EnumSet.allOf(LegalForm.class)) {
            valueLookup.put(l.getValue(), l);
        }
    }

    public static LegalForm fromInt(int i) {
        return valueLookup.get(i);
    }

    private final int value;
    private final String summaryValue;

    LegalForm(int value, String summaryValue) {
        this.value = value;
        this.summaryValue = summaryValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * The words that follow the estate types in a search profile's title, e.g. "Wohnung zur Miete".
     */
    public String getSummaryValue() {
        return summaryValue;
    }
}
