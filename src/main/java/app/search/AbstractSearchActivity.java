/*
 * Hands a search profile back to the calling screen by storing it as an implicit profile,
 * returning its URI with result code 2 and finishing; nothing happens when storing yields no URI.
 */
package app.search;

import android.content.Intent;
import android.net.Uri;

import app.base.BaseFragmentActivity;
import at.elsatro.ELSATROApplication;
import at.elsatro.model.SearchProfile;
import at.elsatro.ui.SearchFilterActivity;

public abstract class AbstractSearchActivity extends BaseFragmentActivity {

    public void openFilter(SearchProfile searchProfile) {
        Uri uri = SearchProfile.addImplicitSearchProfile(searchProfile);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(ELSATROApplication.context, SearchFilterActivity.class);
        intent.putExtra(DetailSearchFragment.EXTRA_EXISTING_PROFILE_URI, uri);
        setResult(2, intent);
        finish();
    }
}
