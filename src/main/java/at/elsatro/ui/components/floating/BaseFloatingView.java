/*
 * A base image button for floating views. The constructor keeps onDraw enabled, uses a software
 * layer from Honeycomb on, and reads the default display's size. The first layout's Y position is
 * kept in initialY, where -1 means no layout has happened yet.
 */
package at.elsatro.ui.components.floating;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;

public abstract class BaseFloatingView extends AppCompatImageButton {

    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new
            AccelerateDecelerateInterpolator();

    private float initialY = -1;

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout is recorded; later moves leave initialY unchanged.
        if (initialY == -1) {
            initialY = getY();
        }
    }

    public BaseFloatingView(Context context) {
        this(context, null);
    }

    public BaseFloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false); //making sure onDraw gets called
        if (android.os.Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        if (android.os.Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            // Before HONEYCOMB_MR2, Display.getSize is unavailable, so the older height getter is
            // called instead.
            display.getHeight();  // deprecated
        }
    }
}
