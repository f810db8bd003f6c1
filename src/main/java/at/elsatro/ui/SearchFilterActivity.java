/*
 * Hosts a SearchFragment built from the intent extras and handles two result codes: 2 opens
 * SearchResultActivity for the search profile returned in the data, and 3 stores the quick-filter
 * price and size that SearchResultActivity sends back when it finishes.
 */
package at.elsatro.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import at.elsatro.ELSATROApplication;

import app.base.BaseFragmentActivity;
import app.base.SearchResultFragment;
import app.search.DetailSearchFragment;
import app.search.SearchFragment;

public class SearchFilterActivity extends BaseFragmentActivity {

	/**
	 * Both fields hold -1 when a code 3 result lacks the matching extra, and stay unchanged after
	 * other results.
	 */
	public int priceTo;
	public int sizeFrom;

	@Override
	protected String getScreenName() {
		return "Suche";
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// For codes 2 and 3 the data intent is read without a null check, so those results must
		// carry data.
		if (resultCode == 2) {
			// Open the results for the returned search profile
			final Intent intent = new Intent(ELSATROApplication.context, SearchResultActivity.class);
			intent.putExtra(SearchResultFragment.EXTRA_FROM_EXISTING_SEARCH_PROFILE, false);
			intent.putExtra(SearchResultFragment.EXTRA_SEARCH_PROFILE_URI, (Parcelable) data.getParcelableExtra(DetailSearchFragment.EXTRA_EXISTING_PROFILE_URI));
			// The launch runs 100 ms later through a Handler on this thread and uses request code
			// 3.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					startActivityForResult(intent, 3);
				}
			}, 100);
			// Code 2 returns before the superclass sees the result; other codes reach it.
			return;
		} else if (resultCode == 3) {
			// Results from searchresult
			priceTo = data.getExtras().getInt(SearchResultFragment.EXTRA_QUICK_FILTER_PRICE, -1);
			sizeFrom = data.getExtras().getInt(SearchResultFragment.EXTRA_QUICK_FILTER_SIZE, -1);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Fragment createFragment() {
		Fragment fragment = new SearchFragment();
		fragment.setArguments(this.getIntent().getExtras());
		return fragment;
	}

}
