/*
 * Walks the app's screens from the launcher against StandInServer. The @Before runs a detail
 * search up to a price of 500000 and waits for the results list, and each test continues from
 * there to paging, the quick filter, the detail screen, the image slider, sharing, the original ad
 * or the watch list. New screens are reached through the local next(), which also makes each
 * window visible to its views before idling. Server traffic is checked through requested(), which
 * looks only at requests logged after the launcher screen was open.
 */
package at.elsatro.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import app.base.RealEstateDetailFragment;
import app.base.WebViewFragment;
import app.search.DetailSearchFragment;
import app.search.SearchTest;
import app.ui.DialogHelper;
import at.elsatro.R;
import at.elsatro.Start;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.ui.components.NetworkImageView;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher: a detail search for everything up to 500000 € lists eleven of the
 * stand-in's listings; its results, their detail, the slider, the original ad and the watch list.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    private Activity search;
    private Activity results;
    /**
     * The results list, which openDetail scans and several tests wait on.
     */
    private ListView list;
    /**
     * Index into the server's request log; requested() looks only at entries from here on.
     */
    private int requestsBefore;

    @Before
    public void searchUpTo500000() throws Exception {
        search = Start.open(Start.launch(), "Suche");
        // Recorded after the launcher screen is open but before the search, so the search request
        // counts as this test's traffic.
        requestsBefore = StandInServer.requests().size();
        search.findViewById(R.id.button_search_detail).performClick();
        // The detail search fragment is looked up among the search screen's pages, and its
        // price-to field gets 500000.
        View page = SearchTest.page(search, DetailSearchFragment.class).getView();
        ((EditText) page.findViewById(R.id.priceToEditText)).setText("500000");
        page.findViewById(R.id.bottomButton).performClick();
        // The search opens the results screen and the list fills later, hence the wait for 11
        // rows.
        results = next(search);
        list = results.findViewById(android.R.id.list);
        Start.await(() -> list.getCount() == 11);
    }

    @Test
    public void resultsPageOnAndTheQuickFilterSearchesAgainAndHandsBackPriceAndSize() throws Exception {
        assertEquals("11 Ergebnisse", subtitle(results));
        // Selecting the last row adds one more list item, and the test waits for the count to
        // reach 12.
        list.setSelection(list.getCount() - 1);
        Start.await(() -> list.getCount() == 12);

        results.findViewById(R.id.floatingActionButton).performClick();
        ViewGroup price = results.findViewById(R.id.deIncrease_price);
        // Child 1 of the price DeIncreaseView raises the bound from 500000 to 550000, which starts
        // a new search that finds 12.
        Start.tap(price.getChildAt(1));
        Start.await(() -> "12 Ergebnisse".equals(subtitle(results)));
        // The new request carries the raised bound in its amountto element.
        assertTrue(requested("<amountto>550000</amountto>"));

        // Back finishes the screen (Robolectric's back skips the screen's own finish).
        results.finish();
        // The result set by the finishing screen is handed to the search screen by hand, since
        // Robolectric does not deliver activity results on its own.
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        shadowOf(search).receiveResult(request.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        // The search screen takes over the new price bound, and its size bound is -1.
        assertEquals(550000, ((SearchFilterActivity) search).priceTo);
        assertEquals(-1, ((SearchFilterActivity) search).sizeFrom);
    }

    /** Native graphics: Fresco decodes into a reused bitmap, which only they honour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTappedResultShowsItsFieldsAndImagesAndIsRead() throws Exception {
        Activity detail = openDetail("1001");
        assertTrue(Start.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Helle 2-Zimmer-Wohnung mit Balkon", "€ 780", "Wohnung zur Miete")));
        // Three crop-ratio requests for the images of listing 1001, of any width and height, must
        // all appear in the log.
        Start.await(() -> requested("cropratio/\\d+/\\d+/1001-1.png", "cropratio/\\d+/\\d+/1001-2.png", "cropratio/\\d+/\\d+/1001-3.png"));
        NetworkImageView first = (NetworkImageView) ((ViewGroup) detail.findViewById(R.id.imagesPagerContent)).getChildAt(0);
        // Waits until an image has been set on the first page's view.
        Start.await(() -> first.getHierarchy().hasImage());
        assertTrue(first.getWidth() > 0);
        // The first image fills the pager's width.
        assertEquals(detail.findViewById(R.id.imagesPager).getWidth(), first.getWidth());
        // Opening the detail marks the stored result as read, so isNew turns false.
        assertFalse(new ContentRepository<Estate>().queryFirst(EstateSearchResult.class, "uid", "1001").isNew());
    }

    @Test
    public void theSliderShowsTheImagesOfTheEstate() throws Exception {
        Activity detail = openDetail("1001");
        // Tapping the images opens the full-screen slider, with one page for each of the three
        // images of 1001.
        detail.findViewById(R.id.imagesPagerContent).performClick();
        Activity slider = next(detail);
        assertTrue(slider instanceof FullScreenImageSliderActivity);
        assertEquals(3, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());
        // The slider requests its images through the fit path rather than cropratio.
        Start.await(() -> requested("fit/\\d+/\\d+/1001-1.png"));
    }

    @Test
    public void sharingBuildsTheRecommendation() throws Exception {
        Activity detail = openDetail("1001");
        ((RealEstateDetailActivity) detail).getToolbar().getMenu().performIdentifierAction(R.id.action_share, 0);
        // The started activity carries the actual share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        assertEquals("Immobilienempfehlung: Wohnung zur Miete", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body puts the title in strong tags.
        assertTrue(share.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<strong>Helle 2-Zimmer-Wohnung mit Balkon</strong>"));
    }

    @Test
    public void theOriginalAdIsTrackedAndOpensInTheWebView() throws Exception {
        Activity detail = openDetail("1001");
        detail.findViewById(R.id.openOriginalAdButton).performClick();
        Activity web = next(detail);
        // The URL arrives both as the intent extra and as the last URL loaded by the web view,
        // which is the first child of the frame.
        assertEquals("https://www.search-portal.example/expose/1001", web.getIntent().getStringExtra(WebViewFragment.EXTRA_URL));
        assertEquals("https://www.search-portal.example/expose/1001",
                ((ShadowWebView) shadowOf(((ViewGroup) web.findViewById(R.id.frame)).getChildAt(0))).getLastLoadedUrl());
        // The click is tracked in the background, so the test waits for the POST with host uid
        // 51001.
        Start.await(() -> requested("POST www.search-portal.example/click .*hostUid=51001"));
    }

    @Test
    public void anEstateWithANoticeIsOnTheWatchListUntilToggledOff() throws Exception {
        Activity detail = openDetail("1001");
        ((TextView) detail.findViewById(R.id.noticeEditText)).setText("Besichtigung am Montag");
        // Typing a notice puts the estate on the watch list; the watch list, opened from the
        // launcher, shows the title and the notice.
        Activity watchList = Start.open(Start.launch(), "Merkliste");
        assertTrue(Start.texts(watchList.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Helle 2-Zimmer-Wohnung mit Balkon", "Besichtigung am Montag")));

        ((ListView) watchList.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // Position 1 is clicked, just as openDetail also starts its scan at 1.
        Activity entry = next(watchList);
        // Opened from the watch list, the detail is of the secondary type and shows the saved
        // notice.
        assertEquals(RealEstateDetailFragment.TYPE_SECONDARY, entry.getIntent().getIntExtra(RealEstateDetailFragment.EXTRA_TYPE, 0));
        assertEquals("Besichtigung am Montag", ((TextView) entry.findViewById(R.id.noticeEditText)).getText().toString());
        ((RealEstateDetailActivity) entry).getToolbar().getMenu().performIdentifierAction(R.id.action_watchlist_toggle, 0);
        // After the toggle, a freshly opened watch list is expected to have a count of 1.
        assertEquals(1, Start.open(Start.launch(), "Merkliste").<ListView>findViewById(android.R.id.list).getCount());
    }

    @Test
    public void pastTheWatchListLimitAnErrorIsShown() throws Exception {
        // The limit is a static field, so it is lowered to 1 here and restored in finally for the
        // tests that follow.
        int limit = Estate.MAX_WATCHLIST_ENTRIES;
        Estate.MAX_WATCHLIST_ENTRIES = 1;
        try {
            ((TextView) openDetail("1001").findViewById(R.id.noticeEditText)).setText("Erste");
            // With the limit at 1, the first notice fills the watch list, so the second estate
            // cannot be added.
            Activity second = openDetail("1007");
            // Each keystroke of a notice tries to add the entry: the screen shows one error for all.
            for (String typed : new String[] {"Z", "Zw", "Zwe"}) {
                ((TextView) second.findViewById(R.id.noticeEditText)).setText(typed);
                Start.idle();
            }
            // Two fragments after three keystrokes: the error is shown once, not once per
            // keystroke.
            assertEquals(2, ((AppCompatActivity) second).getSupportFragmentManager().getFragments().size());
            ((RealEstateDetailActivity) second).getToolbar().getMenu().performIdentifierAction(R.id.action_watchlist_toggle, 0);
            Start.idle();
            // Toggling explicitly also fails and leaves a dialog on the screen.
            assertNotNull(DialogHelper.findDialog((AppCompatActivity) second));
            // A watch list count of 2 shows that the second estate was not added.
            assertEquals(2, Start.open(Start.launch(), "Merkliste").<ListView>findViewById(android.R.id.list).getCount());
        } finally {
            Estate.MAX_WATCHLIST_ENTRIES = limit;
        }
    }

    private static String subtitle(Activity activity) {
        // String.valueOf turns a missing subtitle into the text null instead of throwing.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
    }

    private Activity openDetail(String uid) throws Exception {
        // Scans from position 1 and clicks every row whose estate has the uid, then returns the
        // screen that opened.
        for (int i = 1; i < list.getCount(); i++) {
            if (((Estate) list.getItemAtPosition(i)).getUid().equals(uid)) {
                list.performItemClick(null, i, 0);
            }
        }
        return next(results);
    }

    /** The next screen, with its window shown to its views as the window manager does on a device. */
    private static Activity next(Activity from) throws Exception {
        Activity activity = Start.next(from);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Idling after the visibility event runs any work that the views posted on becoming
        // visible, before the test goes on.
        Start.idle();
        return activity;
    }

    /** Whether the stand-in server was asked for each of these (patterns) during the test. */
    private boolean requested(String... patterns) {
        try {
            List<String> requests = StandInServer.requests();
            // Joins one request per line, so a pattern containing .* cannot match across two
            // requests.
            String log = String.join("\n", requests.subList(requestsBefore, requests.size()));
            for (String pattern : patterns) {
                // find() searches the whole joined log, and a single pattern without a match makes
                // the result false.
                if (!Pattern.compile(pattern).matcher(log).find()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure while reading the log is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
