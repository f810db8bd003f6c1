/*
 * A text view whose background is an outlined or filled shape tinted with primaryColor. XML
 * attributes choose fill, rounded corners and whether a TouchHelper toggles the fill while the
 * label is touched. updateBackground turns the current state into a drawable and a text color;
 * filled mode puts secondaryColor text on a primary fill, and outline mode uses primaryColor for
 * both the text and the border. Setters that change the look call it again.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import at.elsatro.R;
import at.elsatro.ui.components.typeface.TypeFaceTextView;
import at.elsatro.utils.Typeface;

import app.ui.TouchHelper;

import styles.StyleAttrs;

public class Label extends TypeFaceTextView implements TouchHelper.StateListener {

    private int primaryColor = Color.BLACK;

    private int secondaryColor = Color.WHITE;

    private boolean filled = false;

    private boolean rounded = true;

    /**
     * Created only when enableHelper is set in XML; the Typeface constructor leaves it null and
     * sets no background.
     */
    private TouchHelper touchHelper;

    private boolean helperEnabled = false;

    public Label(Context context, Typeface face) {
        super(context, face);
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public Label(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /**
     * Reads the attributes, recycles the array even if a read throws, and only then builds the
     * helper and background from the values read.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                StyleAttrs.label,
                0, 0);

        try {
            // get the text colors
            this.primaryColor = a.getColor(R.styleable.Label_primaryColor, Color.BLACK);
            this.secondaryColor = a.getColor(R.styleable.Label_secondaryColor, Color.WHITE);
            this.filled = a.getBoolean(R.styleable.Label_filled, false);
            this.rounded = a.getBoolean(R.styleable.Label_rounded, true);
            this.helperEnabled = a.getBoolean(R.styleable.Label_enableHelper, false);
        } finally {
            a.recycle();
        }

        if (helperEnabled) {
            this.touchHelper = new TouchHelper(this);
        }

        updateBackground();
    }

    private void updateBackground() {
        if (filled) {
            Drawable drawable = getResources().getDrawable(
                    rounded ? R.drawable.round_label_fill : R.drawable.rect_label_fill);
            // MULTIPLY tints the shape's pixels with primaryColor, so the shape's own colors scale
            // the tint.
            drawable.setColorFilter(this.primaryColor, PorterDuff.Mode.MULTIPLY);
            setTextColor(secondaryColor);
            setBackgroundDrawable(drawable);
        } else {
            Drawable drawable = getResources().getDrawable(
                    rounded ? R.drawable.round_label : R.drawable.rect_label);
            drawable.setColorFilter(this.primaryColor, PorterDuff.Mode.MULTIPLY);
            setTextColor(primaryColor);
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onStateChanged(boolean state) {
        if (helperEnabled) {
            setFillMode(!this.filled);
        }
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshed only when the layout actually changed, so the helper always has the current
        // bounds.
        if (changed && helperEnabled && touchHelper != null) {
            touchHelper.setBounds(left, right, top, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b = false;
        if (helperEnabled && touchHelper != null) {
            b = touchHelper.handleTouch(event);
        }
        // super.onTouchEvent is evaluated first, so normal click handling always runs, and the
        // helper's result is OR'ed in after it.
        return super.onTouchEvent(event) || b;
    }

    public void setFillMode(boolean b) {
        this.filled = b;
        updateBackground();
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        updateBackground();
    }

    /**
     * Does not call updateBackground, so the new color appears only at the next fill or
     * primary-color change.
     */
    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

}
