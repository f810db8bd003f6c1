/*
 * Hosts the search-profile editing fragment, with the intent extras as its arguments, and closes
 * with the modal exit animation.
 */
package at.elsatro.ui.filter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.elsatro.R;
import at.elsatro.model.Geographicals;

import app.base.BaseFragmentActivity;
import app.search.EditSearchProfileFragment;

/**
 * This allows to edit a search filter.
 */
public class EditSearchFilterActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Fragment f = new EditSearchProfileFragment();
        Bundle b = getIntent().getExtras();
        f.setArguments(b);
        return f;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(-1, R.anim.modal_parent_out);
    }

    @Override
    protected String getScreenName() {
        return "SuchprofilEditieren";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back resets the shared Geographicals instance and replaces the shared estate-type
        // and tag selector with an empty one.
        Geographicals.resetInstance();
        EstateTypesAndTagsSelector.reset();
    }
}
