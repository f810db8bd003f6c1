/*
 * Robolectric tests that drive the search screen's quick and detail pages and the pickers they
 * open. After each change they wait for the result count the screen shows, then check the search
 * profile handed to the results screen. Helpers find fragments, list rows and expandable groups by
 * their shown text and throw an AssertionError when nothing matches. page, pick and awaitCount are
 * also used by ProfilesTest. Picker results are replayed to the search screen by hand, as
 * Robolectric does not deliver them itself.
 */
package app.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.SearchResultFragment;
import at.elsatro.R;
import at.elsatro.Start;
import at.elsatro.model.EstateType;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.server.TagSyncManager;
import at.elsatro.ui.SearchResultActivity;
import at.elsatro.ui.filter.DistrictsActivity;
import at.elsatro.ui.filter.MunicipalitiesActivity;
import at.elsatro.ui.filter.TagsActivity;
import at.elsatro.ui.filter.quicksearch.QuickSearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick and the detail search from the launcher, with the tag, district and municipality pickers. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Checks each top-level fragment's children before the fragment itself, so a page nested in a
     * host fragment is returned even when the host also matches; the first match wins.
     */
    public static <T extends Fragment> T page(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** The count that the screen shows in its toolbar. */
    static String count(Activity activity) {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // Uses the title when it ends in "Ergebnisse" and the subtitle otherwise; for example,
        // title "Suche" with subtitle "2 Ergebnisse" gives "2 Ergebnisse". String.valueOf turns a
        // missing title into "null" instead of throwing.
        return String.valueOf(String.valueOf(bar.getTitle()).endsWith("Ergebnisse") ? bar.getTitle() : bar.getSubtitle());
    }

    static void awaitCount(final Activity activity, final String count) throws Exception {
        try {
            Start.await(() -> count.equals(count(activity)));
        } finally {
            // Whether the wait ends or throws, this assertion reports the expected count against
            // the last count shown.
            assertEquals(count, count(activity));
        }
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // getColumnIndex returns -1 for a missing column, so max picks whichever of "name" and
            // "title" exists; for example, -1 and 2 give 2. Non-cursor items are compared by their
            // toString.
            String shown = item instanceof Cursor ? ((Cursor) item).getString(Math.max(((Cursor) item).getColumnIndex("name"), ((Cursor) item).getColumnIndex("title"))) : String.valueOf(item);
            if (text.equals(shown) || text.equals(String.valueOf(item))) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static void clickGroup(ExpandableListView list, String title) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Builds each group's view without a convertView just to read its R.id.group text,
            // then clicks the group at its flat position; a second click on the same group undoes
            // the first, as the district test relies on.
            View view = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            if (title.equals(((TextView) view.findViewById(R.id.group)).getText().toString())) {
                list.performItemClick(view, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static void clickChild(ExpandableListView list, int group) {
        // Clicks the group's first child row, at child index 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
    }

    private static int groupOf(ExpandableListView list, String title) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Matches the title in the adapter's group model, not in the rendered view as
            // clickGroup does.
            if (title.equals(((expandable.ExpandableGroup) list.getExpandableListAdapter().getGroup(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** The search profile that the search screen handed to the results screen. */
    private static SearchProfile searched(Activity search) throws Exception {
        Intent results = shadowOf(search).getNextStartedActivityForResult().intent;
        // The intent must target the results activity; the profile is then loaded from the URI it
        // carries.
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        Uri uri = results.getParcelableExtra(SearchResultFragment.EXTRA_SEARCH_PROFILE_URI);
        return new ContentRepository<SearchProfile>().queryFirstFrom(uri, SearchProfile.class, null, null);
    }

    /** A picker's search button hands the profile back to the search screen, which opens its results. */
    private static SearchProfile searchedFromPicker(Activity search, Activity picker) throws Exception {
        picker.findViewById(R.id.bottomButton).performClick();
        ShadowActivity shadowPicker = shadowOf(picker);
        // The picker's search button must finish it with result code 2, and that code and its
        // intent are replayed to the search screen's pending request.
        assertEquals(2, shadowPicker.getResultCode());
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        shadowOf(search).receiveResult(request.intent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        // The main looper runs for 100 ms so the search screen can handle the result and start the
        // results screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return searched(search);
    }

    /** Types the text into the quick search and picks the suggestion of this kind; the suggestions shown. */
    static ListView pick(Activity search, String text, QuickSearchItem.SearchItemType type) throws Exception {
        QuickSearchFragment quick = page(search, QuickSearchFragment.class);
        ViewGroup field = quick.getView().findViewById(R.id.tagSearchField);
        ((EditText) field.getChildAt(field.getChildCount() - 1)).setText(text);
        final ListView suggestions = quick.resultDialog.findViewById(R.id.listview_dialog);
        // The wait ends only when more than one suggestion is listed.
        Start.await(() -> suggestions.getCount() > 1);
        // Every suggestion must contain the typed text; the scan runs from the bottom and clicks
        // the first exact match of the given type. When none matches, nothing is clicked and the
        // list is still returned.
        for (int i = suggestions.getCount() - 1; i >= 0; i--) {
            QuickSearchItem item = (QuickSearchItem) suggestions.getItemAtPosition(i);
            assertTrue(item.getText(), item.getText().contains(text));
            if (item.getType() == type && item.getText().equals(text)) {
                suggestions.performItemClick(null, i, 0);
                break;
            }
        }
        return suggestions;
    }

    /** The detail search page, shown by its button. */
    private static View detailForm(Activity search) {
        search.findViewById(R.id.button_search_detail).performClick();
        DetailSearchFragment detail = page(search, DetailSearchFragment.class);
        // Marks the page as visible to the user before its view is used.
        detail.setUserVisibleHint(true);
        return detail.getView();
    }

    @Test
    public void quickSearchSuggestsPlacesCountsAndSearches() throws Exception {
        Activity search = Start.open(Start.launch(), "Suche");
        QuickSearchFragment quick = page(search, QuickSearchFragment.class);
        ListView suggestions = pick(search, "Wien", QuickSearchItem.SearchItemType.SUBCOUNTRY);
        // Even when the place is picked, the top suggestion stays a keyword entry.
        assertEquals(QuickSearchItem.SearchItemType.KEYWORD, ((QuickSearchItem) suggestions.getItemAtPosition(0)).getType());
        // Two flats for rent in Vienna.
        awaitCount(search, "2 Ergebnisse");

        quick.getView().findViewById(R.id.textView_quick_type).performClick();
        ((ListView) quick.typeDialog.findViewById(R.id.listview_dialog)).performItemClick(null, 2, 0);
        assertEquals("Haus mieten", ((TextView) quick.getView().findViewById(R.id.textView_quick_type)).getText().toString());
        // One house.
        awaitCount(search, "1 Ergebnisse");

        ((EditText) quick.getView().findViewById(R.id.priceToEditText)).setText("1000");
        quick.getView().findViewById(R.id.priceToEditText).requestFocus();
        // Moving focus from the price field to the size field commits the typed price, and the
        // count is recomputed after that.
        quick.getView().findViewById(R.id.sizeFromEditText).requestFocus();
        // The house costs more.
        awaitCount(search, "0 Ergebnisse");
        quick.getView().findViewById(R.id.bottomButton).performClick();
        SearchProfile profile = searched(search);
        // The profile keeps the picked sub-country, and its description adds a line for the price
        // limit.
        assertEquals("[9]", profile.getSubCountries().toString());
        assertEquals("Haus zur Miete\nbis 1000 €", profile.getDescriptionTitle());
    }

    @Test
    public void detailSearchCountsAndSearchesWithTags() throws Exception {
        Activity search = Start.open(Start.launch(), "Suche");
        // The daily sync's tag model.
        Thread sync = new Thread(() -> TagSyncManager.getInstance().syncTags());
        sync.start();
        Start.await(() -> !sync.isAlive());
        View form = detailForm(search);
        form.findViewById(R.id.legalFormBuy).performClick();
        ((Spinner) form.findViewById(R.id.sortSpinner)).setSelection(1);
        ExpandableListView types = form.findViewById(R.id.estateTypes);
        clickGroup(types, "Wohnung");
        // Three flats for sale.
        awaitCount(search, "3 Ergebnisse");

        // The Wohnung group's child row opens the tag picker for flats.
        clickChild(types, groupOf(types, "Wohnung"));
        Activity tags = Start.next(search);
        assertTrue(tags instanceof TagsActivity);
        ListView list = tags.findViewById(android.R.id.list);
        list.performItemClick(null, position(list, "Balkon"), 0);
        // Two of them have a balcony.
        awaitCount(tags, "2 Ergebnisse");
        // Searching from the tag picker keeps the legal form, the sort and the chosen tag in the
        // profile.
        SearchProfile profile = searchedFromPicker(search, tags);
        assertEquals("Wohnung zum Kauf", profile.getDescriptionTitle());
        assertEquals(SortOrder.Amount + " " + SortDirection.Descending, profile.getSortOrder() + " " + profile.getSortDirection());
        assertEquals("Balkon", profile.getTagsForEstateType(EstateType.Wohnung).iterator().next().getTitle());
    }

    @Test
    public void districtsAndMunicipalitiesNarrowTheSearch() throws Exception {
        Activity search = Start.open(Start.launch(), "Suche");
        ExpandableListView places = detailForm(search).findViewById(R.id.locationListView);
        clickGroup(places, "Steiermark");
        // Four listings in Styria.
        awaitCount(search, "4 Ergebnisse");

        // The Steiermark child row opens the district picker.
        clickChild(places, groupOf(places, "Steiermark"));
        Activity districts = Start.next(search);
        assertTrue(districts instanceof DistrictsActivity);
        ExpandableListView list = districts.findViewById(R.id.listView);
        clickGroup(list, "Leoben");
        awaitCount(districts, "1 Ergebnisse");
        // The second click on Leoben deselects it, so the count after Graz(Stadt) covers that
        // district alone.
        clickGroup(list, "Leoben");
        clickGroup(list, "Graz(Stadt)");
        awaitCount(districts, "3 Ergebnisse");

        clickChild(list, groupOf(list, "Graz(Stadt)"));
        Activity municipalities = Start.next(districts);
        assertTrue(municipalities instanceof MunicipalitiesActivity);
        ListView towns = municipalities.findViewById(android.R.id.list);
        // Picking Graz in the municipality picker narrows the search to that one municipality.
        towns.performItemClick(null, position(towns, "Graz"), 0);
        SearchProfile profile = searchedFromPicker(search, municipalities);
        assertEquals("[60101]", profile.getMunicipalities().toString());
    }
}
