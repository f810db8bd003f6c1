/*
 * Hosts a WatchListFragment that receives this activity's intent extras unchanged as its
 * arguments.
 */
package at.elsatro.ui;

import androidx.fragment.app.Fragment;

import app.base.BaseFragmentActivity;
import app.base.WatchListFragment;

public class WatchListActivity extends BaseFragmentActivity {

	@Override
	protected Fragment createFragment() {
		Fragment fragment = new WatchListFragment();
		fragment.setArguments(this.getIntent().getExtras());
		return fragment;
	}

	@Override
	public String getScreenName() {
		return "Merkliste";
	}
}
