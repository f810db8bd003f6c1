/*
 * Lists every region as an expandable group with one empty child, keyed by the region's uidPk.
 * Before each refresh it marks the regions selected in the shared Geographicals: the child's
 * description comes from Geographicals, and a selected group that is not expanded gets selected.
 */
package app.search;

import android.content.Context;

import expandable.ExpandableChild;
import expandable.ExpandableGroup;
import expandable.SelectableExpandableAdapter;

import at.elsatro.model.Geographicals;
import at.elsatro.model.Region;

import java.util.ArrayList;
import java.util.List;

public class SubCountryAdapter extends SelectableExpandableAdapter {

    public SubCountryAdapter(Context context) {
        super(context);
        List<ExpandableGroup> groups = new ArrayList<>();
        ExpandableGroup group;
        // Each region gets a child up front, so markSelectedSubCountries can set a description
        // without checking for null.
        for (Region region : Region.findAll()) {
            group = new ExpandableGroup();
            group.setTitle(region.getName());
            group.setId(region.getUidPk());
            ExpandableChild child = new ExpandableChild();
            group.setChild(child);

            groups.add(group);
        }

        setGroups(groups);
    }

    /**
     * index advances together with the loop over groups, so getGroup(index) refers to the same
     * group being checked.
     */
    private void markSelectedSubCountries() {

        int index = 0;
        for (ExpandableGroup group : groups) {
            if (Geographicals.getInstance().isSubCountrySelected(group.getId())) {
                group.getChild().setDescription(Geographicals.getInstance().getSubCountryDescription(group.getId()));
                if (!isGroupExpanded((ExpandableGroup) getGroup(index))) {
                    selectGroup(index);
                }
            }
            ++index;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The groups are marked before super.notifyDataSetChanged, so the refreshed views show the
        // current selection.
        markSelectedSubCountries();
        super.notifyDataSetChanged();
    }
}
