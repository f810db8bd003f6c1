/*
 * Feeds an expandable list from ExpandableGroup objects, each of which shows zero or one child
 * row. Group positions that are marked selected are kept in expandedGroups: toggleGroup and
 * selectGroup change that list, and getGroupView draws those groups as checked. When the list view
 * reports an expand or collapse, extraHeight is adjusted by one child height, and getTotalHeight
 * adds that to the height of all groups so a caller can size the list. setGroups must be called
 * before any count or view is requested, because groups starts out null.
 */
package expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import at.elsatro.R;
import at.elsatro.utils.Typeface;

import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectableExpandableAdapter extends BaseExpandableListAdapter
{
    private final float childHeight;
    private final Context context;
    private final float groupHeight;
    /**
     * Holds group positions, not group ids, so after setGroups each entry points to whatever group
     * is now at that position.
     */
    private final List<Integer> expandedGroups = new ArrayList<>();
    /**
     * Whole pixels added by the expanded groups that have a child, changed only by onGroupExpanded
     * and onGroupCollapsed.
     */
    private int extraHeight;
    protected List<ExpandableGroup> groups;

    public SelectableExpandableAdapter(Context context)
    {
        this.context = context;
        this.childHeight = context.getResources().getDimension(R.dimen.expandable_list_child_height);
        this.groupHeight = context.getResources().getDimension(R.dimen.expandable_list_group_height);
    }

    public List<ExpandableGroup> getGroups()
    {
        return groups;
    }

    // Height of all groups plus the children of the expanded ones
    public float getTotalHeight()
    {
        // The cast truncates only the group part. For example, 3 groups at 48.5 give 145, and one
        // expanded child of 40 brings the total to 185.
        return (int) (getGroupCount() * groupHeight) + extraHeight;
    }

    public float getChildHeight()
    {
        return childHeight;
    }

    /**
     * Returns the first group with that id, or -1 if none matches.
     */
    public int indexOfGroupId(int groupId)
    {
        for (ExpandableGroup group : groups)
        {
            if (group.getId() == groupId)
                return groups.indexOf(group);
        }
        return -1;
    }

    public boolean isGroupExpanded(ExpandableGroup group)
    {
        int groupIndex = groups.indexOf(group);

        return this.expandedGroups.contains(groupIndex);
    }

    public void toggleGroup(Integer index)
    {
        // index is an Integer, so remove(Object) drops that value and not the element at that
        // position.
        if (this.expandedGroups.contains(index))
        {
            this.expandedGroups.remove(index);
        }
        else
        {
            this.expandedGroups.add(index);
        }
    }

    /**
     * This only ever adds, so calling it again on a selected group changes nothing.
     */
    public void selectGroup(int index)
    {
        if (!this.expandedGroups.contains(index))
        {
            this.expandedGroups.add(index);
        }
    }

    public void setGroups(List<ExpandableGroup> groups)
    {
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // childPosition is ignored because a group has at most one child.
        return groups.get(groupPosition).getChild();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ExpandableChild childItem = (ExpandableChild) getChild(groupPosition, childPosition);
        View view = convertView;

        if (view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.expandable_list_child_item, parent, false);
        }

        TextView child = (TextView) view.findViewById(R.id.child);
        child.setText(childItem.getTitle());
        // The child's value is stored in the tag so that code handling the click can read it back
        // from the view.
        child.setTag(childItem.getValue());

        ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        if (groups.get(groupPosition).getChild() == null)
            return 0;

        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ExpandableGroup group = (ExpandableGroup) getGroup(groupPosition);
        View view = convertView;

        if (view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.expandable_list_group_item, parent, false);
        }

        CheckedTextView groupTextView = (CheckedTextView) view.findViewById(R.id.group);
        // The checked state comes from expandedGroups, not from the isExpanded argument.
        groupTextView.setChecked(expandedGroups.contains(groupPosition));
        groupTextView.setText(group.getTitle());
        groupTextView.setTag(groupPosition);

        ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);

        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        super.onGroupCollapsed(groupPosition);
        // A group without a child shows no row, so its height never changes.
        if (getChildrenCount(groupPosition) == 0)
            return;

        // The cast drops any fraction: with childHeight 40, an extraHeight of 40 falls back to 0.
        extraHeight = (int) (extraHeight - childHeight);
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
        if (getChildrenCount(groupPosition) == 0)
            return;

        // This mirrors onGroupCollapsed, so matching expand and collapse calls cancel each other
        // out.
        extraHeight = (int) (extraHeight + childHeight);
    }
}
