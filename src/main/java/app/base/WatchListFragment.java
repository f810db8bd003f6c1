package app.base;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.EstateDraft;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.ui.RealEstateDetailActivity;

/**
 * The estates on the watch list with their notices; a tap opens the detail of the entry.
 */
public class WatchListFragment extends BaseListFragment {

    private final SearchResultFragment.EstateAdapter adapter = new SearchResultFragment.EstateAdapter(true);

    @Override
    public String getTitle() {
        return getString(R.string.watch_list_title);
    }

    /**
     * Read again each time the screen shows, so entries taken off on the detail are gone.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.setEstates(new ContentRepository<EstateDraft>().queryList(EstateDraft.class, null, "_id"));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List position 0 is the header row.
        Intent intent = new Intent(ELSATROApplication.context, RealEstateDetailActivity.class);
        intent.putExtra(RealEstateDetailFragment.EXTRA_UID, adapter.getItem(position - 1).getUid());
        intent.putExtra(RealEstateDetailFragment.EXTRA_TYPE, RealEstateDetailFragment.TYPE_SECONDARY);
        startActivity(intent);
    }
}
