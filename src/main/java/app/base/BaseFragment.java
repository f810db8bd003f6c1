/*
 * Fragments built on this base declare a title and subtitle by overriding getTitle and
 * getSubtitle, and onResume writes them into the host's support action bar. The toolbar is only
 * touched when the host is an AppCompatActivity with a support action bar; otherwise updates do
 * nothing. The tracking methods write their events to the log through LogUtils.
 */
package app.base;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.LogUtils;

/**
 * Base of the app's fragments: the hosting activity, the toolbar's title and subtitle, and
 * tracking.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Plain getActivity(), so null while the fragment is not attached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public String getTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Defaults to the title, for subclasses that want a different header text.
     */
    public String getHeaderTitle() {
        return getTitle();
    }

    /**
     * The simple class name, e.g. "SearchResultFragment".
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null title leaves the toolbar as the previous screen set it.
        if (getTitle() != null) {
            updateHeader(getTitle(), getSubtitle());
        }
    }

    /**
     * Null for hosts that are not AppCompatActivity or have no support action bar; callers then
     * skip the update.
     */
    private static ActionBar getActionBar(Activity owner) {
        return owner instanceof AppCompatActivity ? ((AppCompatActivity) owner).getSupportActionBar() : null;
    }

    /**
     * Shows the title and the subtitle in the host's toolbar.
     */
    public void updateHeader(String title, String subtitle) {
        ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Takes the owner explicitly; a null owner fails the instanceof test and nothing changes.
     */
    public void setSubtitle(String subtitle, Activity owner) {
        ActionBar actionBar = getActionBar(owner);
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public void trackScreen(String category, String screenName) {
        // Category and screen name are joined without a separator, e.g. "Search" and "Results" log
        // "Screen: SearchResults".
        LogUtils.logInfo("Screen: " + category + screenName);
    }

    public void trackEvent(String category, String action) {
        LogUtils.logInfo("Event: " + category + " " + action);
    }

    public void trackEvent(String category, String action, long value) {
        LogUtils.logInfo("Event: " + category + " " + action + " " + value);
    }

    public void logEvent(String name, String category, String action, long value) {
        // Same as trackEvent with a value, but with the event name in front.
        LogUtils.logInfo("Event " + name + ": " + category + " " + action + " " + value);
    }

    /**
     * Makes the field a field of whole numbers.
     */
    protected void initNumberField(View rootView, int resId) {
        ((TextView) rootView.findViewById(resId)).setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
