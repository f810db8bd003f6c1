/*
 * Carries one page of listings together with the total number of rows available on the server,
 * along with empty page and load-failure callbacks.
 */
package at.elsatro.model;

import java.util.ArrayList;

public class EstateSearchResult {
    /**
     * No separator between the class name and suffix, giving
     * "at.elsatro.model.EstateSearchResultnumberOfAvailableRows".
     */
    public static final String NUMBER_OF_AVAILABLE_ROWS_KEY = EstateSearchResult.class.getCanonicalName() + "numberOfAvailableRows";
    /**
     * Package-private, so classes in this package can fill the list without going through
     * setEstates.
     */
    ArrayList<Estate> estates = new ArrayList<Estate>();
    private int numberOfAvailableRows;

    /**
     * These callbacks have empty bodies here and do nothing unless a subclass overrides them.
     */
    public void onPageChanged(int currentPageNumber) {
        // do nothing
    }

    public void onLoadFailed(int httpResultCode) {
        // do nothing
    }

    public int getNumberOfAvailableRows() {
        return numberOfAvailableRows;
    }

    public ArrayList<Estate> getEstates() {
        return estates;
    }

    public void setNumberOfAvailableRows(int numberOfAvailableRows) {
        this.numberOfAvailableRows = numberOfAvailableRows;
    }

    public void setEstates(ArrayList<Estate> estates) {
        this.estates = estates;
    }
}
