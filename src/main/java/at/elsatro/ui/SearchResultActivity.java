/*
 * Hosts a SearchResultFragment built from the intent extras. On finish, when that fragment has a
 * quick-filter menu, it sets result code 3 with the menu's price and size extras, which
 * SearchFilterActivity reads back.
 */
package at.elsatro.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import at.elsatro.R;

import app.base.BaseFragmentActivity;
import app.base.SearchResultFragment;

public class SearchResultActivity extends BaseFragmentActivity {

	@Override
	public void finish() {

		Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
		if (f != null) {
			if (f instanceof SearchResultFragment) {
				SearchResultFragment fragment = (SearchResultFragment) f;
				if (fragment.getQuickFilterMenu() != null) {
					Intent i = new Intent();
					i.putExtra(SearchResultFragment.EXTRA_QUICK_FILTER_PRICE, fragment.getQuickFilterMenu().getPriceTo());
					i.putExtra(SearchResultFragment.EXTRA_QUICK_FILTER_SIZE, fragment.getQuickFilterMenu().getSizeFrom());
					// Set before super.finish, so the caller receives it; without a quick-filter
					// menu no result is set here.
					setResult(3, i);
				}
			}
		}
		super.finish();

	}

	@Override
	protected Fragment createFragment() {
		Fragment fragment = new SearchResultFragment();
		fragment.setArguments(this.getIntent().getExtras());
		return fragment;
	}

	@Override
	public String getScreenName() {
		return "Suchergebnisse";
	}

}
