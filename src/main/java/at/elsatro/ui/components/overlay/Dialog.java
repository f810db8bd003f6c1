/*
 * Base overlay view that stacks a selection indicator image, centered, over a content view
 * supplied by the subclass, and animates showing and hiding with a rebound spring. Both show and
 * hide go through animate, which always runs the spring from 0 to 1. The update callback uses that
 * value as the scale when showing and one minus it when hiding, and scales about the top-center
 * pivot set in onMeasure. When the spring rests after hiding, the dialog turns GONE and calls its
 * dismissed listener. After showing, it may take focus, so that the back key reaches onKeyDown.
 */
package at.elsatro.ui.components.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.elsatro.R;

import app.ui.ViewUtils;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * A Dialog that shows the Selection Indicator above the
 * content of {@link #getContentView()}
 */
public abstract class Dialog extends ViewGroup implements Overlay {

    /**
     * Caps on the content size, 400 dp wide and 300 dp high, converted to pixels in the
     * constructor and applied in onMeasure.
     */
    final int maxWidth;
    final int maxHeight;

    private ImageView indicator;
    private View contentView;

    private final SpringSystem springSystem;
    private final Spring spring;
    /**
     * Direction of the current or last animation, read by both spring callbacks.
     */
    private boolean showing;
    /**
     * True from animate until the spring comes to rest; while it is set, further show or hide
     * animations are ignored.
     */
    boolean animating;

    private OnDismissedListener dismissedListener;
    private OnShowListener showListener;

    /**
     * When false, a dialog that has finished showing does not call requestFocus.
     */
    private boolean allowRequestFocus;

    public Dialog(Context context) {
        super(context);
        ViewUtils.initialize();
        maxWidth = (int) ViewUtils.dpToPx(400.0F);
        maxHeight = (int) ViewUtils.dpToPx(300.0F);

        springSystem = SpringSystem.create();
        spring = springSystem.createSpring();

        animating = false;
        allowRequestFocus = true;

        // init calls getContentView and getIndicatorColor, so subclass overrides run before the
        // subclass's own field initializers and constructor body, and must not depend on them.
        init();
    }

    /**
     * A call made while an animation is running is dropped and the earlier direction stays. For
     * example, show during a hide animation still ends with the dialog GONE.
     */
    private void animate(boolean showing) {
        if (animating) return;
        animating = true;
        this.showing = showing;
        if (showing) {
            spring.setSpringConfig(SpringConfig.defaultConfig);
            // The starting velocity pushes the show animation toward the end value; hiding instead
            // uses a config with tension 90 and friction 15.
            spring.setVelocity(20);
        } else {
            spring.setSpringConfig(new SpringConfig(90, 15));
        }
        // Resetting to 0 before setting the end value makes every run cover the full 0 to 1 range.
        // Not put at rest, so the velocity set above is kept.
        spring.setCurrentValue(0, false);
        spring.setEndValue(1);
    }

    @SuppressWarnings("ConstantConditions")
    private void init() {
        // The indicator is added first, so it is child 0 and the content view is child 1.
        indicator = new ImageView(getContext());
        indicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        indicator.setImageResource(R.drawable.segmentedcontrol_selection_indicator);
        applyIndicatorColor();
        addView(indicator);
        // The content view is kept in a field so that onMeasure and onLayout can size and place
        // it.
        addView(contentView = getContentView());

        // The listener is set on the dialog itself, so v is the dialog, and any click the dialog
        // handles hides it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v!=contentView) hide();
            }
        });
        // Being focusable lets the dialog take focus after showing and so receive the back key in
        // onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);

        spring.setEndValue(0);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringAtRest(Spring spring) {
                // At rest after hiding, the dialog leaves the layout and the dismissed listener
                // runs; OverlayView uses this to hide its layer.
                if (!showing) {
                    setVisibility(GONE);
                    if (dismissedListener != null)
                        dismissedListener.onDismissed();
                } else if (allowRequestFocus) {
                    requestFocus();
                }
                // Cleared last, so the next show or hide can start.
                animating = false;
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                float value;
                // The spring always moves from 0 to 1, so hiding flips the value: at 0.25 a
                // showing dialog is at scale 0.25 and a hiding one at 0.75.
                if (showing)
                    value = (float) spring.getCurrentValue();
                else
                    value = 1 - (float) spring.getCurrentValue();

                setScaleX(value);
                setScaleY(value);
            }
        });

        getScreenOrientation();
    }

    /**
     * A null color leaves the indicator drawable untinted; otherwise MULTIPLY mode tints the
     * drawable with the given color.
     */
    private void applyIndicatorColor() {
        Integer color = getIndicatorColor();
        if (color == null) return;
        indicator.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Called once from the Dialog constructor; the returned view becomes the second child.
     */
    protected abstract View getContentView();

    /**
     * Returning null keeps the indicator drawable's own colors.
     */
    protected abstract Integer getIndicatorColor();

    private int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public boolean getAllowRequestFocus() {
        return allowRequestFocus;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void hide() {
        // Does nothing unless this view and all its ancestors are visible, as isShown reports.
        if (!isShown()) return;
        animate(false);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getScreenOrientation();
        requestLayout();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the hide animation and consumes the event; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hide();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The indicator is centered horizontally at the top, and the content goes below it,
        // centered when narrower. With w 500 and content 400 px wide, offsetX is 50, so the
        // content spans l+50 to r-50.
        int w = r - l;
        int cx = w / 2;
        int offsetX = indicator.getMeasuredWidth() / 2;

        int ht = indicator.getMeasuredHeight() + t;
        indicator.layout(cx - offsetX, t, cx + offsetX, ht);

        if (contentView.getMeasuredWidth() != w) {
            offsetX = (w - contentView.getMeasuredWidth()) / 2;
            contentView.layout(l + offsetX, ht, r - offsetX, b);
        } else {
            contentView.layout(l, ht, r, b);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec 0 is UNSPECIFIED, so the indicator takes its drawable's natural size.
        indicator.measure(0, 0);
        // The content gets the smaller of 300 dp and the height left below the indicator. With a
        // 1000 px spec, a 40 px indicator and 300 dp = 600 px, that is min(600, 960) = 600.
        int maxHeight = Math.min(this.maxHeight,
                MeasureSpec.getSize(heightMeasureSpec) - indicator.getMeasuredHeight());
        int maxWidth = Math.min(this.maxWidth, MeasureSpec.getSize(widthMeasureSpec));

        contentView.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec)));

        int minH = Math.max(
                indicator.getMeasuredHeight() + contentView.getMeasuredHeight(),
                getSuggestedMinimumHeight());

        int minW = Math.max(
                Math.max(indicator.getMeasuredWidth(), contentView.getMeasuredWidth()),
                getSuggestedMinimumWidth());

        // The dialog's size is the stacked height and the wider of the two widths, at least the
        // suggested minimum, resolved against the parent's specs.
        setMeasuredDimension(
                resolveSize(minW, widthMeasureSpec),
                resolveSize(minH, heightMeasureSpec));

        // A top-center pivot makes the scale animation grow out of, and shrink back toward, the
        // indicator.
        setPivotX(getMeasuredWidth() / 2);
        setPivotY(0);
    }
    @Override
    public void setDismissedListener(OnDismissedListener dismissedListener) {
        this.dismissedListener = dismissedListener;
    }
    public void setAllowRequestFocus(boolean allowRequestFocus) {
        this.allowRequestFocus = allowRequestFocus;
    }
    @Override
    public void setOnShowListener(OnShowListener showListener) {
        this.showListener = showListener;
    }
    public void show() {
        // The show listener runs before the dialog becomes visible, so a hidden container such as
        // OverlayView is visible by then; a dialog that is already shown is left as it is.
        if (!isShown()) {
            if (showListener!=null) showListener.onShow();
            setVisibility(VISIBLE);
            animate(true);
        }
    }

}
