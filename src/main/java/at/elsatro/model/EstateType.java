package at.elsatro.model;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;

import app.ui.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The numbers are what the estate_type columns store and what the server is sent. fromInt returns
 * null for any other value.
 */
public enum EstateType {
    Unknown(0, R.string.estate_type_unknown),
    Wohnung(1, R.string.estate_type_flat),
    Haus(2, R.string.estate_type_house),
    Grundstueck(3, R.string.estate_type_land);

    private static final Map<Integer, EstateType> valueLookup = new HashMap<Integer, EstateType>();

    static {
        for (EstateType e : EnumSet.allOf(EstateType.class)) {
            valueLookup.put(e.getValue(), e);
        }
    }

    public static EstateType fromInt(int i) {
        return valueLookup.get(i);
    }

    /**
     * The types a user can choose from, in display order; Unknown is not one of them.
     */
    public static List<EstateType> getEstateTypes() {
        return Arrays.asList(Wohnung, Haus, Grundstueck);
    }

    /**
     * Example: Wohnung and Haus give "1,2", in the iteration order of the collection.
     */
    public static String getCommaSeparatedInt(Collection<EstateType> estateTypes) {
        List<Integer> values = new ArrayList<Integer>();
        for (EstateType estateType : estateTypes) {
            values.add(estateType.getValue());
        }
        return StringUtil.join(values, ",");
    }

    /**
     * Example: Wohnung and Haus give "Wohnung, Haus".
     */
    public static String getCommaSeparatedString(Collection<EstateType> estateTypes) {
        List<String> names = new ArrayList<String>();
        for (EstateType estateType : estateTypes) {
            names.add(estateType.getLocalizedString());
        }
        return StringUtil.join(names, ", ");
    }

    private final int value;
    private final int labelResId;

    EstateType(int value, int labelResId) {
        this.value = value;
        this.labelResId = labelResId;
    }

    public int getValue() {
        return value;
    }

    public String getLocalizedString() {
        return ELSATROApplication.context.getString(labelResId);
    }
}
