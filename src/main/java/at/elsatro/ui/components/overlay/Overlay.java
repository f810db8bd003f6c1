/*
 * Contract between an overlay and its host: the host gets the overlay's view, asks it to hide, and
 * listens for show and dismissal.
 */
package at.elsatro.ui.components.overlay;

import android.view.View;

/**
 * An interface every Overlay must implement
 */
public interface Overlay {

    interface OnDismissedListener {
        void onDismissed();
    }

    interface OnShowListener {
        void onShow();
    }

    View getView();

    void hide();

    void setDismissedListener(OnDismissedListener dismissedListener);

    void setOnShowListener(OnShowListener showListener);
}
