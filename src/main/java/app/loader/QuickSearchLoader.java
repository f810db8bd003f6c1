/*
 * Each setter stores the typed text or the already chosen ids and calls onContentChanged, which
 * reloads at once while the loader is started. onStartLoading always forces a load, so every start
 * recomputes the list; no result is cached. loadInBackground compares lower-cased names by
 * substring and returns the typed keyword first, then matching regions, districts and
 * municipalities in the order their lookups return them.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import at.elsatro.model.District;
import at.elsatro.model.Municipality;
import at.elsatro.model.Region;
import at.elsatro.ui.filter.quicksearch.QuickSearchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the typed text: the text as a keyword, then the sub-countries, districts and
 * municipalities of the local database whose name contains it, leaving out those already chosen.
 */
public class QuickSearchLoader extends AsyncTaskLoader<ArrayList<QuickSearchItem>> {

    /**
     * Empty by default, so a load before any text is set gives an empty list.
     */
    private String searchText = "";
    /**
     * Empty lists exclude nothing until ids are set.
     */
    private List<Integer> subCountryIds = new ArrayList<>();
    private List<Integer> districtIds = new ArrayList<>();
    private List<Integer> municipalityIds = new ArrayList<>();

    public QuickSearchLoader(Context context) {
        super(context);
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        onContentChanged();
    }

    public void setSubCountryIds(List<Integer> subCountryIds) {
        this.subCountryIds = subCountryIds;
        onContentChanged();
    }

    public void setDistrictIds(List<Integer> districtIds) {
        this.districtIds = districtIds;
        onContentChanged();
    }

    public void setMunicipalityIds(List<Integer> municipalityIds) {
        this.municipalityIds = municipalityIds;
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so each start loads again.
        forceLoad();
    }

    private boolean matches(String name, String text) {
        // The text is already lower-cased by the caller; e.g. "Wien" matches "ie". Unnamed entries
        // never match.
        return name != null && name.toLowerCase().contains(text);
    }

    @Override
    public ArrayList<QuickSearchItem> loadInBackground() {
        ArrayList<QuickSearchItem> items = new ArrayList<>();
        String text = searchText.trim().toLowerCase();
        // Blank input, e.g. "   ", gives an empty list, not even a keyword item.
        if (text.length() == 0) {
            return items;
        }
        // The keyword item keeps the typed case, only trimmed: "  Graz " becomes "Graz".
        items.add(new QuickSearchItem(searchText.trim()));
        for (Region region : Region.findAll()) {
            // Ids already chosen are left out, so a chosen region is not offered again.
            if (matches(region.getName(), text) && !subCountryIds.contains(region.getId())) {
                items.add(new QuickSearchItem(region));
            }
        }
        for (District district : District.getAll()) {
            if (matches(district.getName(), text) && !districtIds.contains(district.getId())) {
                items.add(new QuickSearchItem(district));
            }
        }
        for (Municipality municipality : Municipality.findAll()) {
            if (matches(municipality.getName(), text) && !municipalityIds.contains(municipality.getId())) {
                items.add(new QuickSearchItem(municipality));
            }
        }
        return items;
    }
}
