package app.base;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.LogUtils;

/**
 * Base of every screen: the toolbar, back handling through a listener, and the screen name.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public interface OnBackPressedListener {
        /**
         * Returns true when the back press is handled and the screen stays.
         */
        boolean onBackPressed(boolean cancelled);
    }

    protected Toolbar toolbar;
    private OnBackPressedListener onBackPressedListener;

    protected String getScreenName() {
        return null;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null && onBackPressedListener.onBackPressed(false)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo("Screen: " + getScreenName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
