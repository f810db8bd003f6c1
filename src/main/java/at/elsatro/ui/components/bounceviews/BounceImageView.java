/*
 * An image view whose touch input goes through a BounceTouchHelper: each constructor installs the
 * helper as the real touch listener via the superclass, and the overridden setter hands any
 * caller's listener to the helper instead.
 */
package at.elsatro.ui.components.bounceviews;

import bounce.BounceTouchHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BounceImageView extends AppCompatImageView {

    private final BounceTouchHelper bounceTouchHelper = new BounceTouchHelper(this);

    public BounceImageView(Context context) {
        super(context);
        super.setOnTouchListener(bounceTouchHelper);
    }

    /**
     * Passing the listener to the helper keeps the helper registered; calling super here would
     * replace it.
     */
    @Override public void setOnTouchListener(View.OnTouchListener l) {
        bounceTouchHelper.setTouchListener(l);
    }

    public BounceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnTouchListener(bounceTouchHelper);
    }
}
