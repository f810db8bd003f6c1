/*
 * A frame layout that shows and hides itself by scaling and fading through a Rebound spring. show
 * and hide call animateTo, which stores the direction in showRequested and runs the spring from 0
 * to 1; the update listener uses the value directly when showing and inverted when hiding, so
 * scale and alpha move between 0 and 1. When the spring rests, the listener commits shown, sets
 * the view GONE after a hide, and clears animating, which blocks new requests until then. The
 * pivot set in onMeasure anchors the scaling at this view's right edge and the parent's bottom
 * edge.
 */
package at.elsatro.ui.components.floating;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public abstract class BaseFloatingLayout extends FrameLayout {

    /**
     * Direction of the current or most recent animation; read by both spring callbacks.
     */
    private boolean showRequested;
    /**
     * Becomes true only when a show animation comes to rest; reset() clears it at once.
     */
    private boolean shown;
    private final Spring spring = SpringSystem.create().createSpring();
    /**
     * -1 means not yet laid out; the left edge from the first layout is kept for subclasses.
     */
    protected int initialLeft = -1;
    private float initialY = -1;

    /**
     * Set while the spring runs and cleared in onSpringAtRest; show and hide are ignored in
     * between.
     */
    boolean animating = false;

    /**
     * A call made while an animation is running is dropped. showRequested holds the target, and
     * true means showing.
     */
    private void animateTo(boolean shown) {
        if (animating) return;
        animating = true;
        showRequested = shown;

        if (shown) {
            spring.setSpringConfig(SpringConfig.defaultConfig);
            spring.setVelocity(20);
        } else {
            spring.setSpringConfig(SpringConfig.defaultConfig);
            spring.setVelocity(20);
        }

        // Both directions run the same 0 to 1 course; onSpringUpdate inverts it for hiding, so at
        // 0.25 during a hide the scale is 0.75.
        spring.setCurrentValue(0);
        spring.setEndValue(1);
    }

    /**
     * Snaps scale and alpha to zero with no spring, and only when shown; visibility is left as it
     * is.
     */
    private void resetScale(boolean animate) {
        if (shown) {
            shown = false;
            setScaleX(0);
            setScaleY(0);
            setAlpha(0);
        }
    }

    public void hide() {
        if (shown) {
            animateTo(false);
        }
    }

    public void reset() {
        resetScale(true);
    }

    public boolean isHidden() {
        return !shown;
    }

    public void show() {
        if (!shown) {
            setVisibility(VISIBLE);
            animateTo(true);

        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (initialLeft == -1) {
            initialLeft = left;
        }


        if (initialY == -1) {
            initialY = getY();
        }
    }

    public BaseFloatingLayout(Context context) {
        this(context, null);
    }
    /**
     * The parent must be a View. Example: parent height 1000 and y 700 give pivotY 300, which is
     * the parent's bottom edge in this view's coordinates.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       View parent = (View) getParent();
       float parentHeight = parent.getMeasuredHeight();
       float y = getY();

        setPivotX(getMeasuredWidth());
        setPivotY(parentHeight - y);
    }

    public BaseFloatingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
            display.getHeight();  // deprecated
        }

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        // Starts the spring at rest at 0 before the listener is attached.
        spring.setEndValue(0);

        spring.addListener(new SimpleSpringListener() {
            @Override public void onSpringAtRest(Spring spring) {
                // After a hide the view becomes GONE, so it no longer takes layout space.
                if (!showRequested) {
                    setVisibility(GONE);
                    shown = false;
                } else {
                    shown = true;
                }
                animating = false;
            }

            @Override public void onSpringUpdate(Spring spring) {
                float value;
                if (showRequested) {
                    value = (float) spring.getCurrentValue();
                } else {
                    value = 1 - (float) spring.getCurrentValue();
                }
                setScaleX(value);
                setScaleY(value);
                // animateTo sets the end value to 1, so alpha equals the scale during both
                // directions.
                setAlpha((float) ((value) / spring.getEndValue()));
            }
        });
    }
}
