/*
 * Hosts a WebViewFragment that receives this activity's intent extras unchanged as its arguments;
 * onCreate only delegates to the superclass.
 */
package at.elsatro.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseFragmentActivity;
import app.base.WebViewFragment;

public class WebViewActivity extends BaseFragmentActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	protected Fragment createFragment() {
		Fragment fragment = new WebViewFragment();
		fragment.setArguments(this.getIntent().getExtras());
		return fragment;
	}

	@Override
	public String getScreenName() {
		return "AnzeigeHtml";
	}

}
