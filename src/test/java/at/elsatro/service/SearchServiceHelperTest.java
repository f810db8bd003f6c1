/*
 * Drives SearchServiceHelper against StandInServer and checks what the helper returns, what it
 * stores and what the server logs. search() starts a count or a full search and blocks until its
 * callback has run, stored() reads back the rows the search results provider holds, and clicks()
 * counts click-tracking requests in the server's log. The first test runs searches one after
 * another, with clearEstates between them. The second test starts the service by hand, so it
 * controls the order in which two queued requests run.
 */
package at.elsatro.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import app.db.search.SearchResultsContract;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.service.server.SearchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import at.elsatro.Start;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searches, counts and click tracking go from SearchServiceHelper through SearchService to the
 * stand-in server; what it found for each profile's criteria is stored in the search results.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceHelperTest {

    /**
     * Set by the callback and polled by Start.await; it is reset before each search so that an
     * earlier bundle cannot end the wait.
     */
    private Bundle result;

    /**
     * With countOnly, the helper's search is called with a null last argument; otherwise
     * restartSearch runs a full search that also stores rows. Either way, the return value is the
     * available-row count from the bundle, not the number of rows stored.
     */
    private int search(SearchProfile profile, int first, boolean countOnly) throws Exception {
        result = null;
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle bundle) {
                result = bundle;
            }
        };
        if (countOnly) {
            SearchServiceHelper.getInstance().search(profile, first, callback, null);
        } else {
            SearchServiceHelper.getInstance().restartSearch(profile, first, callback);
        }
        // Blocks until the callback has delivered a bundle, since the search completes outside
        // this call.
        Start.await(() -> result != null);
        return result.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);
    }

    private static List<String> stored() {
        List<String> rows = new ArrayList<String>();
        // Ordering by _id gives the rows in insertion order, which the assertions rely on to check
        // the sort order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SearchResultsContract.descriptor.getContentUri(),
                new String[] {"uid", "amount", "formatted_size_and_num_rooms"}, null, null, "_id");
        while (c.moveToNext()) {
            // Each row becomes uid, amount and the formatted size-and-rooms text joined by spaces,
            // matching the expected strings.
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        c.close();
        return rows;
    }

    private static int clicks() throws Exception {
        int clicks = 0;
        for (String request : StandInServer.requests()) {
            // Only a POST to the click endpoint that carries host uid 51001 and the
            // percent-encoded listing URL is counted; every other logged request is ignored.
            if (request.startsWith("POST www.search-portal.example/click ") && request.contains("hostUid=51001")
                    && request.contains("targetUrl=https%3A%2F%2Fwww.search-portal.example%2Fexpose%2F1001")) {
                clicks++;
            }
        }
        return clicks;
    }

    @Test
    public void searchesCountsAndTracksClicksOnTheServer() throws Exception {
        Start.freshProcess();
        // Empties the stored results so that stored() sees only this search's rows.
        SearchServiceHelper.getInstance().clearEstates();

        // Flats to rent with a lift in Wien-Wieden, Wien-Favoriten or Graz, cheapest first, from the second on.
        SearchProfile flats = new SearchProfile();
        flats.getEstateTypes().add(EstateType.Wohnung);
        Tag lift = new Tag();
        lift.setKey("lift");
        flats.addTagsForEstateType(EstateType.Wohnung, lift);
        flats.setLegalForm(LegalForm.Miete);
        flats.setDistricts(Arrays.asList(904, 910));
        flats.setMunicipalities(Arrays.asList(60101));
        flats.setSortOrder(SortOrder.Amount);
        // Offset 1 with three matches: the count still reports all 3, but only the two from the
        // second position on are stored, 1001 at 780 and 1005 at 1.150.
        assertEquals(3, search(flats, 1, false));
        assertEquals(Arrays.asList("1001 € 780 62m² / 2 Zimmer", "1005 € 1.150 85m² / 3 Zimmer"), stored());
        // Storing a result also stores its images, three for listing 1001.
        assertEquals(3, EstateImage.findByRealEstateId("1001").size());

        // Houses and land to buy in Styria or Salzburg up to 600,000, largest first.
        SearchServiceHelper.getInstance().clearEstates();
        SearchProfile buy = new SearchProfile();
        buy.setEstateTypes(new HashSet<EstateType>(Arrays.asList(EstateType.Haus, EstateType.Grundstueck)));
        buy.setLegalForm(LegalForm.Kauf);
        buy.setAmountTo(600000);
        buy.setSubCountries(Arrays.asList(6, 5));
        buy.setSortOrder(SortOrder.Size);
        buy.setSortDirection(SortDirection.Descending);
        // Descending by size puts the 820 m² plot ahead of the 145 m² house.
        assertEquals(2, search(buy, 0, false));
        assertEquals(Arrays.asList("1004 € 189.000 820m²", "1003 € 520.000 145m² / 5 Zimmer"), stored());

        // A count alone stores nothing.
        SearchServiceHelper.getInstance().clearEstates();
        flats.setFreeOfCommission(true);
        // Adding freeOfCommission narrows the same profile to 1 match, and the count-only path
        // stores nothing.
        assertEquals(1, search(flats, 0, true));
        assertEquals(0, stored().size());

        // The click log is counted before the report because earlier activity may already have
        // logged requests, and the report takes no callback to wait on.
        int clicks = clicks();
        SearchServiceHelper.getInstance().reportOriginalAdOpened("51001", "https://www.search-portal.example/expose/1001");
        // Idles up to 500 rounds until the count changes, then checks that exactly one request was
        // added.
        for (int i = 0; i < 500 && clicks() == clicks; i++) {
            Start.idle();
        }
        assertEquals(clicks + 1, clicks());
    }

    /**
     * A profile for rented flats in one subcountry, with no other criteria.
     */
    private static SearchProfile flatsToRentIn(int subCountry) {
        SearchProfile flats = new SearchProfile();
        flats.getEstateTypes().add(EstateType.Wohnung);
        flats.setLegalForm(LegalForm.Miete);
        flats.setSubCountries(Arrays.asList(subCountry));
        return flats;
    }

    /** Notes each result as the label and the count. */
    private static ResultCallback noting(final String label, final List<String> results) {
        return new ResultCallback() {
            public void onResult(int resultCode, Bundle bundle) {
                results.add(label + " " + bundle.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY));
            }
        };
    }

    /**
     * A search started again while another runs waits for it; a click tracked meanwhile reaches
     * the running service, which Android hands every intent to, and each caller hears its own result.
     */
    @Test
    public void aRestartedSearchWaitsForTheRunningOneAndEachCallerGetsItsResult() throws Exception {
        Start.freshProcess();
        List<String> results = new ArrayList<String>();
        // The count starts the service; getNextStartedService takes its intent off Robolectric's
        // started-service queue so that it can be delivered by hand below.
        SearchServiceHelper.getInstance().search(flatsToRentIn(9), 0, noting("count", results), null);
        Intent running = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        SearchServiceHelper.getInstance().restartSearch(flatsToRentIn(6), 0, noting("search", results));
        // While the count is running, no new service start is queued, so the restarted search
        // waits instead of being sent at once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        SearchServiceHelper.getInstance().reportOriginalAdOpened("51001", "https://www.search-portal.example/expose/1001");
        // Robolectric does not run started services itself, so one is built and each intent is
        // handed to onStartCommand in turn, with start ids 1 and 2.
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        service.onStartCommand(running, 0, 1);
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        Start.await(() -> results.size() == 2);
        // Subcountry 9 has two matching flats and subcountry 6 has one; the count's callback fires
        // first, and the labels show that each caller got its own bundle.
        assertEquals(Arrays.asList("count 2", "search 1"), results);
    }
}
