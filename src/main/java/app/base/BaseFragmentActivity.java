/*
 * Sets the layout, installs R.id.toolbar as the support action bar with the up arrow, and places
 * the subclass's fragment in R.id.frame.
 */
package app.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.elsatro.R;

/**
 * A screen of one fragment under the toolbar.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    /**
     * The layout with the toolbar R.id.toolbar and the fragment's container R.id.frame.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the earlier fragment into the frame, so a
        // new one is created only on first start; without this check two would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.frame) == null) {
            Fragment fragment = createFragment();
            // A null fragment leaves the frame empty.
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
            }
        }
    }
}
