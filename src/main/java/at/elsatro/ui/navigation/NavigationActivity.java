/*
 * Shows one flat list: the search screen, one entry per saved explicit search profile sorted by
 * name, the watch list and the user's own area. items and intents are filled side by side, so each
 * item's position is also the index of the Intent that opens it. Both lists are rebuilt in every
 * onResume, so profiles saved on other screens appear when the user comes back.
 */
package at.elsatro.ui.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseActivity;
import app.base.SearchResultFragment;

import at.elsatro.R;
import at.elsatro.model.SearchProfile;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.SessionStore;
import at.elsatro.ui.SearchFilterActivity;
import at.elsatro.ui.SearchResultActivity;
import at.elsatro.ui.WatchListActivity;
import at.elsatro.ui.myimmmo.MyELSATROActivity;

/**
 * The app's start: lists the top-level screens and the saved search profiles, and opens the
 * chosen one.
 */
public class NavigationActivity extends BaseActivity {

    /**
     * Kept the same length and order as intents; addItem is the only place either list grows.
     */
    private final List<NavigationMenuItem> items = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        // toolbar is a field inherited from BaseActivity.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's titles are built from items in the same order, so the clicked
                // position indexes items directly.
                open(items.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        items.clear();
        intents.clear();
        addItem(getString(R.string.search_title), 0, new Intent(this, SearchFilterActivity.class));
        // Only profiles with is_implicit 0 are listed, ordered by name; a null result is treated
        // as an empty list.
        List<SearchProfile> profiles = new ContentRepository<SearchProfile>().queryList(SearchProfile.class, "is_implicit = 0", "name");
        for (SearchProfile profile : profiles != null ? profiles : new ArrayList<SearchProfile>()) {
            // Each profile's Intent carries the profile's URI and a flag marking it as an existing
            // profile.
            addItem(profile.getName(), profile.get_id(), new Intent(this, SearchResultActivity.class)
                    .putExtra(SearchResultFragment.EXTRA_SEARCH_PROFILE_URI, Uri.parse(profile.getUri()))
                    .putExtra(SearchResultFragment.EXTRA_FROM_EXISTING_SEARCH_PROFILE, true));
        }
        addItem(getString(R.string.watch_list_title), 0, new Intent(this, WatchListActivity.class));
        // The mode is 1 when logged in and 0 otherwise, fixed at resume time until the next
        // resume.
        addItem(getString(R.string.my_elsatro_title), 0, new Intent(this, MyELSATROActivity.class)
                .putExtra(MyELSATROActivity.extraModeKey, SessionStore.getInstance().isLoggedIn() ? 1 : 0));
        List<String> titles = new ArrayList<>();
        for (NavigationMenuItem item : items) {
            titles.add(item.title);
        }
        // A new adapter is set on every resume, replacing the previous titles.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void addItem(String title, int searchProfileIdentifier, Intent intent) {
        NavigationMenuItem item = new NavigationMenuItem();
        // position is taken before the add, so it equals the item's index: the first item gets 0,
        // the second 1.
        item.position = items.size();
        item.title = title;
        // 0 for the fixed entries and the profile's _id otherwise; open does not read it.
        item.searchProfileIdentifier = searchProfileIdentifier;
        items.add(item);
        intents.add(intent);
    }

    private void open(NavigationMenuItem item) {
        // The item's position selects its Intent from the parallel intents list.
        startActivity(intents.get(item.position));
    }

    @Override
    protected String getScreenName() {
        return "Navigation";
    }
}
