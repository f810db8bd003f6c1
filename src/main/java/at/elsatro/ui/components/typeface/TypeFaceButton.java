/*
 * Button that takes its typeface from layout attributes. Both inflation constructors hand the
 * attribute set and this view to TypefaceAttributes, and setTypeface passes any typeface on to
 * ViewUtils.
 */
package at.elsatro.ui.components.typeface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import at.elsatro.utils.Typeface;

import typeface.TypefaceAware;
import typeface.TypefaceAttributes;

import app.ui.ViewUtils;

public class TypeFaceButton extends AppCompatButton implements TypefaceAware {


    public TypeFaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view is passed in as the TypefaceAware target, so the attributes can reach its
        // setTypeface.
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    public TypeFaceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceAttributes.applyFromAttributes(context, attrs, this);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        ViewUtils.setTypeface(this, typeface);
    }
}
