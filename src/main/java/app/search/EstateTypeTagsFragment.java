/*
 * Shows the tags of one estate type as a multiple-choice list, keeps the shared
 * EstateTypesAndTagsSelector in step with the checked rows, and after each click or resume copies
 * the selector's estate types and tags, plus the shared Geographicals selection, into the search
 * profile from the arguments and runs a count search whose result fills the header. onCreate
 * builds the cursor adapter and reads the profile. onCreateView turns on multiple choice and, when
 * enabled, the bottom filter button. onResume re-checks rows from the selector.
 * onSaveInstanceState and onActivityCreated carry the selector across recreation. List positions
 * are one higher than adapter positions because the list has a header row.
 */
package app.search;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.base.BaseListFragment;
import app.db.search.SearchProfileTable;
import app.db.search.TagTable;
import android.widget.SimpleCursorAdapter;

import at.elsatro.R;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.EstateType;
import at.elsatro.model.Geographicals;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.Tag;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;

import java.util.HashSet;
import java.util.Set;

public class EstateTypeTagsFragment extends BaseListFragment {

    /**
     * Argument key holding the estate type as an int; both getEstateType and the tag query in
     * onCreate read it, so it must be present in the arguments.
     */
    public  static final String        EXTRA_ESTATE_TYPE =
            EstateTypeTagsFragment.class.getCanonicalName() + ".EXTRA_ESTATE_TYPE";
    private        SearchProfile       searchProfile;
    /**
     * Used only to turn the cursor's current row into a Tag, both on click and in onResume.
     */
    TagTable tagParser = new TagTable();

    /**
     * Converted again on every call rather than cached; getArguments() is dereferenced, so the
     * fragment must have been created with arguments.
     */
    private EstateType getEstateType() {
        return EstateType.fromInt(getArguments().getInt(EXTRA_ESTATE_TYPE));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // the list has a header row, so adapter positions are shifted by one
        Cursor cursor = (Cursor) getListAdapter().getItem(position - 1);
        // Any exception while reading the row or updating the selector is dropped, and
        // performSearch below still runs with whatever selection the selector holds.
        try {
            Tag tag = tagParser.readEntity(cursor);

            // The checked state comes from the ListView, which in multiple-choice mode has already
            // toggled the clicked row before this callback, so the selector adds or removes the
            // tag to match the list.
            EstateTypesAndTagsSelector.getInstance().selectTag(tag, getEstateType(), getListView().isItemChecked(position));
        } catch (Exception ignored) {
        }

        performSearch();
    }

    @Override
    protected int getLayoutResId() {
        // The same flag decides in onCreateView whether the bottom button gets a listener, since
        // only that layout has bottomButton.
        boolean showBottomBar = getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA);

        return showBottomBar ? R.layout.listview_with_bottom_button : R.layout.listview_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Replaces the global selector with the one written in onSaveInstanceState, so the
            // selection survives recreation; on a fresh start the current instance is kept.
            EstateTypesAndTagsSelector.setInstance((EstateTypesAndTagsSelector) savedInstanceState.getSerializable("tagsSelector"));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Cursor of this estate type's tags; the adapter binds its "title" column to text1, and
        // flag 0 means the adapter registers no content observer.
        Cursor tagCursor = Tag.getTagsForEstateType(getArguments().getInt(EXTRA_ESTATE_TYPE));

        SimpleCursorAdapter tagAdapter = new SimpleCursorAdapter(
                getLifecycleActivity(),
                R.layout.simple_list_item_multiple_choice,
                tagCursor,
                new String[]{"title"},
                new int[]{android.R.id.text1},
                0);

        setListAdapter(tagAdapter);

        // May be null, in which case performSearch returns at once and no count is shown.
        searchProfile = (SearchProfile)getArguments().getSerializable(AbstractSearchFragment.EXTRA_SEARCH_PROFILE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);

        // Multiple choice is what makes isItemChecked in onListItemClick and setItemChecked in
        // onResume track each row separately.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        boolean showBottomBar = getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA);

        if (showBottomBar) {
            rootView.findViewById(R.id.bottomButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AbstractSearchActivity) getLifecycleActivity()).openFilter(searchProfile);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView listView = (ListView) getView().findViewById(android.R.id.list);

        // Walks every adapter row and checks list row i + 1 (header offset) when the selector
        // holds that tag for this estate type; rows are only ever set checked here, never cleared.
        for (int i = 0; i < getListAdapter().getCount(); i++) {
            Cursor tagCursor = (Cursor) getListAdapter().getItem(i);

            Tag tag = tagParser.readEntity(tagCursor);

            if (tag != null && EstateTypesAndTagsSelector.getInstance().getSelectedTagsForEstateType(getEstateType()).contains(tag)) {
                listView.setItemChecked(i + 1, true);
            }
        }

        performSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the key read back in onActivityCreated and in QuickSearchFragment.onCreate.
        outState.putSerializable("tagsSelector", EstateTypesAndTagsSelector.getInstance());
    }

    protected void performSearch() {
        if(searchProfile == null) {
            return;
        }

        // Index 0 holds sub-countries, 1 districts and 2 municipalities, matching the order used
        // in QuickSearchFragment.
        String[] arr = Geographicals.getInstance().getSelectedGeographicalsAsString();
        SearchProfileTable parser = new SearchProfileTable();
        parser.parseDistricts(searchProfile, arr[1]);
        parser.parseSubCountries(searchProfile, arr[0]);
        parser.parseMunicipalities(searchProfile, arr[2]);

        // Each selected type's tags go into a fresh HashSet, so later changes to the selector's
        // sets do not alter the profile.
        for (EstateType type : EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes()) {
            searchProfile.setTagsForEstateType(type, new HashSet<>(EstateTypesAndTagsSelector.getInstance().getSelectedTagsForEstateType(type)));
        }
        searchProfile.setEstateTypes((Set) EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes());

        SearchServiceHelper.getInstance().search(searchProfile, 0, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {

                // The callback may arrive after the fragment has left its activity; touching the
                // action bar or header then would fail.
                if (getLifecycleActivity() == null || isDetached()) {
                    return;
                }

                // With no result data the action bar title is blanked and the header is left as it
                // was.
                if (resultData == null) {
                    ((androidx.appcompat.app.AppCompatActivity) getLifecycleActivity()).getSupportActionBar().setTitle("");
                    return;
                }

                int count = resultData.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);

                // A count of -1 falls back to the plain title "Tags"; any other count, for example
                // 42, shows "42 Ergebnisse".
                if (count == -1) {
                    updateHeader(getTitle(), getHeaderTitle());
                } else {
                    updateHeader(count + " Ergebnisse", getHeaderTitle());
                }
            }
        }, null);
    }

    @Override
    public String getTitle() {
        return "Tags";
    }

}
