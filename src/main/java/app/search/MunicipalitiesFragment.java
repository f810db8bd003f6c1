/*
 * Shows the municipalities of one district as a multiple-choice list backed by a database cursor.
 * It copies each check into the shared Geographicals selection and shows a result count for the
 * search profile passed in the arguments. onCreate builds the adapter and reads the profile.
 * onResume checks the rows that are already selected and refreshes the count, and each item click
 * updates Geographicals and refreshes the count again. The selection is also written to and
 * restored from the instance state.
 */
package app.search;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import at.elsatro.R;
import at.elsatro.model.Municipality;
import at.elsatro.model.District;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.Geographicals;
import at.elsatro.model.SearchProfile;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import android.widget.SimpleCursorAdapter;
import app.base.BaseListFragment;
import app.db.search.SearchProfileTable;

public class MunicipalitiesFragment extends BaseListFragment {

	private SearchProfile searchProfile;
	
	public final static String EXTRA_SEARCH_PROFILE = MunicipalitiesFragment.class.getCanonicalName() + ".searchprofile";
	public final static String EXTRA_DISTRICT_ID = MunicipalitiesFragment.class.getCanonicalName() + ".districtId";
	public final static String EXTRA_SUBCOUNTRY = MunicipalitiesFragment.class.getCanonicalName() + ".subcountry";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the selection stored by onSaveInstanceState under the "geographicals" key.
			// A first start keeps the existing singleton.
			Geographicals.setInstance((Geographicals) savedInstanceState.getSerializable("geographicals"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		// The cursor holds the municipalities of the district given in the arguments. Its "name"
		// column is shown in each row's text1 view.
		Cursor cursor = Municipality.queryByDistrict(getArguments().getInt(EXTRA_DISTRICT_ID));
		SimpleCursorAdapter municipalities = new SimpleCursorAdapter(getLifecycleActivity(), R.layout.simple_list_item_multiple_choice,
				cursor, new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(municipalities);
		searchProfile = (SearchProfile) getArguments().getSerializable(EXTRA_SEARCH_PROFILE);
	}
	
	@Override
	protected int getLayoutResId()	{
		// The layout with a bottom button is used only when search is enabled, which matches the
		// click listener set up in onCreateView.
		if(getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA)){
			return R.layout.listview_with_bottom_button; 
		} else {
			return R.layout.listview_fragment;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setSelector(R.drawable.listview_item_background);

		if(getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA)){
			v.findViewById(R.id.bottomButton).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {			
					((AbstractSearchActivity) getLifecycleActivity()).openFilter(searchProfile);
				}
			});
		}

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// List positions are one ahead of adapter positions, so the cursor row for list position p
		// is adapter item p - 1. onResume uses the same offset in the other direction.
		Cursor item = (Cursor) getListAdapter().getItem(position - 1);
		try {
			Municipality municipality = new Municipality(item);
			int districtId = getArguments().getInt(EXTRA_DISTRICT_ID);
			// The checked state at the clicked list position decides whether the municipality is
			// added to or removed from the selection for this district.
			Geographicals.getInstance().selectMunicipalityWithId(municipality.getUidPk(), getListView().isItemChecked(position), districtId);
		} catch (Exception e) {
			// Ignored
		}
		
		// The count is refreshed even when reading the row failed.
		refreshSearchCount();
	}

	@Override
	public void onResume() {
		super.onResume();

		ListView l = (ListView) getView().findViewById(android.R.id.list);

		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Cursor item = (Cursor) getListAdapter().getItem(i);
			// Rows for which the cursor reports it is past the end are skipped.
			if(!item.isAfterLast()){
				Municipality municipality = new Municipality(item);
				boolean selected = Geographicals.getInstance().isMunicipalitySelected(municipality.getUidPk());
				if (selected) {
					// Adapter index i is checked at list position i + 1, the same offset used in
					// onListItemClick.
					l.setItemChecked(i + 1, true);
				}
			}
		}
		
		refreshSearchCount();
	}

	protected void refreshSearchCount() {
		// Without a profile from the arguments there is nothing to count, so the header stays
		// unchanged.
		if(searchProfile == null)
			return;
		
		// Index 0 holds subcountries, 1 districts and 2 municipalities. Each one is written into
		// the shared searchProfile object before the search request.
		String[] selectedGeographicalsAsString = Geographicals.getInstance().getSelectedGeographicalsAsString();
		SearchProfileTable table = new SearchProfileTable();
		table.parseDistricts(searchProfile, selectedGeographicalsAsString[1]);
		table.parseSubCountries(searchProfile, selectedGeographicalsAsString[0]);
		table.parseMunicipalities(searchProfile, selectedGeographicalsAsString[2]);
		
		SearchServiceHelper.getInstance().search(searchProfile, 0, new ResultCallback() {

			@Override
			public void onResult(int resultCode, Bundle data) {
				// The answer can arrive after the fragment has left its activity, and then it is
				// dropped.
				if(getLifecycleActivity() == null || isDetached())
					return;
				
				if(data  == null){
					((AppCompatActivity) getLifecycleActivity()).getSupportActionBar().setTitle("");
					return;
				}
				
				int numberOfAvailableRows = data.getInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);
				// A count of -1 restores the plain district title. Any other count is shown
				// instead; for example, 42 becomes "42 Ergebnisse".
				if(numberOfAvailableRows == -1){
					updateHeader(getTitle(), getHeaderTitle());
				}else{
					String subtitle = numberOfAvailableRows + " Ergebnisse";
					updateHeader(subtitle, getHeaderTitle());
				}
				
			}
		}, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the shared selection so that onActivityCreated can restore it after recreation.
		outState.putSerializable("geographicals", Geographicals.getInstance());
	}

	@Override
	public String getTitle() {
		// The title is the name of the district given in the arguments. refreshSearchCount also
		// uses it as the fallback header.
		District district = District.getByUidPk(getArguments().getInt(EXTRA_DISTRICT_ID));
		return district.getName();
	}

}
