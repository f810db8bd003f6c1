/*
 * Edit text whose typeface is set in one of two ways: from layout attributes in the two inflation
 * constructors, or directly in code through the Typeface constructor. Both ways end in
 * ViewUtils.setTypeface. UnitEditText extends it, and QuickSearchField builds its input with the
 * code-only constructor.
 */
package at.elsatro.ui.components.typeface;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import at.elsatro.utils.Typeface;

import typeface.TypefaceAware;
import typeface.TypefaceAttributes;

import app.ui.ViewUtils;

/**
 * This field is typeface aware, meaning that you can specify the typeface in the layout XML
 */
public class TypeFaceEditText extends AppCompatEditText implements TypefaceAware {


    public TypeFaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    public TypeFaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    /**
     * Code-only constructor: there is no attribute set to read, so the given typeface is applied
     * right after construction.
     */
    public TypeFaceEditText(Context context, Typeface typeface) {
        super(context);
        setTypeface(typeface);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Only forwards to the base implementation, so focus handling is the same as a plain edit
        // text.
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        ViewUtils.setTypeface(this, typeface);
    }
}
