/*
 * onCreate reads the profile from its URI and starts a search; every search empties the stored
 * estates and the adapter and requests results from row 0. Each callback records the total count
 * the server reported and reloads the whole stored list from the database into the adapter.
 * Scrolling to the end asks for the next page at the offset of rows already shown, guarded by the
 * loading flag and that total. Quick filter changes write to the profile, persist it and search
 * again; the edit and save actions open EditSearchFilterActivity, and a RESULT_OK re-reads the
 * profile and searches again.
 */
package app.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.SearchProfile;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.ui.RealEstateDetailActivity;
import at.elsatro.ui.components.floating.QuickFilterFloatingMenu;
import at.elsatro.ui.filter.EditSearchFilterActivity;

import app.search.DetailSearchFragment;
import app.search.EditSearchProfileFragment;
import app.ui.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the search profile at EXTRA_SEARCH_PROFILE_URI: the server's results are stored page
 * by page and listed from the database. The quick filter menu changes price and size of the
 * search, and opens the profile for editing or saving.
 */
public class SearchResultFragment extends BaseListFragment {
    /**
     * Keys are prefixed with the class's canonical name so they do not collide with other extras.
     */
    public static final String EXTRA_SEARCH_PROFILE_URI = SearchResultFragment.class.getCanonicalName() + ".EXTRA_SEARCH_PROFILE_URI";
    public static final String EXTRA_FROM_EXISTING_SEARCH_PROFILE = SearchResultFragment.class.getCanonicalName() + ".EXTRA_FROM_EXISTING_SEARCH_PROFILE";
    public static final String EXTRA_QUICK_FILTER_PRICE = SearchResultFragment.class.getCanonicalName() + ".EXTRA_QUICK_FILTER_PRICE";
    public static final String EXTRA_QUICK_FILTER_SIZE = SearchResultFragment.class.getCanonicalName() + ".EXTRA_QUICK_FILTER_SIZE";

    /**
     * Matched in onActivityResult to recognise the return from the profile editor.
     */
    private static final int REQUEST_EDIT_SEARCH_PROFILE = 1;

    /**
     * false: rows here show no notice text.
     */
    private final EstateAdapter adapter = new EstateAdapter(false);
    private Uri searchProfileUri;
    private SearchProfile searchProfile;
    private QuickFilterFloatingMenu quickFilterMenu;
    /**
     * Total rows the server reported for the current search, 0 after a failed one; paging stops
     * once the adapter holds this many.
     */
    private int numberOfAvailableRows;
    /**
     * Null until the first results arrive, so the toolbar shows no subtitle before that.
     */
    private String subtitle;
    /**
     * True from a request until its callback, so scrolling does not request the same page twice.
     */
    private boolean loading;

    public QuickFilterFloatingMenu getQuickFilterMenu() {
        return quickFilterMenu;
    }

    @Override
    public String getTitle() {
        return getString(R.string.action_bar_title_search_results);
    }

    /**
     * The number of results, once the server has told it.
     */
    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the profile URI.
        searchProfileUri = getArguments().getParcelable(EXTRA_SEARCH_PROFILE_URI);
        // searchProfile is used without a null check from here on, so the URI must point at a
        // stored profile.
        searchProfile = new ContentRepository<SearchProfile>().queryFirstFrom(searchProfileUri, SearchProfile.class, null, null);
        // A saved profile opened again shows which of its results came in since the last time.
        if (getArguments().getBoolean(EXTRA_FROM_EXISTING_SEARCH_PROFILE, false)) {
            searchProfile.markAsReopened();
        }
        // Set before the view exists; BaseListFragment attaches it in onCreateView.
        setListAdapter(adapter);
        // The search starts before the view exists; results are shown when the callback runs while
        // the fragment is attached.
        search();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        quickFilterMenu = (QuickFilterFloatingMenu) rootView.findViewById(R.id.quickFilterMenu);
        // A missing limit is passed to the menu as -1.
        quickFilterMenu.setPriceTo(searchProfile.getAmountTo() != null ? searchProfile.getAmountTo().intValue() : -1);
        quickFilterMenu.setSizeFrom(searchProfile.getSizeFrom() != null ? searchProfile.getSizeFrom().intValue() : -1);
        quickFilterMenu.setMenuListener(new QuickFilterFloatingMenu.MenuListener() {
            @Override
            public void onPriceChanged(int newValue) {
                // Values of 0 or less clear the limit, e.g. 0 becomes null; the profile is saved
                // before searching again from row 0.
                searchProfile.setAmountTo(newValue > 0 ? newValue : null);
                searchProfile.update();
                search();
            }

            @Override
            public void onSizeChanged(int newValue) {
                // Same rule as the price: 0 or less removes the minimum size.
                searchProfile.setSizeFrom(newValue > 0 ? newValue : null);
                searchProfile.update();
                search();
            }

            @Override
            public void onEditClicked() {
                editSearchProfile(true);
            }

            @Override
            public void onSaveClicked() {
                editSearchProfile(false);
            }
        });

        rootView.findViewById(R.id.floatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button toggles the menu.
                if (quickFilterMenu.isHidden()) {
                    quickFilterMenu.show();
                } else {
                    quickFilterMenu.hide();
                }
            }
        });

        // The next page is requested when the last row comes into view.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the header row. Example: 20 estates shown and 57
                // available make 21 list items; once the last estate is visible, first plus
                // visible reaches 21 and page offset 20 is requested.
                if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount && adapter.getCount() < numberOfAvailableRows) {
                    // The offset is the number of rows already loaded.
                    loadPage(adapter.getCount());
                }
            }
        });
        return rootView;
    }

    /**
     * Edits the criteria of the profile, or names and saves it. A changed profile is searched
     * again.
     */
    private void editSearchProfile(boolean criteriaOnly) {
        // Hidden first so the menu is closed when the screen returns.
        quickFilterMenu.hide();
        Intent intent = new Intent(ELSATROApplication.context, EditSearchFilterActivity.class);
        // The editor gets the same URI and works on the stored row, which is why the result
        // handler reads it again.
        intent.putExtra(DetailSearchFragment.EXTRA_EXISTING_PROFILE_URI, searchProfileUri);
        intent.putExtra(EditSearchProfileFragment.EXTRA_EDIT_CRITERIA, criteriaOnly);
        startActivityForResult(intent, REQUEST_EDIT_SEARCH_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the profile and the results unchanged.
        if (requestCode == REQUEST_EDIT_SEARCH_PROFILE && resultCode == Activity.RESULT_OK) {
            // The editor changed the stored row, so the copy held here is stale until re-read.
            searchProfile = new ContentRepository<SearchProfile>().queryFirstFrom(searchProfileUri, SearchProfile.class, null, null);
            search();
        }
    }

    /**
     * Drops the stored results and searches from the first result on.
     */
    private void search() {
        // Stored results and shown rows are both dropped first, so rows of the old criteria do not
        // mix with the new ones.
        SearchServiceHelper.getInstance().clearEstates();
        adapter.setEstates(null);
        loadPage(0);
    }

    private void loadPage(int firstResult) {
        // Set before the request and cleared in its callback.
        loading = true;
        SearchServiceHelper.getInstance().restartSearch(searchProfile, firstResult, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                // Cleared whatever the outcome, so a later scroll can request the next page.
                loading = false;
                // No data means that the search failed or found nothing.
                numberOfAvailableRows = resultData == null ? 0 : resultData.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);
                // The callback can run after the fragment has left its activity; the view is then
                // not touched.
                if (getLifecycleActivity() != null && !isDetached()) {
                    showResults();
                }
            }
        });
    }

    private void showResults() {
        // Reads every stored result ordered by _id, so all pages loaded so far are shown, not just
        // the newest.
        adapter.setEstates(new ContentRepository<Estate>().queryList(EstateSearchResult.class, null, "_id"));
        // E.g. 57 rows give "57 Ergebnisse"; kept in the field so getSubtitle returns it on the
        // next resume.
        subtitle = numberOfAvailableRows + " Ergebnisse";
        setSubtitle(subtitle, getLifecycleActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows read on the detail screen are no longer new.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List position 0 is the header row.
        Estate estate = adapter.getItem(position - 1);
        // Set on the object held in the adapter's list, so the row draws without the new label
        // when the screen returns.
        estate.setNew(false);
        Intent intent = new Intent(ELSATROApplication.context, RealEstateDetailActivity.class);
        intent.putExtra(RealEstateDetailFragment.EXTRA_UID, estate.getUid());
        // TYPE_DEFAULT marks an opening from search results.
        intent.putExtra(RealEstateDetailFragment.EXTRA_TYPE, RealEstateDetailFragment.TYPE_DEFAULT);
        startActivity(intent);
    }

    /**
     * Rows of estates: title, price and address; new ones are marked, and watch-list entries show
     * their notice.
     */
    public static class EstateAdapter extends BaseAdapter {
        /**
         * true shows each estate's notice, false leaves the notice view empty and hidden.
         */
        private final boolean showNotice;
        /**
         * Starts empty so getCount is 0 before any estates are set.
         */
        private List<? extends Estate> estates = new ArrayList<Estate>();

        public EstateAdapter(boolean showNotice) {
            this.showNotice = showNotice;
        }

        /**
         * Null, as the repository gives for no rows, empties the list.
         */
        public void setEstates(List<? extends Estate> estates) {
            this.estates = estates != null ? estates : new ArrayList<Estate>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return estates.size();
        }

        @Override
        public Estate getItem(int position) {
            return estates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; estate_list_item is inflated only when none is given.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.estate_list_item, parent, false);
            Estate estate = getItem(position);
            ((TextView) view.findViewById(R.id.titleTextView)).setText(estate.getTitle());
            ((TextView) view.findViewById(R.id.amountTextView)).setText(estate.getAmount());
            ((TextView) view.findViewById(R.id.zipRegionTextView)).setText(estate.getTitleLine());
            // The new label shows only for estates flagged new.
            view.findViewById(R.id.newLabel).setVisibility(estate.isNew() ? View.VISIBLE : View.GONE);
            TextView notice = (TextView) view.findViewById(R.id.noticeTextView);
            // With notices off the text is cleared, so a recycled row keeps no notice from its
            // earlier estate.
            notice.setText(showNotice ? estate.getNotice() : null);
            // Hidden for empty text, e.g. an empty notice or notices off give GONE.
            notice.setVisibility(StringUtil.isNotEmpty(notice.getText().toString()) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
