/*
 * Builds one expandable group per estate type, each with a single child row. Before each redraw it
 * brings the group expansion and the child texts in line with the EstateTypesAndTagsSelector
 * singleton.
 */
package app.search;

import android.content.Context;

import at.elsatro.model.EstateType;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;
import expandable.ExpandableChild;
import expandable.ExpandableGroup;
import expandable.SelectableExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class EstateTypesAdapter extends SelectableExpandableAdapter {

	public EstateTypesAdapter(Context context) {
		super(context);

		List<ExpandableGroup> groups = new ArrayList<>();
		for (EstateType type : EstateType.getEstateTypes()) {
			ExpandableGroup group = new ExpandableGroup();
			group.setTitle(type.getLocalizedString());
			// The group id is the estate type's int value, which EstateType.fromInt turns back
			// into the type during updates.
			group.setId(type.getValue());
			
			ExpandableChild child = new ExpandableChild();
			group.setChild(child);
			groups.add(group);
		}
		
		setGroups(groups);
	}

	@Override
	public void notifyDataSetChanged() {
		updateEstateTypeTags();
		super.notifyDataSetChanged();
	}

	
	/**
	 * Walks the groups in adapter order, with i as the matching position. A selected type gets its
	 * tags, or "Keine Tags" when there are none, as the child text, and its group is selected if
	 * it is not already expanded. A type that is not selected but still expanded is toggled
	 * closed.
	 */
	private void updateEstateTypeTags() {
		int i = 0;
		for (ExpandableGroup estateTypeGroup : groups) {
			EstateType estateType = EstateType.fromInt(estateTypeGroup.getId());
			if (EstateTypesAndTagsSelector.getInstance().getSelectedEstateTypes().contains(estateType)) {
				ExpandableChild child = estateTypeGroup.getChild();
				if (EstateTypesAndTagsSelector.getInstance().getSelectedTagsForEstateType(estateType).isEmpty()) {
					child.setDescription("Keine Tags");
				} else {
					child.setDescription(EstateTypesAndTagsSelector.getInstance().getSelectedTagsForEstateTypeAsString(estateType));
				}
				ExpandableGroup group = (ExpandableGroup) getGroup(i);
				if (!isGroupExpanded(group)) {
					selectGroup(i);
				}
			} else if (isGroupExpanded(estateTypeGroup)) {
				// A type dropped from the selector is no longer selected here either.
				toggleGroup(i);
			}
			i++;
		}
	}
}
