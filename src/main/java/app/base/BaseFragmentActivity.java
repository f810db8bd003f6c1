package app.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.elsatro.R;

/**
 * A screen of one fragment under the toolbar.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentById(R.id.frame) == null) {
            Fragment fragment = createFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
            }
        }
    }
}
