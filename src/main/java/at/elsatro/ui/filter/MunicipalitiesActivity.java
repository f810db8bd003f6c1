/*
 * Search screen whose fragment is the municipalities list, created with the launching intent's
 * extras as its arguments.
 */
package at.elsatro.ui.filter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.search.AbstractSearchActivity;
import app.search.MunicipalitiesFragment;

/**
 * Filter for municipalities
 */
public class MunicipalitiesActivity extends AbstractSearchActivity {

    @Override
    protected Fragment createFragment() {
        Fragment f = new MunicipalitiesFragment();
        // Extras are null when none were sent, and are passed on as they are.
        Bundle b = getIntent().getExtras();
        f.setArguments(b);
        return f;
    }

    @Override
    protected String getScreenName() {
        return "Gemeinden";
    }

}
