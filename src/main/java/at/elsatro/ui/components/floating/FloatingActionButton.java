/*
 * A floating action button with a fixed drawable that passes every touch event to a TouchHelper
 * and redraws through onStateChanged. The helper's bounds are refreshed whenever the layout
 * position changes.
 */
package at.elsatro.ui.components.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import at.elsatro.R;

import app.ui.TouchHelper;

public class FloatingActionButton extends BaseFloatingView implements TouchHelper.StateListener {

    private final TouchHelper touchHelper = new TouchHelper(this);

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    @Override public void onStateChanged(boolean touchedTop) {
        invalidate();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The helper takes the bounds as left, right, top, bottom, not in onLayout's order.
            touchHelper.setBounds(left, right, top, bottom);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The helper runs first so it sees every event even when super consumes it; the event
        // counts as consumed if either one handles it.
        boolean result = touchHelper.handleTouch(event);
        return super.onTouchEvent(event) || result;
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.search_filter_fab);
    }
}
