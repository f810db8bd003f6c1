/*
 * An expandable list that keeps a SelectableExpandableAdapter as the record of which groups are
 * open. A group click toggles that state in the adapter, optionally resizes the view, then reports
 * the group's id and the adapter's expanded flag to the listener. setExpandableListAdapter must
 * run before any group click or enableFixedHeight, since both dereference the adapter field. In
 * fixed-height mode the layout height follows the adapter's total height, and a state restore
 * copies the list's expanded groups back into the adapter before reapplying it.
 */
package at.elsatro.ui.components.expandablelist;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import expandable.ExpandableGroup;
import expandable.SelectableExpandableAdapter;

public class ExpandableListView extends android.widget.ExpandableListView {

    public interface OnGroupExpansionListener {
        void onGroupExpansionChanged(int groupId, boolean isExpanded);
    }

    private SelectableExpandableAdapter adapter;
    private OnGroupExpansionListener groupExpansionListener;
    private boolean fixedHeight;

    public ExpandableListView(Context context) {
        super(context);

        setupGroupClickListener();
    }

    /**
     * Runs before the base list expands or collapses the group, so isGroupExpanded still reports
     * the old state. With total height 300 and child height 50, opening a closed group sets 350
     * and closing an open one sets 250.
     */
    private void updateHeightForGroup(int position) {
        float heightOffset;
        boolean isExpanding = !isGroupExpanded(position);

        if (isExpanding) {
            heightOffset = adapter.getChildHeight();
        } else {
            heightOffset = adapter.getChildHeight() * -1;
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        float height = adapter.getTotalHeight();
        params.height = (int) (height + heightOffset);
    }

    private void setupGroupClickListener() {
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(android.widget.ExpandableListView parent, View view, int
                    groupPosition, long id) {
                adapter.toggleGroup(groupPosition);

                if (fixedHeight) {
                    updateHeightForGroup(groupPosition);
                }

                if (groupExpansionListener != null) {
                    ExpandableGroup group = (ExpandableGroup) adapter.getGroup(groupPosition);
                    groupExpansionListener.onGroupExpansionChanged(group.getId(), adapter.isGroupExpanded(group));
                }
                // Returning false lets the base ExpandableListView perform its own expand or
                // collapse after this handler.
                return false;
            }
        });
    }

    /**
     * Needs the adapter set and layout params present; otherwise the calls below throw.
     */
    public void enableFixedHeight() {
        fixedHeight = true;
        ViewGroup.LayoutParams params = getLayoutParams();
        float height = adapter.getTotalHeight();
        params.height = (int) height;
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (fixedHeight) {
            // The list's expansion state restored by super is replayed into the adapter so its
            // total height matches before the height is reapplied.
            SelectableExpandableAdapter adapter = (SelectableExpandableAdapter) getExpandableListAdapter();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (isGroupExpanded(i)) {
                    adapter.onGroupExpanded(i);
                }
            }
            enableFixedHeight();
        }
    }

    public void setExpandableListAdapter(SelectableExpandableAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);

        // Position is taken as the group's order in getGroups(), so that order must match the
        // adapter's group positions.
        int index = 0;

        for (ExpandableGroup group : adapter.getGroups()) {
            boolean shouldExpandGroup = adapter.isGroupExpanded(group);

            if (shouldExpandGroup) {
                expandGroup(index);
            }

            index++;
        }
    }

    public void setListener(OnGroupExpansionListener groupExpansionListener) {
        this.groupExpansionListener = groupExpansionListener;
    }

    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupGroupClickListener();
    }

    public ExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupGroupClickListener();
    }
}
