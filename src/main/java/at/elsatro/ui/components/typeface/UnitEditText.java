/*
 * Edit text that shows its value followed by a unit while unfocused, and the bare value while
 * focused. textWithoutUnit holds the bare value. onFocusChanged switches between the two displays,
 * onTextChanged keeps textWithoutUnit in step with edits, and setStringWithUnit and setUnit update
 * the display from code. A listener can be attached to hear back-key releases before the input
 * method handles them.
 */
package at.elsatro.ui.components.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;

import at.elsatro.R;

import util.StyleAttrs;

/**
 * A class which helps to append a unit to a typeface edittext and show it afterwards
 */
public class UnitEditText extends TypeFaceEditText {

    /**
     * Read from the unit attribute at construction. It is null when the attribute is absent, and
     * values are then shown without a unit.
     */
    String unit;

    /**
     * Bare value without the unit. It is null until it is set from code, by a focus loss, or by an
     * edit while a unit is set.
     */
    String textWithoutUnit;

    private OnKeyPreImeListener onKeyPreImeListener;

    public UnitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadUnit(attrs);
    }

    public UnitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadUnit(attrs);
    }

    private void loadUnit(AttributeSet attrs) {
        // StyleAttrs.UNIT_ATTRS selects which attributes are read. The array is recycled in the
        // finally block even if reading fails.
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, StyleAttrs.UNIT_ATTRS, 0, 0);

        try {
            unit = arr.getString(R.styleable.UnitEditText_unit);
        } finally {
            arr.recycle();
        }
    }

    /**
     * Only non-empty values get the unit. For example "80" with unit "m²" shows "80 m²", and "80"
     * with no unit shows "80". Empty or null text is left as it is.
     */
    private void showTextWithUnit() {
        if (textWithoutUnit != null && textWithoutUnit.length() > 0)
            super.setText(unit != null ? textWithoutUnit + " " + unit : textWithoutUnit);
    }

    public String getTextWithoutUnit() {
        return textWithoutUnit;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            // While focused, the user edits the bare value: for example "80 m²" is shown as "80".
            setText(textWithoutUnit);
        } else {
            // On focus loss the typed text is captured first, then the unit is appended to it.
            textWithoutUnit = getText().toString();
            showTextWithUnit();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // back key pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onKeyPreImeListener != null) {
                onKeyPreImeListener.onBackKey();
            }
        }
        // The event is still passed to super, so the listener only observes the back key and
        // cannot consume it.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!TextUtils.equals(textWithoutUnit, getText())) {
            if (getText() != null) {
                String withUnit = getText().toString();

                // we only support immutable units at the end
                if (unit != null && !withUnit.endsWith(unit)) {
                    textWithoutUnit = withUnit;
                }
            }
        }
    }


    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }

    public void setStringWithUnit(String string) {
        textWithoutUnit = string;
        showTextWithUnit();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        // While focused, the bare value is on screen, so the new unit appears only on the next
        // focus loss.
        if (!hasFocus())
            showTextWithUnit();
    }


    public interface OnKeyPreImeListener {
        void onBackKey();

    }

}
