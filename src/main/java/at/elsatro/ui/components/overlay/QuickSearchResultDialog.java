/*
 * Dropdown dialog that lists quick-search results, built on Dialog with the shared list layout.
 * setListData loads the adapter and updateResults shows the dialog. show only goes ahead when
 * there are results or force-show is on, so callers can open the dialog before results arrive.
 * Picking a row passes the item to the listener and hides the dialog, which starts GONE and does
 * not take focus.
 */
package at.elsatro.ui.components.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.elsatro.R;
import at.elsatro.ui.components.typeface.TypeFaceTextView;
import at.elsatro.ui.filter.quicksearch.QuickSearchItem;

import java.util.List;

public class QuickSearchResultDialog extends Dialog {

    OnItemSelectedListener itemSelectedListener;
    ResultAdapter resultAdapter;
    ListView listView;
    /**
     * Lets show go ahead with an empty adapter; any non-null setListData clears it.
     */
    boolean forceShow = false;

    public QuickSearchResultDialog(Context context) {
        super(context);

        setVisibility(GONE);
        // Turns off Dialog's requestFocus at the end of the show animation, and the next line
        // makes the view itself not focusable.
        setAllowRequestFocus(false);
        this.setFocusable(false);



        // The list lives in the content view, which getContentView inflated during the super
        // constructor, so findViewById finds it here.
        listView = (ListView) findViewById(R.id.listview_dialog);
        resultAdapter = new ResultAdapter(getContext());
        listView.setAdapter(resultAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemSelectedListener != null)
                    itemSelectedListener.onItemSelected(resultAdapter.getItem(position - listView.getHeaderViewsCount()));
                // Hides after every click, whether or not a listener is set.
                hide();
            }
        });
    }

    @Override
    protected View getContentView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.dialog_quick_type, this, false);
    }

    @Override
    protected Integer getIndicatorColor() {
        return getResources().getColor(R.color.dialog_background);
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return itemSelectedListener;
    }

    @Override
    public void show() {
        // With no results and force-show off, nothing happens.
        if (!resultAdapter.isEmpty() || forceShow)
            super.show();
    }

    /**
     * Shows the current results, or the dialog waiting for them while force-show is on.
     */
    public void updateResults() {
        show();
    }

    public void disableForceShow() {
        this.forceShow = false;
    }

    public void enableForceShow() {
        if (!this.forceShow)
            this.forceShow = true;
    }

    /**
     * A non-null list ends force-show, and an empty list also hides the dialog before the adapter
     * is cleared. Null keeps force-show as it is and only empties the adapter. New data never
     * shows the dialog; updateResults does that.
     */
    public void setListData(List<QuickSearchItem> listData) {
        if (listData != null) {
            disableForceShow();
            if (listData.size() <= 0) hide();
        }
        resultAdapter.replaceData(listData);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.itemSelectedListener = onItemSelectedListener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(QuickSearchItem item);
    }

    /**
     * Keeps a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TypeFaceTextView titleView, typeView;
    }


    public static class ResultAdapter extends ArrayAdapter<QuickSearchItem> {

        private final LayoutInflater inflater;

        public ResultAdapter(Context context) {
            super(context, R.layout.dialog_searchresult_listchild);
            inflater = LayoutInflater.from(getContext());
        }

        public void replaceData(List<QuickSearchItem> searchItems) {

            // Cleared first, so null or empty input leaves the adapter empty.
            clear();
            if (searchItems != null)
                addAll(searchItems);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_searchresult_listchild, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TypeFaceTextView) convertView.findViewById(R.id.dialog_list_textView_title);
                holder.typeView = (TypeFaceTextView) convertView.findViewById(R.id.dialog_list_textView_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The title shows the item's text and the second view shows its type's toString.
            holder.titleView.setText(getItem(position).getText());
            holder.typeView.setText(getItem(position).getType().toString());

            return convertView;
        }
    }
}
