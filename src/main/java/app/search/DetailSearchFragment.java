/*
 * Builds the detailed real-estate search form and turns it into search parameters.
 * buildSearchParams reads the form values into ContentValues, and applyProfile writes a stored
 * SearchProfile back into the same views. Estate-type and tag choices live in the shared
 * EstateTypesAndTagsSelector singleton, and location choices live in the Geographicals singleton.
 * The two expandable lists update those singletons when a group expands or collapses, and both
 * singletons are saved to and restored from the instance-state bundle. Most input changes call
 * requestSearchCount so the hit count follows the form, and tapping a group's child row opens a
 * tags or districts screen for that group.
 */
package app.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.ui.DialogHelper;
import app.ui.ViewUtils;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.District;
import at.elsatro.model.Municipality;
import at.elsatro.model.EstateType;
import at.elsatro.model.Geographicals;
import at.elsatro.model.LegalForm;
import at.elsatro.model.LocalizedItem;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOption;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.ui.SearchFilterActivity;
import at.elsatro.ui.components.expandablelist.ExpandableListView;
import at.elsatro.ui.components.typeface.UnitEditText;
import at.elsatro.ui.filter.DistrictsActivity;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;
import at.elsatro.ui.filter.TagsActivity;
import at.elsatro.utils.Typeface;

import expandable.ExpandableGroup;
import expandable.SelectableExpandableAdapter;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spinner.EnumSpinnerAdapter;

public class DetailSearchFragment extends AbstractSearchFragment {

    /**
     * Intent extra telling the tags and districts screens whether they may start a search; it is
     * always set to the inverse of isEditMode.
     */
    public static final String SEARCH_ENABLED_EXTRA =
            DetailSearchFragment.class.getCanonicalName() + ".searchEnabled";

    /**
     * Argument key for the Uri of a stored profile; loadSearchProfile reads it as a Parcelable
     * from getArguments and caches the queried profile.
     */
    public static final String EXTRA_EXISTING_PROFILE_URI =
            DetailSearchFragment.class.getCanonicalName() + ".EXTRA_SEARCH_FILTER_FRAGMENT_EXISTING_PROFILE_URI";

    /**
     * Estate types taken from a restored profile or from saved instance state; onSaveInstanceState
     * writes them out as their int values.
     */
    protected Set<EstateType> selectedEstateTypes = new HashSet<EstateType>();

    /**
     * Set only after the delayed scroll in setUserVisibleHint succeeds, so the scroll to top stops
     * being scheduled once it has worked.
     */
    private boolean scrolledToTop = false;

    /**
     * Collects the form into one ContentValues row keyed by the store's column names. Empty text
     * fields become NULL through putEditTextValue. Estate types, tags and locations are read from
     * the shared singletons rather than from the views, and the sort columns are written only when
     * the spinner has a selection.
     */
    @Override
    protected ContentValues buildSearchParams() {
        ContentValues values = new ContentValues();
        EditText nameEditText = (EditText) getView().findViewById(R.id.searchProfileNameEditText);

        // Decide whether the profile gets a name or stays implicit
        if (!shouldUseImplicitName()) {
            // With shouldUseImplicitName returning false, as it does in this class, this branch is
            // taken, so no name is written and the profile is marked implicit.
            values.put("is_implicit", 1);
        } else if (isEditMode()) {
            // In edit mode the name is stored even when the field is empty, which makes the
            // profile explicit with an empty name.
            values.put("name", nameEditText.getText().toString());
            values.put("is_implicit", 0);
        } else if (nameEditText.getText() != null && nameEditText.getText().length() > 0) {
            values.put("name", nameEditText.getText().toString());
            values.put("is_implicit", 0);
        } else {
            // Outside edit mode with no name typed, the profile stays implicit.
            values.put("is_implicit", 1);
        }

        // creation_date is set only for new profiles, so editing keeps the original value; all
        // three timestamps are milliseconds since the epoch.
        if (!isEditMode()) {
            values.put("creation_date", new Date().getTime());
        }
        values.put("last_open_date", new Date().getTime());
        values.put("last_modified_date", new Date().getTime());

        // Each range is stored as two separate columns, and either bound may be NULL: with only
        // priceFrom filled, amount_from is set and amount_to is NULL.
        putEditTextValue("keywords", R.id.keywordsEditText, values);
        putEditTextValue("amount_to", R.id.priceToEditText, values);
        putEditTextValue("amount_from", R.id.priceFromEditText, values);
        putEditTextValue("num_rooms_to", R.id.numOfRoomToEditText, values);
        putEditTextValue("num_rooms_from", R.id.numOfRoomFromEditText, values);
        putEditTextValue("size_to", R.id.sizeToEditText, values);
        putEditTextValue("size_from", R.id.sizeFromEditText, values);

        // Legal form from the segmented group
        RadioGroup legalFormGroup = (RadioGroup) getView().findViewById(R.id.legalFormSegmentedGroup);
        // With no button checked the id is -1, and the any button matches neither branch, so both
        // cases fall through to LegalForm.None.
        int checkedId = legalFormGroup.getCheckedRadioButtonId();
        LegalForm legalForm = LegalForm.None;
        if (checkedId == R.id.legalFormBuy) {
            legalForm = LegalForm.Kauf;
        } else if (checkedId == R.id.legalFormRent) {
            legalForm = LegalForm.Miete;
        }
        values.put("legal_form", legalForm.getValue());

        // Estate types and tags
        if (EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes().isEmpty()) {
            values.put("estate_types", "");
        } else {
            values.put("estate_types",
                    EstateType.getCommaSeparatedInt(EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes()));
        }
        // The emptiness test uses getAllSelectedTags, while the stored string is built from the
        // selected estate types together with getSelectedTags.
        if (EstateTypesAndTagsSelector.getInstance().getAllSelectedTags().isEmpty()) {
            values.put("tags", "");
        } else {
            values.put("tags",
                    Tag.getTagsAsString(EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes(),
                            EstateTypesAndTagsSelector.getInstance().getSelectedTags()));
        }

        // Locations
        String[] geographicals = Geographicals.getInstance().getSelectedGeographicalsAsString();
        // The array is positional: index 0 holds sub-countries, 1 holds districts and 2 holds
        // municipalities, each already turned into a string by Geographicals.
        values.put("sub_countries", geographicals[0]);
        values.put("districts", geographicals[1]);
        values.put("municipalities", geographicals[2]);

        putSortValues(values);

        // Stored as an int flag: 1 when checked, 0 otherwise.
        boolean freeOfCommission = ((CheckBox) getView().findViewById(R.id.freeOfCommisionCheckBox)).isChecked();
        values.put("freeofcommission", freeOfCommission ? 1 : 0);
        return values;
    }

    /**
     * Rebuilds selectedEstateTypes from the saved int array and swaps both shared selectors for
     * their saved copies. onCreate performs the same singleton swap from the same bundle entries
     * earlier in the lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            int[] restoredEstateTypes = savedInstanceState.getIntArray("selectedEstateTypes");
            if (restoredEstateTypes != null) {
                for (int i = 0; i < restoredEstateTypes.length; ++i) {
                    selectedEstateTypes.add(EstateType.fromInt(restoredEstateTypes[i]));
                }
            }
            Geographicals.setInstance((Geographicals)savedInstanceState.getSerializable("geographicals"));
            EstateTypesAndTagsSelector.setInstance((EstateTypesAndTagsSelector) savedInstanceState.get("tagsSelector"));
        }
    }

    /**
     * Only request code 1 is handled here, while the tag and district screens opened from the
     * lists use code 2. On RESULT_OK the current profile is inserted and flushed to the store
     * before the host activity is finished.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ViewUtils.hideKeyboard(getLifecycleActivity());
                SearchProfile profile = loadSearchProfile();
                searchProfileStore.insert(profile);
                searchProfileStore.flush();

                getLifecycleActivity().finish();
            }
            // The progress dialog is dismissed whatever the result code was. Any exception is
            // swallowed, including a NullPointerException when findDialog returns null.
            Dialog progressDialog = DialogHelper.findDialog(getLifecycleActivity());
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                // Gracefully ignore
            }
        }
    }

    /**
     * Enables the options menu and, on re-creation, restores the two selection singletons from the
     * bundle before the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            Geographicals.setInstance((Geographicals)savedInstanceState.getSerializable("geographicals"));
            EstateTypesAndTagsSelector.setInstance((EstateTypesAndTagsSelector) savedInstanceState.get("tagsSelector"));
        }
    }

    /**
     * Inflates the form and wires each input so that a change in selection refreshes the search
     * count. The layout is inflated with a null parent, so its root layout parameters are not
     * taken from the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_detail, null);


        // The sort spinner starts on SortOption's default; applyProfile may move it later.
        setupSpinner(R.id.sortSpinner, R.string.sortLabel, SortOption.getAll(), SortOption.getDefault(), view);

        final ExpandableListView estateTypes = (ExpandableListView) view.findViewById(R.id.estateTypes);
        final EstateTypesAdapter estateTypesAdapter = new EstateTypesAdapter(getLifecycleActivity());
        estateTypes.setExpandableListAdapter(estateTypesAdapter);
        // Tapping a child row opens the tags screen for that estate type. The intent carries the
        // group id, whether searching is allowed and a snapshot of the current form as a profile.
        estateTypes.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(android.widget.ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(ELSATROApplication.context, TagsActivity.class);
                ExpandableGroup group = (ExpandableGroup) estateTypesAdapter.getGroup(groupPosition);
                intent.putExtra(EstateTypeTagsFragment.EXTRA_ESTATE_TYPE, group.getId());
                intent.putExtra(SEARCH_ENABLED_EXTRA, !isEditMode());
                intent.putExtra(AbstractSearchFragment.EXTRA_SEARCH_PROFILE, buildSearchProfile());
                ViewUtils.startActivityForResult(getLifecycleActivity(), intent, 2);
                return true;
            }
        });
        // Expanding a group selects its estate type and collapsing it deselects the type. The
        // selector is updated before the adapter refresh so the redrawn rows reflect the change.
        estateTypes.setListener(new ExpandableListView.OnGroupExpansionListener() {

            @Override
            public void onGroupExpansionChanged(int estateTypeId, boolean expanded) {
                EstateTypesAndTagsSelector.getInstance().setSelectedEstateType(EstateType.fromInt(estateTypeId), expanded);
                estateTypesAdapter.notifyDataSetChanged();
                requestSearchCount();
            }
        });
        final ExpandableListView locations = (ExpandableListView) view.findViewById(R.id.locationListView);
        final SubCountryAdapter subCountryAdapter = new SubCountryAdapter(getLifecycleActivity());
        locations.setExpandableListAdapter(subCountryAdapter);
        // Follows the same pattern as the estate-type list: a child tap opens the districts screen
        // for the tapped sub-country, with a snapshot profile.
        locations.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(android.widget.ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                Intent intent = new Intent(ELSATROApplication.context, DistrictsActivity.class);
                ExpandableGroup group = (ExpandableGroup) subCountryAdapter.getGroup(groupPosition);
                intent.putExtra(DistrictsFragment.EXTRA_SUBCOUNTRY_ID, group.getId());
                intent.putExtra(SEARCH_ENABLED_EXTRA, !isEditMode());
                intent.putExtra(AbstractSearchFragment.EXTRA_SEARCH_PROFILE, buildSearchProfile());
                ViewUtils.startActivityForResult(getLifecycleActivity(), intent, 2);

                return true;
            }
        });
        // Expanding a sub-country selects it in Geographicals and collapsing deselects it; the
        // count is refreshed afterwards.
        locations.setListener(new ExpandableListView.OnGroupExpansionListener() {

            @Override
            public void onGroupExpansionChanged(int subCountryId, boolean expanded) {
                Geographicals.getInstance().selectSubCountryWithId(subCountryId, expanded);
                subCountryAdapter.notifyDataSetChanged();
                requestSearchCount();
            }
        });

        // Show/Hide Search Name
        view.findViewById(R.id.searchProfileNameEditText).setEnabled(true);
        ((EditText)view.findViewById(R.id.searchProfileNameEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit to the name invalidates the options menu, so onPrepareOptionsMenu runs
                // again and sees the new text.
                androidx.core.app.ActivityCompat.invalidateOptionsMenu(getLifecycleActivity());
            }
        });
        // The name row is shown only when editing an existing profile.
        if (isEditMode()) {
            view.findViewById(R.id.searchProfileNameRow).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.searchProfileNameRow).setVisibility(View.GONE);
        }

        setupSearchField(view, R.id.keywordsEditText);
        setupSearchField(view, R.id.priceToEditText);
        setupSearchField(view, R.id.priceFromEditText);
        setupSearchField(view, R.id.numOfRoomToEditText);
        setupSearchField(view, R.id.numOfRoomFromEditText);
        setupSearchField(view, R.id.sizeToEditText);
        setupSearchField(view, R.id.sizeFromEditText);

        bindCheckBox(view, R.id.freeOfCommisionCheckBox);

        // In edit mode the search button is hidden; otherwise it starts the search after logging a
        // tracking event.
        Button bottomButton = (Button) view.findViewById(R.id.bottomButton);
        if (isEditMode()) {
            bottomButton.setVisibility(View.GONE);
        } else {
            bottomButton.setText(R.string.search_button);
        }
        bottomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("Android.Search", "Android.Start Detail Search");
                startSearch();
            }
        });

        SegmentedGroup legalFormGroup = (SegmentedGroup)view.findViewById(R.id.legalFormSegmentedGroup);
        // Defaults to 'any'. This check happens before onViewCreated attaches the change listener,
        // so it does not request a count.
        legalFormGroup.check(R.id.legalFormAny);
        legalFormGroup.setTintColor(getResources().getColor(R.color.bar));

        ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);
        return view;
    }

    /**
     * Fills a spinner with localized items and preselects selectedItem by its adapter position,
     * which ArrayAdapter finds by equals.
     */
    protected void setupSpinner(int spinnerResId, int resId, List<LocalizedItem> items, LocalizedItem selectedItem, View view) {
        Spinner spinner = (Spinner) view.findViewById(spinnerResId);
        ArrayAdapter adapter = EnumSpinnerAdapter.create(resId, items);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(selectedItem));
    }

    /**
     * Selects the entry that SortOption.find returns for the given order and direction; the
     * spinner must already hold the EnumSpinnerAdapter from setupSpinner.
     */
    protected void selectSortOrder(int spinnerResId, SortOrder order, SortDirection direction) {
        Spinner spinner = (Spinner) getView().findViewById(spinnerResId);
        LocalizedItem item = SortOption.find(order, direction);
        EnumSpinnerAdapter adapter = (EnumSpinnerAdapter) spinner.getAdapter();
        int position = adapter.getPosition(item);
        spinner.setSelection(position);
    }

    /**
     * Re-syncs the view on each resume. It reapplies activity prices, refreshes both adapters, and
     * expands each group the adapter records as expanded, so the open groups in the lists match
     * the adapters' own records. It then logs the screen and refreshes the count.
     */
    @Override
    public void onResume() {
        super.onResume();

        applyActivityPrices();

        // trigger estate types adapter
        ExpandableListView estateTypes = (ExpandableListView) getView().findViewById(R.id.estateTypes);
        EstateTypesAdapter estateTypesAdapter = ((EstateTypesAdapter) estateTypes.getExpandableListAdapter());
        estateTypesAdapter.notifyDataSetChanged();
        SelectableExpandableAdapter adapter = (EstateTypesAdapter) estateTypes.getExpandableListAdapter();
        for (ExpandableGroup group : adapter.getGroups()) {
            if (adapter.isGroupExpanded(group)) {
                estateTypes.expandGroup(adapter.indexOfGroupId(group.getId()));
            }
        }

        // trigger locations adapter
        ExpandableListView locations = (ExpandableListView) getView().findViewById(R.id.locationListView);
        SubCountryAdapter subCountryAdapter = (SubCountryAdapter) locations.getExpandableListAdapter();
        subCountryAdapter.notifyDataSetChanged();
        adapter = (SubCountryAdapter) locations.getExpandableListAdapter();
        for (ExpandableGroup group : adapter.getGroups()) {
            if (adapter.isGroupExpanded(group)) {
                locations.expandGroup(adapter.indexOfGroupId(group.getId()));
            }
        }

        trackScreen("", getScreenName());
        requestSearchCount();

    }

    /**
     * Persists the estate-type set as ints and both singletons as serializables, under the keys
     * that onCreate and onActivityCreated read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Transform estateType set into something we can put into the bundle
        int[] estateTypes = new int[selectedEstateTypes.size()];
        // The order of the array follows HashSet iteration and is therefore unspecified.
        int i = 0;
        for (EstateType type : selectedEstateTypes) {
            estateTypes[i++] = type.getValue();
        }
        outState.putIntArray("selectedEstateTypes", estateTypes);
        outState.putSerializable("geographicals", Geographicals.getInstance());
        outState.putSerializable("tagsSelector", EstateTypesAndTagsSelector.getInstance());
    }

    /**
     * The two expandable lists are visible while the fragment is started and are hidden again in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        getView().findViewById(R.id.locationListView).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.estateTypes).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        getView().findViewById(R.id.locationListView).setVisibility(View.GONE);
        getView().findViewById(R.id.estateTypes).setVisibility(View.GONE);
    }

    /**
     * The legal-form listener is attached after onCreateView's initial check. restoreProfileState
     * runs last, so a restored buy or rent choice does fire the listener and request a count.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ExpandableListView) getView().findViewById(R.id.locationListView)).enableFixedHeight();
        ((ExpandableListView) getView().findViewById(R.id.estateTypes)).enableFixedHeight();

        SegmentedGroup legalFormGroup = (SegmentedGroup)getView().findViewById(R.id.legalFormSegmentedGroup);
        legalFormGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                requestSearchCount();
            }
        });

        restoreProfileState();
    }

    /**
     * Applies the profile from loadSearchProfile, if there is one, and adds its estate types to
     * selectedEstateTypes; without a profile the form keeps its defaults.
     */
    private void restoreProfileState() {
        // Bind to search profile

        SearchProfile profile = loadSearchProfile();
        if (profile != null) {
            applyProfile(profile);

            for (EstateType estateType : profile.getEstateTypes()) {
                selectedEstateTypes.add(estateType);
            }
        }
    }

    /**
     * Copies priceTo and sizeFrom from a hosting SearchFilterActivity into the fields, skipping
     * zero or negative values. It runs in onResume, in setUserVisibleHint and at the end of
     * applyProfile, so a positive activity value overrides the profile's value. Example: a profile
     * amount-to of 300000 with an activity priceTo of 250000 shows 250000.
     */
    private void applyActivityPrices() {
        // Set initial values if provided
        if (getLifecycleActivity() instanceof SearchFilterActivity) {
            SearchFilterActivity activity = (SearchFilterActivity)getLifecycleActivity();
            if (activity.priceTo > 0) {
                setNumberField(R.id.priceToEditText, activity.priceTo);
            }

            if (activity.sizeFrom > 0) {
                setNumberField(R.id.sizeFromEditText, activity.sizeFrom);
            }
        }
    }

    /**
     * Reapplies activity prices on each visibility change. Once the view exists, it also posts a
     * scroll to the top 500 ms later through a Handler on the current thread's looper. Any failure
     * is swallowed, including a thread without a looper or a null view by then. A failure leaves
     * scrolledToTop false, so a later call tries again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        applyActivityPrices();

        // Scroll to top on load.
        if (isAdded() && getView() != null && !scrolledToTop) {
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getView().findViewById(R.id.scrollView).scrollTo(0, 0);
                            scrolledToTop = true;
                        }
                        catch (Throwable t) {
                        }
                    }
                }, 500);
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Any check change on the box refreshes the search count.
     */
    protected void bindCheckBox(View view, int resId) {
        ((CheckBox)view.findViewById(resId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                requestSearchCount();
            }
        });
    }

    /**
     * Writes nothing when the spinner has no selection, so the sort columns are left absent rather
     * than set to NULL.
     */
    protected void putSortValues(ContentValues values) {
        SortOption sort = (SortOption) ((Spinner) getView().findViewById(R.id.sortSpinner)).getSelectedItem();
        if (sort == null) {
            return;
        }

        values.put("sort_order", sort.getOrder().getValue());
        values.put("sort_direction", sort.getDirection().getValue());
    }

    /**
     * Null or empty text is stored as NULL under key; otherwise the text is stored as a string.
     */
    protected void putEditTextValue(String key, int resId, ContentValues values) {
        EditText editText = (EditText)getView().findViewById(resId);
        if (editText.getText() == null || editText.getText().length() <= 0) {
            values.putNull(key);
        } else {
            if (editText instanceof UnitEditText) {
                // Remove any unit symbols
                values.put(key, ((UnitEditText) editText).getTextWithoutUnit());
            } else {
                values.put(key, editText.getText().toString());
            }
        }
    }

    /**
     * subCountry is unboxed for the comparison, so a null argument throws; the district is looked
     * up by its primary key.
     */
    protected boolean isDistrictInSubCountry(Integer subCountry, Integer district) {
        int districtSubCountry = District.getByUidPk(district).getSubCountryId();
        return subCountry == districtSubCountry;
    }

    /**
     * Returns false when no municipality has that id; otherwise it compares the municipality's
     * district with the unboxed district argument.
     */
    protected boolean isMunicipalityInDistrict(Integer district, Integer municipality) {
        Municipality municipalityDistrict = Municipality.findByUidPk(municipality);
        if (municipalityDistrict == null) {
            return false;
        }
        int municipalityDistrictId = municipalityDistrict.getDistrict();
        return district == municipalityDistrictId;
    }

    /**
     * Fixed to false here; buildSearchParams reads it to decide whether the profile is named.
     */
    protected boolean shouldUseImplicitName() { return false; }

    /**
     * Fixed to false here. It decides the visibility of the name row and the button, the naming
     * branch and creation_date in buildSearchParams, and the search-enabled extra.
     */
    protected boolean isEditMode() {
        return false;
    }

    /**
     * Looks first at the cached searchProfile, then at the first profile under implicitSearchUri,
     * then at the Uri from the arguments. Only the argument result is cached, so the implicit
     * query runs again on each call. Returns null when no source yields a profile.
     */
    protected SearchProfile loadSearchProfile() {
        if (searchProfile != null) {
            return searchProfile;
        }

        if (implicitSearchUri != null) {
            SearchProfile existingProfile = searchProfileStore.queryFirstFrom(implicitSearchUri, SearchProfile.class, null, null);
            if (existingProfile != null) {
                return existingProfile;
            }
        }

        if (getArguments() == null)
            return null;

        Uri existingProfileUri = getArguments().getParcelable(EXTRA_EXISTING_PROFILE_URI);
        if (existingProfileUri != null) {
            searchProfile = searchProfileStore.queryFirstFrom(existingProfileUri, SearchProfile.class, null, null);
            return searchProfile;
        } else {
            return null;
        }
    }

    /**
     * Writes a profile into the form and into the shared selectors. Estate types and sub-countries
     * are marked selected in the singletons and are expanded and selected in their adapters.
     * Nested choices are filtered by parent, so each district lands under its own sub-country.
     */
    protected void applyProfile(SearchProfile profile) {
        setTextField(R.id.keywordsEditText, profile.getKeywords());
        setNumberField(R.id.priceToEditText, profile.getAmountTo());
        setNumberField(R.id.priceFromEditText, profile.getAmountFrom());
        setNumberField(R.id.numOfRoomToEditText, profile.getNumRoomsTo());
        setNumberField(R.id.numOfRoomFromEditText, profile.getNumRoomsFrom());
        setNumberField(R.id.sizeToEditText, profile.getSizeTo());
        setNumberField(R.id.sizeFromEditText, profile.getSizeFrom());

        // Find legal from buttons and check them
        RadioGroup group = (RadioGroup) getView().findViewById(R.id.legalFormSegmentedGroup);
        // Unknown and None both map to the any button.
        switch (profile.getLegalForm()) {
            case Kauf:
                group.check(R.id.legalFormBuy);
                break;
            case Miete:
                group.check(R.id.legalFormRent);
                break;
            case Unknown:
                group.check(R.id.legalFormAny);
                break;
            case None:
                group.check(R.id.legalFormAny);
                break;
        }

        // Select sort order
        selectSortOrder(R.id.sortSpinner, profile.getSortOrder(), profile.getSortDirection());

        // select estate type
        ExpandableListView estateTypes = (ExpandableListView) getView().findViewById(R.id.estateTypes);
        SelectableExpandableAdapter adapter = (SelectableExpandableAdapter) estateTypes.getExpandableListAdapter();
        // Tags are selected per estate type, and only for the types the profile contains.
        for (EstateType type : profile.getEstateTypes()) {
            EstateTypesAndTagsSelector.getInstance().setSelectedEstateType(type, true);
            int groupPosition = adapter.indexOfGroupId(type.getValue());
            estateTypes.expandGroup(groupPosition);
            adapter.selectGroup(groupPosition);
            // select tags
            for (Tag tag : profile.getTagsForEstateType(type)) {
                EstateTypesAndTagsSelector.getInstance().selectTag(tag, type, true);
            }
        }

        // select locations
        ExpandableListView locations = (ExpandableListView) getView().findViewById(R.id.locationListView);
        adapter = (SelectableExpandableAdapter) locations.getExpandableListAdapter();
        for (Integer subCountryId : profile.getSubCountries()) {
            Geographicals.getInstance().selectSubCountryWithId(subCountryId, true);
            int groupPosition = adapter.indexOfGroupId(subCountryId);
            locations.expandGroup(groupPosition);
            adapter.selectGroup(groupPosition);
            // select districts
            for (Integer districtId : profile.getDistricts()) {
                if (isDistrictInSubCountry(subCountryId, districtId)) {
                    Geographicals.getInstance().selectDistrictWithId(districtId, true, subCountryId);
                    // select municipalities
                    for (Integer municipalityId : profile.getMunicipalities())
                        if (isMunicipalityInDistrict(districtId, municipalityId))
                            Geographicals.getInstance().selectMunicipalityWithId(municipalityId, true, districtId);
                }
            }
        }

        ((CheckBox)getView().findViewById(R.id.freeOfCommisionCheckBox)).setChecked(profile.isFreeOfCommission());

        ((EditText)getView().findViewById(R.id.searchProfileNameEditText)).setText(profile.getEditableDescription());

        // Runs last, so positive prices from a hosting SearchFilterActivity replace the profile
        // values just set.
        applyActivityPrices();
    }

}
