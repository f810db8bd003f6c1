/*
 * Value behind one quick-search chip. It holds a text and a kind; place items also carry an id and
 * a sort order copied from a municipality, district or region. Keyword items carry only text. The
 * text can be changed, and the chip view uses setText to keep it equal to its label.
 */
package at.elsatro.ui.filter.quicksearch;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.District;
import at.elsatro.model.Municipality;
import at.elsatro.model.Region;

/**
 * This represents an item of the quick search field
 */
public class QuickSearchItem {

    /**
     * toString gives the localized label of each kind, read through ELSATROApplication.context, so
     * that context must be set first.
     */
    public enum SearchItemType {
        KEYWORD,
        MUNICIPALITY,
        DISTRICT,
        SUBCOUNTRY;

        @Override
        public String toString() {
            switch (this) {
                case KEYWORD: return ELSATROApplication.context.getString(R.string.keyword);
                case MUNICIPALITY: return ELSATROApplication.context.getString(R.string.municipality);
                case DISTRICT: return ELSATROApplication.context.getString(R.string.district);
                case SUBCOUNTRY: return ELSATROApplication.context.getString(R.string.subcountry);
            }
            // Needed because the compiler treats a switch over an enum as possibly incomplete.
            // With all four constants covered, this line is not reached.
            return "";
        }
    }

    /**
     * Display text, and the key QuickSearchField uses to detect duplicate chips.
     */
    String text;
    /**
     * Stays 0 for keywords; otherwise holds the id of the source place.
     */
    int id;
    SearchItemType type;
    int sortOrder;

    /**
     * Keyword item: id and sortOrder keep their default value of 0.
     */
    public QuickSearchItem(String text) {
        this.type = SearchItemType.KEYWORD;
        this.text = text;
    }

    /**
     * Municipality items are built from Municipality. Id, name and sort order are copied at
     * construction.
     */
    public QuickSearchItem(Municipality municipality) {
        this.type = SearchItemType.MUNICIPALITY;
        this.id = municipality.getId();
        this.text = municipality.getName();
        this.sortOrder = municipality.getSortOrder();
    }

    public QuickSearchItem(District district) {
        this.type = SearchItemType.DISTRICT;
        this.id = district.getId();
        this.text = district.getName();
        this.sortOrder = district.getSortOrder();
    }

    /**
     * A Region becomes a SUBCOUNTRY item.
     */
    public QuickSearchItem(Region subcountry) {
        this.type = SearchItemType.SUBCOUNTRY;
        this.id = subcountry.getId();
        this.text = subcountry.getName();
        this.sortOrder = subcountry.getSortOrder();
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public SearchItemType getType() {
        return type;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setText(String text) {
        this.text = text;
    }
}
