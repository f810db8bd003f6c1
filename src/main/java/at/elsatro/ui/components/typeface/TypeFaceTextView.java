/*
 * Text view that gets its typeface in the same two ways as the edit text in this package: from
 * layout attributes through TypefaceAttributes, or from a Typeface passed in code. Both ways end
 * in ViewUtils.setTypeface.
 */
package at.elsatro.ui.components.typeface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import at.elsatro.utils.Typeface;

import typeface.TypefaceAware;
import typeface.TypefaceAttributes;

import app.ui.ViewUtils;

/**
 * Helperclass for application specific textviews
 */
public class TypeFaceTextView
        extends AppCompatTextView implements TypefaceAware {

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    /**
     * Used when a view is built in code, where there is no attribute set to read.
     */
    public TypeFaceTextView(Context context, Typeface typeface) {
        super(context);
        setTypeface(typeface);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        ViewUtils.setTypeface(this, typeface);
    }
}
