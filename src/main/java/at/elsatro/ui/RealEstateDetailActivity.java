/*
 * Hosts a RealEstateDetailFragment inside the layout from getLayoutResId and passes it this
 * activity's intent extras unchanged as its arguments, so the fragment reads the keys the caller
 * put in; getToolbar returns the inherited toolbar.
 */
package at.elsatro.ui;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import at.elsatro.R;

import app.base.BaseFragmentActivity;
import app.base.RealEstateDetailFragment;

public class RealEstateDetailActivity extends BaseFragmentActivity {

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * The toolbar lies over the top of the detail, which scrolls beneath it.
	 */
	@Override
	protected int getLayoutResId() {
		return R.layout.real_estate_detail_activity;
	}

	@Override
	protected Fragment createFragment() {
		Fragment fragment = new RealEstateDetailFragment();
		fragment.setArguments(this.getIntent().getExtras());
		return fragment;
	}

	@Override
	protected String getScreenName() {
		return "Detailseite";
	}

}
