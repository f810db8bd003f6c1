/*
 * A WebView created in code is the fragment's entire view, built and loaded anew each time
 * onCreateView runs.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at EXTRA_URL of its arguments, following links inside the view.
 */
public class WebViewFragment extends BaseFragment {
    public static final String EXTRA_URL = WebViewFragment.class.getCanonicalName() + ".EXTRA_URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getLifecycleActivity());
        // Without a WebViewClient link loads are handed to other apps; the default client keeps
        // them in this view.
        webView.setWebViewClient(new WebViewClient());
        // The fragment's arguments must be set, holding EXTRA_URL.
        webView.loadUrl(getArguments().getString(EXTRA_URL));
        return webView;
    }
}
