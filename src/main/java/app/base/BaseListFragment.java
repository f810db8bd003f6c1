/*
 * The adapter is stored apart from the list view, so setListAdapter may be called before the view
 * exists and onCreateView attaches what was stored. Item clicks are forwarded unchanged to
 * onListItemClick, which subclasses override.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.elsatro.R;

/**
 * A fragment around the list android.R.id.list of getLayoutResId(). The list's first row is a
 * header with the title, so list positions are one ahead of adapter positions.
 */
public abstract class BaseListFragment extends BaseFragment {

    /**
     * Kept here because an adapter set in onCreate arrives before the list view exists.
     */
    private ListAdapter listAdapter;
    private ListView listView;

    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // The list is passed only for layout parameters (attach false); addHeaderView below adds
        // the header.
        TextView header = (TextView) inflater.inflate(R.layout.list_header, listView, false);
        header.setText(getTitle());
        // The header is not selectable, so taps on it do not reach the click listener.
        listView.addHeaderView(header, null, false);
        // The header is added before the adapter, as older ListView versions require.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions still count the header, so subclasses subtract one to index the
                // adapter.
                onListItemClick(listView, view, position, id);
            }
        });
        return rootView;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        // Before onCreateView the list is null and the adapter is only stored.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public ListView getListView() {
        return listView;
    }
}
