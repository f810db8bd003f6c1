/*
 * Full-size layer added over a parent view; it holds one overlay and keeps it just below an anchor
 * view. attach builds the layer, and the constructor wires the overlay's listeners and adds the
 * layer to the parent. The layer and the overlay both start GONE. The overlay's show listener
 * makes the layer visible, and its dismissed listener hides the layer again after the hide
 * animation. Clicks on the layer outside the overlay and the back key both dismiss through
 * overlay.hide.
 */
package at.elsatro.ui.components.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class OverlayView extends FrameLayout {


    View anchorView;
    Overlay overlay;
    ViewGroup parentView;

    /**
     * True until the first anchor layout pass, so that pass places the overlay even if the
     * anchor's top has not changed.
     */
    boolean pendingPosition = true;

    private OverlayView(Context context, Overlay overlay, View anchorView, ViewGroup parent, ViewGroup.LayoutParams lp) {
        super(context);
        this.anchorView = anchorView;
        this.overlay = overlay;
        this.parentView = parent;

        // setup registers a listener on the anchorView field, so the fields are assigned first.
        setup(overlay);

        addView(overlay.getView(), lp);

        // Fills the whole parent, so clicks anywhere outside the overlay reach this layer's click
        // listener.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void attach(Context context, Overlay overlay, View anchorView, ViewGroup parentView) {
        // The overlay spans the full width and wraps its height.
        new OverlayView(context, overlay, anchorView, parentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void dismiss() {
        overlay.hide();
    }

    /**
     * Vertical distance from the parent's top to the child's top in screen coordinates; for
     * example, a parent top of 100 and a child top of 250 give 150.
     */
    private int measureYOffset(View parent, View child) {
        int[] rootLocation = new int[2];
        parent.getLocationOnScreen(rootLocation);
        int rootTop = rootLocation[1];

        int[] childLocation = new int[2];
        child.getLocationOnScreen(childLocation);
        int childTop = childLocation[1];

        return childTop - rootTop;
    }

    private void setup(final Overlay overlay) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != overlay.getView())
                    dismiss();
            }
        });
        // Dialog keeps a single listener of each kind, so a listener set on the overlay later
        // replaces these.
        overlay.setDismissedListener(new Overlay.OnDismissedListener() {
            @Override
            public void onDismissed() {
                setVisibility(GONE);
            }
        });
        overlay.setOnShowListener(new Overlay.OnShowListener() {
            @Override
            public void onShow() {
                setVisibility(VISIBLE);
            }
        });
        anchorView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Moves the overlay to the anchor's bottom edge in parent coordinates: an anchor
                // 48 px high whose top is 150 px below the parent's top gives y 198.
                if (oldTop != top || pendingPosition) {
                    overlay.getView()
                            .setY(anchorView.getHeight() + measureYOffset(parentView, anchorView));
                    pendingPosition = false;
                }
            }
        });

        // Both start hidden; Dialog.show finds them not shown and fires the show listener, which
        // makes this layer visible.
        setVisibility(GONE);
        overlay.getView().setVisibility(GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key dismisses the overlay and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
