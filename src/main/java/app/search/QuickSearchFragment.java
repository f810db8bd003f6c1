/*
 * Drives a quick-search screen: text typed into a token field feeds QuickSearchLoader, whose
 * suggestions appear in an overlay result dialog, and picking one turns it into a token. A label
 * opens a TypeDialog whose choice supplies both the legal form and the estate type. Adding or
 * deleting tokens, typing and changing the type all call requestSearchCount. buildSearchParams
 * turns the keyword tokens, the price and size fields, the type, the selector's tags and the
 * geographical tokens into ContentValues for an implicit search profile, rebuilding the fragment's
 * own Geographicals from the tokens each time. onResume fills the number fields from a stored or
 * implicit profile and from SearchFilterActivity values, then asks for a count.
 */
package app.search;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.loader.QuickSearchLoader;
import app.ui.ViewUtils;

import at.elsatro.R;
import at.elsatro.model.District;
import at.elsatro.model.Municipality;
import at.elsatro.model.Geographicals;
import at.elsatro.model.Region;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.ui.SearchFilterActivity;
import at.elsatro.ui.components.overlay.OverlayView;
import at.elsatro.ui.components.overlay.QuickSearchResultDialog;
import at.elsatro.ui.components.overlay.TypeDialog;
import at.elsatro.ui.components.typeface.UnitEditText;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;
import at.elsatro.ui.filter.quicksearch.QuickSearchField;
import at.elsatro.ui.filter.quicksearch.QuickSearchItem;
import at.elsatro.utils.Typeface;

import java.util.ArrayList;
import java.util.Date;

public class QuickSearchFragment
        extends AbstractSearchFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<QuickSearchItem>> {

    /**
     * Obtained with newInstance rather than getInstance; collectGeographicals clears it and
     * refills it from the current tokens on every parameter build.
     */
    private final Geographicals geographicals = Geographicals.newInstance();
    QuickSearchLoader        searchLoader;
    ViewGroup                rootView;
    QuickSearchField         quickSearchField;
    QuickSearchResultDialog  resultDialog;
    TypeDialog               typeDialog;
    /**
     * Default type; onCreateView sets typeLabel to the same RENT_FLAT text, so both must change
     * together.
     */
    TypeDialog.Type          selectedType = TypeDialog.Type.RENT_FLAT;
    TextView                 typeLabel;
    /**
     * Stays true until the loader delivers its first result; see onLoadFinished.
     */
    boolean                  firstLoad    = true;

    /**
     * Selects the district and, unless noSubCountry is set, its sub-country first; an unknown id
     * changes nothing.
     */
    private void selectDistrictById(int districtId, boolean noSubCountry) {
        District selectedDistrict = District.getById(districtId);
        if (selectedDistrict == null) {
            return;
        }
        if (!noSubCountry) {
            geographicals.selectSubCountryWithId(selectedDistrict.getSubCountryId(), true);
        }
        geographicals.selectDistrictWithId(selectedDistrict.getUidPk(), true, selectedDistrict.getSubCountryId());
    }

    /**
     * Selects the whole chain for a municipality: its sub-country, its district and the
     * municipality itself. It stops without selecting anything if the municipality or its district
     * cannot be found.
     */
    private void selectMunicipality(int id) {
        Municipality municipality = Municipality.findById(id);
        if(municipality == null) {
            return;
        }

        // The municipality's district value is looked up as a district uidPk, and the same value
        // is then passed on as the district id.
        District selectedDistrict = District.getByUidPk(municipality.getDistrict());
        if(selectedDistrict == null) {
            return;
        }

        geographicals.selectSubCountryWithId(selectedDistrict.getSubCountryId(), true);
        geographicals.selectDistrictWithId(municipality.getDistrict(), true, selectedDistrict.getSubCountryId());
        geographicals.selectMunicipalityWithId(municipality.getUidPk(), true, municipality.getDistrict());
    }

    private void selectSubCountry(int id) {
        Region region = Region.findById(id);
        if(region == null) {
            return;
        }

        geographicals.selectSubCountryWithId(region.getUidPk(), true);
    }

    private void selectDistrict(int districtId) {
        selectDistrictById(districtId, false);
    }

    /**
     * Updates the label, stores the type that buildSearchParams later reads for legal form and
     * estate type, and asks for a fresh count.
     */
    private void setSearchType(TypeDialog.Type type) {

        typeLabel.setText(type.toString());

        selectedType = type;

        requestSearchCount();
    }

    /**
     * Returns three strings: index 0 sub-countries, 1 districts, 2 municipalities, the order read
     * in buildSearchParams. The set is cleared first so deleted items do not carry over. KEYWORD items are
     * skipped here because putKeywords handles them.
     */
    private String[] collectGeographicals() {
        geographicals.clear();

        for (QuickSearchItem item : quickSearchField.getSelectedSearchItems()) {
            switch (item.getType()) {
                case DISTRICT:
                    selectDistrict(item.getId());
                    break;
                case SUBCOUNTRY:
                    selectSubCountry(item.getId());
                    break;
                case MUNICIPALITY:
                    selectMunicipality(item.getId());
                    break;
            }
        }

        return geographicals.getSelectedGeographicalsAsString();
    }

    /**
     * Writes the texts of KEYWORD tokens joined by commas, for example tokens "garden" and
     * "balcony" give "garden,balcony". The key is set to null when there is no field, no tokens,
     * or no keyword tokens among them.
     */
    private void putKeywords(String key, QuickSearchField quickSearchField, ContentValues values) {
        if (quickSearchField == null || quickSearchField.getSelectedSearchItems().size() <= 0) {
            values.putNull(key);
            return;
        }

        StringBuilder keywordBuilder = new StringBuilder();
        boolean foundKeyword = false;
        for (QuickSearchItem item : quickSearchField.getSelectedSearchItems()) {
            if (item.getType() == QuickSearchItem.SearchItemType.KEYWORD) {
                keywordBuilder.append(item.getText() + ",");
                foundKeyword = true;
            }
        }
        if (!foundKeyword) {
            values.putNull(key);
            return;
        }

        // foundKeyword guarantees at least one append, so there is always a trailing comma here to
        // remove.
        keywordBuilder.deleteCharAt(keywordBuilder.length() - 1);
        values.put(key, keywordBuilder.toString());
    }

    /**
     * A null number empties the field instead of showing "null".
     */
    private void setEditNumber(Number number, int field) {
        String text = number != null ? number.toString() : "";
        ((EditText) rootView.findViewById(field)).setText(text);
    }

    /**
     * The quick search always sorts by posting date, newest first; the screen offers no sort
     * choice.
     */
    private void putSortValues(ContentValues contentValues) {
        contentValues.put("sort_order", SortOrder.PostingDate.getValue());
        contentValues.put("sort_direction", SortDirection.Descending.getValue());
    }

    /**
     * Values from a UnitEditText are stored without their unit, and an empty field is stored as
     * null. getView() must already exist, so this only works after onCreateView.
     */
    private void putEditText(String key, int elementId, ContentValues contentValues) {
        EditText editText = (EditText) getView().findViewById(elementId);
        if (editText.getText() != null && editText.getText().length() > 0) {
            if (editText instanceof UnitEditText) {
                contentValues.put(key, ((UnitEditText) editText).getTextWithoutUnit());

            } else {
                contentValues.put(key, editText.getText().toString());
            }
        } else {
            contentValues.putNull(key);
        }
    }

    /**
     * Returns the first profile stored under implicitSearchUri, or null when that URI is unset or
     * the query finds nothing.
     */
    private SearchProfile loadSearchProfile() {
        SearchProfile selectedSearchProfile = null;
        if (implicitSearchUri != null) {
            selectedSearchProfile = searchProfileStore.queryFirstFrom(implicitSearchUri, SearchProfile.class, null, null);
        }
        return selectedSearchProfile;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    protected ContentValues buildSearchParams() {

        ContentValues contentValues = new ContentValues();

        // Marks the profile as implicit; the three timestamps come from separate Date objects and
        // can differ by a few milliseconds.
        contentValues.put("is_implicit", 1);
        contentValues.put("creation_date", new Date().getTime());
        contentValues.put("last_open_date", new Date().getTime());
        contentValues.put("last_modified_date", new Date().getTime());

        putKeywords("keywords", quickSearchField, contentValues);

        putEditText("amount_to", R.id.priceToEditText, contentValues);

        putEditText("size_from", R.id.sizeFromEditText, contentValues);

        // Legal form and estate type both come from the one type chosen in the TypeDialog.
        contentValues.put("legal_form", selectedType.getLegalForm().getValue());

        contentValues.put("freeofcommission", 0);

        contentValues.put("estate_types", selectedType.getEstateType().getValue());

        // An empty string rather than null is stored when the selector holds no tags at all.
        if (EstateTypesAndTagsSelector.getInstance().getAllSelectedTags().isEmpty()) {
            contentValues.put("tags", "");
        } else {
            contentValues.put("tags", Tag.getTagsAsString(EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes(), EstateTypesAndTagsSelector.getInstance().getSelectedTags()));
        }

        // Must run before the three puts below; it also resets the fragment's Geographicals to
        // match the current tokens.
        String[] geographicalValues = collectGeographicals();
        contentValues.put("sub_countries", geographicalValues[0]);
        contentValues.put("districts", geographicalValues[1]);
        contentValues.put("municipalities", geographicalValues[2]);

        // The quick search sets no start date and no images-only filter, and it never restricts to
        // commission-free offers.
        contentValues.putNull("from_date");

        putSortValues(contentValues);

        contentValues.put("with_images_only", 0);


        return contentValues;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Restores the selector from the "tagsSelector" key; this fragment never writes that key
        // itself, only EstateTypeTagsFragment.onSaveInstanceState does.
        if (savedInstanceState != null) {
            EstateTypesAndTagsSelector.setInstance((EstateTypesAndTagsSelector) savedInstanceState.get("tagsSelector"));
        }
    }

    @Override
    public Loader<ArrayList<QuickSearchItem>> onCreateLoader(int id, Bundle args) {
        return new QuickSearchLoader(getLifecycleActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Removes every item, including those added by super, so the quick search shows no menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.search_quick, null);

        quickSearchField = (QuickSearchField) rootView.findViewById(R.id.tagSearchField);

        typeLabel = (TextView) rootView.findViewById(R.id.textView_quick_type);
        // Must match the default selectedType so that the label and the built parameters agree
        // before any choice is made.
        typeLabel.setText(TypeDialog.Type.RENT_FLAT.toString());
        typeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeDialog.show();
            }
        });

        rootView.findViewById(R.id.bottomButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handles the field's pending text before startSearch builds the parameters from
                // the field's items.
                quickSearchField.submitPendingText();
                trackEvent("Android.Search", "Android.Start Quick Search");
                startSearch();
            }
        });

        // Loader id 0 with no arguments; its results arrive in onLoadFinished and feed the result
        // dialog.
        searchLoader = (QuickSearchLoader) getLoaderManager().initLoader(0, null, this);

        resultDialog = new QuickSearchResultDialog(getLifecycleActivity());
        resultDialog.setAllowRequestFocus(false);
        // The result dialog overlays the screen, anchored to the token field inside rootView.
        OverlayView.attach(getLifecycleActivity(), resultDialog, quickSearchField, rootView);

        quickSearchField.setResultDialog(resultDialog);

        // A picked suggestion becomes a token and the search text is cleared. The loader then gets
        // all three current id lists before a new count is requested.
        resultDialog.setOnItemSelectedListener(new QuickSearchResultDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(QuickSearchItem newItem) {
                quickSearchField.addItem(newItem);
                quickSearchField.clearSearchText();
                searchLoader.setMunicipalityIds(quickSearchField.getSelectedMunicipalityIds());
                searchLoader.setDistrictIds(quickSearchField.getSelectedDistrictIds());
                searchLoader.setSubCountryIds(quickSearchField.getSelectedSubCountryIds());

                requestSearchCount();
            }
        });


        quickSearchField.setOnSearchTextChangedListener(new QuickSearchField.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(final String text) {

                resultDialog.enableForceShow();

                // The loader update and the count request are posted to the UI thread. If the
                // fragment has no activity, getLifecycleActivity() returns null and the resulting
                // exception is dropped.
                try {
                    getLifecycleActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchLoader.setSearchText(text);
                            requestSearchCount();
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });

        quickSearchField.setOnItemDeletedListener(new QuickSearchField.OnItemDeletedListener() {
            @Override
            public void onItemDeleted(QuickSearchItem item) {

                // Only the id list of the deleted token's kind is refreshed; deleting a KEYWORD
                // token leaves the loader unchanged and just requests a count.
                switch (item.getType()) {
                    case DISTRICT:
                        searchLoader.setDistrictIds(quickSearchField.getSelectedDistrictIds());
                        break;

                    case SUBCOUNTRY:
                        searchLoader.setSubCountryIds(quickSearchField.getSelectedSubCountryIds());
                        break;

                    case MUNICIPALITY:
                        searchLoader.setMunicipalityIds(quickSearchField.getSelectedMunicipalityIds());
                        break;
                }

                requestSearchCount();
            }
        });

        typeDialog = new TypeDialog(getLifecycleActivity());
        OverlayView.attach(getLifecycleActivity(), typeDialog, typeLabel, rootView);
        typeDialog.setOnTypeSelectedListener(new TypeDialog.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(TypeDialog.Type type) {
                setSearchType(type);
            }
        });


        ((BaseActivity)getLifecycleActivity()).setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean cancelled) {

                ViewUtils.hideKeyboard(getLifecycleActivity());

                if (cancelled) {
                    return false;
                }

                if (resultDialog.isShown()) {

                    resultDialog.hide();
                    return true;
                } else if (typeDialog.isShown()) {
                    typeDialog.hide();
                    return true;
                }

                return false;
            }
        });

        // Both fields must exist in the layout, because buildSearchParams and applyActivityFilters
        // read them by these ids.
        initNumberField(rootView, R.id.sizeFromEditText);
        initNumberField(rootView, R.id.priceToEditText);

        ViewUtils.setTypeface(rootView, Typeface.SourceSansProRegular);

        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<QuickSearchItem>> loader) {
        resultDialog.setListData(null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<QuickSearchItem>> loader,
                               ArrayList<QuickSearchItem> data) {

        // the result list opens by itself only on the first load
        if (firstLoad) {
            if (data != null && data.size() > 0) {
                resultDialog.show();
            }
            // Cleared even when the first result is empty, so later results never open the dialog
            // by themselves.
            firstLoad = false;
        }

        resultDialog.setListData(data);
    }

    @Override
    public void onResume() {

        super.onResume();

        // A profile already held by the fragment wins; only without one is the implicit profile
        // loaded from implicitSearchUri.
        SearchProfile searchProfile = this.searchProfile;
        if (searchProfile == null) {
            searchProfile = loadSearchProfile();
        }

        if (searchProfile != null) {
            applySearchProfile(searchProfile);
        }

        // The title stays blank until requestSearchCount delivers a number.
        updateHeader("", getHeaderTitle());
        requestSearchCount();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        quickSearchField.requestFocus();

        ViewUtils.afterFocusChange();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passing null skips the profile fields and only reapplies the SearchFilterActivity
        // values.
        applySearchProfile(null);
    }

    private void applySearchProfile(SearchProfile searchProfile) {
        if (searchProfile != null) {
            setEditNumber(searchProfile.getAmountTo(), R.id.priceToEditText);
            setEditNumber(searchProfile.getSizeFrom(), R.id.sizeFromEditText);
        }

        applyActivityFilters();
    }

    /**
     * Acts only when hosted by SearchFilterActivity, and only values above zero are written, so a
     * priceTo of 0 leaves the price field as it is.
     */
    private void applyActivityFilters() {

        if (getLifecycleActivity() instanceof SearchFilterActivity) {

            SearchFilterActivity searchFilterActivity = (SearchFilterActivity) getLifecycleActivity();

            if (searchFilterActivity.priceTo > 0) {
                setNumberField(R.id.priceToEditText, searchFilterActivity.priceTo);
            }

            if (searchFilterActivity.sizeFrom > 0) {
                setNumberField(R.id.sizeFromEditText, searchFilterActivity.sizeFrom);
            }
        }
    }
}
