/*
 * Hosts the districts search fragment, giving it this activity's intent extras as arguments, and
 * closes with the modal exit animation.
 */
package at.elsatro.ui.filter;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.elsatro.R;

import app.search.AbstractSearchActivity;
import app.search.DistrictsFragment;

public class DistrictsActivity extends AbstractSearchActivity {

    @Override
    protected Fragment createFragment() {
        Fragment f = new DistrictsFragment();
        Bundle b = getIntent().getExtras();
        f.setArguments(b);
        return f;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that this exit animation replaces the default transition.
        overridePendingTransition(-1, R.anim.modal_parent_out);
    }

    @Override
    protected String getScreenName() {
        return "Bezirke";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child result with code 2 is passed on, with the same data, to this activity's caller,
        // and this screen finishes as well. Any other code gets the default handling.
        if (resultCode == 2) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
