/*
 * Lists the districts of one sub-country as selectable groups; each district with municipalities
 * gets a child row whose description comes from Geographicals. Districts already selected there
 * start out selected. notifyDataSetChanged refreshes the descriptions and selections before the
 * normal refresh.
 */
package app.search;

import android.content.Context;

import at.elsatro.model.District;
import at.elsatro.model.Geographicals;

import expandable.ExpandableChild;
import expandable.ExpandableGroup;
import expandable.SelectableExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class SubCountryDistrictAdapter extends SelectableExpandableAdapter {

	private final int subCountryId;

	/**
	 * Walks the groups with a running index that matches each group's position. Only selected
	 * districts that have a child row get a fresh description, and they are selected again when
	 * not expanded. Nothing is deselected here.
	 */
	private void refreshDistrictDescriptions() {
		int i = 0;
		for (ExpandableGroup expandableGroup : groups) {
			ExpandableChild child = expandableGroup.getChild();
			if (Geographicals.getInstance().isDistrictSelected(expandableGroup.getId()) && child != null) {
				child.setDescription(Geographicals.getInstance().getDistrictsDescription(expandableGroup.getId()));
				if (Geographicals.getInstance().isDistrictSelected(expandableGroup.getId())) {
					if (!isGroupExpanded((ExpandableGroup) getGroup(i)))
						selectGroup(i);
				}
			}
			++i;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		refreshDistrictDescriptions();
		super.notifyDataSetChanged();
	}

	public SubCountryDistrictAdapter(int subCountryId, Context context) {
		super(context);
		this.subCountryId = subCountryId;
		List<ExpandableGroup> groups = new ArrayList<ExpandableGroup>();
		// i tracks the position each group will have after setGroups.
		int i = 0;
		// Subcountry / region
		for (District district : District.getBySubCountryId(subCountryId)) {
			ExpandableGroup group = new ExpandableGroup();
			group.setId(district.getUidPk());
			group.setTitle(district.getName());
			if (district.getNumMunicipalities() > 0) {
				ExpandableChild geographicalsChild = new ExpandableChild();
				group.setChild(geographicalsChild);
				if (Geographicals.getInstance().isDistrictSelected(district.getUidPk()))
					geographicalsChild.setDescription(Geographicals.getInstance().getDistrictsDescription(district.getUidPk()));
			}
			if (Geographicals.getInstance().isDistrictSelected(district.getUidPk()))
				selectGroup(i);
			groups.add(group);
			++i;
		}
		this.setGroups(groups);
	}
}
