/*
 * Search screen for estate-type tags. The tags fragment gets the launching intent's extras as
 * arguments, and closing plays the modal exit animation after finish.
 */
package at.elsatro.ui.filter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.elsatro.R;

import app.search.AbstractSearchActivity;
import app.search.EstateTypeTagsFragment;

/**
 * Screen for selecting tags.
 */
public class TagsActivity extends AbstractSearchActivity {


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(-1, R.anim.modal_parent_out);
    }

    @Override
    protected Fragment createFragment() {
        Fragment f = new EstateTypeTagsFragment();
        Bundle b = getIntent().getExtras();
        f.setArguments(b);
        return f;
    }

    @Override
    protected String getScreenName() {
        return "Tags";
    }
}
