package at.elsatro.model;

import app.ui.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sub-countries, districts and municipalities picked for a search, all by uidPk. Each district
 * is kept with its sub-country and each municipality with its district, so deselecting a parent
 * drops what was picked below it. The search screens share one instance.
 */
public class Geographicals implements Serializable {

    private static Geographicals instance;

    private final Set<Integer> subCountries = new LinkedHashSet<Integer>();
    private final Map<Integer, Integer> districts = new LinkedHashMap<Integer, Integer>();
    private final Map<Integer, Integer> municipalities = new LinkedHashMap<Integer, Integer>();

    public static Geographicals newInstance() {
        return new Geographicals();
    }

    public static Geographicals getInstance() {
        if (instance == null) {
            instance = new Geographicals();
        }
        return instance;
    }

    public static void setInstance(Geographicals geographicals) {
        instance = geographicals;
    }

    public static void resetInstance() {
        instance = new Geographicals();
    }

    public void clear() {
        subCountries.clear();
        districts.clear();
        municipalities.clear();
    }

    public void selectSubCountryWithId(int subCountryId, boolean selected) {
        if (selected) {
            subCountries.add(subCountryId);
            return;
        }
        subCountries.remove(subCountryId);
        for (Integer district : new ArrayList<Integer>(districts.keySet())) {
            if (districts.get(district) == subCountryId) {
                selectDistrictWithId(district, false, subCountryId);
            }
        }
    }

    public void selectDistrictWithId(int districtId, boolean selected, int subCountryId) {
        if (selected) {
            districts.put(districtId, subCountryId);
            return;
        }
        districts.remove(districtId);
        Iterator<Integer> parents = municipalities.values().iterator();
        while (parents.hasNext()) {
            if (parents.next() == districtId) {
                parents.remove();
            }
        }
    }

    public void selectMunicipalityWithId(int municipalityId, boolean selected, int districtId) {
        if (selected) {
            municipalities.put(municipalityId, districtId);
        } else {
            municipalities.remove(municipalityId);
        }
    }

    public boolean isSubCountrySelected(int subCountryId) {
        return subCountries.contains(subCountryId);
    }

    public boolean isDistrictSelected(int districtId) {
        return districts.containsKey(districtId);
    }

    public boolean isMunicipalitySelected(int municipalityId) {
        return municipalities.containsKey(municipalityId);
    }

    /**
     * The names of the sub-country's picked districts, or "Alle Bezirke" when none is picked.
     */
    public String getSubCountryDescription(int subCountryId) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<Integer, Integer> district : districts.entrySet()) {
            District found = district.getValue() == subCountryId ? District.getByUidPk(district.getKey()) : null;
            if (found != null) {
                names.add(found.getName());
            }
        }
        return names.isEmpty() ? "Alle Bezirke" : StringUtil.join(names, ", ");
    }

    /**
     * The names of the district's picked municipalities, or "Alle Gemeinden" when none is picked.
     */
    public String getDistrictsDescription(int districtId) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<Integer, Integer> municipality : municipalities.entrySet()) {
            Municipality found = municipality.getValue() == districtId ? Municipality.findByUidPk(municipality.getKey()) : null;
            if (found != null) {
                names.add(found.getName());
            }
        }
        return names.isEmpty() ? "Alle Gemeinden" : StringUtil.join(names, ", ");
    }

    /**
     * Index 0 holds the sub-countries, 1 the districts and 2 the municipalities, each as
     * comma-separated uidPks in the order they were picked, e.g. {"6", "601,611", "61108"}.
     */
    public String[] getSelectedGeographicalsAsString() {
        return new String[] {
                StringUtil.join(subCountries, ","),
                StringUtil.join(districts.keySet(), ","),
                StringUtil.join(municipalities.keySet(), ",")
        };
    }
}
