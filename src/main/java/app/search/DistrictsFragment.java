/*
 * Shows the districts of one subcountry in an expandable list and keeps three things in step: the
 * process-wide Geographicals selection, a SearchProfile taken from the fragment arguments, and the
 * result count. Every callback reads the subcountry id and the search-enabled flag from the same
 * arguments bundle. Tapping a child row opens MunicipalitiesActivity for a result and passes it
 * the district, the subcountry, the flag and the current profile. The Geographicals singleton is
 * written to the saved state and read back from it, so the selection survives when the fragment is
 * recreated.
 */
package app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.Geographicals;
import at.elsatro.model.Region;
import at.elsatro.model.SearchProfile;
import at.elsatro.ui.components.expandablelist.ExpandableListView;
import at.elsatro.ui.filter.MunicipalitiesActivity;
import app.db.search.SearchProfileTable;
import expandable.ExpandableGroup;

/**
 * Lists the districts of one subcountry as expandable groups. Expanding or collapsing a group
 * selects or deselects that district in the shared Geographicals instance, copies the selection
 * into passedSearchProfile and requests a new result count.
 */
public class DistrictsFragment extends AbstractSearchFragment {

	/**
	 * Profile received through the arguments. The expansion listener changes this object in place,
	 * and buildSearchProfile hands out this same reference rather than a copy.
	 */
	private SearchProfile passedSearchProfile;

	/**
	 * The key is prefixed with the canonical class name so it cannot clash with extras defined by
	 * other classes in the same bundle.
	 */
	public final static String EXTRA_SUBCOUNTRY_ID = DistrictsFragment.class
			.getCanonicalName() + ".subcountryid";


	@Override
	public SearchProfile buildSearchProfile() {
		return passedSearchProfile;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a first start there is no saved state, so the existing singleton is kept as it is.
		if (savedInstanceState != null) {
			// Replaces the shared selection with the copy stored by onSaveInstanceState under the
			// same "geographicals" key.
			Geographicals.setInstance((Geographicals) savedInstanceState.getSerializable("geographicals"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public String getSubtitle() {
		// The region is looked up again from the subcountry id on every call, so the subtitle
		// always follows the arguments.
		Region region = Region.findByUidPk(getArguments().getInt(EXTRA_SUBCOUNTRY_ID));
		return region.getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.districts, null);
		final ExpandableListView elv = (ExpandableListView) view.findViewById(R.id.listView);

		// Without search the bottom button is hidden further down, so the list's bottom padding is
		// set to zero to avoid an empty gap.
		if (!getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA)) {
			elv.setPadding(elv.getPaddingLeft(), elv.getPaddingTop(), elv.getPaddingRight(), 0);
		}

		final int subCountryId = getArguments().getInt(EXTRA_SUBCOUNTRY_ID);
		final SubCountryDistrictAdapter elvAdapter = new SubCountryDistrictAdapter(subCountryId, getLifecycleActivity());
		elv.setExpandableListAdapter(elvAdapter);

		elv.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(android.widget.ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(ELSATROApplication.context, MunicipalitiesActivity.class);
				// The group position is translated to the district id through the adapter. The
				// next screen works with ids, not list positions.
				ExpandableGroup district = (ExpandableGroup) elvAdapter.getGroup(groupPosition);
				intent.putExtra(MunicipalitiesFragment.EXTRA_DISTRICT_ID, district.getId());
				intent.putExtra(MunicipalitiesFragment.EXTRA_SUBCOUNTRY, subCountryId);
				intent.putExtra(DetailSearchFragment.SEARCH_ENABLED_EXTRA, getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA));
				intent.putExtra(MunicipalitiesFragment.EXTRA_SEARCH_PROFILE, buildSearchProfile());
				// The request is started on the hosting activity with request code 2, so the
				// result arrives there and not in this fragment.
				getLifecycleActivity().startActivityForResult(intent, 2);
				return true;
			}

		});

		elv.setListener(new ExpandableListView.OnGroupExpansionListener() {

			@Override
			public void onGroupExpansionChanged(int districtId, boolean expand) {
				int subCountry = getArguments().getInt(EXTRA_SUBCOUNTRY_ID);
				Geographicals.getInstance().selectDistrictWithId(districtId, expand, subCountry);
				// Refreshes the rows so they show the changed selection before the count request
				// goes out.
				elvAdapter.notifyDataSetChanged();
				
				// The array holds subcountries at index 0, districts at 1 and municipalities at 2.
				// The three parse calls below write each one into passedSearchProfile.
				String[] selectedGeographicalsAsString = Geographicals.getInstance().getSelectedGeographicalsAsString();
				SearchProfileTable table = new SearchProfileTable();
				table.parseDistricts(passedSearchProfile, selectedGeographicalsAsString[1]);
				table.parseSubCountries(passedSearchProfile, selectedGeographicalsAsString[0]);
				table.parseMunicipalities(passedSearchProfile, selectedGeographicalsAsString[2]);
				
				requestSearchCount();		
			}

		});

		// passedSearchProfile is set before the initial count request below and before any listener can
		// fire. Until then buildSearchProfile returns null.
		passedSearchProfile = (SearchProfile) getArguments().getSerializable(AbstractSearchFragment.EXTRA_SEARCH_PROFILE);
		
		if(getArguments().getBoolean(DetailSearchFragment.SEARCH_ENABLED_EXTRA)){
			view.findViewById(R.id.bottomButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					((AbstractSearchActivity) getLifecycleActivity()).openFilter(buildSearchProfile());
				}
			});
		}else{
			view.findViewById(R.id.bottomButton).setVisibility(View.GONE);
		}

		// The first count is requested only after passedSearchProfile has been assigned above.
		requestSearchCount();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		ExpandableListView elv = (ExpandableListView) getView().findViewById(R.id.listView);
		SubCountryDistrictAdapter ad = (SubCountryDistrictAdapter) elv.getExpandableListAdapter();
		// Refreshes the adapter first, because MunicipalitiesFragment may have changed the shared
		// Geographicals selection while this screen was in the background.
		ad.notifyDataSetChanged();
		
		// Expand every selected district group
		for (ExpandableGroup g : ad.getGroups()) {
			if (ad.isGroupExpanded(g)) {
				// The adapter works with group objects, but expandGroup needs a position, so the
				// group id is mapped back to its index.
				elv.expandGroup(ad.indexOfGroupId(g.getId()));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the whole singleton so that onActivityCreated can restore it after recreation.
		outState.putSerializable("geographicals", Geographicals.getInstance());
	}

}
