/*
 * Base for search-form fragments that turn form input into a search profile, show a live result
 * count and open the result list. Number fields set up through initNumberField refresh the count
 * when they lose focus or when the back key is pressed. requestSearchCount builds the profile,
 * runs a search and writes the count into the subtitle. startSearch checks connectivity, stores
 * the profile as an implicit profile and then opens the result activity with its URI.
 */
package app.search;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.base.SearchResultFragment;
import app.db.search.SearchProfileTable;
import app.ui.DialogHelper;
import app.ui.NetworkMonitor;
import app.ui.ViewUtils;
import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.SearchProfile;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.ui.SearchResultActivity;
import at.elsatro.ui.components.typeface.UnitEditText;

public abstract class AbstractSearchFragment extends BaseFragment {
    public static final String EXTRA_SEARCH_PROFILE = DistrictsFragment.class.getCanonicalName() + ".searchprofile";

    /**
     * URI of the implicit profile stored by the last saveImplicitSearchProfile call; it is null
     * when storing failed.
     */
    protected Uri implicitSearchUri;
    protected SearchProfile searchProfile;
    private int resultCount;

    protected ContentRepository<SearchProfile> searchProfileStore;

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * A UnitEditText also refreshes the count on the back key, so closing the keyboard triggers
     * the refresh even while the field keeps focus.
     */
    protected void setupSearchField(View root, int resId) {
        TextView input;

        input = (TextView) root.findViewById(resId);

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    requestSearchCount();
                }
            }
        });

        if (input instanceof UnitEditText) {
            ((UnitEditText) input).setOnKeyPreImeListener(new UnitEditText.OnKeyPreImeListener() {
                @Override
                public void onBackKey() {
                    requestSearchCount();
                }
            });
        }
    }

    /**
     * Any number field initialised through this method gets the count-refresh hooks from
     * setupSearchField.
     */
    @Override
    protected void initNumberField(View rootView, int resId) {
        super.initNumberField(rootView, resId);
        setupSearchField(rootView, resId);
    }

    /**
     * The base version returns null, and buildSearchProfile and requestSearchCount rely on what is
     * returned here.
     */
    protected ContentValues buildSearchParams() {
        return null;
    }

    /**
     * Builds a fresh profile from the current form values on each call, so the profile always
     * reflects the latest input.
     */
    protected SearchProfile buildSearchProfile() {
        SearchProfileTable table = new SearchProfileTable();

        return table.fromContentValues(buildSearchParams());
    }

    protected void saveImplicitSearchProfile() {
        // The result screen opens only when the profile was stored; a null URI leaves the form as
        // it is.
        implicitSearchUri = SearchProfile.addImplicitSearchProfile(buildSearchProfile());

        if (implicitSearchUri != null) {
            openSearchResults(implicitSearchUri);
        }
    }

    protected void startSearch() {
        // Connectivity is checked first, so nothing is stored or opened while offline.
        if (!NetworkMonitor.getInstance().isConnected()) {
            DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.no_internet_connection_error_message);
            return;
        }

        ViewUtils.hideKeyboard(getLifecycleActivity());

        saveImplicitSearchProfile();
    }

    /**
     * Does nothing before the view exists or when value is null. A UnitEditText receives the value
     * through setStringWithUnit, so 80 becomes "80" with its unit added.
     */
    protected void setNumberField(int resId, Number value) {
        if (getView() == null) {
            return;
        }

        if (value != null) {
            EditText editText = (EditText) getView().findViewById(resId);

            if (editText instanceof UnitEditText) {
                ((UnitEditText) editText).setStringWithUnit(value.toString());
            } else {
                editText.setText(value.toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchProfileStore = new ContentRepository<SearchProfile>();
    }

    protected void setTextField(int resId, String value) {
        if (getView() == null) {
            return;
        }

        if (value != null) {
            EditText editText = (EditText) getView().findViewById(resId);

            if (editText instanceof UnitEditText) {
                ((UnitEditText) editText).setStringWithUnit(value);
            } else {
                editText.setText(value);
            }
        }
    }

    /**
     * When the host is a BaseActivity, the request (code 3) goes through the activity, so the
     * activity's onActivityResult receives the result; otherwise the fragment receives it.
     */
    protected void openSearchResults(Uri profileUri) {
        Intent intent = new Intent(ELSATROApplication.context, SearchResultActivity.class);
        intent.putExtra(SearchResultFragment.EXTRA_SEARCH_PROFILE_URI, profileUri);
        intent.putExtra(SearchResultFragment.EXTRA_FROM_EXISTING_SEARCH_PROFILE, false);

        if (getLifecycleActivity() instanceof BaseActivity) {
            getLifecycleActivity().startActivityForResult(intent, 3);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    protected void showResultCount(int resultCount) {
        this.resultCount = resultCount;

        // For example, a count of 42 shows the subtitle "42 Ergebnisse".
        setSubtitle(this.resultCount + " Ergebnisse", getLifecycleActivity());
    }

    protected void requestSearchCount() {
        // The profile is built twice, once for the null check and once for the search, and the
        // search runs only while the fragment is visible to the user.
        if (buildSearchProfile() != null && this.getUserVisibleHint()) {
            SearchServiceHelper.getInstance().search(buildSearchProfile(), 0, new ResultCallback() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    // The callback can arrive after the fragment has left its activity, so late
                    // results are dropped.
                    if (getLifecycleActivity() == null || isDetached()) {
                        return;
                    }

                    if (resultData == null) {
                        ((AppCompatActivity) getLifecycleActivity()).getSupportActionBar().setTitle("");
                    } else {
                        int numberOfEstates = resultData.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);
                        // A count of -1 means the count is not available, so the subtitle falls
                        // back to getSubtitle, which is null in this base class.
                        if (numberOfEstates == -1) {
                            setSubtitle(getSubtitle(), getLifecycleActivity());
                        } else {
                            showResultCount(numberOfEstates);
                        }
                    }
                }
            }, null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isAdded check stops a count request when the hint is set before the fragment is
        // attached.
        if (isVisibleToUser && isAdded()) {
            try {
                requestSearchCount();
            } catch (Throwable ex) {
                // errors while refreshing the result count are ignored
            }
        }
    }
}
